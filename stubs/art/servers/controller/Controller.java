// Stand-in for the missing framework (art.library / art.servers base classes): written from its callers in this project.
package art.servers.controller;

public class Controller extends Thread {
}

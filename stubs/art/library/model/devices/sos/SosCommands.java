// Stand-in for the missing framework (art.library / art.servers base classes): written from its callers in this project.
package art.library.model.devices.sos;

import art.library.model.devices.sos.musatel.commands.SosCommandsMusatel;

public class SosCommands {

	public SosCommandsMusatel musatel = null;
}

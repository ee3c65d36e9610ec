// Stand-in for the missing framework (art.library / art.servers base classes): written from its callers in this project.
package art.servers.controller;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.servers.Shared;

/** The operations of the listener: each public method that takes InteropParameters. */
public class ListenerImplementation {

	public InteropResponse getDevices(InteropParameters parameters) {
		return new InteropResponse(Shared.model.devices);
	}
}

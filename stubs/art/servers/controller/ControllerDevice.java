// Stand-in for the missing framework (art.library / art.servers base classes): written from its callers in this project.
package art.servers.controller;

import art.library.model.devices.Device;

public class ControllerDevice extends Controller {

	private final Device device;

	public ControllerDevice(Device device) {
		this.device = device;
	}

	public Device getDevice() {
		return device;
	}
}

// Stand-in for the missing framework (art.library / art.servers base classes): written from its callers in this project.
package art.servers.controller;

import art.library.model.devices.Device;
import art.servers.Shared;

public abstract class FactoryController {

	public void start() {
		for (Device device : Shared.model.devices) {
			addController(device);
		}
	}

	public abstract ControllerDevice addController(Device device);

	public abstract void removeController(ControllerDevice controllerDevice);
}

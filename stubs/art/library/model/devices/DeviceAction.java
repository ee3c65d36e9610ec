// Stand-in for the missing framework (art.library / art.servers base classes): written from its callers in this project.
package art.library.model.devices;

import art.library.interop.InteropParameters;

public class DeviceAction {

	public String device = null;
	public String actionName = null;
	public Object command = null;
	public DeviceActionResult result = null;

	public DeviceAction(Device device, InteropParameters parameters, Object command) {
		this.device = device.getIdentifier();
		this.command = command;
	}

	public void setResult(DeviceActionResult result) {
		this.result = result;
	}
}

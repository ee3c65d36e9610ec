// Stand-in for the missing framework (art.library / art.servers base classes): written from its callers in this project.
package art.library.model.devices;

public class DeviceActionResult {

	/** 1 done, 2 failed. */
	public byte result;
	public String message = null;

	public DeviceActionResult(byte result) {
		this.result = result;
	}

	public DeviceActionResult(byte result, String message) {
		this.result = result;
		this.message = message;
	}
}

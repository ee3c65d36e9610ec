// Stand-in for the missing framework (art.library / art.servers base classes): written from its callers in this project.
package art.library.model.devices.sos;

import art.library.model.devices.Device;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class Sos extends Device {

	public Sos() {
		alarms = new SosAlarms();
	}

	@JsonIgnore
	public SosInformation getDeviceInformation() {
		return (SosInformation) information;
	}

	@JsonIgnore
	public SosStatus getDeviceStatus() {
		return (SosStatus) status;
	}

	@JsonIgnore
	public SosAlarms getDeviceAlarms() {
		return (SosAlarms) alarms;
	}
}

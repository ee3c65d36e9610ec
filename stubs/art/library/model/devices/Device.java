// Stand-in for the missing framework (art.library / art.servers base classes): written from its callers in this project.
package art.library.model.devices;

import java.io.Serializable;

/** A device: its information (from the configuration), its status and its alarms. */
public class Device implements Serializable {

	public DeviceInformation information = null;
	public DeviceStatus status = null;
	public DeviceAlarms alarms = null;

	public String getIdentifier() {
		return information.identifier;
	}

	/** The timestamp of the alarm, 0 when it is not set. */
	public long getAlarm(String name) {
		return alarms.active.getOrDefault(name, 0L);
	}

	public void setAlarm(String name, long timestamp) {
		alarms.active.put(name, timestamp);
	}

	/** Sets the alarm (keeping the time it was first set) or clears it. */
	public void setAlarm(String name, boolean value) {
		if (value) {
			alarms.active.putIfAbsent(name, System.currentTimeMillis());
		} else {
			alarms.active.remove(name);
		}
	}

	@Override
	public String toString() {
		return getIdentifier();
	}
}

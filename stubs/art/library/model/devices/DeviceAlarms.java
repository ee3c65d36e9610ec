// Stand-in for the missing framework (art.library / art.servers base classes): written from its callers in this project.
package art.library.model.devices;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

public class DeviceAlarms implements Serializable {

	/** The alarms that are set, by name, with the time each was set. */
	public Map<String, Long> active = new TreeMap<>();

	public void clear() {
		active.clear();
	}
}

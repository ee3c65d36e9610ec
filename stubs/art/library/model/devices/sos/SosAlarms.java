// Stand-in for the missing framework (art.library / art.servers base classes): written from its callers in this project.
package art.library.model.devices.sos;

import art.library.model.devices.DeviceAlarms;
import art.library.model.devices.sos.musatel.alarms.SosAlarmsMusatel;

public class SosAlarms extends DeviceAlarms {

	public SosAlarmsMusatel musatel = null;
}

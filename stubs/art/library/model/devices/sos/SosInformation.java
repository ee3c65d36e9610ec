// Stand-in for the missing framework (art.library / art.servers base classes): written from its callers in this project.
package art.library.model.devices.sos;

import art.library.model.devices.DeviceInformation;
import art.library.model.devices.sos.musatel.information.SosInformationMusatel;

public class SosInformation extends DeviceInformation {

	public String type = null;
	/** Seconds between polls. */
	public int polling = 0;
	public SosInformationMusatel musatel = null;
}

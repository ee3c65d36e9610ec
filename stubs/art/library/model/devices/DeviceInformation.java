// Stand-in for the missing framework (art.library / art.servers base classes): written from its callers in this project.
package art.library.model.devices;

import java.io.Serializable;

public class DeviceInformation implements Serializable {

	public String identifier = null;
}

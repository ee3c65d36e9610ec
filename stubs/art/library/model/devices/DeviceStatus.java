// Stand-in for the missing framework (art.library / art.servers base classes): written from its callers in this project.
package art.library.model.devices;

import java.io.Serializable;

public class DeviceStatus implements Serializable {

	/** 1 online, 7 offline. */
	public int status = 0;
}

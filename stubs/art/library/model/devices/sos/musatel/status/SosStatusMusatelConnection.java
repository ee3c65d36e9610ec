// Stand-in for the missing framework (art.library / art.servers base classes): written from its callers in this project.
package art.library.model.devices.sos.musatel.status;

import java.io.Serializable;

public class SosStatusMusatelConnection implements Serializable {

	public long timestamp = 0;
	public String user = null;
	public String computer = null;
	public String address = null;
	public int audioPort = 0;
	public int priority = 0;
}

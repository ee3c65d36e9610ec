// Stand-in for the missing framework (art.library / art.servers base classes): written from its callers in this project.
package art.library.model.devices.sos.musatel.information;

import java.io.Serializable;

public class SosInformationMusatelConnection implements Serializable {

	public String address = null;
	public int portSOS = 0;
	public int portControlCenter = 0;
	/** Milliseconds. */
	public int timeout = 0;
}

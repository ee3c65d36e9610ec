// Stand-in for the missing framework (art.library / art.servers base classes): written from its callers in this project.
package art.library.model.devices.sos.musatel.information;

import java.io.Serializable;

public class SosInformationMusatel implements Serializable {

	public SosInformationMusatelConnection connection = null;
}

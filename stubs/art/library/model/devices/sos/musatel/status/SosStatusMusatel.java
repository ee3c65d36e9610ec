// Stand-in for the missing framework (art.library / art.servers base classes): written from its callers in this project.
package art.library.model.devices.sos.musatel.status;

import java.io.Serializable;

public class SosStatusMusatel implements Serializable {

	public int state = 0;
	public SosStatusMusatelConnection currentConnection = null;
	public SosStatusMusatelAudio audio = null;
}

// Stand-in for the missing framework (art.library / art.servers base classes): written from its callers in this project.
package art.library.model.devices.sos.musatel.status;

import java.io.Serializable;

public class SosStatusMusatelAudio implements Serializable {

	public int tone = 0;
	public int audio = 0;
	public int volume = 0;
}

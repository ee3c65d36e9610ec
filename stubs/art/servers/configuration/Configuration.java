// Stand-in for the missing framework (art.library / art.servers base classes): written from its callers in this project.
package art.servers.configuration;

import java.util.ArrayList;
import java.util.List;

public class Configuration {

	/** The HTTP listener, none when its port is 0; all addresses when no address is given. */
	public String listenerAddress = null;
	public int listenerPort = 0;
	/** The HTTPS listener, none when its port is 0, with its keystore. */
	public int listenerHttpsPort = 0;
	public String keystore = null;
	public String keystorePassword = null;
	/** The information of each device, read by the model as its information class. */
	public List<Object> devices = new ArrayList<>();
}

/*
 * SOS data model: passes the configuration to the base model along with the "sos" key and the
 * class names of the Sos device and its information type.
 */
package art.servers.sosserver;

import art.library.model.devices.sos.Sos;
import art.library.model.devices.sos.SosInformation;
import art.servers.configuration.Configuration;

public class Model extends art.servers.Model {

	// Public methods ------------------------------------------------------------

	public Model(Configuration configuration) throws Exception{
		super(configuration,"sos", Sos.class.getName(), SosInformation.class.getName());
	}
}

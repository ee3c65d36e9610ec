// Stand-in for the missing framework (art.library / art.servers base classes): written from its callers in this project.
package art.servers;

import art.library.interop.serialization.Serialization;
import art.servers.configuration.Configuration;
import art.servers.controller.ControllerListener;
import com.fasterxml.jackson.databind.DeserializationFeature;

import java.io.File;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {

	/** Reads the configuration file named by the first argument. */
	public static void preinitialise(String[] args, Class<? extends Configuration> configurationClass) throws Exception {
		Shared.configuration = Serialization.mapper.readerFor(configurationClass).with(DeserializationFeature.UNWRAP_ROOT_VALUE).readValue(new File(args[0]));
	}

	/** Opens the HTTP and HTTPS listeners that the configuration names. */
	public static void postinitialise(String[] args) throws Exception {
		Configuration configuration = Shared.configuration;
		if (configuration.listenerPort > 0) {
			Shared.controllerListener = new ControllerListener(configuration.listenerAddress, configuration.listenerPort, null);
		}
		if (configuration.listenerHttpsPort > 0) {
			char[] password = configuration.keystorePassword.toCharArray();
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(KeyStore.getInstance(new File(configuration.keystore), password), password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(keyManagers.getKeyManagers(), null, null);
			Shared.controllerListenerHttps = new ControllerListener(configuration.listenerAddress, configuration.listenerHttpsPort, ssl);
		}
	}
}

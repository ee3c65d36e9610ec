/*
 * Starts the SOS server by setting up the GUI and registering the application code and name. It
 * then loads the configuration, builds the SOS model and wires one listener implementation into
 * whichever HTTP and HTTPS controller listeners exist. Finally it attaches and starts the device
 * controller factory. Any startup failure is printed, shown in a dialog with its stack trace, and
 * ends the process with status 1.
 */
package art.servers;

import art.library.gui.FlatGUI;
import art.library.gui.flat.FlatDialog;
import art.servers.sosserver.configuration.Configuration;
import art.servers.sosserver.controller.FactoryController;
import art.servers.sosserver.controller.ListenerImplementation;

import java.io.PrintWriter;
import java.io.StringWriter;

public class SosServer extends Server {

	// Main ----------------------------------------------------------------------

	public static void main(String[] args) {
		try {
			FlatGUI.initialise();

			//Defines and initializes constants
			Shared.setApplicationCode("Tj9c74CbR7uUbnqCZELLDZn8QsTQbJPE");
			Shared.setApplicationName("art.servers.sosserver");

			Server.preinitialise(args, Configuration.class);

			// Built from Shared.configuration, so it comes after preinitialise, which is given the
			// Configuration class.
			Shared.model = new art.servers.sosserver.Model(Shared.configuration);

			Server.postinitialise(args);
			// Register listener
			ListenerImplementation listenerImplementation=new ListenerImplementation();
			// Either listener may be absent, and the same instance serves both, so requests over
			// HTTP and HTTPS go through the same command path.
			if(Shared.controllerListenerHttps!=null)Shared.controllerListenerHttps.setListenerImplementation(listenerImplementation);
			if(Shared.controllerListener!=null)Shared.controllerListener.setListenerImplementation(listenerImplementation);

			Shared.model.factoryController = new FactoryController();
			Shared.model.factoryController.start();
		} catch(Exception exception) {
			exception.printStackTrace();
			StringWriter sw = new StringWriter();
			exception.printStackTrace(new PrintWriter(sw));
			// The dialog shows the exception message followed by the full stack trace before the
			// process exits.
			FlatDialog.showDialog(null, Shared.getMessage("Error"), exception.getMessage() + "\n\n" + sw.toString(), true, (byte) 0);
			System.exit(1);
		}
	}
}

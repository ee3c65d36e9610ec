/*
 * Handles command requests that arrive through the HTTP and HTTPS listeners. It looks up the SOS
 * controller named by the "device" parameter, asks it to run the commands and wraps the returned
 * actions in an InteropResponse. Failures are logged and rethrown as a SerializationException
 * whose message is translated into the requested language.
 */
package art.servers.sosserver.controller;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.DeviceAction;
import art.library.model.devices.sos.Sos;
import art.servers.ServerException;
import art.servers.sosserver.Shared;

public class ListenerImplementation extends art.servers.controller.ListenerImplementation {

	// Public methods ------------------------------------------------------------
	
	public InteropResponse sendCommands(InteropParameters parameters) throws SerializationException{
		// Read before the try block so that both error handlers can translate their messages into
		// this language.
		String language=(String)parameters.getParameterValue("language");
		try {
			Shared.println("Listener", "SendCommands language="+language);
			// When the device parameter is absent, the identifier is null and is still passed on
			// to the controller lookup.
			String identifier = parameters.hasParameter("device")?(String) parameters.getParameterValue("device"):null;
			Shared.println("Listener", "SendCommands identifier="+identifier);  	
			// Get the controller
			ControllerSos controller = (ControllerSos)Shared.getDeviceController(identifier);
			Sos device=(Sos)controller.getDevice();
			Shared.println("Listener", "SendCommands Device="+device.getIdentifier());  
			
			// Action
			DeviceAction[] result = controller.sendCommands(parameters);
			Shared.println("Listener", "SendCommands Result="+result.length);
			return new InteropResponse(result);					
		}
		catch(ServerException serverException) {
    		Shared.printstack("Listener", serverException);
			// ServerException is caught first and its message is translated without keeping the
			// cause; other exceptions below keep theirs as the cause.
			throw new SerializationException(Shared.getMessage(language,serverException.getMessage()));
		}
		catch(Exception exception) {
    		Shared.printstack("Listener", exception);
			throw new SerializationException(Shared.getMessage(language,exception.getMessage()),exception);
		}
	}
}

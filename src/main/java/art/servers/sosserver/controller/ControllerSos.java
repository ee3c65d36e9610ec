/*
 * Base controller for an SOS device. It keeps a typed reference to the Sos that is also handed to
 * the parent device controller. It rejects every command request by throwing a
 * SerializationException.
 */
package art.servers.sosserver.controller;

import art.library.interop.InteropParameters;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.DeviceAction;
import art.library.model.devices.sos.Sos;
import art.servers.ServerException;
import art.servers.controller.ControllerDevice;

/**	
 * 
 * Controller of device Sos
 */
public class ControllerSos extends ControllerDevice {
	
	// Protected properties -----------------------------------------------------
	
	protected Sos device=null;

	// Public methods ------------------------------------------------------------

	public ControllerSos(Sos device)  {
		super(device);
		this.device=device;
	}
		
	// Public methods ------------------------------------------------------------
	
	public Sos getSos() {
		return device;
	}
	
	/**
	 * Any call fails with "Not supported", which ListenerImplementation rethrows as a
	 * SerializationException carrying a translated message.
	 */
	public DeviceAction[] sendCommands(InteropParameters parameters) throws ServerException, SerializationException, Exception {
		throw new SerializationException("Not supported");
	}
}

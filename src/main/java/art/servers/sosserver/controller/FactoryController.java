/*
 * Creates controllers for SOS devices. Only a device whose type is MUSATEL and that has a
 * connection gets a ControllerSos_Musatel, which is added to the shared controller list and
 * started. Each distinct control-center port also gets one ListenerSos_Musatel, which is started
 * once and tracked in Shared.listenersMusatel. Removing a controller does nothing.
 */
package art.servers.sosserver.controller;

import art.library.model.devices.Device;
import art.library.model.devices.sos.Sos;
import art.servers.controller.ControllerDevice;
import art.servers.sosserver.Shared;
import art.servers.sosserver.controller.musatel.ControllerSos_Musatel;
import art.servers.sosserver.controller.musatel.ListenerSos_Musatel;

public class FactoryController extends art.servers.controller.FactoryController {

	public ControllerDevice addController(Device device) {

		ControllerDevice result=null;

		try {

			Sos sos=(Sos)device;
		
			// Other types, or a missing connection, return null and create nothing. The type check
			// ignores case, so "musatel" also qualifies.
			if(!sos.getDeviceInformation().type.equalsIgnoreCase("MUSATEL")||sos.getDeviceInformation().musatel.connection==null) {
				return result;
			}
			
			result= new ControllerSos_Musatel(sos);
			Shared.lcontroller.add(result);
			result.start();
			
			// Only one listener per control center port
			for(ListenerSos_Musatel listenerSos_Musatel:Shared.listenersMusatel) {
				// Example: two devices on port 5000. The first creates and starts a listener, and
				// the second finds it here and returns without adding another.
				if(listenerSos_Musatel.getPort()==sos.getDeviceInformation().musatel.connection.portControlCenter) {
					return result;
				}
			}

			ListenerSos_Musatel newListenerSos_Musatel=new ListenerSos_Musatel(sos.getDeviceInformation().musatel.connection.portControlCenter);
			
			Shared.listenersMusatel.add(newListenerSos_Musatel);
	
			newListenerSos_Musatel.start();
		}
		catch(Exception e) {
			// Errors are only logged. The method returns null if the cast or checks failed, or the
			// already started controller if only the listener step failed.
			Shared.printstack("Factory controller", e);
		}
		
		return result;
	}

	public void removeController(ControllerDevice controllerDevice) {
	}
}

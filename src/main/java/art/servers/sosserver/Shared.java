/*
 * Extends the server-wide shared state with a list of Musatel listeners, which the factory uses to
 * keep one per control-center port, and adds a typed model accessor.
 */
package art.servers.sosserver;

import art.servers.sosserver.controller.musatel.ListenerSos_Musatel;

import java.util.ArrayList;
import java.util.List;

public class Shared extends art.servers.Shared {

	// Public constants ----------------------------------------------------------

	public static List<ListenerSos_Musatel> listenersMusatel=new ArrayList<ListenerSos_Musatel>();

	// Public methods ------------------------------------------------------------
	
	public static Model getModel() {
		// The cast holds because SosServer assigns a sosserver Model to Shared.model at startup.
		return (Model)Shared.model;
	}
}

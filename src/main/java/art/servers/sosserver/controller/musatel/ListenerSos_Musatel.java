/*
 * Receives Musatel device datagrams on one UDP port and passes each to the matching device
 * controller's receiver. The run loop binds a DatagramSocket and blocks in receive. It hands every
 * non-empty datagram to a Listener task on a cached thread pool. Each task finds the controller
 * whose configured address matches the sender's IP and reads the address and function bytes. It
 * dispatches the payload to controller.receiver by function code, then reads the two trailing CRC
 * bytes. After a socket error the loop waits a second and binds again; once interrupted it shuts
 * the pool down.
 */
package art.servers.sosserver.controller.musatel;

import art.library.model.devices.sos.Sos;
import art.library.model.devices.sos.musatel.information.SosInformationMusatelConnection;
import art.servers.Shared;
import art.servers.controller.Controller;
import art.servers.controller.ControllerDevice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class ListenerSos_Musatel extends Controller {
	
	// PROPERTIES
	private int port = 0;
	private String name = null;
	private ThreadPoolExecutor executor = null;

	// CONSTRUCTOR
	public ListenerSos_Musatel(int port) {
		this.port = port;

		// The text passed to getMessage includes the port, e.g. "Common listener:5000".
		name = Shared.getMessage("Common listener:" + port);
	}

	// ACCESSORS
	public int getPort() {
		return port;
	}
	// ACTIONS
	@Override
	public void run() {
		Shared.traceInformation(name, "Starting");
		
		
		// A cached pool starts threads as needed with no upper bound. Datagrams are handled in
		// parallel, and two from one device may run in either order.
		executor = (ThreadPoolExecutor)Executors.newCachedThreadPool();
		
		// Any exception closes the socket through try-with-resources before the next pass binds
		// the port again.
		for ( ; !isInterrupted();	) {
			try (DatagramSocket				socket			= new DatagramSocket(port)) {
				
				
				// This loop exits only by an exception, so the interrupt flag is checked again
				// only after receive or socket creation throws.
				for (;;) {
					byte						buf[]			= new byte[8192];	// one per datagram: each is read by its own thread
					// request
					DatagramPacket				notification		= new DatagramPacket(buf, buf.length);
					socket.receive(notification); // waiting for packets
					
					
					// Zero-length datagrams are dropped without starting a task.
					if (notification.getLength() > 0) {
						Listener listener = new Listener(notification);
						executor.execute(listener);
					}
				}
			} catch (Exception e) {
				Shared.printstack(name, e);
				// Calling interrupt() sets the flag again so the outer loop ends instead of
				// rebinding.
				try { sleep(1000); } catch (InterruptedException ie) { interrupt(); }	// no busy retry
			}
		}
		
		// shutdown lets tasks already submitted finish but accepts no new ones.
		executor.shutdown();
		
		
		Shared.traceInformation(name, "Finishing");
	}
	// HELPER CLASSES
	public class Listener implements Runnable {
		// PROPERTIES
		private DatagramPacket notification = null;
		private ControllerSos_Musatel controller = null;
		private InputStream input = null;

		// CONSTRUCTOR
		public Listener(DatagramPacket notification) {
			this.notification = notification;
		}
		
		
		@Override
		public void run() {
			// Datagrams from an address that matches no device controller are dropped here, before
			// anything is logged.
			controller = getDeviceController(notification.getAddress().getHostAddress());
			if (controller == null) {
				return;
			}
			
			
			Shared.println(name, notification.getAddress().getHostAddress());
			
			
			// Limited to the received length, so reads past the datagram's end return -1 rather
			// than leftover buffer bytes.
			input = new ByteArrayInputStream(notification.getData(), 0, notification.getLength());
			
			manage();
		}
		
		
		private void manage() {
			try {
				// Datagram layout: address byte, function byte, a payload whose size depends on
				// the function, then two CRC bytes. The address is only logged.
				int					address				= input.read();							// remote address
				int					function			= input.read();									// function
				
				String				text				= "<";
				text += " " + String.format("%02X", address);
				text += " " + String.format("%02X", function);
				Shared.println(name, text);
				
				
				if (controller != null) {								// receiver aware this equipment
					switch (function) {
						case MusatelProtocol.NACK:
							controller.receiver.NACK(input.read());
							break;
						
						case MusatelProtocol.DEM_USE:
							controller.receiver.DEM_USE(input.read());
							break;
						
						case MusatelProtocol.DEM_SER:
							controller.receiver.DEM_SER(input.read());
							break;
						
						case MusatelProtocol.ENV_ALA:
							// Java evaluates arguments left to right, so the first byte read is
							// the primary state and the second the secondary.
							controller.receiver.ENV_ALA(input.read(), input.read());
							break;
						
						
						case MusatelProtocol.ACK_FON_ON:	// start, audio
							controller.receiver.ACK_FON_ON(input.read());
							break;
						
						case MusatelProtocol.ACK_FON_OFF:	// end, noaudio
							controller.receiver.ACK_FON_OFF(input.read());
							break;
						
						case MusatelProtocol.ACK_TON_ON:
							controller.receiver.ACK_TON_ON(input.read());
							break;
						
						case MusatelProtocol.ACK_TON_OFF:
							controller.receiver.ACK_TON_OFF(input.read());
							break;
						
						case MusatelProtocol.RES_TST_FON:
							controller.receiver.RES_TST_FON(input.read(), input.read());
							break;
						
						case MusatelProtocol.RES_TST_MAN:
							// This handler takes the stream itself and reads its own six payload
							// bytes.
							controller.receiver.RES_TST_MAN(input);
							break;
						
						case MusatelProtocol.ACK_VOZ_ON:
							controller.receiver.ACK_VOZ_ON(input.read());
							break;
						
						case MusatelProtocol.ACK_ADJ_VOL:
							controller.receiver.ACK_ADJ_VOL(input.read(), input.read());
							break;
						
						case MusatelProtocol.ACK_VOZ_OFF:
							controller.receiver.ACK_VOZ_OFF(input.read());
							break;
						
						
						default:	// UNKNOWN FUNCTION CODE
							controller.receiver.UNKNOWN(function);
							break;
					}
				}
				else {
					Shared.println(name, Shared.getMessage("Unknown address") + ", " + notification.getAddress().getHostAddress());
				}
				
				
				// The CRC bytes are read and discarded without any check.
				input.read();									// crc
				input.read(); // crc
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		/**
		 * Returns the first device controller whose Musatel connection address equals ip, ignoring
		 * case. The try wraps the whole loop, so an exception from any controller ends the search
		 * and the method returns null.
		 */
		private ControllerSos_Musatel getDeviceController(String ip) {
			try {
				Iterator<ControllerDevice>	devices		= Shared.getDeviceControllers().iterator();
				while (devices.hasNext()) {
					ControllerDevice			controller	= devices.next();
					Sos								device		= (Sos)controller.getDevice();
					SosInformationMusatelConnection		information	= device.getDeviceInformation().musatel.connection;
					
					if (information.address.equalsIgnoreCase(ip)) {
						return (ControllerSos_Musatel)controller;
					}
				}
			}
			catch (Exception e) {
			}
			
			
			return null;
		}
	}
}

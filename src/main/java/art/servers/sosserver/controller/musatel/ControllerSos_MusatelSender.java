package art.servers.sosserver.controller.musatel;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.sos.Sos;
import art.library.model.devices.sos.musatel.information.SosInformationMusatelConnection;
import art.library.model.devices.sos.musatel.status.SosStatusMusatelConnection;
import art.library.utils.synchro.Mutex;
import art.servers.Shared;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Builds command frames for one station and writes them over a single TCP connection. The
 * connection is opened on first use and then reused. A frame is 0x00, the function code, the type,
 * the data bytes, then two 0xFF bytes in the CRC place.
 */
public class ControllerSos_MusatelSender {
	
	
	// PROPERTIES
	private ControllerSos_Musatel				controller				= null;
	// TCP
	private Socket								socket					= null;
	private InputStream							is						= null;
	private OutputStream						os						= null;
	// Control
	private Mutex								mutex					= new Mutex();
	// Name
	private String								name					= null;
	
	
	// CREATOR
	public ControllerSos_MusatelSender(ControllerSos_Musatel controller) {
		this.controller = controller;
		
		this.name = controller.getName();
	}
	
	
	/**
	 * The command is sent first, and only then is the connection recorded on a clone and pushed to
	 * the model. If the send throws, neither the priority nor the model changes.
	 */
	protected void ORD_FON_ON(String user, String computerName, String computerAddress, int computerPort, int userPriority) throws Exception {
		Sos						object				= (Sos)Serialization.clone(controller.getDevice());
		
		byte[]					ip					= MusatelProtocol.getIpArray(computerAddress); // converted address
		
		
		Shared.println(name, "> ORD_FON_ON " + computerAddress + ":" + computerPort); // audio communication
		
		// IP bytes go most significant first and the port least significant first. For example,
		// port 5004 = 0x138C is sent as 8C 13.
		function(						// start, audio
			MusatelProtocol.ORD_FON_ON,
			new int[] {											// data
				ip[0],							// address[3]: most significant part of received *IP*
				ip[1],							// address[2]
				ip[2],							// address[1]
				ip[3],							// address[0]: least significant part of received *IP*
				computerPort & 0xff,							// least significant part of received *port*
				computerPort >> 8 & 0xff							// most significant part of received *port*
			});
		
		
		// update object
		SosStatusMusatelConnection	connection			= new SosStatusMusatelConnection();
		object.getDeviceStatus().musatel.currentConnection = connection;
		connection.timestamp = System.currentTimeMillis();
		connection.user = user;
		connection.computer = computerName;
		connection.address = computerAddress;
		connection.audioPort = computerPort;
		connection.priority = userPriority;
		
		controller.setSosPriority(userPriority);
		
		// Replaces the live device with the updated clone in the shared model.
		Shared.model.updateDevice(controller.getDevice(), object);
	}
	
	
	/**
	 * Sends the same frame as the full overload but records no connection and changes no priority.
	 */
	protected void ORD_FON_ON(String computerAddress, int computerPort) throws Exception {
		Shared.println(name, "> ORD_FON_ON " + computerAddress + ":" + computerPort); // audio communication
		
		byte[]					ip					= MusatelProtocol.getIpArray(computerAddress); // converted address
		
		function(						// start, audio
			MusatelProtocol.ORD_FON_ON,
			new int[] {											// data
				ip[0],							// address[3]: most significant part of received *IP*
				ip[1],							// address[2]
				ip[2],							// address[1]
				ip[3],							// address[0]: least significant part of received *IP*
				computerPort & 0xff,							// least significant part of received *port*
				computerPort >> 8 & 0xff							// most significant part of received *port*
			});
	}
	
	
	protected void ORD_FON_OFF() throws Exception {
		Shared.println(name, "> ORD_FON_OFF"); // audio discommunication
		
		function(						// end, noaudio
			MusatelProtocol.ORD_FON_OFF);
	}
	
	
	/**
	 * The tone byte comes before the address, unlike in ORD_FON_ON.
	 */
	protected void ORD_TON_ON(String computerAddress, int computerPort, int tone)
			throws Exception {
		Shared.println(name, "> ORD_TON_ON " + computerAddress + ":" + computerPort); // tone on
		
		byte[]					ip					= MusatelProtocol.getIpArray(computerAddress); // converted address
		
		function(						// tone on
			MusatelProtocol.ORD_TON_ON,
			new int[] {											// data
				tone,
				ip[0],							// address[3]: most significant part of received *IP*
				ip[1],							// address[2]
				ip[2],							// address[1]
				ip[3],							// address[0]: least significant part of received *IP*
				computerPort & 0xff,							// least significant part of received *port*
				computerPort >> 8 & 0xff							// most significant part of received *port*
			});
	}
	
	
	protected void ORD_TON_OFF() throws Exception {
		Shared.println(name, "> ORD_TON_OFF"); // tone off
		
		function(						// tone off
			MusatelProtocol.ORD_TON_OFF);
	}
	
	
	/**
	 * Writes a complete frame directly: 0x00, the code and the two CRC bytes, with no type byte
	 * between them.
	 */
	protected void ORD_TST_MAN() throws Exception {
		Shared.println(name, "> ORD_TST_MAN");
		
		function(						// test equipment
			new byte [] { 0x00, MusatelProtocol.ORD_TST_MAN, (byte)0xff, (byte)0xff });
	}
	
	
	protected void ORD_TST_FON(String computerAddress, int computerPort) throws Exception {
		Shared.println(name, "> ORD_TST_FON " + computerAddress + ":" + computerPort);
		
		byte[]					ip					= MusatelProtocol.getIpArray(computerAddress); // converted address
		
		function(						// test equipment
			MusatelProtocol.ORD_TST_FON,
			new int[] {											// data
				ip[0],							// address[3]: most significant part of received *IP*
				ip[1],							// address[2]
				ip[2],							// address[1]
				ip[3],							// address[0]: least significant part of received *IP*
				computerPort & 0xff,							// least significant part of received *port*
				computerPort >> 8 & 0xff							// most significant part of received *port*
			});
	}
	
	
	protected void ORD_VOZ_ON(String user, String computerName, String computerAddress, int computerPort, int message) throws Exception {
		Shared.println(name, "> ORD_VOZ_ON " + computerAddress + ":" + computerPort); // audio communication
		
		byte[]					ip					= MusatelProtocol.getIpArray(computerAddress); // converted address
		
		function(						// start, audio
			MusatelProtocol.ORD_VOZ_ON,
			new int[] {											// data
				message,
				ip[0],							// address[3]: most significant part of received *IP*
				ip[1],							// address[2]
				ip[2],							// address[1]
				ip[3],							// address[0]: least significant part of received *IP*
				computerPort & 0xff,							// least significant part of received *port*
				computerPort >> 8 & 0xff							// most significant part of received *port*
			});
	}
	
	
	protected void ORD_VOZ_OFF() throws Exception {
		Shared.println(name, "> ORD_VOZ_OFF"); // close audio
		
		function(						// end, noaudio
			MusatelProtocol.ORD_VOZ_OFF);
	}
	
	
	/**
	 * Clamps to 0..7, the same scale the receiver turns into a percent.
	 */
	protected void ORD_ADJ_VOL(int volume) throws Exception {
		if (volume < 0) {
			volume = 0;
		}
		if (volume > 7) {
			volume = 7;
		}
		
		Shared.println(name, "> ORD_ADJ_VOL " + Shared.getMessage("level") + " = " + volume);
		
		function(						// adjust volume
			MusatelProtocol.ORD_ADJ_VOL,
			new int[] {											// data
				volume
			});
	}
	
	
	protected void ACK_DEM_USE() throws Exception {
		Shared.println(name, "> ACK_DEM_USE");
		
		function(						// response to SOS request
			MusatelProtocol.ACK_DEM_USE,
			new int[] {											// data
				0x51
			});
	}
	
	
	/**
	 * The 0x52 form adds an IP and a port after the marker byte. The no-argument overload sends
	 * 0x51 alone.
	 */
	protected void ACK_DEM_USE(String computerAddress, int computerPort) throws Exception {
		Shared.println(name, "> ACK_DEM_USE " + computerAddress + ":" + computerPort);
		
		byte[]					ip					= MusatelProtocol.getIpArray(computerAddress); // converted address
		
		function(						// response to SOS request
			MusatelProtocol.ACK_DEM_USE,
			new int[] {											// data
				0x52,
				ip[0],							// most significant part of received *IP*
				ip[1],
				ip[2],
				ip[3],							// least significant part of received *IP*
				computerPort & 0xff,							// least significant part of received *port*
				computerPort >> 8 & 0xff							// most significant part of received *port*
			});
	}
	
	
	protected void ACK_DEM_SER() throws Exception {
		Shared.println(name, "> ACK_DEM_SER");
		
		function(						// response to SOS request
			MusatelProtocol.ACK_DEM_SER,
			new int[] {											// data
				0x51
			});
	}
	
	
	protected void ACK_DEM_SER(String computerAddress, int computerPort) throws Exception {
		Shared.println(name, "> ACK_DEM_SER " + computerAddress + ":" + computerPort);
		
		byte[]					ip					= MusatelProtocol.getIpArray(computerAddress); // converted address
		function(						// response to SOS request
			MusatelProtocol.ACK_DEM_SER,
			new int[] {											// data
				0x52,
				ip[0],							// most significant part of received *IP*
				ip[1],
				ip[2],
				ip[3],							// least significant part of received *IP*
				computerPort & 0xff,							// least significant part of received *port*
				computerPort >> 8 & 0xff							// most significant part of received *port*
			});
	}
	
	
	protected void ACK_ENV_ALA() throws Exception {
		Shared.println(name, "> ACK_ENV_ALA");
		
		function(
			MusatelProtocol.ACK_ENV_ALA);
	}
	
	
	
	
	
	// HIGH LEVEL SOCKET CONTROL
	private void connect() throws Exception {
		// Once a socket has connected, isConnected() stays true, so a dead link is only dropped
		// when a write fails and function() disconnects.
		if (
			(socket != null)												// already connected
			&& (socket.isConnected())
		) {
			return;
		}
		// Closes any socket left unconnected by an earlier failed connect before a new one is
		// opened.
		disconnect();
		
		
		SosInformationMusatelConnection	information			= ((Sos)controller.getDevice()).getDeviceInformation().musatel.connection;
		InetAddress				remoteAddress		= InetAddress.getByName(information.address);
		SocketAddress			sockaddress			= new InetSocketAddress(remoteAddress, information.portSOS);
		socket = new Socket();
		socket.connect(sockaddress, information.timeout);
		// SO_LINGER of 1 second makes close wait up to one second for unsent data.
		socket.setSoLinger(true, 1);
		socket.setSoTimeout(information.timeout);
		
		is = socket.getInputStream();
		os = socket.getOutputStream();
	}
	
	
	
	
	
	// INTERACTION
	private void function(int code)																throws Exception {
		function(code, 0x90, new int[]{});
	}
	
	private void function(int code, int[] data)													throws Exception {
		function(code, 0x90, data);
	}
	
	private void function(int code, int type, int[] data)									throws Exception {
		// Frame length is 5 + data. For example, ORD_ADJ_VOL with volume 4 gives six bytes: 00
		// code 90 04 FF FF.
		byte[]				send				= new byte[5 + data.length];
		
		
		// build buffer to send
		send[0] = 0x00;										// start
		
		send[1] = (byte)code;								// function code
		send[2] = (byte)type;								// type
		for (int i = 0; i < data.length; i++) {				// data
			// Only the low 8 bits of each value are kept.
			send[3 + i] = (byte)data[i];
		}
		
		send[3 + data.length] = (byte)0xff;					// CRC
		send[4 + data.length] = (byte)0xff;					// CRC
		
		
		function(send);
	}
	
	
	private void function(byte[] send)															throws Exception {
		// Serialises connection setup and writes, so frames from different callers never
		// interleave on the stream.
		mutex.lockWrite();
		
		try {
			connect();
			
			
			String				text				= ">";
			for (int i = 0; i < send.length; i++) {
				text += " " + String.format("%02X", send[i]);
			}
			
			
			Sos	object = (Sos)controller.getDevice();
			
			SosInformationMusatelConnection	information	= object.getDeviceInformation().musatel.connection;
			// The timeout is read again from the current device information on every send, so a
			// changed value takes effect without reconnecting.
			socket.setSoTimeout(information.timeout);
			
			os.write(send);
			os.flush();
			
			Shared.println(controller.getName(), text);
		}
		catch (IOException exception) {
			// Drops the socket so the next call reconnects, then rethrows so the caller still sees
			// the failure.
			disconnect();
			throw exception;
		}
		catch (Exception exception) {
			throw exception;
		}
		finally {
			mutex.releaseWrite();
		}
	}
	
	
	
	
	
	// SOCKET DISCONNECTION MANAGEMENT
	private void disconnect() {
		try { os.close(); }
		catch (Exception e) {}
		
		try { socket.close(); }
		catch (Exception e) {}
		
		try { is.close(); }
		catch (Exception e) {}
		
		socket = null;
		os = null;
		is = null;
	}
	
	
}

// Stand-in for a Musatel SOS post (a device), not the post itself: it answers the server's orders so that the
// server's code can run against it. Usage: SosPost address portSOS portControlCenter; each line typed on its
// standard input (hex bytes, for example "01 21 90 00 00" for DEM_USE) is sent as one datagram.
package sospost;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import static art.servers.sosserver.controller.musatel.MusatelProtocol.*;

public class SosPost {

	private static final int POST_ADDRESS = 0x01;
	private static final int TYPE = 0x90;

	private final InetAddress address;
	private final int portControlCenter;
	private final DatagramSocket udp;
	private int volume = 0;

	public SosPost(InetAddress address, int portControlCenter) throws Exception {
		this.address = address;
		this.portControlCenter = portControlCenter;
		this.udp = new DatagramSocket(new InetSocketAddress(address, 0));
	}

	public static void main(String[] args) throws Exception {
		InetAddress address = InetAddress.getByName(args[0]);
		SosPost post = new SosPost(address, Integer.parseInt(args[2]));
		ServerSocket server = new ServerSocket(Integer.parseInt(args[1]), 50, address);
		System.out.println("SOS post stand-in on " + args[0] + ":" + args[1] + ", control center port " + args[2]);
		new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					new Thread(() -> post.serve(socket)).start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = input.readLine()) != null; ) {
			String[] hex = line.trim().split("\\s+");
			if (hex[0].isEmpty()) {
				continue;
			}
			byte[] datagram = new byte[hex.length];
			for (int i = 0; i < hex.length; i++) {
				datagram[i] = (byte) Integer.parseInt(hex[i], 16);
			}
			post.udp.send(new DatagramPacket(datagram, datagram.length, address, post.portControlCenter));
		}
	}

	/** Reads the frames of one connection: start, function, type and data (none for ORD_TST_MAN), two CRC bytes. */
	private void serve(Socket socket) {
		try (socket) {
			DataInputStream input = new DataInputStream(socket.getInputStream());
			while (true) {
				int start = input.readUnsignedByte();
				int function = input.readUnsignedByte();
				int length = switch (function) {
					case ORD_TST_MAN -> 0;
					case ORD_ADJ_VOL, ACK_DEM_USE, ACK_DEM_SER -> 2;
					case ORD_FON_ON, ORD_TST_FON -> 7;
					case ORD_TON_ON, ORD_VOZ_ON -> 8;
					default -> 1;
				};
				byte[] data = input.readNBytes(length);
				if ((function == ACK_DEM_USE || function == ACK_DEM_SER) && data[1] == 0x52) {
					data = Arrays.copyOf(data, 8);
					input.readFully(data, 2, 6);
				}
				input.readFully(new byte[2]);
				StringBuilder text = new StringBuilder(String.format("< %02X %02X", start, function));
				for (byte b : data) {
					text.append(String.format(" %02X", b));
				}
				System.out.println(text);
				answer(function, data);
			}
		} catch (Exception e) {
			System.out.println("Connection closed: " + e);
		}
	}

	private void answer(int function, byte[] data) throws Exception {
		switch (function) {
			case ORD_FON_ON -> send(ACK_FON_ON, TYPE);
			case ORD_FON_OFF -> send(ACK_FON_OFF, TYPE);
			case ORD_TON_ON -> send(ACK_TON_ON, TYPE);
			case ORD_TON_OFF -> send(ACK_TON_OFF, TYPE);
			case ORD_TST_FON -> send(RES_TST_FON, TYPE, TST_OK);
			case ORD_TST_MAN -> send(RES_TST_MAN, 0, 0, 0, 0, volume, volume);
			case ORD_VOZ_ON -> send(ACK_VOZ_ON, TYPE);
			case ORD_VOZ_OFF -> send(ACK_VOZ_OFF, TYPE);
			case ORD_ADJ_VOL -> {
				volume = data[1];
				send(ACK_ADJ_VOL, TYPE, volume);
			}
			default -> { }
		}
	}

	/** Sends one datagram: address, function, data, CRC. */
	private void send(int function, int... data) throws Exception {
		byte[] frame = new byte[4 + data.length];
		frame[0] = POST_ADDRESS;
		frame[1] = (byte) function;
		for (int i = 0; i < data.length; i++) {
			frame[2 + i] = (byte) data[i];
		}
		int crc = CRC(Arrays.copyOf(frame, 2 + data.length));
		frame[2 + data.length] = (byte) (crc >> 8);
		frame[3 + data.length] = (byte) crc;
		udp.send(new DatagramPacket(frame, frame.length, address, portControlCenter));
		System.out.println(String.format("> %02X", function));
	}
}

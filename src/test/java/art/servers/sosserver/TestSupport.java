/*
 * Gives the tests a server on loopback. start writes a JSON configuration with a fresh HTTP port
 * and the given device entries to a temp file, then runs SosServer.main on it in the test JVM.
 * request posts to that HTTP port, so it only works after start, and await polls a condition until
 * it holds or 15 s pass. FakePost plays one post: a TCP server on the post's own address records
 * the orders it takes, and a UDP socket on that same address sends its messages to the
 * control-center port, so the server sees the post's address as the source.
 */
package art.servers.sosserver;

import art.library.model.devices.sos.Sos;
import art.servers.SosServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** Starts the server on a configuration of the test's own, on free loopback ports, and plays SOS posts. */
public class TestSupport {

	/**
	 * Set by each configuration call, so the latest start decides where request goes.
	 */
	static int httpPort;

	/**
	 * Binds port 0 on loopback so the system picks a port, and releases it on return; the number
	 * is used for both TCP and UDP ports.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/**
	 * One MUSATEL device entry; polling is in seconds and the connection timeout in milliseconds.
	 */
	static String musatel(String identifier, String address, int portSOS, int portControlCenter, int polling) {
		return String.format("{\"identifier\":\"%s\",\"type\":\"MUSATEL\",\"polling\":%d,\"musatel\":{\"connection\":"
				+ "{\"address\":\"%s\",\"portSOS\":%d,\"portControlCenter\":%d,\"timeout\":1000}}}",
				identifier, polling, address, portSOS, portControlCenter);
	}

	/**
	 * devices is a comma-joined list of entry objects placed inside the devices array; the file is
	 * removed when the JVM exits.
	 */
	static File configuration(String devices) throws Exception {
		httpPort = freePort();
		File file = File.createTempFile("sosserver", ".json");
		file.deleteOnExit();
		Files.writeString(file.toPath(), "{\"Configuration\":{\"listenerAddress\":\"127.0.0.1\",\"listenerPort\":"
				+ httpPort + ",\"devices\":[" + devices + "]}}");
		return file;
	}

	static void start(String devices) throws Exception {
		SosServer.main(new String[] {configuration(devices).getPath()});
	}

	/**
	 * Every request is a POST, even getDevices with an empty body.
	 */
	static HttpResponse<String> request(String pathAndQuery, String body) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + "/" + pathAndQuery))
				.POST(HttpRequest.BodyPublishers.ofString(body)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Checks every 50 ms for up to 15 s. The check after the loop gives the assertion its message,
	 * and it passes if the condition became true at the deadline.
	 */
	static void await(String what, BooleanSupplier condition) throws Exception {
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertTrue(what, condition.getAsBoolean());
	}

	/** Whether some socket holds the UDP port. */
	static boolean bound(int port) {
		try (DatagramSocket probe = new DatagramSocket(port)) {
			return false;
		} catch (Exception e) {
			// Any failure to bind counts as held.
			return true;
		}
	}

	/** A post: keeps the bytes of every order it takes on TCP, and sends datagrams from its own address. */
	static class FakePost implements AutoCloseable {

		final ServerSocket tcp;
		final DatagramSocket udp;
		final int portControlCenter;
		/**
		 * Guarded by itself, because the reader thread writes it while received() reads it.
		 */
		final ByteArrayOutputStream received = new ByteArrayOutputStream();

		FakePost(String address, int portSOS, int portControlCenter) throws Exception {
			this.portControlCenter = portControlCenter;
			// Listens on the post's own address at portSOS, where the orders for this post arrive.
			tcp = new ServerSocket(portSOS, 50, InetAddress.getByName(address));
			// An ephemeral port on the post's address, so each datagram's source address names
			// this post.
			udp = new DatagramSocket(new InetSocketAddress(address, 0));
			Thread reader = new Thread(() -> {
				// Only one connection is accepted; its bytes are recorded one at a time until the
				// stream ends or an error closes it.
				try (Socket socket = tcp.accept(); InputStream input = socket.getInputStream()) {
					for (int b; (b = input.read()) >= 0; ) {
						synchronized (received) {
							received.write(b);
						}
					}
				} catch (Exception e) {
					// closed
				}
			});
			// A daemon thread, so a reader still blocked in accept or read does not keep the JVM
			// alive.
			reader.setDaemon(true);
			reader.start();
		}

		String received() {
			StringBuilder text = new StringBuilder();
			synchronized (received) {
				for (byte b : received.toByteArray()) {
					// Each byte becomes a space and two hex digits, so matching on " " + frame
					// lines up on byte boundaries.
					text.append(String.format(" %02X", b));
				}
			}
			return text.toString();
		}

		/** Waits for the frame (hex bytes, "00 41 90 ...") among the orders taken. */
		void awaitFrame(String frame) throws Exception {
			await("frame " + frame + " in" + received(), () -> received().contains(" " + frame));
		}

		/** Waits for the device's first poll to end: a message handled while a poll runs is overwritten by the poll's clone. */
		void awaitFirstPoll(String identifier) throws Exception {
			// The poll frame comes first, then status 1 once the poll has finished.
			awaitFrame("00 46 FF FF");
			await(identifier + " polled", () -> ((Sos) Shared.getDeviceController(identifier).getDevice()).getDeviceStatus().status == 1);
		}

		void send(int... bytes) throws Exception {
			byte[] datagram = new byte[bytes.length];
			for (int i = 0; i < bytes.length; i++) {
				// Each int keeps only its low byte, so values such as 0x90 can be passed without
				// casts.
				datagram[i] = (byte) bytes[i];
			}
			udp.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), portControlCenter));
		}

		@Override
		public void close() throws Exception {
			tcp.close();
			udp.close();
		}
	}
}

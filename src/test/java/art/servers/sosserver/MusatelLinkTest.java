/*
 * Starts the server with three posts sharing one control-center port and checks how polling,
 * calls, demands and alarm reports change each device's status, as seen in the posts' TCP orders
 * and UDP messages. sos-1 polls every 3600 s, so it is polled only at start; sos-2 polls every
 * second; sos-3 points at a free port where nothing listens. Both played posts are built before
 * start, so their TCP ports already listen when the first polls connect. The tests share these
 * devices and posts, and read received() from a recorded length onward to see only what came after
 * a step.
 */
package art.servers.sosserver;

import art.library.model.devices.sos.Sos;
import art.servers.sosserver.controller.musatel.MusatelProtocol;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import static art.servers.sosserver.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Polling and the posts' messages: sos-1 and sos-2 are posts played by the test on one control-center port,
 * sos-3 cannot be reached.
 */
public class MusatelLinkTest {

	/**
	 * Shared by all tests; each keeps every byte of the orders it took since its connection was
	 * accepted.
	 */
	static FakePost post1;
	static FakePost post2;

	@BeforeClass
	public static void startServer() throws Exception {
		int portControlCenter = freePort();
		int portSOS = freePort();
		// Each post binds its own loopback address, which lets both use the same TCP port portSOS.
		post1 = new FakePost("127.0.0.2", portSOS, portControlCenter);
		post2 = new FakePost("127.0.0.3", portSOS, portControlCenter);
		start(musatel("sos-1", "127.0.0.2", portSOS, portControlCenter, 3600) + ","
				+ musatel("sos-2", "127.0.0.3", portSOS, portControlCenter, 1) + ","
				+ musatel("sos-3", "127.0.0.4", freePort(), portControlCenter, 1));
		// Datagrams sent before the server's listener holds this port would be lost.
		await("control-center port bound", () -> bound(portControlCenter));
		post1.awaitFirstPoll("sos-1");	// polled only once, at the start
	}

	static Sos sos(String identifier) {
		return (Sos) Shared.getDeviceController(identifier).getDevice();
	}

	@Test
	public void pollingMarksTheReachablePostOnlineAndTheOtherOfflineSinceItsFirstFailure() throws Exception {
		// Status 1 means online, and 00 46 FF FF is the poll frame that awaitFirstPoll also waits
		// for.
		await("sos-2 online", () -> sos("sos-2").getDeviceStatus().status == 1);
		post2.awaitFrame("00 46 FF FF");

		await("sos-3 offline", () -> sos("sos-3").getDeviceStatus().status == 7);
		// The offline alarm holds the time it was first raised, so it must be above 0.
		long offline = sos("sos-3").getAlarm("alarm_offline");
		assertTrue(offline > 0);
		// Spans two one-second polling intervals of sos-3; the device must stay offline, and the
		// later failures must not renew its alarm time.
		Thread.sleep(2500);
		assertEquals(7, sos("sos-3").getDeviceStatus().status);
		assertEquals(offline, sos("sos-3").getAlarm("alarm_offline"));
	}

	@Test
	public void anAcknowledgedCallIsPolledWithItsOpenOrderUntilAckFonOffEndsIt() throws Exception {
		assertEquals(200, request("sendCommands?device=sos-2&username=op&computer=pc", "{\"musatel\":{\"call\":"
				+ "{\"audioDestinationIp\":\"127.0.0.1\",\"audioDestinationPort\":12345,\"priority\":4}}}").statusCode());
		post2.send(0x01, MusatelProtocol.ACK_FON_ON, 0x90, 0, 0);
		await("call state", () -> sos("sos-2").getDeviceStatus().musatel.state == 3);
		// received() only grows, so a length taken now is a valid start index for text that
		// arrives later.
		int mark = post2.received().length();
		await("open order polled again", () -> post2.received().indexOf(" 00 41 90 7F 00 00 01 39 30 FF FF", mark) > 0);
		assertFalse(post2.received().substring(mark).contains(" 00 46 FF FF"));

		// ACK_FON_OFF ends the call: the state returns to 0, the connection is cleared and the
		// normal poll frame comes back.
		post2.send(0x01, MusatelProtocol.ACK_FON_OFF, 0x90, 0, 0);
		await("call ended", () -> sos("sos-2").getDeviceStatus().musatel.state == 0);
		assertNull(sos("sos-2").getDeviceStatus().musatel.currentConnection);
		int ended = post2.received().length();
		await("maintenance polled again", () -> post2.received().indexOf(" 00 46 FF FF", ended) > 0);
	}

	@Test
	public void demandsAreAcknowledgedToTheirOwnPostAndUnknownAddressesAreIgnored() throws Exception {
		try (DatagramSocket stranger = new DatagramSocket(new InetSocketAddress("127.0.0.9", 0))) {
			byte[] demand = {0x01, MusatelProtocol.DEM_SER, (byte) 0x90, 0, 0};
			stranger.send(new DatagramPacket(demand, demand.length, InetAddress.getLoopbackAddress(), post1.portControlCenter));
		}
		// Each post sends a different demand to the shared port, and the answer must go back to
		// the sender, known by its source address.
		post2.send(0x01, MusatelProtocol.DEM_SER, 0x90, 0, 0);
		post1.send(0x01, MusatelProtocol.DEM_USE, 0x90, 0, 0);
		// DEM_USE from sos-1 is answered with 00 81, and DEM_SER from sos-2 with 00 82.
		post1.awaitFrame("00 81 90 51 FF FF");
		post2.awaitFrame("00 82 90 51 FF FF");
		await("sos-1 state 1", () -> sos("sos-1").getDeviceStatus().musatel.state == 1);
		await("sos-2 state 2", () -> sos("sos-2").getDeviceStatus().musatel.state == 2);
		// Leaves time for any late handling of the stranger's demand before checking that no state
		// moved.
		Thread.sleep(300);
		assertEquals(1, sos("sos-1").getDeviceStatus().musatel.state);
		assertEquals(0, sos("sos-3").getDeviceStatus().musatel.state);
		assertFalse(post1.received().contains(" 00 82"));
		assertFalse(post2.received().contains(" 00 81"));
	}

	@Test
	public void alarmsAndVolumeComeFromEnvAlaAndResTstMan() throws Exception {
		// One ENV_ALA report with 0xCE, 0x00 raises three alarms, sets tone and audio to 1, and is
		// answered with 00 83 90 FF FF.
		post1.send(0x01, MusatelProtocol.ENV_ALA, 0xCE, 0x00, 0, 0);
		post1.awaitFrame("00 83 90 FF FF");
		await("alarms set", () -> sos("sos-1").getAlarm("alarm_batteries_low") > 0);
		Sos sos = sos("sos-1");
		assertTrue(sos.getAlarm("alarm_call_button_locked") > 0);
		assertTrue(sos.getAlarm("alarm_open_door") > 0);
		assertEquals(1, sos.getDeviceStatus().musatel.audio.tone);
		assertEquals(1, sos.getDeviceStatus().musatel.audio.audio);

		// A later RES_TST_MAN report sets the volume to 71, keeps the open-door alarm, clears the
		// low-battery alarm and resets the tone to 0.
		post1.send(0x01, MusatelProtocol.RES_TST_MAN, 0x40, 0, 0, 0, 5, 5, 0, 0);
		await("volume", () -> sos("sos-1").getDeviceStatus().musatel.audio.volume == 71);
		sos = sos("sos-1");
		assertTrue(sos.getAlarm("alarm_open_door") > 0);
		assertEquals(0, sos.getAlarm("alarm_batteries_low"));
		assertEquals(0, sos.getDeviceStatus().musatel.audio.tone);
	}

	@Test
	public void protocolAddressBytesAndCrc() throws Exception {
		// Octets above 127 come back as signed bytes, hence the casts.
		assertArrayEquals(new byte[] {(byte) 192, (byte) 168, 1, (byte) 200}, MusatelProtocol.getIpArray("192.168.1.200"));
		assertEquals(0x29B1, MusatelProtocol.CRC("123456789".getBytes()));
	}
}

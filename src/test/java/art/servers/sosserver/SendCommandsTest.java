/*
 * Drives sendCommands over HTTP and checks both the JSON action results and the order frames that
 * the played post sos-1 receives on TCP. sos-1 polls only at start, so frames after that come from
 * the commands; sos-2 points at a port where nothing listens. Each command in a body yields one
 * action in the answer array, whose result.result is 1 when done and 2 when failed. The call test
 * reads the stored connection back from the live device through Shared.
 */
package art.servers.sosserver;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.sos.Sos;
import art.library.model.devices.sos.musatel.status.SosStatusMusatelConnection;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.http.HttpResponse;

import static art.servers.sosserver.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** sendCommands over HTTP, to a post played by the test (sos-1) and to one that cannot be reached (sos-2). */
public class SendCommandsTest {

	static FakePost post;

	@BeforeClass
	public static void startServer() throws Exception {
		int portSOS = freePort();
		int portControlCenter = freePort();
		post = new FakePost("127.0.0.2", portSOS, portControlCenter);
		// sos-2 gets a fresh free port with no post bound to it, so its orders cannot be
		// delivered.
		start(musatel("sos-1", "127.0.0.2", portSOS, portControlCenter, 3600) + ","
				+ musatel("sos-2", "127.0.0.3", freePort(), portControlCenter, 3600));
		post.awaitFirstPoll("sos-1");	// polled only once, at the start
	}

	/**
	 * Posts the commands as op on pc, with English messages. The answer body is the assertion
	 * message, so a wrong status shows the server's error text.
	 */
	static JsonNode send(String device, String commands) throws Exception {
		HttpResponse<String> answer = request("sendCommands?device=" + device + "&language=en&username=op&computer=pc", commands);
		assertEquals(answer.body(), 200, answer.statusCode());
		return Serialization.mapper.readTree(answer.body());
	}

	static String call(int priority) {
		return "{\"musatel\":{\"call\":{\"audioDestinationIp\":\"127.0.0.1\",\"audioDestinationPort\":12345,\"priority\":" + priority + "}}}";
	}

	/**
	 * The connection of the current call as the live sos-1 device holds it; null when there is no
	 * call.
	 */
	static SosStatusMusatelConnection connection() {
		return ((Sos) Shared.getDeviceController("sos-1").getDevice()).getDeviceStatus().musatel.currentConnection;
	}

	@Test
	public void callIsRefusedForLowerPriorityReplacedForHigherPausedAndResumedWithTheStoredPriority() throws Exception {
		String open = "00 41 90 7F 00 00 01 39 30 FF FF";
		// The first call, at priority 5, records the user, computer, address, port and priority
		// from the request.
		assertEquals(1, send("sos-1", call(5)).get(0).get("result").get("result").asInt());
		post.awaitFrame(open);
		SosStatusMusatelConnection connection = connection();
		assertEquals("op", connection.user);
		assertEquals("pc", connection.computer);
		assertEquals("127.0.0.1", connection.address);
		assertEquals(12345, connection.audioPort);
		assertEquals(5, connection.priority);

		int mark = post.received().length();
		// A call at priority 3, below the current 5, is refused with result 2 and leaves the
		// stored priority at 5.
		JsonNode refused = send("sos-1", call(3)).get(0).get("result");
		assertEquals(2, refused.get("result").asInt());
		assertEquals("Insufficient priority", refused.get("message").asText());
		assertEquals(5, connection().priority);

		// Priority 7 replaces the call: the old one is closed with 00 42 90 FF FF before the open
		// frame is sent again.
		assertEquals(1, send("sos-1", call(7)).get(0).get("result").get("result").asInt());
		post.awaitFrame(open);
		int closed = post.received().indexOf(" 00 42 90 FF FF", mark);
		// Both searches start at mark, so they see only the frames of the replacing call, and the
		// close must come first.
		assertTrue(post.received(), closed >= 0 && closed < post.received().indexOf(" " + open, mark));
		assertEquals(7, connection().priority);

		mark = post.received().length();
		// Pausing sends the same 00 42 90 FF FF frame as a close.
		assertEquals("Pause call", send("sos-1", "{\"musatel\":{\"pauseCall\":1}}").get(0).get("actionName").asText());
		post.awaitFrame("00 42 90 FF FF");
		// Resuming reopens the call with the priority stored before the pause, 7, not the 1 of the
		// call in the same body.
		JsonNode resumed = send("sos-1", "{\"musatel\":{\"resumeCall\":1,\"call\":{\"audioDestinationIp\":\"127.0.0.1\",\"audioDestinationPort\":12345,\"priority\":1}}}");
		// the call in the body is also taken as a call order, refused here for its lower priority
		assertEquals(2, resumed.get(0).get("result").get("result").asInt());
		assertEquals("Resume call", resumed.get(1).get("actionName").asText());
		assertEquals(resumed.toString(), 1, resumed.get(1).get("result").get("result").asInt());
		// An open frame after mark shows that the resumed call was sent to the post.
		assertTrue(post.received(), post.received().indexOf(" " + open, mark) > 0);
		assertEquals(7, connection().priority);
	}

	@Test
	public void severalCommandsGiveOneActionEachAndTheirOrders() throws Exception {
		// Four commands in one body give four actions, each of them done.
		JsonNode actions = send("sos-1", "{\"musatel\":{\"speakerVolume\":9,"
				+ "\"audioTest\":{\"type\":1,\"audioDestinationIp\":\"127.0.0.1\",\"audioDestinationPort\":12345},"
				+ "\"messagesTest\":{\"type\":85,\"audioDestinationIp\":\"127.0.0.1\",\"audioDestinationPort\":12345},"
				+ "\"toneTest\":{\"type\":83,\"audioDestinationIp\":\"127.0.0.1\",\"audioDestinationPort\":12345}}}");
		assertEquals(4, actions.size());
		for (JsonNode action : actions) {
			assertEquals(action.toString(), 1, action.get("result").get("result").asInt());
		}
		// awaitFrame searches everything received, so these four frames may arrive in any order.
		post.awaitFrame("00 4C 90 07 FF FF");
		post.awaitFrame("00 45 90 7F 00 00 01 39 30 FF FF");
		// Messages test type 85 shows as 55 and tone test type 83 as 53, ahead of the audio
		// address and port.
		post.awaitFrame("00 4A 90 55 7F 00 00 01 39 30 FF FF");
		post.awaitFrame("00 43 90 53 7F 00 00 01 39 30 FF FF");

		// Type 0 still gives an action for each test, sent as the 4B and 44 frames.
		assertEquals(2, send("sos-1", "{\"musatel\":{\"messagesTest\":{\"type\":0},\"toneTest\":{\"type\":0}}}").size());
		post.awaitFrame("00 4B 90 FF FF");
		post.awaitFrame("00 44 90 FF FF");
		// A tone test of type 1 gives no action at all.
		assertEquals(0, send("sos-1", "{\"musatel\":{\"toneTest\":{\"type\":1}}}").size());
		// Sent commands are kept in the model's action list.
		assertFalse(Shared.getModel().actions.isEmpty());
	}

	@Test
	public void unreachablePostFailsTheActionAndUnknownDeviceIsAnError() throws Exception {
		// An undeliverable order fails its own action with result 2 and a message, while the HTTP
		// status stays 200.
		JsonNode result = send("sos-2", "{\"musatel\":{\"maintenanceTest\":1}}").get(0).get("result");
		assertEquals(2, result.get("result").asInt());
		assertNotNull(result.get("message").textValue());

		// An unknown device identifier makes the whole request fail with HTTP 500.
		assertEquals(500, request("sendCommands?device=nope&language=en", "{\"musatel\":{\"reset\":1}}").statusCode());
	}
}

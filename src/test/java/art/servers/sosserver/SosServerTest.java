package art.servers.sosserver;

import art.library.interop.serialization.Serialization;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.Test;

import java.net.http.HttpResponse;

import static art.servers.sosserver.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SosServerTest {

	@Test
	public void startCreatesOneControllerPerMusatelDeviceAndOneListenerPerControlCenterPort() throws Exception {
		int portControlCenter = freePort();
		start(musatel("sos-1", "127.0.0.2", freePort(), portControlCenter, 60) + ","
				+ musatel("sos-2", "127.0.0.3", freePort(), portControlCenter, 60) + ","
				+ "{\"identifier\":\"other\",\"type\":\"OTHER\"}");

		assertEquals(2, Shared.lcontroller.size());
		assertTrue(Shared.lcontroller.stream().allMatch(Thread::isAlive));
		assertEquals(1, Shared.listenersMusatel.size());
		assertEquals(portControlCenter, Shared.listenersMusatel.get(0).getPort());

		HttpResponse<String> answer = request("getDevices", "");
		assertEquals(200, answer.statusCode());
		JsonNode devices = Serialization.mapper.readTree(answer.body());
		assertEquals(3, devices.size());
		assertEquals("sos-2", devices.get(1).get("identifier").asText());
		assertEquals("127.0.0.3", devices.get(1).get("information").get("musatel").get("connection").get("address").asText());
	}

	@Test
	public void startThatFailsShowsTheErrorAndExits() throws Exception {
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
				"art.servers.SosServer", "missing-configuration.json").redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor());
		assertTrue(output, output.contains("Error: missing-configuration.json"));
	}
}

/*
 * Checks start-up in the same JVM: which configuration entries get a controller and a
 * control-center listener, how the listener behaves while its port is taken, and that an
 * interrupted controller ends. The second test runs the server in a child JVM, because a failed
 * start ends the process with exit code 1.
 */
package art.servers.sosserver;

import art.library.interop.serialization.Serialization;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.DatagramSocket;
import java.net.http.HttpResponse;

import static art.servers.sosserver.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SosServerTest {

	@Test
	public void startCreatesOneControllerPerMusatelDeviceAndOneListenerPerControlCenterPort() throws Exception {
		DatagramSocket busy = new DatagramSocket(0);	// the control-center port, still taken at the start
		int portControlCenter = busy.getLocalPort();
		// Standard error is captured during start, then restored, so the report for the entry
		// bare, a MUSATEL device with no musatel connection, can be checked.
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		PrintStream err = System.err;
		System.setErr(new PrintStream(errors, true));
		start(musatel("sos-1", "127.0.0.2", freePort(), portControlCenter, 60) + ","
				+ musatel("sos-2", "127.0.0.3", freePort(), portControlCenter, 60) + ","
				+ "{\"identifier\":\"other\",\"type\":\"OTHER\"},{\"identifier\":\"bare\",\"type\":\"MUSATEL\"}");
		System.setErr(err);
		assertTrue("a MUSATEL device without its connection is reported", errors.toString().contains("NullPointerException"));

		// Only sos-1 and sos-2 get a controller thread; the OTHER entry and the entry without a
		// connection get none.
		assertEquals(2, Shared.lcontroller.size());
		assertTrue(Shared.lcontroller.stream().allMatch(Thread::isAlive));
		// Both devices share one control-center port, so a single listener serves them.
		assertEquals(1, Shared.listenersMusatel.size());
		assertEquals(portControlCenter, Shared.listenersMusatel.get(0).getPort());

		HttpResponse<String> answer = request("getDevices", "");
		assertEquals(200, answer.statusCode());
		JsonNode devices = Serialization.mapper.readTree(answer.body());
		// getDevices still lists all four configured entries, in configuration order.
		assertEquals(4, devices.size());
		assertEquals("sos-2", devices.get(1).get("identifier").asText());
		assertEquals("127.0.0.3", devices.get(1).get("information").get("musatel").get("connection").get("address").asText());

		Thread.sleep(1000);
		// While the port stays taken for one second, the listener thread must use less than 0.3 s
		// of CPU (300,000,000 ns), which rules out a tight retry loop.
		assertTrue("the listener waits between binds", ManagementFactory.getThreadMXBean().getThreadCpuTime(Shared.listenersMusatel.get(0).getId()) < 300_000_000L);
		busy.close();
		// Once the port is free, the listener binds it.
		await("control-center port bound once free", () -> bound(portControlCenter));

		Thread controller = Shared.lcontroller.get(0);
		// An interrupt must end the controller within the 5 s join.
		controller.interrupt();
		controller.join(5000);
		assertFalse("an interrupted controller stops", controller.isAlive());
	}

	@Test
	public void startThatFailsShowsTheErrorAndExits() throws Exception {
		// A child JVM with the test classpath is used because the failed start exits the process;
		// headless, so no display is needed for the error.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
				"art.servers.SosServer", "missing-configuration.json").redirectErrorStream(true).start();
		// Output is read to its end before waitFor, so a full pipe cannot stall the child.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(1, process.waitFor());
		assertTrue(output, output.contains("Error: missing-configuration.json"));
	}
}

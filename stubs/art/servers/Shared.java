// Stand-in for the missing framework (art.library / art.servers base classes): written from its callers in this project.
package art.servers;

import art.servers.configuration.Configuration;
import art.servers.controller.ControllerDevice;
import art.servers.controller.ControllerListener;

import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Shared {

	public static Configuration configuration = null;
	public static Model model = null;
	public static ControllerListener controllerListener = null;
	public static ControllerListener controllerListenerHttps = null;
	/** The device controllers. */
	public static List<ControllerDevice> lcontroller = new CopyOnWriteArrayList<>();

	private static String applicationCode = null;
	private static String applicationName = null;

	public static void setApplicationCode(String code) {
		applicationCode = code;
	}

	public static void setApplicationName(String name) {
		applicationName = name;
	}

	public static List<ControllerDevice> getDeviceControllers() {
		return lcontroller;
	}

	/** The controller of the device, null when there is none. */
	public static ControllerDevice getDeviceController(String identifier) {
		for (ControllerDevice controller : lcontroller) {
			if (controller.getDevice().getIdentifier().equals(identifier)) {
				return controller;
			}
		}
		return null;
	}

	/** No translations are shipped: the text itself. */
	public static String getMessage(String text) {
		return text;
	}

	public static String getMessage(String language, String text) {
		return text;
	}

	public static void println(String name, String text) {
		System.out.println(LocalDateTime.now() + " " + name + ": " + text);
	}

	public static void traceInformation(String name, String text) {
		println(name, text);
	}

	public static void printstack(String name, Exception exception) {
		println(name, exception.toString());
		exception.printStackTrace();
	}

	public static boolean isServerEnabled() {
		return true;
	}
}

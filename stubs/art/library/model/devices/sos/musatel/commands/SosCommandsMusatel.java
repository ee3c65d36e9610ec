// Stand-in for the missing framework (art.library / art.servers base classes): written from its callers in this project.
package art.library.model.devices.sos.musatel.commands;

public class SosCommandsMusatel {

	/** -1 when absent; the other orders are 1 when given. */
	public int speakerVolume = -1;
	public Call call = null;
	public int endCall = 0;
	public int pauseCall = 0;
	public int resumeCall = 0;
	public int maintenanceTest = 0;
	public int reset = 0;
	public Test audioTest = null;
	public Test messagesTest = null;
	public Test toneTest = null;

	public static class Call {
		public String audioDestinationIp = null;
		public int audioDestinationPort = 0;
		public int priority = 0;
	}

	public static class Test {
		public int type = 0;
		public String audioDestinationIp = null;
		public int audioDestinationPort = 0;
	}
}

/*
 * Applies the messages an SOS device sends to the device's status. Each handler takes this
 * receiver's write lock, clones the controller's device, logs the message and changes the clone's
 * Musatel status or alarms. It then hands the clone to controller.online. For the request messages
 * (DEM_USE, DEM_SER, ENV_ALA) it first sends the matching acknowledgement through
 * controller.sender. Exceptions are logged and swallowed, and the lock is released in finally.
 * NACK and UNKNOWN only log.
 */
package art.servers.sosserver.controller.musatel;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.sos.Sos;
import art.library.model.devices.sos.musatel.status.SosStatusMusatelAudio;
import art.library.utils.synchro.Mutex;
import art.servers.Shared;

import java.io.InputStream;

public class ControllerSos_MusatelReceiver {
	
	
	// PROPERTIES
	private ControllerSos_Musatel				controller				= null;
	private String								name					= null;
	/**
	 * Serializes the handlers, which the listener runs on pool threads. One message's clone,
	 * change and online steps finish before another message for this device starts, so no two
	 * handlers work from the same snapshot.
	 */
	private Mutex								mutex					= new Mutex();
	
	
	// CREATOR
	public ControllerSos_MusatelReceiver(ControllerSos_Musatel controller) {
		this.controller = controller;
		
		// Cached at construction and used as the log tag for every handler.
		this.name = controller.getName();
	}
	
	
	protected void DEM_USE(int type) {
		mutex.lockWrite();
		
		try {
			// All changes go to this copy and reach the model only through controller.online at
			// the end.
			Sos					object				= (Sos)Serialization.clone(controller.getDevice());
			
			
			String				text				= "< DEM_USE, "
					+ "type = " + String.format("%02X", type);
			Shared.println(name, text);
			// The acknowledgement goes out before the status change. If sending throws, the catch
			// logs it and online is never called for this message.
			controller.sender.ACK_DEM_USE();
			
			
			// DEM_USE sets state 1, DEM_SER 2, ACK_FON_ON 3 and ACK_FON_OFF 0.
			object.getDeviceStatus().musatel.state = 1;
			
			controller.online(object);
		}
		catch (Exception e) {
			Shared.printstack(name, e);
		}
		finally {
			mutex.releaseWrite();
		}
	}
	
	
	protected void DEM_SER(int type) {
		mutex.lockWrite();
		
		try {
			Sos					object				= (Sos)Serialization.clone(controller.getDevice());
			
			
			String				text				= "< DEM_SER, "
					+ "type = " + String.format("%02X", type);
			Shared.println(name, text);
			controller.sender.ACK_DEM_SER();
			
			
			object.getDeviceStatus().musatel.state = 2;
			
			controller.online(object);
		}
		catch (Exception e) {
			Shared.printstack(name, e);
		}
		finally {
			mutex.releaseWrite();
		}
	}
	
	
	/**
	 * Only stateMaster drives the alarms; stateSlave is only logged.
	 */
	protected void ENV_ALA(int stateMaster, int stateSlave) throws Exception {
		mutex.lockWrite();
		
		try {
			Sos					object				= (Sos)Serialization.clone(controller.getDevice());
			
			
			String				text				= "< ENV_ALA, "
					+ "primary state = " + String.format("%02X", stateMaster) + ", "
					+ "secondary state = " + String.format("%02X", stateSlave);
			Shared.println(name, text);
			controller.sender.ACK_ENV_ALA();
			
			
			// alarms writes audio.tone and audio.audio, so audio must exist before it is called.
			if (object.getDeviceStatus().musatel.audio == null) {
				object.getDeviceStatus().musatel.audio = new SosStatusMusatelAudio();
			}
			// Example: stateMaster 0x46 has bits 0x02, 0x04 and 0x40 set. That gives call button
			// locked, tone 1, audio 0, open door true and batteries low false.
			alarms(object, stateMaster);
			
			controller.online(object);
		}
		catch (Exception e) {
			Shared.printstack(name, e);
		}
		finally {
			mutex.releaseWrite();
		}
	}
	
	
	protected void ACK_FON_ON(int type) {
		mutex.lockWrite();
		
		try {
			Sos					object				= (Sos)Serialization.clone(controller.getDevice());
			
			
			Shared.println(name, "< ACK_FON_ON");
			
			
			// start
			object.getDeviceStatus().musatel.state = 3;
			
			controller.online(object);
		}
		catch (Exception e) {
			Shared.printstack(name, e);
		}
		finally {
			mutex.releaseWrite();
		}
	}
	
	
	protected void ACK_FON_OFF(int type) {
		mutex.lockWrite();
		
		try {
			Sos					object				= (Sos)Serialization.clone(controller.getDevice());
			
			
			Shared.println(name, "< ACK_FON_OFF");
			
			
			// end
			object.getDeviceStatus().musatel.currentConnection = null;
			// The connection record and state are cleared together. Then the priority is reset to
			// -1, the priority the sender's ORD_FON_ON set from the user.
			object.getDeviceStatus().musatel.state = 0;
			
			controller.setSosPriority(-1);
			
			controller.online(object);
		}
		catch (Exception e) {
			Shared.printstack(name, e);
		}
		finally {
			mutex.releaseWrite();
		}
	}
	
	
	protected void ACK_TON_ON(int type) {
		mutex.lockWrite();
		
		try {
			Sos					object				= (Sos)Serialization.clone(controller.getDevice());
			
			
			Shared.println(name, "< ACK_TON_ON");
			
			
			if (object.getDeviceStatus().musatel.audio == null) {
				object.getDeviceStatus().musatel.audio = new SosStatusMusatelAudio();
			}
			// The tone flag is set from the acknowledgement alone, without reading a device state
			// byte.
			object.getDeviceStatus().musatel.audio.tone = 1;
			
			controller.online(object);
		}
		catch (Exception e) {
			Shared.printstack(name, e);
		}
		finally {
			mutex.releaseWrite();
		}
	}
	
	
	protected void ACK_TON_OFF(int type) {
		mutex.lockWrite();
		
		try {
			Sos					object				= (Sos)Serialization.clone(controller.getDevice());
			
			
			Shared.println(name, "< ACK_TON_OFF");
			
			
			if (object.getDeviceStatus().musatel.audio == null) {
				object.getDeviceStatus().musatel.audio = new SosStatusMusatelAudio();
			}
			object.getDeviceStatus().musatel.audio.tone = 0;
			
			controller.online(object);
		}
		catch (Exception e) {
			Shared.printstack(name, e);
		}
		finally {
			mutex.releaseWrite();
		}
	}
	
	
	protected void RES_TST_FON(int type, int result) {
		mutex.lockWrite();
		
		try {
			Shared.println(name, "< RES_TST_FON");
		}
		catch (Exception e) {
			Shared.printstack(name, e);
		}
		finally {
			mutex.releaseWrite();
		}
	}
	
	
	/**
	 * Reads six bytes in a fixed order straight from the datagram stream. The listener reads the
	 * two CRC bytes after this returns, so reading more or fewer bytes here shifts them. If the
	 * datagram ends early, read returns -1, which sets every bit alarms tests and gives a volume
	 * of -14.
	 */
	protected void RES_TST_MAN(InputStream input) throws Exception {
		mutex.lockWrite();
		
		try {
			Sos					object				= (Sos)Serialization.clone(controller.getDevice());
			
			
			Shared.println(name, "< RES_TST_MAN");
			
			
			if (object.getDeviceStatus().musatel.audio == null) {
				object.getDeviceStatus().musatel.audio = new SosStatusMusatelAudio();
			}
			int			stateMaster =							// check state master, top
				input.read();
			
			input.read();								// check state slave, top
			
			input.read();								// check state master, bottom
			
			input.read();								// check state slave, bottom
			
			int			volumeMaster =							// check volume master
				input.read();
			input.read();								// check volume slave
			
			
			alarms(object, stateMaster);
			
			
			// Scales the device's 0 to 7 volume to a percentage, truncating toward zero: 7 gives
			// 100, and 3 gives 42.857, stored as 42.
			object.getDeviceStatus().musatel.audio.volume = (int)(volumeMaster / 7.0 * 100);
			
			controller.online(object);
		}
		catch (Exception e) {
			Shared.printstack(name, e);
		}
		finally {
			mutex.releaseWrite();
		}
	}
	
	
	protected void ACK_VOZ_ON(int type) {
		mutex.lockWrite();
		
		try {
			Sos					object				= (Sos)Serialization.clone(controller.getDevice());
			
			
			if (object.getDeviceStatus().musatel.audio == null) {
				object.getDeviceStatus().musatel.audio = new SosStatusMusatelAudio();
			}
			
			
			Shared.println(name, "< ACK_VOZ_ON");
			
			
			object.getDeviceStatus().musatel.audio.audio = 1;
			
			controller.online(object);
		}
		catch (Exception e) {
			Shared.printstack(name, e);
		}
		finally {
			mutex.releaseWrite();
		}
	}
	
	
	protected void ACK_VOZ_OFF(int type) {
		mutex.lockWrite();
		
		try {
			Sos					object				= (Sos)Serialization.clone(controller.getDevice());
			
			
			if (object.getDeviceStatus().musatel.audio == null) {
				object.getDeviceStatus().musatel.audio = new SosStatusMusatelAudio();
			}
			
			
			Shared.println(name, "< ACK_VOZ_OFF");
			
			
			object.getDeviceStatus().musatel.audio.audio = 0;
			
			controller.online(object);
		}
		catch (Exception e) {
			Shared.printstack(name, e);
		}
		finally {
			mutex.releaseWrite();
		}
	}
	
	
	protected void ACK_ADJ_VOL(int type, int volume) {
		mutex.lockWrite();
		
		try {
			Sos					object				= (Sos)Serialization.clone(controller.getDevice());
			
			
			if (object.getDeviceStatus().musatel.audio == null) {
				object.getDeviceStatus().musatel.audio = new SosStatusMusatelAudio();
			}
			
			
			Shared.println(name, "< ACK_ADJ_VOL");
			
			
			// Same 0 to 7 scaling as RES_TST_MAN, e.g. 5 gives 71.
			object.getDeviceStatus().musatel.audio.volume = (int)(volume / 7.0 * 100);
			
			controller.online(object);
		}
		catch (Exception e) {
			Shared.printstack(name, e);
		}
		finally {
			mutex.releaseWrite();
		}
	}
	
	
	/**
	 * Takes no lock and changes no state; the reason byte is not logged.
	 */
	protected void NACK(int reason) {
		Shared.println(name, "< NACK");
	}
	
	
	protected void UNKNOWN(int code) {
		Shared.println(name, "< UNKNOWN FUNCTION CODE (0x" + String.format("%02X", code) + ")");
	}
	
	
	/**
	 * Maps state bits onto the clone: 0x02 call button locked, 0x04 tone, 0x08 audio, 0x40 open
	 * door, 0x80 batteries low. The caller must have created audio first.
	 */
	private void alarms(Sos object, int state) {
		object.setAlarm("alarm_call_button_locked", (state & 2) > 0);
		
		if ((state & 4) > 0) {
			object.getDeviceStatus().musatel.audio.tone = 1;
		}
		else {
			object.getDeviceStatus().musatel.audio.tone = 0;
		}
		
		if ((state & 8) > 0) {
			object.getDeviceStatus().musatel.audio.audio = 1;
		}
		else {
			object.getDeviceStatus().musatel.audio.audio = 0;
		}
		
		object.setAlarm("alarm_open_door", (state & 0x40) > 0);
		object.setAlarm("alarm_batteries_low", (state & 0x80) > 0);
	}
	
}

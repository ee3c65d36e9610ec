// Stand-in for the missing framework (art.library / art.servers base classes): written from its callers in this project.
package art.servers;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.DeviceAction;
import art.library.model.devices.DeviceInformation;
import art.servers.configuration.Configuration;
import art.servers.controller.FactoryController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Model {

	public FactoryController factoryController = null;
	public final List<Device> devices = new ArrayList<>();
	public final List<DeviceAction> actions = new CopyOnWriteArrayList<>();

	/** One device of deviceClassName for each device information of the configuration. */
	public Model(Configuration configuration, String type, String deviceClassName, String informationClassName) throws Exception {
		Class<?> informationClass = Class.forName(informationClassName);
		for (Object information : configuration.devices) {
			Device device = (Device) Class.forName(deviceClassName).getConstructor().newInstance();
			device.information = (DeviceInformation) Serialization.mapper.convertValue(information, informationClass);
			devices.add(device);
		}
	}

	/** Copies the changed status and alarms into the live device. */
	public void updateDevice(Device live, Device changed) {
		live.status = changed.status;
		live.alarms = changed.alarms;
	}

	public void addAction(DeviceAction action) {
		actions.add(action);
	}
}

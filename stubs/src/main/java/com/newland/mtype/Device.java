package com.newland.mtype;

import java.util.Date;

/**
 * Stand-in for the Newland ME3x SDK's connected device.
 */
public interface Device {

	/** The battery's state. */
	interface Battery {
		String getElectricBattery();
	}

	void setBundle(Object bundle);

	Object getBundle();

	void setDeviceDate(Date date);

	boolean isAlive();

	DeviceInfo getDeviceInfo();

	Battery getBatteryInfo();

	Module getStandardModule(ModuleType type);
}

/*
 * Queries the Android USB service and caches the attached devices in one static map keyed by
 * device name.
 */
package com.raltevan.sdk.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the USB devices attached to the phone. The names found by the last listing are kept with
 * their devices, so that a card reader can later be opened by its name.
 */
public class USBClass {

	private static HashMap<String, UsbDevice> mdevices = new HashMap<String, UsbDevice>();

	public static HashMap<String, UsbDevice> getMdevices() {
		return mdevices;
	}

	public ArrayList<String> GetUSBDevices(Context context) {
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		// The map is static and cleared first, so every instance and getMdevices see only the
		// latest listing. getMdevices returns the live map itself.
		mdevices.clear();
		mdevices.putAll(manager.getDeviceList());
		return new ArrayList<String>(mdevices.keySet());
	}
}

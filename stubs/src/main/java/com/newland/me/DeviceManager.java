package com.newland.me;

import android.content.Context;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceOutofLineException;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;
import stubs.NewlandReader;

/**
 * Stand-in for the Newland ME3x SDK's device manager: connects to a simulated ME3x reader (stubs.NewlandReader) found by its Bluetooth address.
 */
public class DeviceManager {

	private BlueToothV100ConnParams params;
	private DeviceEventListener<ConnectionCloseEvent> closeListener;
	private NewlandReader connected;

	public void init(Context context, String driverName, DeviceConnParams params,
			DeviceEventListener<ConnectionCloseEvent> closeListener) {
		this.params = (BlueToothV100ConnParams) params;
		this.closeListener = closeListener;
	}

	/** Connects to the reader at the parameters' address. */
	public void connect() throws Exception {
		NewlandReader reader = NewlandReader.at(params.getAddress());
		if (reader == null) {
			throw new DeviceOutofLineException("No device at " + params.getAddress());
		}
		connected = reader;
	}

	public Device getDevice() {
		return connected;
	}

	public void disconnect() {
		if (connected != null) {
			connected = null;
			closeListener.onEvent(new ConnectionCloseEvent(true), null);
		}
	}
}

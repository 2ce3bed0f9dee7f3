package com.newland.mtypex.bluetooth;

import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.conn.DeviceConnType;

/**
 * Stand-in for the Newland ME3x SDK's Bluetooth connection parameters: the reader's address.
 */
public class BlueToothV100ConnParams implements DeviceConnParams {

	private final String address;

	public BlueToothV100ConnParams(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	@Override
	public DeviceConnType getConnectType() {
		return DeviceConnType.BLUETOOTH_V100;
	}
}

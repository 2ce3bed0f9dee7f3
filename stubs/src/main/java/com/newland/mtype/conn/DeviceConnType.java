package com.newland.mtype.conn;

/**
 * Stand-in for the Newland ME3x SDK's connection kinds.
 */
public enum DeviceConnType {
	IM81CONNECTOR_V100, BLUETOOTH_V100
}

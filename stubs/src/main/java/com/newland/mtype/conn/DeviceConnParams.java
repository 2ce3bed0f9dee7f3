package com.newland.mtype.conn;

/**
 * Stand-in for the Newland ME3x SDK's connection parameters.
 */
public interface DeviceConnParams {

	DeviceConnType getConnectType();
}

package com.newland.mtype.event;

/**
 * Stand-in for the Newland ME3x SDK's event of a device.
 */
public interface DeviceEvent {
}

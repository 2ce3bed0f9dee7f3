package com.newland.mtype;

/**
 * Stand-in for the Newland ME3x SDK's failure of a device that cannot be reached.
 */
public class DeviceOutofLineException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DeviceOutofLineException(String message) {
		super(message);
	}
}

package com.newland.mtype;

/**
 * Stand-in for the Newland ME3x SDK's device failure.
 */
public class DeviceRTException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DeviceRTException(int code, String message) {
		super(message);
	}

	public DeviceRTException(int code, String message, Throwable cause) {
		super(message, cause);
	}
}

package com.newland.mtype.module.common.pin;

import com.newland.mtype.event.AbstractProcessDeviceEvent;

/**
 * Stand-in for the Newland ME3x SDK's PIN entry event: the PIN block and its KSN.
 */
public class PinInputEvent extends AbstractProcessDeviceEvent {

	private final byte[] encrypPin;
	private final byte[] ksn;

	public PinInputEvent(boolean success, boolean userCanceled, Throwable exception, byte[] encrypPin, byte[] ksn) {
		super(success, userCanceled, exception);
		this.encrypPin = encrypPin;
		this.ksn = ksn;
	}

	public byte[] getEncrypPin() {
		return encrypPin;
	}

	public byte[] getKsn() {
		return ksn;
	}
}

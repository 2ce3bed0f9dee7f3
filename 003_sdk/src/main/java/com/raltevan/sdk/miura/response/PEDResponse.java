/*
 * Mutable holder for one reader reply, filled field by field through setters with no check between
 * fields. Until a setter runs, data is null, length is 0, both status bytes are 0 and solicited is
 * false.
 */
package com.raltevan.sdk.miura.response;

/**
 * One reply of the card reader: its data, the two status bytes that end it, and whether the
 * reader sent it as the answer to a command (solicited) or on its own.
 */
public class PEDResponse {

	private byte[] data;
	private int length;
	/**
	 * Stored as signed bytes, so 0x90 reads back as -112.
	 */
	private byte sw1;
	private byte sw2;
	private boolean solicited;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public byte getSw1() {
		return sw1;
	}

	public void setSw1(byte sw1) {
		this.sw1 = sw1;
	}

	public byte getSw2() {
		return sw2;
	}

	public void setSw2(byte sw2) {
		this.sw2 = sw2;
	}

	public boolean isSolicited() {
		return solicited;
	}

	public void setSolicited(boolean solicited) {
		this.solicited = solicited;
	}
}

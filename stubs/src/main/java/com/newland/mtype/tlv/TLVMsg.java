package com.newland.mtype.tlv;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the Newland ME3x SDK's one TLV.
 */
public class TLVMsg {

	private final int tag;
	private final byte[] value;

	public TLVMsg(int tag, byte[] value) {
		this.tag = tag;
		this.value = value;
	}

	/** Tag (its significant bytes), BER length, value. */
	public byte[] pack() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int shift = 24; shift >= 0; shift -= 8) {
			if ((tag >> shift) != 0 || shift == 0) {
				b.write(tag >> shift);
			}
		}
		if (value.length > 0xFF) {
			b.write(0x82);
			b.write(value.length >> 8);
		} else if (value.length > 0x7F) {
			b.write(0x81);
		}
		b.write(value.length);
		b.write(value, 0, value.length);
		return b.toByteArray();
	}
}

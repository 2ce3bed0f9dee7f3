/*
 * Wraps a tag's bytes so tags compare and hash by content and can serve as map keys. Tag.parse
 * reads a tag from reader data, and EmvTags builds its constants from hex text.
 */
package com.raltevan.sdk.miura.emv.tlv;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A BER-TLV tag: one byte, or more when the low five bits of the first byte are all set (each
 * following byte with its high bit set announces one more). Bit 0x20 of the first byte marks a
 * constructed tag. Two tags are equal when their bytes are.
 */
public class Tag {

	private final byte[] bytes;

	public Tag(String hex) {
		this(ISOUtil.hex2byte(hex));
	}

	public Tag(byte[] bytes) {
		// The array is stored as given and getBytes returns that same array, so writing into it
		// changes this tag and its hash.
		this.bytes = bytes;
	}

	/**
	 * Reads one tag from the buffer's position.
	 */
	public static Tag parse(ByteBuffer data) {
		int start = data.position();
		byte b = data.get();
		if ((b & 0x1F) == 0x1F) {
			do {
				b = data.get();
			} while ((b & 0x80) == 0x80);
		}
		// The position is rewound so the whole tag, first byte included, is copied out. For
		// example, bytes 9F 02 give a two-byte tag.
		byte[] tag = new byte[data.position() - start];
		data.position(start);
		data.get(tag);
		return new Tag(tag);
	}

	public byte[] getBytes() {
		return bytes;
	}

	public String getHexString() {
		return ISOUtil.hexString(bytes);
	}

	public boolean isConstructed() {
		return (bytes[0] & 0x20) == 0x20;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Tag && Arrays.equals(bytes, ((Tag) o).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	@Override
	public String toString() {
		return getHexString();
	}
}

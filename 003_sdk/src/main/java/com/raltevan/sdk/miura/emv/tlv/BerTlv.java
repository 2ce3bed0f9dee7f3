/*
 * Reads and writes the reader's BER-TLV data. parseBuffer walks a buffer: it reads a tag with
 * Tag.parse, a length with parseLength and then that many value bytes, and builds a primitive
 * object or, when asked, a constructed one whose children are parsed the same way. toBinary goes
 * the other way, writing the tag bytes, the length from encodeLength and the value, which for a
 * constructed object is its children's encodings joined. The factories pick PrimitiveBerTlv for
 * bytes, hex text or one int, and ConstructedBerTlv for a list.
 */
package com.raltevan.sdk.miura.emv.tlv;

import com.raltevan.sdk.miura.errorHandling.TLVParseException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BerTlv represents a single primitive or constructed TLV object.
 */
public abstract class BerTlv {

	/**
	 * Fixed at construction; getTag, findTlv and toBinary all read this same tag.
	 */
	private final Tag tag;

	// BerTlv constructor encapsulates the TAG.
	public BerTlv(Tag tag) {
		this.tag = tag;
	}

	public static BerTlv newInstance(Tag tag, byte[] value) {
		return new PrimitiveBerTlv(tag, value);
	}

	/**
	 * The hex text goes through ISOUtil.hex2byte, so "ABC" becomes 0A BC, and a character that is
	 * not hex throws NumberFormatException.
	 */
	public static BerTlv newInstance(Tag tag, String value) {
		return new PrimitiveBerTlv(tag, ISOUtil.hex2byte(value));
	}

	/**
	 * Only values above 255 are rejected. A negative value keeps its low 8 bits, so -1 is stored
	 * as 0xFF.
	 */
	public static BerTlv newInstance(Tag tag, int value) {
		if (value > 0xff)
			throw new IllegalArgumentException("Value greater than 255 must be encode in a byte array");
		return new PrimitiveBerTlv(tag, new byte[] { (byte) value });
	}

	public static BerTlv newInstance(Tag tag, List<BerTlv> value) {
		return new ConstructedBerTlv(tag, value);
	}

	/**
	 * Arrays.asList gives a fixed-size list, so this pair's children can be replaced but never
	 * added or removed.
	 */
	private static BerTlv createConstructedPair(Tag tag, BerTlv child1, BerTlv child2) {
		return new ConstructedBerTlv(tag, Arrays.asList(child1, child2));
	}

	/**
	 * Empty input gives an empty list, so get(0) throws IndexOutOfBoundsException, not
	 * TLVParseException.
	 */
	public static BerTlv parse(byte[] data) throws TLVParseException {
		return parseBuffer(ByteBuffer.wrap(data), true).get(0);
	}

	/**
	 * Parses the whole array without expanding templates and returns only the first object, so a
	 * constructed first tag keeps its raw value. A malformed object later in the array still
	 * throws.
	 */
	private static BerTlv parseFirstFlat(byte[] data) throws TLVParseException {
		return parseBuffer(ByteBuffer.wrap(data), false).get(0);
	}

	/**
	 * Parse a byte array and return the TLVs at the first level.
	 */
	public static List<BerTlv> parseList(byte[] data, boolean expandConstructedTags) throws TLVParseException {
		return parseBuffer(ByteBuffer.wrap(data), expandConstructedTags);
	}

	/**
	 * Parse a buffer backed by a byte array and return the TLVs at the first
	 * level.
	 */
	public static List<BerTlv> parseBuffer(ByteBuffer data, boolean expandConstructedTags) throws TLVParseException {

		// Top-level objects come back in input order. Nested objects appear only under their
		// constructed parent.
		List<BerTlv> tlvList = new ArrayList<BerTlv>();
		// Tag.parse runs outside the try below. A multi-byte tag cut off at the end of the buffer
		// therefore surfaces as BufferUnderflowException, not TLVParseException.
		while (data.hasRemaining()) {

			/* parse tag */
			Tag tag = Tag.parse(data);
			// A zero tag byte is skipped without reading a length or value, so 00 bytes between
			// objects are passed over.
			if (tag.getHexString().equals("00")) {
				continue;
			}

			/* parse length */
			int length = 0;
			// Any failure here is rethrown as a bare TLVParseException and its cause is dropped.
			// This includes a length that runs past the end of the buffer.
			try {
				length = parseLength(data);

				/* parse value */
				byte[] value = new byte[length];
				data.get(value);

				if (tag.isConstructed() && expandConstructedTags) {
					// If the value of a constructed tag does not itself parse as TLVs, the whole
					// value is kept as a primitive and parsing of the list goes on.
					try {
						// If a child has a bad length, the nested call throws. This whole parent,
						// not just that child, is then kept as raw bytes.
						tlvList.add(newInstance(tag, parseList(value, expandConstructedTags)));
					} catch (Exception e) {// if parse fails then
											// consider it as a primitive tag
						tlvList.add(newInstance(tag, value));
					}
				} else {
					tlvList.add(newInstance(tag, value));
				}
			} catch (Exception e) {
				throw new TLVParseException();
			}

		}
		return tlvList;
	}

	/**
	 * A first byte without the high bit set is the length itself. Otherwise
	 * its low 7 bits give the number of following bytes that hold the length.
	 */
	private static int parseLength(ByteBuffer data) {
		// Example: 0x81 0x90 gives 144, 0x82 0x01 0x2C gives 300, and 0x80 alone gives 0. Four
		// length bytes with the top bit set give a negative int, and the array allocation in
		// parseBuffer then fails.
		int length, bb;
		// data.get returns a signed byte, so bb is negative when the high bit is set. The test
		// still works because it checks only bit 0x80, and single-byte lengths are 0 to 127.
		length = bb = data.get();
		if ((bb & 0x80) == 0x80) {
			int numOfLenBytes = bb & 0x7f;
			length = 0;
			for (bb = 0; numOfLenBytes-- > 0;) {
				length += data.get() & 0xff;
				if (numOfLenBytes > 0) {
					length <<= 8;
				}
			}
		}
		return length;
	}

	/**
	 * Searches only the given level, returns the first match, and returns null when nothing
	 * matches.
	 */
	public static BerTlv findTlv(List<BerTlv> tlvs, Tag tagToFind) {
		// Tag.equals compares bytes, so a tag parsed from data matches a constant built from hex
		// text.
		for (BerTlv tlv : tlvs)
			if (tlv.tag.equals(tagToFind))
				return tlv;
		return null;
	}

	/**
	 * Return the tag of this TLV.
	 */
	public final Tag getTag() {
		return tag;
	}

	/**
	 * Find the first child with the given tag.
	 */
	public abstract BerTlv findTlv(Tag tag);

	/**
	 * Find all children with the given tag.
	 */

	public abstract List<BerTlv> findTlvs(Tag tag);

	/**
	 * Return the value of this TLV.
	 */
	public abstract byte[] getValue();

	public abstract List<BerTlv> getChildren();

	/**
	 * 1. Get the value of this object.
	 * 
	 * 2. Encode the tag of this object.
	 * 
	 * 3. Get the length in an encoded form.
	 * 
	 * 4. Create a buffer which holds this tlv object.
	 */
	public final byte[] toBinary() {
		// For a constructed TLV, getValue re-encodes every child.
		byte[] value = getValue(); // 1
		byte[] encodedTag = tag.getBytes(); // 2
		byte[] encodedLength = encodeLength(value); // 3

		// 4
		ByteBuffer buffer = ByteBuffer.allocate(encodedTag.length + encodedLength.length + value.length);

		buffer.put(encodedTag);
		buffer.put(encodedLength);
		buffer.put(value);
		buffer.flip();
		// The buffer is sized exactly, so its whole backing array is the encoding.
		return buffer.array();
	}

	/**
	 * Gives the hex of the whole encoding, tag and length included, whereas getValueAsHexString
	 * gives the value alone.
	 */
	private String encodeToHex() {
		return ISOUtil.hexString(toBinary());
	}

	/**
	 * Return the value of this TLV in hex.
	 */
	public final String getValueAsHexString() {
		return ISOUtil.hexString(getValue());
	}

	/**
	 * Return the number of bytes needed to represent the length field of this
	 * TLV.
	 */
	public final int getLengthFieldSize() {
		// For a constructed TLV this encodes all children just to size the length field.
		return encodeLength(getValue()).length;
	}

	/**
	 * Lengths up to 127 take a single byte. Longer lengths take a first byte
	 * of 0x80 ORed with the number of length bytes, followed by those bytes.
	 */
	private static byte[] encodeLength(byte[] value) {
		// A null value encodes as a single 0x00 length byte.
		if (value == null)
			return new byte[1];
		if (value.length > 0x7f) {
			int length = value.length;
			int maxValueSize = 0x100;
			// maxValueSize steps through 0x100, 0x10000 and 0x1000000, then overflows to 0.
			// Lengths of 0x1000000 or more therefore fall through to the exception. Example: 200
			// gives 81 C8, and 300 gives 82 01 2C.
			for (int lenSize = 1; maxValueSize != 0; maxValueSize <<= 8, lenSize++) {
				if (length < maxValueSize) {
					byte[] lengthBuffer = new byte[lenSize + 1];
					lengthBuffer[0] = (byte) (0x80 | lenSize);
					for (int i = 1; i < lengthBuffer.length; i++) {
						// Fills from the last byte backwards, so the least significant byte ends
						// up last.
						lengthBuffer[lengthBuffer.length - i] = (byte) (length >> 8 * (i - 1));
					}
					return lengthBuffer;
				}
			}
			throw new IllegalArgumentException();
		} else {
			return new byte[] { (byte) value.length };
		}
	}

}

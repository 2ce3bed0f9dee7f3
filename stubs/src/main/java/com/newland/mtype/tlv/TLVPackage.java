package com.newland.mtype.tlv;

/**
 * Stand-in for the Newland ME3x SDK's set of TLVs by tag.
 */
public interface TLVPackage {

	void append(int tag, byte[] value);

	/** The value is hex digits. */
	void append(int tag, String value);

	byte[] getValue(int tag);

	TLVMsg find(int tag);
}

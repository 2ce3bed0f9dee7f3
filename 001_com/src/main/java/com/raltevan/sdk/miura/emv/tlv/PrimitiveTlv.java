/*
 * Represents a leaf TLV holding one tag and its raw bytes: child lookups return null or empty
 * lists, and toString prints the tag followed by the value in hex.
 */
package com.raltevan.sdk.miura.emv.tlv;

import java.util.Collections;
import java.util.List;

public final class PrimitiveTlv extends Tlv {

	private final byte[] value;

	PrimitiveTlv(Tag tag, byte[] value) {
		super(tag);
		this.value = value;
	}

	@Override
	public final byte[] getValue() {
		return value;
	}

	@Override
	public final Tlv findChild(Tag tag) {
		return null;
	}

	@Override
	public final List<Tlv> findChildren(Tag tag) {
		return Collections.emptyList();
	}

	@Override
	public final List<Tlv> getChildren() {
		return Collections.emptyList();
	}

	@Override
	public final String toString() {
		return getTag() + ": " + ISOUtil.hexString(value);
	}

}

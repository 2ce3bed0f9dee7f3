package com.raltevan.sdk.miura.emv.tlv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ConstructedTlv extends Tlv {

	/**
	 * This is the caller's list, not a copy. Later changes to that list change getValue and
	 * encode.
	 */
	private final List<Tlv> children;

	public ConstructedTlv(Tag tag, List<Tlv> data) {
		super(tag);
		children = data;
	}

	/**
	 * Return the value of this constructed tag by encoding all of its children.
	 */
	@Override
	public final byte[] getValue() {
		// Rebuilt on every call, so encoding a nested tree re-encodes each level again.
		ByteArrayOutputStream value = new ByteArrayOutputStream();
		for (Tlv tlv : children) {
			try {
				value.write(tlv.encode());
			} catch (IOException e) {
				// ByteArrayOutputStream writes to memory; the IOException is only declared by
				// OutputStream.write.
				throw new RuntimeException(e);
			}
		}
		return value.toByteArray();
	}

	/**
	 * Find a child of this constructed TLV based on the provided tag.
	 */
	@Override
	public final Tlv findChild(Tag tag) {
		// Searches direct children only, comparing tags by their encoded bytes.
		for (Tlv tlv : children)
			if (Arrays.equals(tlv.getTag().getBytes(), tag.getBytes()))
				return tlv;
		return null;
	}

	/**
	 * Find all children of this constructed TLV based on the provided tag.
	 */
	@Override
	public final List<Tlv> findChildren(Tag tag) {
		List<Tlv> foundTags = new ArrayList<Tlv>();
		for (Tlv tlv : children)
			if (Arrays.equals(tlv.getTag().getBytes(), tag.getBytes()))
				foundTags.add(tlv);
		return foundTags;
	}

	@Override
	public final List<Tlv> getChildren() {
		// Returns the live list, not a copy.
		return children;
	}

	@Override
	public final String toString() {
		StringBuffer sb = new StringBuffer("\n").append("Tag: ").append(getTag()).append('\n');
		for (Tlv tlv : children)
			sb.append(tlv).append('\n');
		sb.append("End tag: ").append(getTag()).append('\n');
		return sb.toString();
	}

}

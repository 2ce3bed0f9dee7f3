/*
 * A TLV whose value is the joined full encodings of its children. getValue, and through it
 * BerTlv's toBinary and getLengthFieldSize, walks the children in list order on every call.
 * findTlv and findTlvs look only at direct children, so to find a tag two levels down you must
 * first get the matching child and search it.
 */
package com.raltevan.sdk.miura.emv.tlv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ConstructedBerTlv extends BerTlv {

	/**
	 * This is the caller's list, not a copy. Later changes to that list change getValue and
	 * toBinary.
	 */
	private final List<BerTlv> children;

	public ConstructedBerTlv(Tag tag, List<BerTlv> data) {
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
		// Children are written in list order, so their order in the list is their order in the
		// encoding.
		for (BerTlv tlv : children) {
			try {
				value.write(tlv.toBinary());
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
	public final BerTlv findTlv(Tag tag) {
		// Searches direct children only, comparing tags by their encoded bytes.
		for (BerTlv tlv : children)
			if (Arrays.equals(tlv.getTag().getBytes(), tag.getBytes()))
				return tlv;
		return null;
	}

	/**
	 * Find all children of this constructed TLV based on the provided tag.
	 */
	@Override
	public final List<BerTlv> findTlvs(Tag tag) {
		// Gives an empty list, never null, when no child matches, and keeps duplicates in child
		// order.
		List<BerTlv> foundTags = new ArrayList<BerTlv>();
		for (BerTlv tlv : children)
			if (Arrays.equals(tlv.getTag().getBytes(), tag.getBytes()))
				foundTags.add(tlv);
		return foundTags;
	}

	@Override
	public final List<BerTlv> getChildren() {
		// Returns the live list, not a copy.
		return children;
	}

	@Override
	public final String toString() {
		// Each child prints through its own toString, so a constructed child adds its own Tag and
		// End tag lines inside this block.
		StringBuffer sb = new StringBuffer("\n").append("Tag: ").append(getTag()).append('\n');
		for (BerTlv tlv : children)
			sb.append(tlv).append('\n');
		sb.append("End tag: ").append(getTag()).append('\n');
		return sb.toString();
	}

}

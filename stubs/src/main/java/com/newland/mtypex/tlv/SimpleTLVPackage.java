package com.newland.mtypex.tlv;

import com.newland.mtype.tlv.TLVMsg;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Newland ME3x SDK's TLV set.
 */
public class SimpleTLVPackage implements TLVPackage {

	private final Map<Integer, byte[]> values = new LinkedHashMap<Integer, byte[]>();

	/** Reads a run of BER TLVs. */
	public void unpack(byte[] data) {
		int i = 0;
		while (i < data.length) {
			int tag = data[i] & 0xFF;
			if ((data[i++] & 0x1F) == 0x1F) {
				do {
					tag = (tag << 8) | (data[i] & 0xFF);
				} while ((data[i++] & 0x80) == 0x80);
			}
			int length = data[i++] & 0xFF;
			if (length > 0x80) {
				int n = length & 0x7F;
				length = 0;
				while (n-- > 0) {
					length = (length << 8) | (data[i++] & 0xFF);
				}
			}
			values.put(tag, Arrays.copyOfRange(data, i, i + length));
			i += length;
		}
	}

	@Override
	public void append(int tag, byte[] value) {
		if (value != null) {
			values.put(tag, value);
		}
	}

	@Override
	public void append(int tag, String value) {
		append(tag, ISOUtils.hex2byte(value));
	}

	@Override
	public byte[] getValue(int tag) {
		return values.get(tag);
	}

	@Override
	public TLVMsg find(int tag) {
		return values.containsKey(tag) ? new TLVMsg(tag, values.get(tag)) : null;
	}
}

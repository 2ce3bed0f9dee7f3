package com.newland.mtype.util;

/**
 * Stand-in for the Newland ME3x SDK's byte and hex conversions.
 */
public class ISOUtils {

	public static String hexString(byte[] b) {
		return hexString(b, 0, b.length);
	}

	public static String hexString(byte[] b, int offset, int length) {
		StringBuilder s = new StringBuilder();
		for (int i = offset; i < offset + length; i++) {
			s.append(String.format("%02X", b[i]));
		}
		return s.toString();
	}

	public static byte[] hex2byte(String s) {
		return str2bcd(s, true);
	}

	/** Packs hex digits two to a byte; an odd count is padded with 0 on the left or the right. */
	public static byte[] str2bcd(String s, boolean padLeft) {
		if (s.length() % 2 == 1) {
			s = padLeft ? "0" + s : s + "0";
		}
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	public static int bytesToInt(byte[] b, int offset, int length, boolean bigEndian) {
		int n = 0;
		for (int i = 0; i < length; i++) {
			int index = bigEndian ? offset + i : offset + length - 1 - i;
			n = (n << 8) | (b[index] & 0xFF);
		}
		return n;
	}
}

/*
 * Converts between bytes and hex text for tags, values and digests. hexString always writes two
 * upper-case digits per byte.
 */
package com.raltevan.sdk.miura.emv.tlv;

/**
 * Hex conversions for reader data: bytes to upper-case hex text and back.
 */
public class ISOUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String hexString(byte[] b) {
		return hexString(b, 0, b.length);
	}

	public static String hexString(byte[] b, int offset, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = offset; i < offset + len; i++) {
			// Masking after the shift removes sign extension, so byte 0xAB gives "AB" and never a
			// negative index.
			sb.append(HEX[(b[i] >> 4) & 0x0F]).append(HEX[b[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * An odd-length text is read as if it had a leading zero.
	 */
	public static byte[] hex2byte(String s) {
		if (s.length() % 2 != 0) {
			s = "0" + s;
		}
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}
}

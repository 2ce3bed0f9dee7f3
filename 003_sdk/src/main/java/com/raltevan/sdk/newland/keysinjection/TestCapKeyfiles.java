/*
 * Builds, once at class initialization, a fixed table of CA public key records for loading into a
 * reader. Each group of five fields gives the RID, modulus, exponent, checksum and expiry text for
 * one key index. modulus is deterministic, so every run and every device gets the same bytes.
 * checkSum then hashes the group's own values, so each checksum always agrees with the key beside
 * it, and sha1 is the one hashing step both rely on.
 */
package com.raltevan.sdk.newland.keysinjection;

import com.raltevan.sdk.miura.emv.tlv.ISOUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Certification authority public keys loaded into a Newland reader, one per scheme and key index
 * (the index NewLandListener loads each under). These are test keys, not any scheme's keys: the
 * RIDs are the schemes' public RIDs, each modulus is a fixed pseudo-random number of the usual
 * length made from the scheme name and index, the exponent is 3, and each checksum is the SHA-1
 * that EMV defines over RID, index, modulus and exponent, so a reader can verify what it is given.
 */
public final class TestCapKeyfiles {

	/**
	 * Static fields initialize from top to bottom, so each checksum line must stay below the RID,
	 * modulus and exponent it reads. If it moved above them, they would still be null, checkSum
	 * would throw and class initialization would fail.
	 */
	public static final byte[] produ_visaRid1 = ISOUtil.hex2byte("A000000003");
	/**
	 * Index 0x07 with 144 bytes: the seed is the scheme text followed by 7, and eight SHA-1 rounds
	 * cover the 144 bytes, the last round copying only 4 of its 20 bytes.
	 */
	public static final byte[] produ_visaPkModule1 = modulus("visa", 0x07, 144);
	public static final byte[] produ_visaPkExponent1 = { 0x03 };
	/**
	 * checkSum hashes 5 RID bytes, the index byte, 144 modulus bytes and the 1-byte exponent, 151
	 * bytes in all, into a 20-byte digest.
	 */
	public static final byte[] produ_visaCheckSum1 = checkSum(produ_visaRid1, 0x07, produ_visaPkModule1, produ_visaPkExponent1);
	public static final String produ_visaExpdate1 = "20291231";

	/**
	 * Each Rid field is its own array from its own hex2byte call, even where the bytes are equal,
	 * so writing into one group's RID leaves the other groups' RIDs unchanged.
	 */
	public static final byte[] produ_visaRid2 = ISOUtil.hex2byte("A000000003");
	public static final byte[] produ_visaPkModule2 = modulus("visa", 0x08, 176);
	public static final byte[] produ_visaPkExponent2 = { 0x03 };
	public static final byte[] produ_visaCheckSum2 = checkSum(produ_visaRid2, 0x08, produ_visaPkModule2, produ_visaPkExponent2);
	public static final String produ_visaExpdate2 = "20291231";

	public static final byte[] produ_visaRid3 = ISOUtil.hex2byte("A000000003");
	public static final byte[] produ_visaPkModule3 = modulus("visa", 0x09, 248);
	public static final byte[] produ_visaPkExponent3 = { 0x03 };
	public static final byte[] produ_visaCheckSum3 = checkSum(produ_visaRid3, 0x09, produ_visaPkModule3, produ_visaPkExponent3);
	public static final String produ_visaExpdate3 = "20291231";

	public static final byte[] produ_visaRid4 = ISOUtil.hex2byte("A000000003");
	/**
	 * The key sizes used here are 128, 144, 176 and 248 bytes, that is 1024, 1152, 1408 and 1984
	 * bits.
	 */
	public static final byte[] produ_visaPkModule4 = modulus("visa", 0x01, 128);
	public static final byte[] produ_visaPkExponent4 = { 0x03 };
	public static final byte[] produ_visaCheckSum4 = checkSum(produ_visaRid4, 0x01, produ_visaPkModule4, produ_visaPkExponent4);
	public static final String produ_visaExpdate4 = "20291231";

	public static final byte[] produ_MasterRid1 = ISOUtil.hex2byte("A000000004");
	public static final byte[] produ_MasterPkModule1 = modulus("Master", 0x04, 144);
	public static final byte[] produ_MasterPkExponent1 = { 0x03 };
	public static final byte[] produ_MasterCheckSum1 = checkSum(produ_MasterRid1, 0x04, produ_MasterPkModule1, produ_MasterPkExponent1);
	public static final String produ_MasterExpdate1 = "20291231";

	public static final byte[] produ_MasterRid2 = ISOUtil.hex2byte("A000000004");
	public static final byte[] produ_MasterPkModule2 = modulus("Master", 0x05, 176);
	public static final byte[] produ_MasterPkExponent2 = { 0x03 };
	public static final byte[] produ_MasterCheckSum2 = checkSum(produ_MasterRid2, 0x05, produ_MasterPkModule2, produ_MasterPkExponent2);
	public static final String produ_MasterExpdate2 = "20291231";

	public static final byte[] produ_MasterRid3 = ISOUtil.hex2byte("A000000004");
	public static final byte[] produ_MasterPkModule3 = modulus("Master", 0x06, 248);
	public static final byte[] produ_MasterPkExponent3 = { 0x03 };
	public static final byte[] produ_MasterCheckSum3 = checkSum(produ_MasterRid3, 0x06, produ_MasterPkModule3, produ_MasterPkExponent3);
	public static final String produ_MasterExpdate3 = "20291231";

	public static final byte[] produ_amexRid1 = ISOUtil.hex2byte("A000000025");
	public static final byte[] produ_amexPkModule1 = modulus("amex", 0x03, 128);
	public static final byte[] produ_amexPkExponent1 = { 0x03 };
	public static final byte[] produ_amexCheckSum1 = checkSum(produ_amexRid1, 0x03, produ_amexPkModule1, produ_amexPkExponent1);
	public static final String produ_amexExpdate1 = "20291231";

	public static final byte[] produ_amexRid2 = ISOUtil.hex2byte("A000000025");
	/**
	 * The index goes into the seed in decimal, so 0x0E makes the seed end in "14", while the
	 * checksum gets the raw byte 0x0E.
	 */
	public static final byte[] produ_amexPkModule2 = modulus("amex", 0x0E, 144);
	public static final byte[] produ_amexPkExponent2 = { 0x03 };
	public static final byte[] produ_amexCheckSum2 = checkSum(produ_amexRid2, 0x0E, produ_amexPkModule2, produ_amexPkExponent2);
	public static final String produ_amexExpdate2 = "20291231";

	public static final byte[] produ_amexRid3 = ISOUtil.hex2byte("A000000025");
	public static final byte[] produ_amexPkModule3 = modulus("amex", 0x0F, 176);
	public static final byte[] produ_amexPkExponent3 = { 0x03 };
	public static final byte[] produ_amexCheckSum3 = checkSum(produ_amexRid3, 0x0F, produ_amexPkModule3, produ_amexPkExponent3);
	public static final String produ_amexExpdate3 = "20291231";

	public static final byte[] produ_amexRid4 = ISOUtil.hex2byte("A000000025");
	public static final byte[] produ_amexPkModule4 = modulus("amex", 0x10, 248);
	public static final byte[] produ_amexPkExponent4 = { 0x03 };
	public static final byte[] produ_amexCheckSum4 = checkSum(produ_amexRid4, 0x10, produ_amexPkModule4, produ_amexPkExponent4);
	public static final String produ_amexExpdate4 = "20291231";

	public static final byte[] produ_RupayRid1 = ISOUtil.hex2byte("A000000524");
	public static final byte[] produ_RupayPkModule1 = modulus("Rupay", 0x5A, 144);
	public static final byte[] produ_RupayPkExponent1 = { 0x03 };
	public static final byte[] produ_RupayCheckSum1 = checkSum(produ_RupayRid1, 0x5A, produ_RupayPkModule1, produ_RupayPkExponent1);
	public static final String produ_RupayExpdate1 = "20291231";

	public static final byte[] produ_RupayRid2 = ISOUtil.hex2byte("A000000524");
	public static final byte[] produ_RupayPkModule2 = modulus("Rupay", 0x5B, 176);
	public static final byte[] produ_RupayPkExponent2 = { 0x03 };
	public static final byte[] produ_RupayCheckSum2 = checkSum(produ_RupayRid2, 0x5B, produ_RupayPkModule2, produ_RupayPkExponent2);
	public static final String produ_RupayExpdate2 = "20291231";

	public static final byte[] produ_RupayRid3 = ISOUtil.hex2byte("A000000524");
	public static final byte[] produ_RupayPkModule3 = modulus("Rupay", 0x5C, 248);
	public static final byte[] produ_RupayPkExponent3 = { 0x03 };
	public static final byte[] produ_RupayCheckSum3 = checkSum(produ_RupayRid3, 0x5C, produ_RupayPkModule3, produ_RupayPkExponent3);
	public static final String produ_RupayExpdate3 = "20291231";

	public static final byte[] produ_RupayRid4 = ISOUtil.hex2byte("A000000524");
	/**
	 * This group and the one above both use 248 bytes, but their seeds end in 92 and 93, so their
	 * moduli differ.
	 */
	public static final byte[] produ_RupayPkModule4 = modulus("Rupay", 0x5D, 248);
	public static final byte[] produ_RupayPkExponent4 = { 0x03 };
	public static final byte[] produ_RupayCheckSum4 = checkSum(produ_RupayRid4, 0x5D, produ_RupayPkModule4, produ_RupayPkExponent4);
	public static final String produ_RupayExpdate4 = "20291231";

	/** length bytes of a SHA-1 chain over the scheme and index, with the top and lowest bits set. */
	private static byte[] modulus(String scheme, int index, int length) {
		// Each round hashes the previous digest, starting from the seed's bytes, so the modulus is
		// a chain of 20-byte blocks cut to the requested length.
		byte[] modulus = new byte[length];
		byte[] block = (scheme + index).getBytes();
		for (int i = 0; i < length; i += 20) {
			block = sha1(block);
			System.arraycopy(block, 0, modulus, i, Math.min(20, length - i));
		}
		// Setting the top bit keeps the number at its full bit length, and setting the lowest bit
		// makes it odd. The other bytes stay as hashed.
		modulus[0] |= (byte) 0x80;
		modulus[length - 1] |= 0x01;
		return modulus;
	}

	private static byte[] checkSum(byte[] rid, int index, byte[] modulus, byte[] exponent) {
		// The offsets follow the lengths. With a 5-byte RID the index sits at offset 5 and the
		// modulus starts at 6.
		byte[] data = new byte[rid.length + 1 + modulus.length + exponent.length];
		System.arraycopy(rid, 0, data, 0, rid.length);
		data[rid.length] = (byte) index;
		System.arraycopy(modulus, 0, data, rid.length + 1, modulus.length);
		System.arraycopy(exponent, 0, data, rid.length + 1 + modulus.length, exponent.length);
		return sha1(data);
	}

	private static byte[] sha1(byte[] data) {
		try {
			// Each call gets a new MessageDigest, so the many static calls share no digest state.
			// A missing algorithm becomes IllegalStateException, which during static
			// initialization surfaces as ExceptionInInitializerError.
			return MessageDigest.getInstance("SHA-1").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

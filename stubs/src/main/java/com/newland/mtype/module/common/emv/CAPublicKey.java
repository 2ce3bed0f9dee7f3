package com.newland.mtype.module.common.emv;

/**
 * Stand-in for the Newland ME3x SDK's certification authority public key.
 */
public class CAPublicKey {

	private final int index;
	private final byte[] modulus, exponent, sha1;

	public CAPublicKey(int index, int hashAlgorithm, int keyAlgorithm, byte[] modulus, byte[] exponent, byte[] sha1,
			String expiryDate) {
		this.index = index;
		this.modulus = modulus;
		this.exponent = exponent;
		this.sha1 = sha1;
	}

	public int getIndex() {
		return index;
	}

	public byte[] getModulus() {
		return modulus;
	}

	public byte[] getExponent() {
		return exponent;
	}

	public byte[] getSha1() {
		return sha1;
	}
}

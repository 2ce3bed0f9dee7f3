package com.newland.mtype.module.common.pin;

/**
 * Stand-in for the Newland ME3x SDK's reader's RSA public key (its modulus).
 */
public class PublicKey {

	private final byte[] pkModule;

	public PublicKey(byte[] pkModule) {
		this.pkModule = pkModule;
	}

	public byte[] getPkModule() {
		return pkModule;
	}
}

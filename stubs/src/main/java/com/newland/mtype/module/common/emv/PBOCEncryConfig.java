package com.newland.mtype.module.common.emv;

/**
 * Stand-in for the Newland ME3x SDK's ICC data encryption settings (the simulated reader uses its fixed tag lists).
 */
public class PBOCEncryConfig {

	public void setCipherTag(String tags) {
	}

	public void setPlainTag(String tags) {
	}

	public void setEncryptAlgorithm(String algorithm) {
	}

	public void setKeyIndex(int index) {
	}
}

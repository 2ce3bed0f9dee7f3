package com.newland.mtype.module.common.pin;

/**
 * Stand-in for the Newland ME3x SDK's public key kind.
 */
public enum LoadPKType {
	NOKEY_TYPE
}

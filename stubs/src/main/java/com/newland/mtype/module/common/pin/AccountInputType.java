package com.newland.mtype.module.common.pin;

/**
 * Stand-in for the Newland ME3x SDK's account input kind for PIN entry.
 */
public enum AccountInputType {
	USE_ACCT_HASH
}

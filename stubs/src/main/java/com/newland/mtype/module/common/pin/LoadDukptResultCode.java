package com.newland.mtype.module.common.pin;

/**
 * Stand-in for the Newland ME3x SDK's result of loading a DUKPT key envelope.
 */
public enum LoadDukptResultCode {
	SUCCESS, FAIL
}

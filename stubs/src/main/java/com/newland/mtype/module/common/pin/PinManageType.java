package com.newland.mtype.module.common.pin;

/**
 * Stand-in for the Newland ME3x SDK's PIN key management kind.
 */
public enum PinManageType {
	DUKPT
}

package com.newland.mtype.module.common.cardreader;

/**
 * Stand-in for the Newland ME3x SDK's card read failure kind.
 */
public enum CardResultType {
	SWIPE_CARD_FAILED
}

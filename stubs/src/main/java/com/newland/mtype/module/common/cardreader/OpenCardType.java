package com.newland.mtype.module.common.cardreader;

/**
 * Stand-in for the Newland ME3x SDK's card reader kinds to open.
 */
public enum OpenCardType {
	SWIPER, ICCARD
}

package com.newland.mtype;

/**
 * Stand-in for the Newland ME3x SDK's module kinds of a device.
 */
public enum ModuleType {
	COMMON_CARDREADER, COMMON_SWIPER, COMMON_ICCARD, COMMON_EMV, COMMON_LCD, COMMON_PININPUT
}

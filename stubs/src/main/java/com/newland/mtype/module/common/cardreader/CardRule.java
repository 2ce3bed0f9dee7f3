package com.newland.mtype.module.common.cardreader;

/**
 * Stand-in for the Newland ME3x SDK's card reading rule.
 */
public enum CardRule {
	UN_ALLOW_LOWER
}

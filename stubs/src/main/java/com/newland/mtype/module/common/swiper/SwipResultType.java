package com.newland.mtype.module.common.swiper;

/**
 * Stand-in for the Newland ME3x SDK's result of a swipe.
 */
public enum SwipResultType {
	SUCCESS, FAIL
}

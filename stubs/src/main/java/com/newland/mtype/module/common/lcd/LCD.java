package com.newland.mtype.module.common.lcd;

import com.newland.mtype.Module;

/**
 * Stand-in for the Newland ME3x SDK's display module.
 */
public interface LCD extends Module {

	void clearScreen();

	void drawWithinTime(String message, int seconds);
}

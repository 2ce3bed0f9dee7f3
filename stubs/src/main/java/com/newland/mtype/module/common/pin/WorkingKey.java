package com.newland.mtype.module.common.pin;

/**
 * Stand-in for the Newland ME3x SDK's working key index.
 */
public class WorkingKey {

	public WorkingKey(int index) {
	}
}

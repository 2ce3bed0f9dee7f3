package com.newland.mtype.module.common.pin;

/**
 * Stand-in for the Newland ME3x SDK's working key index.
 */
public class WorkingKey {

	private final int index;

	public WorkingKey(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
}

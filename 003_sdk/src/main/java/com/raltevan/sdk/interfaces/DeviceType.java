/*
 * Two distinct int codes, 1 and 2, name device kinds, and a new kind needs a fresh value.
 */
package com.raltevan.sdk.interfaces;

public interface DeviceType {

	public static final int MIURA = 1;
	public static final int QPOS = 2;
	
}

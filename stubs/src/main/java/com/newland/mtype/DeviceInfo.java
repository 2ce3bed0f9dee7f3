package com.newland.mtype;

/**
 * Stand-in for the Newland ME3x SDK's device information.
 */
public interface DeviceInfo {

	String getSN();

	boolean isDUKPTkeyLoaded();
}

/*
 * Two int codes for communication modes, 1 and 2, compared as plain ints, so they must stay
 * distinct.
 */
package com.raltevan.sdk.interfaces;

public interface DeviceCommunicationMode {

	public static final int BLUETOOTHCOMMUNICATION =1;
	public static final int USBCOMMUNICATION =2;
	
	
	
}

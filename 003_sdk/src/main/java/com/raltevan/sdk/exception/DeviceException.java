/*
 * Checked exception that carries only a message; callers must catch it or declare it.
 */
package com.raltevan.sdk.exception;

import java.io.Serializable;

public class DeviceException extends Exception implements Serializable{

	private static final long serialVersionUID = 120607265703671192L;

	public DeviceException(String message){
		
		super(message);
	}	
}

/*
 * Checked exception built from a message alone; with no cause argument, getCause() stays null
 * unless initCause is called.
 */
package com.raltevan.sdk.exception;

import java.io.Serializable;

public class SharedPreferenceException extends Exception implements Serializable{
	
	private static final long serialVersionUID = -7806504129356840566L;

	public SharedPreferenceException(String message){
			
			super(message);
		}
	}

/*
 * Turns a failed card reader step into a checked exception for the caller. Only the message text
 * is passed to the superclass, so getMessage is the one detail a handler can read.
 */
package com.raltevan.sdk.exception;

import java.io.Serializable;
import java.util.List;

/**
 * Checked exception for a failed card reader step. Callers name the class and method it came from
 * and may hand over the reader's errors and logs; only the message is kept.
 */
public class MiuraException extends Exception implements Serializable{

	/**
	 * If the class's serialized form changes but this value does not, reading an older stream
	 * fails with InvalidClassException.
	 */
	private static final long serialVersionUID = -2399187733170218315L;

	public MiuraException(String className, String methodName, String message){
		
		super(message);
	}

	public MiuraException(String className, String methodName, String message, List<?> errors, List<?> logs){
		
		super(message);
	}
}

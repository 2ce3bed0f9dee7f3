/*
 * Reports a failed host request as a checked exception. BaseService fills the message with the
 * text of an ErrorCodeEnum constant.
 */
package com.raltevan.sdk.exception;

import java.io.Serializable;

/**
 * Checked exception for a failed host call or JSON conversion; it carries only a message.
 */
public class ServiceCallException extends Exception implements Serializable{

	private static final long serialVersionUID = 4260837519025562211L;

	public ServiceCallException(String message){
		
		super(message);
	}	
}

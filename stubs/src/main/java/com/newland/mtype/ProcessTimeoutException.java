package com.newland.mtype;

/**
 * Stand-in for the Newland ME3x SDK's device process that timed out.
 */
public class ProcessTimeoutException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ProcessTimeoutException(String message) {
		super(message);
	}
}

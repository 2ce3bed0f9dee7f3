/*
 * Checked exception whose localized text always names a 30-second limit, although the class itself
 * enforces no timing.
 */
package com.raltevan.sdk.miura.errorHandling;

public class TimeoutException extends Exception {

	private static final long serialVersionUID = -6953894327281290553L;

	public TimeoutException() {
		super();
	}

	@Override
	public String getLocalizedMessage() {
		return "Timeout Exception. Exceeded 30 seconds ";
	}
	
}

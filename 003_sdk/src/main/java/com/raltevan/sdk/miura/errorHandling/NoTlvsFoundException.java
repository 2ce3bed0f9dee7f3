/*
 * Checked exception whose localized message defaults to "No Tlvs Found." and can be replaced
 * through the String constructor.
 */
package com.raltevan.sdk.miura.errorHandling;

public class NoTlvsFoundException extends Exception {
	private static final long serialVersionUID = -6953894327281290553L;

	private String message = "No Tlvs Found.";

	public NoTlvsFoundException() {
		super();
	}

	public NoTlvsFoundException(String message) {
		// The text is stored only in this field and never passed to super, so getMessage() still
		// returns null.
		this.message = message;
	}

	@Override
	public String getLocalizedMessage() {
		return message;
	}
}

/*
 * Checked exception with no message state. getLocalizedMessage always returns "No Tags Found.",
 * while getMessage stays null because super() receives no text.
 */
package com.raltevan.sdk.miura.errorHandling;

public class NoTagsFoundException extends Exception {
	private static final long serialVersionUID = -6953894327281290553L;

	public NoTagsFoundException() {
		super();
	}

	@Override
	public String getLocalizedMessage() {
		return "No Tags Found.";
	}

}

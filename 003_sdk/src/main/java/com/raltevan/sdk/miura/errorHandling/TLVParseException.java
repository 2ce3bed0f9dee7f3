/*
 * Checked exception whose getLocalizedMessage always returns a fixed text and ignores any state.
 */
package com.raltevan.sdk.miura.errorHandling;

public class TLVParseException extends Exception {
	private static final long serialVersionUID = -6953894327281290553L;

	@Override
	public String getLocalizedMessage() {
		return "No Tags Found.";
	}

}

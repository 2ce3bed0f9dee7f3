/*
 * Checked exception with a message-only constructor, so any underlying cause has to be described
 * in the message text.
 */
package com.raltevan.sdk.exception;

import java.io.Serializable;

public class PrinterException extends Exception implements Serializable{

	private static final long serialVersionUID = 9058416051090476111L;

	public PrinterException(String message) {

		super(message);
	}
}

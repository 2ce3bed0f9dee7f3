/*
 * Message variant for a failed outcome. Callers build it with any text, and code that handles a
 * Message tells it from a Success by its type code, not by its text.
 */
package com.raltevan.sdk.miura.messages;

/**
 * Immutable: the text is final and the class cannot be subclassed.
 */
public final class Error implements Message {

	/** The Constant MESSAGE_TYPE. */
	public static final String MESSAGE_TYPE = "11";
	
	/** The message as a string. */
	private final String message;
	
	/**
	 * Instantiates a new Error message.
	 *
	 * @param message the message
	 */
	public Error(final String message) {
		// Stored exactly as given, and getMessage returns it unchanged.
		this.message = message;
	}

	/* (non-Javadoc)
	 * @see Message#getMessage()
	 */
	@Override
	public final String getMessage() {
		return this.message;
	}

	/* (non-Javadoc)
	 * @see Message#getMessageType()
	 */
	@Override
	public final String getMessageType() {
		// Always "11", whatever text the instance holds.
		return Error.MESSAGE_TYPE;
	}
}

/*
 * Message variant for a successful outcome that holds text from the caller. getMessageType depends
 * only on the class, so handlers tell Success from Error by type and treat the text as free-form,
 * possibly null.
 */
package com.raltevan.sdk.miura.messages;

/**
 * The Class Success.
 */
public final class Success implements Message {

	/** The Constant MESSAGE_TYPE. */
	public static final String MESSAGE_TYPE = "00";
	
	/** The message as a string. */
	private final String message;
	
	/**
	 * Instantiates a new Success message.
	 *
	 * @param message the message
	 */
	public Success(final String message) {
		// Stored exactly as given, and getMessage returns it unchanged, null included.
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
		// Always "00", the fixed type of this class, independent of the stored text.
		return Success.MESSAGE_TYPE;
	}
}

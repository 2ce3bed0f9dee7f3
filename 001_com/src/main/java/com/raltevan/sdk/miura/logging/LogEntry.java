package com.raltevan.sdk.miura.logging;

/**
 * The Class LogEntry.
 */
public final class LogEntry {
	
	/** The message. */
	private final LogsEnum message;
	
	/** The value. */
	private final String value;

	/**
	 * Instantiates a new log entry.
	 *
	 * @param message the message
	 * @param value the value
	 */
	public LogEntry(final LogsEnum message, final String value) {
		this.message = message;
		this.value = value;
	}

	/**
	 * Gets the message.
	 *
	 * @return the message
	 */
	private LogsEnum getMessage() {
		return this.message;
	}

	/**
	 * Gets the value.
	 *
	 * @return the value
	 */
	private String getValue() {
		return this.value;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder();
		// Renders as "Log [" + message text + " " + value + "]". For log_request with value "AB"
		// this gives "Log [Request:  AB]", with two spaces because the text already ends in one. A
		// null value prints as "null".
		return builder.append("Log [").append(this.message).append(" ").append(this.value).append("]").toString();
	}
}

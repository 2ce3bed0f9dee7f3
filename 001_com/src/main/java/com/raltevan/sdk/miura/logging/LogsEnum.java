package com.raltevan.sdk.miura.logging;

/**
 * Each constant pairs a numeric code, a message prefix and a LogType. Codes repeat (2001 and 2011
 * are shared by several constants), so a code cannot be used to look up a single constant.
 */
public enum LogsEnum {

	log_request_command(2001, "Command: ", LogType.INFO),
	log_request(2001, "Request: ", LogType.INFO),
	log_response(2001, "Response: ", LogType.INFO),
	read_power_on_tag(2001, "Read Power ON: E6 tag", LogType.INFO),
	
	//Battery status logging
	battery_status_battery_percentage(2001,"Battery Percentage",LogType.DISPLAY),
	battery_status_tlv_tag(2002,"TLV tag is",LogType.INFO),
	
	//P2PE status logging
	p2pe_status_initialised(2008,"Initialised",LogType.INFO),
	p2pe_status_pin_ready(2009,"PIN Ready",LogType.INFO),
	p2pe_status_sred_ready(2010,"SRED Ready",LogType.INFO),
	p2pe_status_uninitialize(2013,"",LogType.INFO),
	
	//Chip card transaction logging
	chip_transaction_approved(2011,"Transction Approved",LogType.INFO),
	chip_transaction_declined(2011,"Transction Declined",LogType.INFO),
	
	//HSM logging
	hsm_request(2011, "HSM Request ",LogType.INFO),
	hsm_respone(2011,"HSM Respnse ",LogType.INFO),
	
	terminal_info(2011,"Terminal Info",LogType.INFO);
	
	
	/** The no. */
	private final int no;
	
	/** The message. */
	private final String message;
	
	/** The type. */
	private final LogType type;
	
	
	/**
	 * Instantiates a new logs enum.
	 *
	 * @param no the no
	 * @param message the message
	 * @param type the type
	 */
	private LogsEnum(int no, String message, LogType type) {
		this.no = no;
		this.message = message;
		this.type = type;
	}
	
	/**
	 * Gets the no.
	 *
	 * @return the no
	 */
	public final int getNo() {
		return this.no;
	}
	
	/**
	 * Gets the message.
	 *
	 * @return the message
	 */
	public final String getMessage() {
		return this.message;
	}
	
	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	public final LogType getType() {
		return this.type;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public final String toString() {
		// Returns only the message text, so concatenating a constant into a string gives its text,
		// not its constant name.
		return this.getMessage();
	}
}

package com.raltevan.sdk.miura.request;

import java.io.IOException;

/**
 * The Interface RequestSender.
 * 
 */
public interface RequestSender {

	/**
	 * Send.
	 *
	 * @throws IOException
	 * Signals that an I/O exception has occurred.
	 */
	void send() throws IOException;
}

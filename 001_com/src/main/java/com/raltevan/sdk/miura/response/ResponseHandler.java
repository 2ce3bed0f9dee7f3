package com.raltevan.sdk.miura.response;

/**
 * The Interface ResponseHandler.
 * 
 */
public interface ResponseHandler {

	/**
	 * Process.
	 */
	void process();

	/**
	 * Gets the result.
	 *
	 * @return the result
	 */
	Object getResult();
}

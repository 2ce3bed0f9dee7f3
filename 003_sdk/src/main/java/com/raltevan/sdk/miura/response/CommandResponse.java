package com.raltevan.sdk.miura.response;

/**
 * Represents some command response which received from the miura terminal. 
 *
 */
public interface CommandResponse {

	/**
	 * Below method read the miura input stream buffer and prepare the response messages.
	 */
	public void read();
	
	/**
	 * The result prepared by read(). It is typed as Object, so callers cast it to the type they
	 * expect.
	 */
	public Object getResponse();

}

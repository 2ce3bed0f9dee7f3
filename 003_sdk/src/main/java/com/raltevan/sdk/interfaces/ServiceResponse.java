/*
 * Callback contract with three outcomes: success with a byte array, authentication failure, and a
 * server error that carries a byte array.
 */
package com.raltevan.sdk.interfaces;

public interface ServiceResponse {

	public void resultOk(byte[] accessToken);

	public void authFailed();

	public void internalServerError(byte[] result);
	
	
	
}

/*
 * Immutable, serializable holder that pairs an ErrorsEnum constant with a free-text cause, both
 * fixed at construction.
 */
package com.raltevan.sdk.miura.errorHandling;

import java.io.Serializable;

public class Errors implements Serializable {

	private static final long serialVersionUID = -5060916531147095041L;

    private final ErrorsEnum error;

    private final String cause;

    /** @see ErrorsEnum */
    public Errors(final ErrorsEnum error , String cause) {
        this.error = error;
        this.cause = cause;
    }
    
    /** @see ErrorsEnum  */
    public ErrorsEnum getError() {
    	return error;
    }

	/**
	 * @return the cause
	 */
	public String getCause() {
		return cause;
	}
    
    @Override
    public String toString() {
    	// Embeds ErrorsEnum.toString(), for example "Errors [Error # : 1000 Message :Timeout
    	// Exception, cause=late.]". A null error throws NullPointerException here.
    	return new StringBuilder().append("Errors [").append(error.toString()).append(", cause=")
				.append(cause).append(".]").toString();
    }
}

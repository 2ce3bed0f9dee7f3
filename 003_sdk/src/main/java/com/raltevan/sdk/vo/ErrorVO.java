/*
 * Holds the three text fields of a failed call's error body. JSON properties it has no accessor
 * for are skipped, so extra keys in the body do not stop it being read.
 */
package com.raltevan.sdk.vo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Error body of a failed host call.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorVO extends BaseVO {

	private static final long serialVersionUID = 736898456002825256L;
	/**
	 * Held as text, so a code passes through exactly as the body gives it, with no numeric
	 * parsing.
	 */
	private String errorCode;
	private String message;
	private String developerMessage;

	public String getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getDeveloperMessage() {
		return developerMessage;
	}
	public void setDeveloperMessage(String developerMessage) {
		this.developerMessage = developerMessage;
	}
}

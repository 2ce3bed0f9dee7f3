/*
 * One class covers both the outgoing public key and the returned digital envelope, so the same
 * type is written and read back. Fields a direction does not use stay null or 0.
 */
package com.raltevan.sdk.vo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Remote key injection request (reader public key) and reply (digital envelope).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RKI_Checkvo extends BaseVO {

	private static final long serialVersionUID = 13169011951490051L;
	private String rsaPublicKey;
	private String terminalID;
	/**
	 * Separate from the inherited userId because its accessors are named getUserID/setUserID
	 * rather than getUserId/setUserId. Jackson therefore maps the two as different properties, and
	 * setting one leaves the other unchanged.
	 */
	private long userID;
	private String responseCode;
	private String digitalEnvelope;

	public String getRsaPublicKey() {
		return rsaPublicKey;
	}
	public void setRsaPublicKey(String rsaPublicKey) {
		this.rsaPublicKey = rsaPublicKey;
	}
	public String getTerminalID() {
		return terminalID;
	}
	public void setTerminalID(String terminalID) {
		this.terminalID = terminalID;
	}
	public long getUserID() {
		return userID;
	}
	public void setUserID(long userID) {
		this.userID = userID;
	}
	public String getResponseCode() {
		return responseCode;
	}
	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}
	public String getDigitalEnvelope() {
		return digitalEnvelope;
	}
	public void setDigitalEnvelope(String digitalEnvelope) {
		this.digitalEnvelope = digitalEnvelope;
	}
}

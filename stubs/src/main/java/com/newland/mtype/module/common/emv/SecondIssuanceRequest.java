package com.newland.mtype.module.common.emv;

/**
 * Stand-in for the Newland ME3x SDK's issuer's answer given to the card; the simulated card reads
 * the response code and the authentication data.
 */
public class SecondIssuanceRequest {

	private byte[] issuerAuthenticationData;
	private String authorisationResponseCode;

	public void setAuthorisationCode(byte[] authorisationCode) {
	}

	public byte[] getIssuerAuthenticationData() {
		return issuerAuthenticationData;
	}

	public void setIssuerAuthenticationData(byte[] issuerAuthenticationData) {
		this.issuerAuthenticationData = issuerAuthenticationData;
	}

	public String getAuthorisationResponseCode() {
		return authorisationResponseCode;
	}

	public void setAuthorisationResponseCode(String authorisationResponseCode) {
		this.authorisationResponseCode = authorisationResponseCode;
	}

	public void setIssuerScriptTemplate1(byte[] template) {
	}

	public void setIssuerScriptTemplate2(byte[] template) {
	}
}

package com.newland.mtype.module.common.emv;

/**
 * Stand-in for the Newland ME3x SDK's issuer's answer given to the card.
 */
public class SecondIssuanceRequest {

	private byte[] authorisationCode, issuerAuthenticationData, issuerScriptTemplate1, issuerScriptTemplate2;
	private String authorisationResponseCode;

	public byte[] getAuthorisationCode() {
		return authorisationCode;
	}

	public void setAuthorisationCode(byte[] authorisationCode) {
		this.authorisationCode = authorisationCode;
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
		this.issuerScriptTemplate1 = template;
	}

	public void setIssuerScriptTemplate2(byte[] template) {
		this.issuerScriptTemplate2 = template;
	}
}

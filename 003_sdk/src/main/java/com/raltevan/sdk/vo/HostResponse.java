/*
 * Gathers what a host reply may carry after a card request. That is a response code and status,
 * payment and transaction ids, chip data as bytes, a PIN flag, card application fields, a
 * cardholder name and text to print. Keys missing from the JSON leave the Java defaults: null, 0
 * or false.
 */
package com.raltevan.sdk.vo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Host's answer to an authorisation, void, refund or signature request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HostResponse extends BaseVO {

	private static final long serialVersionUID = 535150658166194525L;
	private String responseCode;
	private String status;
	/**
	 * Both ids are primitive longs, so a reply without them leaves 0 rather than null.
	 */
	private long paymentId;
	private long transactionId;
	/**
	 * Jackson takes each JSON key from the getter and setter names, not the field. Renaming an
	 * accessor such as getICCData or getAID therefore changes the key it maps.
	 */
	private byte[] ICCData;
	/**
	 * A primitive boolean, false both when the host sends false and when the key is absent.
	 */
	private boolean pinVerifiedFlag;
	private String AID;
	private String AIDName;
	private String TSI;
	private String TVR;
	private String cardHolderName;
	private String printData;

	public String getResponseCode() {
		return responseCode;
	}
	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public long getPaymentId() {
		return paymentId;
	}
	public void setPaymentId(long paymentId) {
		this.paymentId = paymentId;
	}
	public long getTransactionId() {
		return transactionId;
	}
	public void setTransactionId(long transactionId) {
		this.transactionId = transactionId;
	}
	public byte[] getICCData() {
		return ICCData;
	}
	public void setICCData(byte[] ICCData) {
		this.ICCData = ICCData;
	}
	public boolean isPinVerifiedFlag() {
		return pinVerifiedFlag;
	}
	public void setPinVerifiedFlag(boolean pinVerifiedFlag) {
		this.pinVerifiedFlag = pinVerifiedFlag;
	}
	public String getAID() {
		return AID;
	}
	public void setAID(String AID) {
		this.AID = AID;
	}
	public String getAIDName() {
		return AIDName;
	}
	public void setAIDName(String AIDName) {
		this.AIDName = AIDName;
	}
	public String getTSI() {
		return TSI;
	}
	public void setTSI(String TSI) {
		this.TSI = TSI;
	}
	public String getTVR() {
		return TVR;
	}
	public void setTVR(String TVR) {
		this.TVR = TVR;
	}
	public String getCardHolderName() {
		return cardHolderName;
	}
	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}
	public String getPrintData() {
		return printData;
	}
	public void setPrintData(String printData) {
		this.printData = printData;
	}
}

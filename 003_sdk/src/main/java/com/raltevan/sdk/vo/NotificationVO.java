/*
 * Holds what a charge-slip notification needs: the destination mobile number and e-mail address,
 * the transaction id the slip belongs to, and its payment mode. The inherited session fields
 * travel with it.
 */
package com.raltevan.sdk.vo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Request to send a transaction's charge slip by SMS and e-mail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationVO extends BaseVO {

	private static final long serialVersionUID = 522852982068959777L;
	private String mobileNumber;
	private String emailId;
	/**
	 * A primitive long, so an unset id is written as 0 rather than left out.
	 */
	private long transactionId;
	private String paymentMode;

	public String getMobileNumber() {
		return mobileNumber;
	}
	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}
	public String getEmailId() {
		return emailId;
	}
	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}
	public long getTransactionId() {
		return transactionId;
	}
	public void setTransactionId(long transactionId) {
		this.transactionId = transactionId;
	}
	public String getPaymentMode() {
		return paymentMode;
	}
	public void setPaymentMode(String paymentMode) {
		this.paymentMode = paymentMode;
	}
}

/*
 * Serializable holder for one card transaction's values: amounts, track, PIN and chip data,
 * identifiers and status flags. Every accessor is a plain getter or setter with no checks or
 * conversions, so object fields stay null until set and hold whatever the caller stored. toString
 * prints a fixed subset of the fields.
 */
package com.raltevan.sdk.miura.request;

import java.io.Serializable;

public class HostRequest implements Serializable {

	/**
	 * Changing this value makes objects serialized with the old value fail to deserialize with an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -9082092924736525706L;

	/**
	 * Amounts are held as text; nothing in this class checks their format or that they are
	 * numeric.
	 */
	private String amount;
	private String ksn;
	private String pinKsn;
	private String track2;
	private String track1;
	private String pinData;
	/**
	 * The only byte array field; the getter and setter pass the same array reference, so a caller
	 * changing the array changes what this object holds.
	 */
	private byte[] iccData;
	/**
	 * Boolean fields start as false until a setter changes them.
	 */
	private boolean isSwipeTransaction;
	private boolean isEMVTransaction;
	private String terminalId;
	private String tipAmount;
	/**
	 * Unlike the boolean flags, this flag is text and starts as "false" instead of null, so
	 * callers compare strings, not booleans.
	 */
	private String isFallbackTransaction = "false";
	private boolean transactionApproved;
	private String accountNumber;
	private boolean terminalDeclined;
	private String AID;
	private String AIDName;
	private String TVR;
	private String TSI;
	private String cardHolderName;
	private String cashbackAmount;
	private String maskedTrack;
	private boolean pinVerifiedFlag;
	private boolean cardRemovedFromSlotFlag;
	private String TC;
	private String cardExpireDate;
	/**
	 * Kept apart from accountNumber; nothing here derives one from the other or masks anything.
	 */
	private String maskedPan;
	private String serviceCode;

	public String getMaskedPan() {
		return maskedPan;
	}

	public void setMaskedPan(String maskedPan) {
		this.maskedPan = maskedPan;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	public String getTC() {
		return TC;
	}

	/**
	 * No this. is needed because the parameter tC differs in case from the field TC; the same
	 * holds for the AID, AIDName, TVR and TSI setters.
	 */
	public void setTC(String tC) {
		TC = tC;
	}

	public String getMaskedTrack() {
		return maskedTrack;
	}

	public void setMaskedTrack(String maskedTrack) {
		this.maskedTrack = maskedTrack;
	}

	public String getCashbackAmount() {
		return cashbackAmount;
	}

	public void setCashbackAmount(String cashbackAmount) {
		this.cashbackAmount = cashbackAmount;
	}

	public String getCardHolderName() {
		return cardHolderName;
	}

	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}

	public String getAID() {
		return AID;
	}

	public void setAID(String aID) {
		AID = aID;
	}

	public String getAIDName() {
		return AIDName;
	}

	public void setAIDName(String aIDName) {
		AIDName = aIDName;
	}

	public String getTVR() {
		return TVR;
	}

	public void setTVR(String tVR) {
		TVR = tVR;
	}

	public String getTSI() {
		return TSI;
	}

	public void setTSI(String tSI) {
		TSI = tSI;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getKsn() {
		return ksn;
	}

	public void setKsn(String ksn) {
		this.ksn = ksn;
	}

	public String getPinKsn() {
		return pinKsn;
	}

	public void setPinKsn(String pinKsn) {
		this.pinKsn = pinKsn;
	}

	public String getTrack2() {
		return track2;
	}

	public void setTrack2(String track2) {
		this.track2 = track2;
	}

	public String getTrack1() {
		return track1;
	}

	public void setTrack1(String track1) {
		this.track1 = track1;
	}

	public String getPinData() {
		return pinData;
	}

	public void setPinData(String pinData) {
		this.pinData = pinData;
	}

	public byte[] getIccData() {
		return iccData;
	}

	public void setIccData(byte[] iccData) {
		this.iccData = iccData;
	}

	/**
	 * Boolean getters use the is prefix, which JavaBeans tools read as boolean properties.
	 */
	public boolean isSwipeTransaction() {
		return isSwipeTransaction;
	}

	public void setSwipeTransaction(boolean isSwipeTransaction) {
		this.isSwipeTransaction = isSwipeTransaction;
	}

	public boolean isEMVTransaction() {
		return isEMVTransaction;
	}

	public void setEMVTransaction(boolean isEMVTransaction) {
		this.isEMVTransaction = isEMVTransaction;
	}

	public String getTerminalId() {
		return terminalId;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public String getTipAmount() {
		return tipAmount;
	}

	public void setTipAmount(String tipAmount) {
		this.tipAmount = tipAmount;
	}

	/**
	 * Returns the stored text, which is "false" until a setter replaces it, possibly with null.
	 */
	public String getIsFallbackTransaction() {
		return isFallbackTransaction;
	}

	public void setIsFallbackTransaction(String isFallbackTransaction) {
		this.isFallbackTransaction = isFallbackTransaction;
	}

	public boolean isTransactionApproved() {
		return transactionApproved;
	}

	public void setTransactionApproved(boolean transactionApproved) {
		this.transactionApproved = transactionApproved;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public boolean isTerminalDeclined() {
		return terminalDeclined;
	}

	public void setTerminalDeclined(boolean terminalDeclined) {
		this.terminalDeclined = terminalDeclined;
	}

	public boolean isPinVerifiedFlag() {
		return pinVerifiedFlag;
	}

	/**
	 * Flag setters only record the value; nothing here ties pinVerifiedFlag,
	 * cardRemovedFromSlotFlag or the approval flags to each other.
	 */
	public void setPinVerifiedFlag(boolean pinVerifiedFlag) {
		this.pinVerifiedFlag = pinVerifiedFlag;
	}

	public boolean isCardRemovedFromSlotFlag() {
		return cardRemovedFromSlotFlag;
	}

	public void setCardRemovedFromSlotFlag(boolean cardRemovedFromSlotFlag) {
		this.cardRemovedFromSlotFlag = cardRemovedFromSlotFlag;
	}

	/**
	 * Lists only some fields. The card data (track1, track2, pinData, iccData, accountNumber and
	 * cardHolderName) is left out, so that a logged request shows none of it, and so are TC,
	 * maskedTrack, cashbackAmount, maskedPan, serviceCode, cardExpireDate, pinVerifiedFlag and
	 * cardRemovedFromSlotFlag.
	 */
	@Override
	public String toString() {
		// A null field appears as the text null, since StringBuilder.append writes null that way;
		// for example, an unset ksn shows as ksn=null.
		return new StringBuilder("HostRequest [amount=").append(amount).append(", ksn=").append(ksn)
				.append(", pinKsn=").append(pinKsn).append(", isSwipeTransaction=").append(isSwipeTransaction)
				.append(", isEMVTransaction=").append(isEMVTransaction).append(", terminalId=").append(terminalId)
				.append(", tipAmount=").append(tipAmount).append(", isFallbackTransaction=")
				.append(isFallbackTransaction).append(", transactionApproved=").append(transactionApproved)
				.append(", terminalDeclined=").append(terminalDeclined)
				.append(", AID=").append(AID).append(", AIDName=").append(AIDName).append(", TVR=").append(TVR)
				.append(", TSI=").append(TSI).append("]").toString();
	}

	/**
	 * Stored as given, with no format check.
	 */
	public String getCardExpireDate() {
		return cardExpireDate;
	}

	public void setCardExpireDate(String cardExpireDate) {
		this.cardExpireDate = cardExpireDate;
	}

}

package com.raltevan.sdk.miura.request;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The Class HostRequest.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class HostRequest implements Serializable {
	/**
	 * The Constant serialVersionUID.
	 */
	private static final long serialVersionUID = -9082092924736525706L;

	/**
	 * On JSON output, fields holding null are left out because of NON_NULL on the class. Unknown
	 * keys on input are skipped. Amounts are plain strings, so no numeric format is enforced here.
	 */
	private String amount;
	private String ksn;
	private String pinKsn;
	private String track2;
	private String track1;
	private String pinData;

	/**
	 * iccData and the swipe, EMV, terminal-declined and card-removed flags carry NON_DEFAULT, so
	 * they are left out of JSON while still at their default (null or false). transactionApproved
	 * and pinVerifiedFlag have no such rule, so they are always written.
	 */
	private byte[] iccData;
	private boolean isSwipeTransaction;
	private boolean isEMVTransaction;
	private String terminalId;
	private String tipAmount;
	/**
	 * Unlike the boolean flags this is a string that starts as "false", so it is serialized even
	 * when never set. Any text is accepted, and only setting it to null drops it from the JSON.
	 */
	private String isFallbackTransaction = "false";
	private boolean transactionApproved;
	private String accountNumber;
	private boolean terminalDeclined;
	/**
	 * JSON keys come from the accessor names, not these fields. Jackson lowercases the leading
	 * capitals, so AID, AIDName, TVR, TSI and TC appear as aid, aidname, tvr, tsi and tc.
	 */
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
	 * Gets the masked pan.
	 *
	 * @return the masked pan
	 */
	public String getMaskedPan() {
		return maskedPan;
	}

	/**
	 * Sets the masked pan.
	 *
	 * @param maskedPan
	 *            the new masked pan
	 */
	public void setMaskedPan(String maskedPan) {
		this.maskedPan = maskedPan;
	}

	/**
	 * Gets the service code.
	 *
	 * @return the service code
	 */
	public String getServiceCode() {
		return serviceCode;
	}

	/**
	 * Sets the service code.
	 *
	 * @param serviceCode
	 *            the new service code
	 */
	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	/** The masked pan. */
	private String maskedPan;

	/** The service code. */
	private String serviceCode;

	/**
	 * Gets the tc.
	 *
	 * @return the tc
	 */
	public String getTC() {
		return TC;
	}

	/**
	 * Sets the tc.
	 *
	 * @param tC
	 *            the new tc
	 */
	public void setTC(String tC) {
		TC = tC;
	}

	/**
	 * Gets the masked track.
	 *
	 * @return the masked track
	 */
	public String getMaskedTrack() {
		return maskedTrack;
	}

	/**
	 * Sets the masked track.
	 *
	 * @param maskedTrack
	 *            the new masked track
	 */
	public void setMaskedTrack(String maskedTrack) {
		this.maskedTrack = maskedTrack;
	}

	/**
	 * Gets the cashback amount.
	 *
	 * @return the cashback amount
	 */
	public String getCashbackAmount() {
		return cashbackAmount;
	}

	/**
	 * Sets the cashback amount.
	 *
	 * @param cashbackAmount
	 *            the new cashback amount
	 */
	public void setCashbackAmount(String cashbackAmount) {
		this.cashbackAmount = cashbackAmount;
	}

	/**
	 * Gets the card holder name.
	 *
	 * @return the card holder name
	 */
	public String getCardHolderName() {
		return cardHolderName;
	}

	/**
	 * Sets the card holder name.
	 *
	 * @param cardHolderName
	 *            the new card holder name
	 */
	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}

	/**
	 * Gets the aid.
	 *
	 * @return the aid
	 */
	public String getAID() {
		return AID;
	}

	/**
	 * Sets the aid.
	 *
	 * @param aID
	 *            the new aid
	 */
	public void setAID(String aID) {
		AID = aID;
	}

	/**
	 * Gets the aid name.
	 *
	 * @return the aid name
	 */
	public String getAIDName() {
		return AIDName;
	}

	/**
	 * Sets the aid name.
	 *
	 * @param aIDName
	 *            the new aid name
	 */
	public void setAIDName(String aIDName) {
		AIDName = aIDName;
	}

	/**
	 * Gets the tvr.
	 *
	 * @return the tvr
	 */
	public String getTVR() {
		return TVR;
	}

	/**
	 * Sets the tvr.
	 *
	 * @param tVR
	 *            the new tvr
	 */
	public void setTVR(String tVR) {
		TVR = tVR;
	}

	/**
	 * Gets the tsi.
	 *
	 * @return the tsi
	 */
	public String getTSI() {
		return TSI;
	}

	/**
	 * Sets the tsi.
	 *
	 * @param tSI
	 *            the new tsi
	 */
	public void setTSI(String tSI) {
		TSI = tSI;
	}

	/**
	 * Gets the amount.
	 *
	 * @return the amount
	 */
	public String getAmount() {
		return amount;
	}

	/**
	 * Sets the amount.
	 *
	 * @param amount
	 *            the new amount
	 */
	public void setAmount(String amount) {
		this.amount = amount;
	}

	/**
	 * Gets the ksn.
	 *
	 * @return the ksn
	 */
	public String getKsn() {
		return ksn;
	}

	/**
	 * Sets the ksn.
	 *
	 * @param ksn
	 *            the new ksn
	 */
	public void setKsn(String ksn) {
		this.ksn = ksn;
	}

	/**
	 * Gets the pin ksn.
	 *
	 * @return the pin ksn
	 */
	public String getPinKsn() {
		return pinKsn;
	}

	/**
	 * Sets the pin ksn.
	 *
	 * @param pinKsn
	 *            the new pin ksn
	 */
	public void setPinKsn(String pinKsn) {
		this.pinKsn = pinKsn;
	}

	/**
	 * Gets the track2.
	 *
	 * @return the track2
	 */
	public String getTrack2() {
		return track2;
	}

	/**
	 * Sets the track2.
	 *
	 * @param track2
	 *            the new track2
	 */
	public void setTrack2(String track2) {
		this.track2 = track2;
	}

	/**
	 * Gets the track1.
	 *
	 * @return the track1
	 */
	public String getTrack1() {
		return track1;
	}

	/**
	 * Sets the track1.
	 *
	 * @param track1
	 *            the new track1
	 */
	public void setTrack1(String track1) {
		this.track1 = track1;
	}

	/**
	 * Gets the pin data.
	 *
	 * @return the pin data
	 */
	public String getPinData() {
		return pinData;
	}

	/**
	 * Sets the pin data.
	 *
	 * @param pinData
	 *            the new pin data
	 */
	public void setPinData(String pinData) {
		this.pinData = pinData;
	}

	/**
	 * Gets the icc data.
	 *
	 * @return the icc data
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_DEFAULT)
	public byte[] getIccData() {
		// Returns the stored array itself, so a caller that changes its contents changes this
		// request.
		return iccData;
	}

	/**
	 * Sets the icc data.
	 *
	 * @param iccData
	 *            the new icc data
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_DEFAULT)
	public void setIccData(byte[] iccData) {
		// Kept by reference: later changes to the caller's array show up here and in
		// serialization.
		this.iccData = iccData;
	}


	/**
	 * Checks if is swipe transaction.
	 *
	 * @return true, if is swipe transaction
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_DEFAULT)
	public boolean isSwipeTransaction() {
		// Read through an is-getter, so the bean property and JSON key are swipeTransaction,
		// without the "is" prefix.
		return isSwipeTransaction;
	}

	/**
	 * Sets the swipe transaction.
	 *
	 * @param isSwipeTransaction
	 *            the new checks if is swipe transaction
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_DEFAULT)
	public void setSwipeTransaction(boolean isSwipeTransaction) {
		this.isSwipeTransaction = isSwipeTransaction;
	}

	/**
	 * Checks if is emv transaction.
	 *
	 * @return true, if is emv transaction
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_DEFAULT)
	public boolean isEMVTransaction() {
		return isEMVTransaction;
	}

	/**
	 * Sets the emv transaction.
	 *
	 * @param isEMVTransaction
	 *            the new emv transaction
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_DEFAULT)
	public void setEMVTransaction(boolean isEMVTransaction) {
		this.isEMVTransaction = isEMVTransaction;
	}

	/**
	 * Gets the terminal id.
	 *
	 * @return the terminal id
	 */
	public String getTerminalId() {
		return terminalId;
	}

	/**
	 * Sets the terminal id.
	 *
	 * @param terminalId
	 *            the new terminal id
	 */
	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	/**
	 * Gets the tip amount.
	 *
	 * @return the tip amount
	 */
	public String getTipAmount() {
		return tipAmount;
	}

	/**
	 * Sets the tip amount.
	 *
	 * @param tipAmount
	 *            the new tip amount
	 */
	public void setTipAmount(String tipAmount) {
		this.tipAmount = tipAmount;
	}

	/**
	 * Gets the checks if is fallback transaction.
	 *
	 * @return the checks if is fallback transaction
	 */
	public String getIsFallbackTransaction() {
		// The getter keeps "Is" in its name, so the JSON key is isFallbackTransaction, unlike the
		// boolean flags.
		return isFallbackTransaction;
	}

	/**
	 * Sets the checks if is fallback transaction.
	 *
	 * @param isFallbackTransaction
	 *            the new checks if is fallback transaction
	 */
	public void setIsFallbackTransaction(String isFallbackTransaction) {
		this.isFallbackTransaction = isFallbackTransaction;
	}

	/**
	 * Checks if is transaction approved.
	 *
	 * @return true, if is transaction approved
	 */
	public boolean isTransactionApproved() {
		return transactionApproved;
	}

	/**
	 * Sets the transaction approved.
	 *
	 * @param transactionApproved
	 *            the new transaction approved
	 */
	public void setTransactionApproved(boolean transactionApproved) {
		this.transactionApproved = transactionApproved;
	}

	/**
	 * Gets the account number.
	 *
	 * @return the account number
	 */
	public String getAccountNumber() {
		return accountNumber;
	}

	/**
	 * Sets the account number.
	 *
	 * @param accountNumber
	 *            the new account number
	 */
	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	/**
	 * Checks if is terminal declined.
	 *
	 * @return true, if is terminal declined
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_DEFAULT)
	public boolean isTerminalDeclined() {
		return terminalDeclined;
	}

	/**
	 * Sets the terminal declined.
	 *
	 * @param terminalDeclined
	 *            the new terminal declined
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_DEFAULT)
	public void setTerminalDeclined(boolean terminalDeclined) {
		this.terminalDeclined = terminalDeclined;
	}

	/**
	 * Checks if is pin verified flag.
	 *
	 * @return true, if is pin verified flag
	 */
	public boolean isPinVerifiedFlag() {
		return pinVerifiedFlag;
	}

	/**
	 * Sets the pin verified flag.
	 *
	 * @param pinVerifiedFlag
	 *            the new pin verified flag
	 */
	public void setPinVerifiedFlag(boolean pinVerifiedFlag) {
		this.pinVerifiedFlag = pinVerifiedFlag;
	}

	/**
	 * Checks if is card removed from slot flag.
	 *
	 * @return true, if is card removed from slot flag
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_DEFAULT)
	public boolean isCardRemovedFromSlotFlag() {
		return cardRemovedFromSlotFlag;
	}

	/**
	 * Sets the card removed from slot flag.
	 *
	 * @param cardRemovedFromSlotFlag
	 *            the new card removed from slot flag
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_DEFAULT)
	public void setCardRemovedFromSlotFlag(boolean cardRemovedFromSlotFlag) {
		this.cardRemovedFromSlotFlag = cardRemovedFromSlotFlag;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Leaves out the card data (track1, track2, pinData, iccData, accountNumber and
		// cardHolderName), so that a logged request shows none of it, and also maskedPan,
		// serviceCode, maskedTrack, cashbackAmount, pinVerifiedFlag, cardRemovedFromSlotFlag, TC and
		// cardExpireDate.
		return "HostRequest [amount=" + amount + ", ksn=" + ksn + ", pinKsn=" + pinKsn
				+ ", isSwipeTransaction=" + isSwipeTransaction + ", isEMVTransaction=" + isEMVTransaction
				+ ", terminalId=" + terminalId + ", tipAmount=" + tipAmount + ", isFallbackTransaction="
				+ isFallbackTransaction + ", transactionApproved=" + transactionApproved
				+ ", terminalDeclined=" + terminalDeclined + ", AID=" + AID + ", AIDName=" + AIDName
				+ ", TVR=" + TVR + ", TSI=" + TSI + "]";
	}

	/**
	 * Returns the expiry text as set; no format is checked on the way in.
	 */
	public String getCardExpireDate() {
		return cardExpireDate;
	}

	/**
	 * Sets the card expire date.
	 *
	 * @param cardExpireDate
	 *            the new card expire date
	 */
	public void setCardExpireDate(String cardExpireDate) {
		this.cardExpireDate = cardExpireDate;
	}

}

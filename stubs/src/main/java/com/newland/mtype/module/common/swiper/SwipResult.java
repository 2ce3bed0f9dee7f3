package com.newland.mtype.module.common.swiper;

/**
 * Stand-in for the Newland ME3x SDK's swipe result: enciphered tracks, KSN, service code, expiry and account.
 */
public class SwipResult {

	/** The card account read. */
	public static class Account {
		private final String acctNo;
		private final String acctHashId;

		public Account(String acctNo, String acctHashId) {
			this.acctNo = acctNo;
			this.acctHashId = acctHashId;
		}

		public String getAcctNo() {
			return acctNo;
		}

		public String getAcctHashId() {
			return acctHashId;
		}
	}

	private final SwipResultType rsltType;
	private final byte[] firstTrackData, secondTrackData, ksn;
	private final String serviceCode, validDate;
	private final Account account;

	public SwipResult(SwipResultType rsltType, byte[] firstTrackData, byte[] secondTrackData, byte[] ksn,
			String serviceCode, String validDate, Account account) {
		this.rsltType = rsltType;
		this.firstTrackData = firstTrackData;
		this.secondTrackData = secondTrackData;
		this.ksn = ksn;
		this.serviceCode = serviceCode;
		this.validDate = validDate;
		this.account = account;
	}

	public SwipResultType getRsltType() {
		return rsltType;
	}

	public byte[] getFirstTrackData() {
		return firstTrackData;
	}

	public byte[] getSecondTrackData() {
		return secondTrackData;
	}

	public byte[] getKsn() {
		return ksn;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public String getValidDate() {
		return validDate;
	}

	public Account getAccount() {
		return account;
	}
}

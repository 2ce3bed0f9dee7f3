package com.newland.mtype.module.common.emv;

import com.newland.mtype.tlv.TLVPackage;

/**
 * Stand-in for the Newland ME3x SDK's state of an EMV transaction: result, plain card data, KSN, online PIN and enciphered ICC data.
 */
public class EmvTransInfo {

	private final int executeRslt;
	private final byte[] errorcode;
	private final TLVPackage externalPackage;
	private final String cardNo;
	private final byte[] track2EqvData, scriptExecuteRslt, ksn, onLinePin, pboc55Data;

	public EmvTransInfo(int executeRslt, byte[] errorcode, TLVPackage externalPackage, String cardNo, byte[] track2EqvData,
			byte[] scriptExecuteRslt, byte[] ksn, byte[] onLinePin, byte[] pboc55Data) {
		this.executeRslt = executeRslt;
		this.errorcode = errorcode;
		this.externalPackage = externalPackage;
		this.cardNo = cardNo;
		this.track2EqvData = track2EqvData;
		this.scriptExecuteRslt = scriptExecuteRslt;
		this.ksn = ksn;
		this.onLinePin = onLinePin;
		this.pboc55Data = pboc55Data;
	}

	public int getExecuteRslt() {
		return executeRslt;
	}

	public byte[] getErrorcode() {
		return errorcode;
	}

	public TLVPackage getExternalPackage() {
		return externalPackage;
	}

	public String getCardNo() {
		return cardNo;
	}

	public byte[] getTrack_2_eqv_data() {
		return track2EqvData;
	}

	public byte[] getScriptExecuteRslt() {
		return scriptExecuteRslt;
	}

	public byte[] getKsn() {
		return ksn;
	}

	public byte[] getOnLinePin() {
		return onLinePin;
	}

	public byte[] getPboc_55_DATA() {
		return pboc55Data;
	}
}

/*
 * Holds swipe-related values as a mutable bean: masked track and masked pan, service code, scheme
 * name, terminal id and a pin flag, with unknown JSON keys skipped.
 */
package com.raltevan.sdk.vo;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SwipePinAndSchemeVO extends BaseVO implements Serializable
{
	
	private static final long serialVersionUID = 5912399781188616702L;
	private String maskedTrack;
	/**
	 * Defaults to false when never set or when the JSON omits it; Jackson exposes it as the
	 * property pinFlag through isPinFlag and setPinFlag.
	 */
	private boolean pinFlag;
	private String schemeName;
	private String maskedPan;
	private String serviceCode;
	private String terminalId;
	
	public String getTerminalId() {
		return terminalId;
	}
	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}
	
	public String getMaskedPan() {
		return maskedPan;
	}
	public void setMaskedPan(String maskedPan) {
		this.maskedPan = maskedPan;
	}	
	public String getServiceCode()
	{
		return serviceCode;
	}
	public void setServiceCode(String serviceCode)
	{
		this.serviceCode = serviceCode;
	}
	public String getMaskedTrack()
	{
		return maskedTrack;
	}
	public void setMaskedTrack(String maskedTrack)
	{
		this.maskedTrack = maskedTrack;
	}
	public boolean isPinFlag() {
		return pinFlag;
	}
	public void setPinFlag(boolean pinFlag) {
		this.pinFlag = pinFlag;
	}
	public String getSchemeName() {
		return schemeName;
	}
	public void setSchemeName(String schemeName) {
		this.schemeName = schemeName;
	}
}

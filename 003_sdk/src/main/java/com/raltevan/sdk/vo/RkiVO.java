/*
 * Holds an RSA key, a digital envelope key and a device serial number as Jackson-mapped,
 * Java-serializable string fields on top of BaseVO.
 */
package com.raltevan.sdk.vo;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Unknown JSON properties are skipped on read, and null fields are left out on write, so any key
 * never set is absent from the output.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class RkiVO extends BaseVO implements Serializable {
	
	private static final long serialVersionUID = -3905911093046685213L;
	
	private String rsaKey;
	private String digitalEnvelopeKey;
	private String deviceSerialNo;
	public String getRsaKey() {
		return rsaKey;
	}
	public void setRsaKey(String rsaKey) {
		this.rsaKey = rsaKey;
	}
	public String getDigitalEnvelopeKey() {
		return digitalEnvelopeKey;
	}
	public void setDigitalEnvelopeKey(String digitalEnvelopeKey) {
		this.digitalEnvelopeKey = digitalEnvelopeKey;
	}
	public String getDeviceSerialNo() {
		return deviceSerialNo;
	}
	public void setDeviceSerialNo(String deviceSerialNo) {
		this.deviceSerialNo = deviceSerialNo;
	}
}

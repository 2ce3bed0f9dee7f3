/*
 * Holds login request fields as strings: app id, timestamp, Android id, OS name and version, SIM
 * serial, IMEI and two API keys, each through plain accessors. It extends BaseVO and also declares
 * Serializable, and Jackson ignores unknown JSON properties when reading it.
 */
package com.raltevan.sdk.vo;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginRequestVO extends BaseVO implements Serializable {
	private static final long serialVersionUID = 5639019845731974536L;

	 private String appId;
	 
	 /**
	  * timeStamp is a free-form string, and no format or clock value is applied to it here.
	  */
	 private String timeStamp;
	 private String androidId;
	 /**
	  * The accessors are named getoSVersion, getoSName and getIMEI, so Jackson's default naming
	  * gives oSVersion, oSName and imei as the JSON property names.
	  */
	 private String oSVersion;
	 private String oSName;
	 private  String simSerialNo;
	 private  String IMEI;
	 private  String merchantAPIKey;
	 private  String partnerAPIKey;

	public String getMerchantAPIKey() {
		return merchantAPIKey;
	}

	public void setMerchantAPIKey(String merchantAPIKey) {
		this.merchantAPIKey = merchantAPIKey;
	}

	public String getPartnerAPIKey() {
		return partnerAPIKey;
	}

	public void setPartnerAPIKey(String partnerAPIKey) {
		this.partnerAPIKey = partnerAPIKey;
	}

	public String getIMEI() {
		 return IMEI;
	 }
	 public void setIMEI(String iMEI) {
		 IMEI = iMEI;
	 }
	 public String getAppId() {
		 return appId;
	 }
	 public void setAppId(String appId) {
		 this.appId = appId;
	 }	 
	 public String getTimeStamp() {
		 return timeStamp;
	 }
	 public void setTimeStamp(String timeStamp) {
		 this.timeStamp = timeStamp;
	 }
	 public String getAndroidId() {
		 return androidId;
	 }
	 public void setAndroidId(String androidId) {
		 this.androidId = androidId;
	 }
	 public String getoSVersion() {
		 return oSVersion;
	 }
	 public void setoSVersion(String oSVersion) {
		 this.oSVersion = oSVersion;
	 }
	 public String getoSName() {
		 return oSName;
	 }
	 public void setoSName(String oSName) {
		 this.oSName = oSName;
	 }

	public String getSimSerialNo() {
		return simSerialNo;
	}

	public void setSimSerialNo(String simSerialNo) {
		this.simSerialNo = simSerialNo;
	}
}

/*
 * Carries the activation reply. Beyond the inherited session fields, it brings the merchant's
 * name, an outlet id, an app PIN, a nested AppConfigsVO and the merchant's contact details.
 * Jackson maps all of these through their accessors.
 */
package com.raltevan.sdk.vo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Reply to account activation: the session values the SDK stores (user id, token and merchant id
 * come with BaseVO).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResponseVO extends BaseVO {

	private static final long serialVersionUID = 767986971949177738L;
	private String merchantName;
	private long outletId;
	private String appPIN;
	/**
	 * Mapped from a nested JSON object; it stays null when the reply has none.
	 */
	private AppConfigsVO appConfigs;
	private String eMailId;
	private String mobileNo;

	public String getMerchantName() {
		return merchantName;
	}
	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}
	public long getOutletId() {
		return outletId;
	}
	public void setOutletId(long outletId) {
		this.outletId = outletId;
	}
	public String getAppPIN() {
		return appPIN;
	}
	public void setAppPIN(String appPIN) {
		this.appPIN = appPIN;
	}
	public AppConfigsVO getAppConfigs() {
		return appConfigs;
	}
	public void setAppConfigs(AppConfigsVO appConfigs) {
		this.appConfigs = appConfigs;
	}
	/**
	 * The accessor pair is spelled geteMailId/seteMailId. Jackson derives the property name from
	 * these accessors, so renaming them changes the JSON key.
	 */
	public String geteMailId() {
		return eMailId;
	}
	public void seteMailId(String eMailId) {
		this.eMailId = eMailId;
	}
	public String getMobileNo() {
		return mobileNo;
	}
	public void setMobileNo(String mobileNo) {
		this.mobileNo = mobileNo;
	}
}

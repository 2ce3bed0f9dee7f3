/*
 * Adds a customer's mobile number and coordinates to the inherited session fields, as plain
 * properties that Jackson maps by name.
 */
package com.raltevan.sdk.vo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Customer mobile number and location sent with a card payment.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomerDetailsVO extends BaseVO {

	private static final long serialVersionUID = 259890575747351040L;
	private String mobile;
	/**
	 * Both coordinates are primitive doubles. An unset one reads as 0.0 rather than null, so a
	 * missing location looks the same as the point at zero.
	 */
	private double latitude;
	private double longitude;

	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}

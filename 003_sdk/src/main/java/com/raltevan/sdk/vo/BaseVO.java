/*
 * Holds the session values and host clock that every value object in this package inherits. The
 * fields are plain getters and setters. Jackson maps them by property name and skips any JSON
 * property it has no accessor for.
 */
package com.raltevan.sdk.vo;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Session values sent with every host request (user id, token, merchant id), and the host's
 * clock as answered by the server-time call.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseVO implements Serializable {

	private static final long serialVersionUID = 7141963519287245210L;
	private long userId;
	private String token;
	private String merchantId;
	/**
	 * A primitive long, so it reads 0 until a reply sets it; an absent server time cannot be told
	 * apart from 0.
	 */
	private long serverTime;

	public long getUserId() {
		return userId;
	}
	public void setUserId(long userId) {
		this.userId = userId;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getMerchantId() {
		return merchantId;
	}
	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}
	public long getServerTime() {
		return serverTime;
	}
	public void setServerTime(long serverTime) {
		this.serverTime = serverTime;
	}
}

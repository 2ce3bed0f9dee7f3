/*
 * Builds a login request from device details and the two API keys on a worker thread and posts it
 * to the host's auth path. On a 200 reply with a body, it stores the returned user, merchant and
 * config values in shared preferences. Every outcome, including any exception, goes back to the
 * caller only through the Handler, as a SUCCESS or FAIL Message whose obj is a String. Preferences
 * are written before SUCCESS is sent, so a handler reading them on SUCCESS sees the new values.
 */
package com.raltevan.sdk.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.raltevan.sdk.enums.ErrorCodeEnum;
import com.raltevan.sdk.exception.DeviceException;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.security.SHAH512Hash;
import com.raltevan.sdk.service.BaseService;
import com.raltevan.sdk.service.ServiceInitiation;
import com.raltevan.sdk.util.ApplicationUniqueId;
import com.raltevan.sdk.util.DeviceInformation;
import com.raltevan.sdk.util.ObjectMapperUtil;
import com.raltevan.sdk.util.SharedPreferenceDataUtil;
import com.raltevan.sdk.util.UtilManager;
import com.raltevan.sdk.vo.LoginRequestVO;
import com.raltevan.sdk.vo.LoginResponseVO;

/**
 * This class is responsible for Authnicating the request and save required data
 */
public class AuthenicationRequestThread implements Runnable,
		PaymentTransactionConstants {

	private Context context;
	private Handler handler;
	private String merchantAPIKey;
	private String partnerAPIKey;
	private BaseService baseService;
	private SharedPreferenceDataUtil prefs;
	/**
	 * Appended to UtilManager.getHostURL() to form the full authentication endpoint.
	 */
	public static final String AUTHENICATION_SERVICE_PATH = "/auth";

	public AuthenicationRequestThread(Context context, Handler handler,
			String merchantAPIKey, String partnerAPIKey) {
		this.context = context;
		this.handler = handler;
		this.merchantAPIKey = merchantAPIKey;
		this.partnerAPIKey = partnerAPIKey;
		// Created here on the constructing thread, but written only later from run() on the worker
		// thread.
		prefs = new SharedPreferenceDataUtil(context);

	}

	@Override
	public void run() {
		LoginRequestVO vo = new LoginRequestVO();
		DeviceInformation deviceInfo = new DeviceInformation(context);
		try {
			String appId = ApplicationUniqueId.id(context);
			vo.setAppId(appId);
			// IMEI and SIM serial are set only when the device reports them, and they pass through
			// SHAH512Hash before being sent; a null leaves the field unset on the request.
			if (deviceInfo.getIMEINo() != null)
				vo.setIMEI(SHAH512Hash
						.getSHAEncryptedString(deviceInfo.getIMEINo()));
			if (deviceInfo.getSIMSerialNo() != null)
				vo.setSimSerialNo(SHAH512Hash.getSHAEncryptedString(deviceInfo
						.getSIMSerialNo()));
			vo.setAndroidId(deviceInfo.getAndroidId());
			vo.setoSVersion(deviceInfo.getOSVersionNo());
			vo.setoSName(deviceInfo.getOSVersionName());
			vo.setTimeStamp(deviceInfo.getDateTimeStamp());
			vo.setPartnerAPIKey(partnerAPIKey);
			vo.setMerchantAPIKey(merchantAPIKey);
			baseService = ServiceInitiation.authRequest(UtilManager
					.getHostURL() + AUTHENICATION_SERVICE_PATH, vo);
			// The response code and these body bytes decide which of the three Handler messages
			// below is sent.
			byte[] response = baseService.getResponse();
			// A 200 reply with a null body is reported as 1019.
			if (baseService.getResponseCode() == 200) {
				if (response != null) {
					LoginResponseVO loginResponseVO = new LoginResponseVO();
					loginResponseVO = (LoginResponseVO) ObjectMapperUtil
							.convertJSONToObject(response, loginResponseVO);
					saveResponseData(loginResponseVO);
					handler.sendMessage(Message.obtain(handler,
							SUCCESS, "Registration success"));
				} else {
					handler.sendMessage(Message.obtain(handler, FAIL,
							ErrorCodeEnum.HOST_RUNTIME_EXCEPTION.toString()));
				}
			} else {
				// Non-200 replies hand the body to UtilManager.errorMessage to build the FAIL
				// text; the body may be null here.
				handler.sendMessage(Message.obtain(handler, FAIL,
						UtilManager.errorMessage(response)));
			}
		} catch (DeviceException e) {
			// All three catch branches report the same way; the Message obj is null when the
			// exception carries no message.
			e.printStackTrace();
			handler.sendMessage(Message.obtain(handler, FAIL,
					e.getMessage()));
		} catch (ServiceCallException e) {
			e.printStackTrace();
			handler.sendMessage(Message.obtain(handler, FAIL,
					e.getMessage()));
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendMessage(Message.obtain(handler, FAIL,
					e.getMessage()));
		}
	}

	// Save the response data into shared preference

	private void saveResponseData(LoginResponseVO vo)
			throws NullPointerException {
		// The token, outlet id and app PIN are stored under keys prefixed with the user id, so
		// user id 42 gives the key "42token". The merchant id, merchant name and tip flag are not
		// keyed per user.
		prefs.setToken(vo.getUserId() + "token", vo.getToken());
		prefs.setMerchantId(vo.getMerchantId());
		prefs.setMerchantName(vo.getMerchantName());
		prefs.setOutletId(vo.getUserId() + "outletId", vo.getOutletId());
		prefs.setAppPin(vo.getUserId() + "appPin", vo.getAppPIN());
		prefs.setTipFlag(vo.getAppConfigs().isTipOption());
		// When both e-mail and mobile number are present, the mobile number is set last and
		// becomes the current login id.
		if (vo.geteMailId() != null) {
			prefs.setUserEmailId(vo.geteMailId(), vo.getUserId());
			prefs.setCurrentUserLoginId(vo.geteMailId());
		}
		if (vo.getMobileNo() != null) {
			prefs.setUserMobileNo(vo.getMobileNo(), vo.getUserId());
			prefs.setCurrentUserLoginId(vo.getMobileNo());
		}
		// All the setters above are followed by this single commit.
		prefs.commit();
	}


}

/*
 * Builds a login request from the app id, device identifiers, OS details, a timestamp and the two
 * API keys, then posts it to the authentication endpoint on the thread that runs it. On HTTP 200
 * with a body, it parses the reply into a LoginResponseVO, stores its fields in the
 * CredentialStore through saveResponseData and posts SUCCESS to the handler. Other statuses and
 * caught exceptions are posted as FAIL with an error text. The caller gets results only through
 * the handler's messages and the credential store.
 */
package com.raltevan.sdk.auth;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.raltevan.sdk.enums.ErrorCodeEnum;
import com.raltevan.sdk.exception.DeviceException;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.vo.LoginRequestVO;
import com.raltevan.sdk.vo.LoginResponseVO;

import unnamed.AppInfo;
import unnamed.CredentialStore;
import unnamed.DeviceInfo;
import unnamed.Encryptor;
import unnamed.HttpClient;
import unnamed.HttpResponse;
import unnamed.JsonMapper;
import unnamed.AppUtils;

/**
 * This class is used to authenticate with sdk for payment requests it will send
 * imei related data.
 * 
 */
public class AuthenicationRequestThread implements
		PaymentTransactionConstants, Runnable {

	private Context context;
	private Handler handler;
	public static final String AUTHENICATION_SERVICE_PATH = "/auth";
	private HttpResponse baseService;
	private CredentialStore prefs;
	private String merchantAPIKey;
	private String partnerAPIKey;

	public AuthenicationRequestThread(Context context, Handler handler,
			String merchantAPIKey, String partnerAPIKey) {
		this.context = context;
		this.handler = handler;
		this.merchantAPIKey = merchantAPIKey;
		this.partnerAPIKey = partnerAPIKey;
		// The store is created once per instance and is written only by saveResponseData, which
		// ends with commit.
		prefs = new CredentialStore(this.context);
	}

	@Override
	public void run() {
		LoginRequestVO requestVO = new LoginRequestVO();
		DeviceInfo deviceInfo = new DeviceInfo(context);
		try {
			String AppId = AppInfo.getAppId(context);
			requestVO.setAppId(AppId);

			// IMEI and SIM serial are encrypted before sending and left unset when the device
			// gives none; the Android ID is sent unencrypted.
			if (deviceInfo.getImei() != null) {
				requestVO.setIMEI(Encryptor.encrypt(deviceInfo.getImei()));
			}
			if (deviceInfo.getSimSerialNo() != null) {
				requestVO.setSimSerialNo(Encryptor.encrypt(deviceInfo
						.getSimSerialNo()));
			}
			requestVO.setAndroidId(deviceInfo.getAndroidId());
			String osVersion;
			if ((osVersion = Build.VERSION.RELEASE.toString()) != null) {
				requestVO.setoSVersion(osVersion);
			} else {
				// The DeviceException is caught below and posted as FAIL with the enum's text as
				// the message.
				throw new DeviceException(
						ErrorCodeEnum.ANDROID_DEVICE_OS_VERSION_NOT_FOUND
								.toString());
			}
			requestVO.setoSName(DeviceInfo.getOsName());
			requestVO.setTimeStamp(DeviceInfo.getTimeStamp());
			requestVO.setPartnerAPIKey(partnerAPIKey);
			requestVO.setMerchantAPIKey(merchantAPIKey);

			// The full target is the versioned base URL plus "/auth", that is
			// ".../mpaysdk/V1.2/auth".
			baseService = HttpClient.postRequest(
					"https://secure.sdk-host.example/mpaysdk/V1.2"
							+ AUTHENICATION_SERVICE_PATH, requestVO);
			byte[] response = baseService.getBody();
			if (baseService.getStatusCode() == 200) {
				// With status 200 and a null body, no message is posted to the handler.
				if (response != null) {
					LoginResponseVO loginResponseVO = new LoginResponseVO();
					// fromJson is given an empty instance as the target type, and its result is
					// cast back.
					loginResponseVO = (com.raltevan.sdk.vo.LoginResponseVO) JsonMapper
							.fromJson(response, loginResponseVO);
					saveResponseData(loginResponseVO);
					handler.sendMessage(Message.obtain(handler,
							SUCCESS,
							"Registration success"));
				}
			} else {

				// For any non-200 status the FAIL text is taken from the response body.
				handler.sendMessage(Message.obtain(handler,
						FAIL,
						AppUtils.getErrorMessage(response)));

			}
		} catch (DeviceException exception) {
			exception.printStackTrace();
			handler.sendMessage(Message.obtain(handler,
					FAIL, exception.getMessage()));
		} catch (ServiceCallException exception) {
			exception.printStackTrace();
			handler.sendMessage(Message.obtain(handler,
					FAIL, exception.getMessage()));
		} catch (Exception exception) {
			exception.printStackTrace();
			handler.sendMessage(Message.obtain(handler,
					FAIL, exception.getMessage()));
		}
	}

	/**
	 * this method is used to save the login response data to the credential
	 * store with key value pairs.
	 * 
	 * @param vo
	 * @throws NullPointerException
	 */
	private void saveResponseData(LoginResponseVO vo)
			throws NullPointerException {
		// Per-user values are keyed by user id plus a suffix, so user id "42" gives "42token",
		// "42outletId" and "42appPin".
		prefs.putString(vo.getUserId() + "token", vo.getToken());
		prefs.saveMerchantId(vo.getMerchantId());
		prefs.saveMerchantName(vo.getMerchantName());
		prefs.putString(vo.getUserId() + "outletId", vo.getOutletId());
		prefs.putSecureString(vo.getUserId() + "appPin", vo.getAppPIN());
		prefs.putTipOption(vo.getAppConfigs().isTipOption());
		if (vo.geteMailId() != null) {
			// The e-mail address maps to the user id, so the user can later be found by e-mail.
			prefs.putSecureString(vo.geteMailId(), vo.getUserId());
			prefs.saveEmail(vo.geteMailId());
		}

		if (vo.getMobileNo() != null) {
			prefs.saveMobileNo(vo.getMobileNo(), vo.getUserId());
			prefs.saveEmail(vo.getMobileNo());
		}

		// commit is called once, after every value has been put.
		prefs.commit();

	}
}

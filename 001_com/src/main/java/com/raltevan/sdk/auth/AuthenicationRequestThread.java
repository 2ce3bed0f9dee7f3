/*
 * Builds an account-activation request from device details, the installation ID and the two API
 * keys, sends it, and reports the outcome to a Handler. The constructor only stores its inputs and
 * creates the SessionPreferences; all request and parsing work happens in run. On HTTP 200, run
 * parses the JSON body into a LoginResponseVO and stores its fields through saveResponseData
 * before posting SUCCESS. Non-200 responses and caught exceptions end as a FAIL message.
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

import unnamed.DeviceInfo;
import unnamed.HttpService;
import unnamed.InstallationId;
import unnamed.JsonMapper;
import unnamed.SessionPreferences;
import unnamed.ServiceRequestFactory;
import unnamed.Sha512Hasher;
import unnamed.TimeFormatter;

/**
 * SUCCESS and FAIL, used as Message.what values, come from PaymentTransactionConstants. Being a
 * Runnable, this class is wrapped in a Thread by AccountValidator.accountActivation.
 */
public class AuthenicationRequestThread implements PaymentTransactionConstants,
		Runnable {

	/**
	 * Appended to the base URL in run to form the request endpoint.
	 */
	public static final String AUTHENICATION_SERVICE_PATH = "/auth";

	private Context context;
	private Handler handler;
	private SessionPreferences prefs;
	/**
	 * Assigned in run from the factory; its status code and body are read immediately afterwards.
	 */
	private HttpService baseService;

	// MPay Auth Request Parameters
	private String merchantAPIKey;

	private String partnerAPIKey;

	/**
	 * AuthenicationRequestThread constructor initialization of android device
	 * objects related to mPay SDK use.
	 * 
	 * @param ctx
	 *            A value of Context object for accessing the application
	 *            package.
	 * @param mHandler
	 *            A reference of Handler object for posting response to calling
	 *            activity from Thread.
	 * @param merchantAPIKey
	 *            A value of SHOP API-KEY.
	 * @param partnerAPIKey
	 *            A value of PARTNER API-KEY.
	 */
	public AuthenicationRequestThread(Context ctx, Handler mHandler,
			String merchantAPIKey, String partnerAPIKey) {

		super();
		this.context = ctx;
		this.handler = mHandler;
		this.merchantAPIKey = merchantAPIKey;
		this.partnerAPIKey = partnerAPIKey;

		// Created here so that saveResponseData can write to it after a successful response.
		this.prefs = new SessionPreferences(context);
	}

	@Override
	public void run() {

		LoginRequestVO authReqObj = new LoginRequestVO();
		DeviceInfo deviceInfo = new DeviceInfo(context);
		// An exception from any step below is caught at the end and turned into a FAIL message
		// carrying that exception's message.
		try {

			// extracting unique application id
			String appId = InstallationId.getInstallationId(context);
			authReqObj.setAppId(appId);

			// The IMEI and SIM serial are optional. When DeviceInfo returns null the field is left
			// unset; otherwise the value passes through Sha512Hasher.sha512Hex before it is set.
			if (deviceInfo.getImei() != null)
				authReqObj.setIMEI(Sha512Hasher.sha512Hex(deviceInfo.getImei()));

			if (deviceInfo.getSimSerialNumber() != null)
				authReqObj.setSimSerialNo(Sha512Hasher.sha512Hex(deviceInfo
						.getSimSerialNumber()));

			authReqObj.setAndroidId(deviceInfo.getAndroidId());

			String androidOSVersion = Build.VERSION.RELEASE.toString();
			// The OS version is the one device value that stops the request: its absence throws a
			// DeviceException built from the error constant's toString, which carries both the
			// code and the message.
			if (androidOSVersion != null)
				authReqObj.setoSVersion(androidOSVersion);
			else
				throw new DeviceException(
						ErrorCodeEnum.ANDROID_DEVICE_OS_VERSION_NOT_FOUND
								.toString());

			authReqObj.setoSName(DeviceInfo.getOsVersionName());
			authReqObj.setTimeStamp(DeviceInfo.getTimestamp());

			authReqObj.setPartnerAPIKey(this.partnerAPIKey);
			authReqObj.setMerchantAPIKey(this.merchantAPIKey);

			String baseUrl = "https://mpos.sandbox.example:8080/mpaysdk/V1.1";

			// The factory receives the fully populated request object, so every field must be set
			// before this call; nothing is added to the request afterwards.
			this.baseService = ServiceRequestFactory.buildLoginRequest(baseUrl
					+ AUTHENICATION_SERVICE_PATH, authReqObj);

			byte[] bytes = baseService.getResponseBody();

			// HTTP 200 with a body is a successful activation;
			// any other status code reports the error from the response body
			int statusCode = baseService.getStatusCode2();
			if (statusCode == 200) {
				if (bytes != null) {
					LoginResponseVO loginResponseVO = new LoginResponseVO();
					// JsonMapper.fromJson receives a fresh instance as the target, and its result
					// is cast back to LoginResponseVO.
					loginResponseVO = (LoginResponseVO) JsonMapper.fromJson(
							bytes, loginResponseVO);

					// Preferences are written before SUCCESS is posted, so a receiver handling
					// SUCCESS can already read the stored token and merchant details.
					saveResponseData(loginResponseVO);
					handler.sendMessage(Message.obtain(handler,
							SUCCESS,
							"Registration success"));
				}
			} else {
				handler.sendMessage(Message.obtain(handler,
						FAIL,
						TimeFormatter.formatResponse(bytes)));
			}

		}  catch (DeviceException deviceException) {
			// The three catch blocks behave the same way: each prints the stack trace and posts
			// FAIL with the exception's getMessage() as the message object.
			deviceException.printStackTrace();
			handler.sendMessage(Message.obtain(handler, FAIL,
					deviceException.getMessage()));
		} catch (ServiceCallException serviceCallException) {
			serviceCallException.printStackTrace();
			handler.sendMessage(Message.obtain(handler, FAIL,
					serviceCallException.getMessage()));
		} catch (Exception exception) {

			// Also catches unchecked exceptions, such as a NullPointerException thrown from
			// saveResponseData, so that they still end in a FAIL message.
			exception.printStackTrace();
			handler.sendMessage(Message.obtain(handler, FAIL,
					exception.getMessage()));
		}

	}

	/**
	 * Save response data in share reference 
	 */

	private void saveResponseData(LoginResponseVO responseVO)
			throws NullPointerException {
		
		// The token, outlet and app PIN are keyed per user by appending a suffix to the user ID.
		// For example, user ID 42 gives the keys 42token, 42outletId and 42appPin, which keeps the
		// values for different user IDs apart.
		prefs.saveString(responseVO.getUserId()+"token", responseVO.getToken());
		prefs.saveMerchantId(responseVO.getMerchantId());		
		prefs.saveMerchantName(responseVO.getMerchantName());		
		prefs.saveString(responseVO.getUserId()+"outletId", responseVO.getOutletId());		
		prefs.saveUserString(responseVO.getUserId()+"appPin", responseVO.getAppPIN());
		// getAppConfigs() must be non-null. Otherwise a NullPointerException reaches the generic
		// catch in run, FAIL is posted, and commit is never reached.
		prefs.saveTipOption(responseVO.getAppConfigs().isTipOption());
		// The email and mobile number are optional. Each non-null value is also saved as a key
		// that maps to the user ID.
		if(responseVO.geteMailId()!=null){
		prefs.saveUserString(responseVO.geteMailId(), responseVO.getUserId());
		prefs.saveEmail(responseVO.geteMailId());
		}
		if(responseVO.getMobileNo()!=null){
		prefs.saveMobileForUser(responseVO.getMobileNo(), responseVO.getUserId());
		prefs.saveEmail(responseVO.getMobileNo());
		}

		// Called once, after all the saves above, and skipped if any earlier step throws.
		prefs.commit();
	}

}

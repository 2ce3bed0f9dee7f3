/*
 * Sends a caller-built notification, such as a charge slip, by SMS and email through the host, and
 * reports the result to the handler. run fills the caller's NotificationVO in place with the
 * current user id, token and merchant id before sending, so the object passed in is changed. HTTP
 * 200 is success, and every handled failure is sent as FAIL.
 */
package com.raltevan.sdk.payment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.raltevan.sdk.enums.ErrorCodeEnum;
import com.raltevan.sdk.enums.ServiceResponseCodeEnum;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.service.BaseService;
import com.raltevan.sdk.service.ServiceInitiation;
import com.raltevan.sdk.util.SharedPreferenceDataUtil;
import com.raltevan.sdk.util.UtilManager;
import com.raltevan.sdk.vo.NotificationVO;

public class SMSEmailThread implements Runnable, PaymentTransactionConstants {

	public static final String SMS_EMAIL_SERVICE_PATH = "/notification/smsAndEmail";
	
	private Handler handler;
	private Context context;
	private NotificationVO vo;
	private BaseService baseService;
	private SharedPreferenceDataUtil prefs;
	
	public SMSEmailThread(Context context, Handler handler, NotificationVO vo) {
		this.context = context;
		this.vo = vo;
		this.handler = handler;

		this.prefs = new SharedPreferenceDataUtil(context);
	}

	@Override
	public void run(){
		try {

			// The user id is looked up from the current login id, which may be an email address or
			// a mobile number. The token key is that id followed by "token".
			vo.setUserId(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()));
			vo.setToken(prefs.getToken(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId())+"token"));
			vo.setMerchantId(prefs.getMerchantId());
			baseService = ServiceInitiation.getSMSEmailStatus(context, vo , UtilManager.getHostURL() + SMS_EMAIL_SERVICE_PATH);
			byte[] response = baseService.getResponse();

			if(baseService.getResponseCode() == 200) {
				// A 200 counts as sent without the response body being read.
				handler.sendMessage(Message.obtain(handler, SUCCESS,"Charge slip successfully sent."));
			} else if(baseService.getResponseCode() == 500) {
				// A 500 is reported from its error body; other statuses map to the constant "S" +
				// status (404 gives S404), and a status with none is reported as 1019 below.
				handler.sendMessage(Message.obtain(handler, FAIL,UtilManager.errorMessage(response)));
			} else {
				ServiceResponseCodeEnum responseCode = ServiceResponseCodeEnum.valueOf("S" + baseService.getResponseCode());
				handler.sendMessage(Message.obtain(handler, FAIL, responseCode.toString()));
			}
		
		} catch (ServiceCallException e) {
			e.printStackTrace();
			// Unlike the refund and void threads, a failed service call here is a plain FAIL, not
			// TRANSACTION_PENDING.
			handler.sendMessage(Message.obtain(handler, FAIL, e.getMessage()));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			handler.sendMessage(Message.obtain(handler, FAIL, ErrorCodeEnum.HOST_RUNTIME_EXCEPTION.toString()));
		}
	}
}

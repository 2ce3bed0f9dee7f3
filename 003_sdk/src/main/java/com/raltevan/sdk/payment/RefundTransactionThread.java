/*
 * Asks the host to refund an earlier transaction, identified by its RRN, for the given amount, and
 * reports the outcome as a message to the given handler. The constructor only stores the inputs
 * and opens the preference store. run builds the request from them and the logged-in user's stored
 * id and token, sends it, and turns the HTTP status and the host's response code into a SUCCESS,
 * FAIL or TRANSACTION_PENDING message.
 */
package com.raltevan.sdk.payment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.raltevan.sdk.enums.ErrorCodeEnum;
import com.raltevan.sdk.enums.ResponseCodeEnum;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.service.BaseService;
import com.raltevan.sdk.service.ServiceInitiation;
import com.raltevan.sdk.util.ObjectMapperUtil;
import com.raltevan.sdk.util.SharedPreferenceDataUtil;
import com.raltevan.sdk.util.UtilManager;
import com.raltevan.sdk.vo.HostResponse;
import com.raltevan.sdk.vo.TransactionVO;

public class RefundTransactionThread implements Runnable, PaymentTransactionConstants {

	public static final String REFUND_TRANSACTION_SERVICE_PATH = "/payment/refund";

	private Handler handler;
	private String rrn;
	private String amount;
	private BaseService baseService;
	private SharedPreferenceDataUtil prefs;

	public RefundTransactionThread(Context context, Handler handler, String amount, String rrn) {
		this.rrn = rrn;
		this.handler = handler;
		this.amount = amount;
		this.prefs = new SharedPreferenceDataUtil(context);
	}

	@Override
	public void run() {
		try {
			TransactionVO vo = new TransactionVO();
	
			vo.setRRN(rrn);
		  // The amount arrives as text. A value that is not a number makes parseDouble throw
		  // NumberFormatException, a subclass of IllegalArgumentException, so it is reported
		  // through the second catch below instead of reaching the host.
		  vo.setRefundAmount(Double.parseDouble(amount));
			vo.setUserId(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()));
			// The token is stored under the user id with "token" appended, so user id 42 reads the
			// key "42token".
			vo.setToken(prefs.getToken(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId())+"token"));
			baseService = ServiceInitiation.voidTransactionRequest(UtilManager.getHostURL() + REFUND_TRANSACTION_SERVICE_PATH, vo);

			byte[] response = baseService.getResponse();

			if(baseService.getResponseCode() == 200) {
				HostResponse hostResponse = new HostResponse();
				hostResponse = (HostResponse) ObjectMapperUtil.convertJSONToObject(response, hostResponse);
				// Only host code R00 counts as a completed refund; an HTTP 200 carrying any other
				// code is still a failure.
				if(ResponseCodeEnum.R00.getCode().equals(hostResponse.getResponseCode())) {
					handler.sendMessage(Message.obtain(handler, SUCCESS, "Refund successfully initiated."));
				}else {
					// A rejection code maps to the constant named "R" + code ("05" gives R05); a
					// code with no such constant makes valueOf throw, reported below as 1019.
					ResponseCodeEnum responseCode = ResponseCodeEnum.valueOf("R" + hostResponse.getResponseCode());
					handler.sendMessage(Message.obtain(handler, FAIL, responseCode.toString()));
				}
			}else {
				// Every status other than 200 is reported from the response's error body, without
				// mapping the status itself.
				handler.sendMessage(Message.obtain(handler, FAIL, UtilManager.errorMessage(response)));
			}
		} catch (ServiceCallException e) {
			e.printStackTrace();
			// Unlike the other failures, a ServiceCallException yields TRANSACTION_PENDING, so
			// callers must handle that message code as well as SUCCESS and FAIL.
			handler.sendMessage(Message.obtain(handler, TRANSACTION_PENDING, e.getMessage()));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			handler.sendMessage(Message.obtain(handler, FAIL, ErrorCodeEnum.HOST_RUNTIME_EXCEPTION.toString()));
		}
	}
}

/*
 * Asks the host to void an earlier transaction by its RRN, optionally with the merchant's void
 * reference number, and reports the outcome to the handler. The two constructors differ only in
 * that reference; with the three-argument one it stays null and is passed to
 * setMerchantRefInvoiceNo as null. run fills the request with the current user's id and token
 * before the try block. It then sends the request and maps the reply the way the refund thread
 * does, with R00 meaning success.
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

public class VoidTransactionThread implements Runnable, PaymentTransactionConstants {

	public static final String VOID_TRANSACTION_SERVICE_PATH = "/payment/void";

	private Handler handler;
	private String rrn;
	private String voidReferenceNo;
	private BaseService baseService;
	private SharedPreferenceDataUtil prefs;

	public VoidTransactionThread(Context context, Handler handler, String rrn) {
		this.rrn = rrn;
		this.handler = handler;
		this.prefs = new SharedPreferenceDataUtil(context);
	}

	/**
	 * @param voidReferenceNo the merchant's void reference number, sent as the merchant reference
	 */
	public VoidTransactionThread(Context context, Handler handler, String rrn, String voidReferenceNo) {
		// Delegating to the three-argument constructor keeps the preference store setup in one
		// place.
		this(context, handler, rrn);
		this.voidReferenceNo = voidReferenceNo;
	}

	@Override
	public void run() {
		TransactionVO vo = new TransactionVO();
		vo.setRRN(rrn);
		vo.setMerchantRefInvoiceNo(voidReferenceNo);
		vo.setUserId(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()));
		// The token key is the user id followed by "token", so user id 7 reads "7token".
		vo.setToken(prefs.getToken(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId())+"token"));
	  try {
	    baseService = ServiceInitiation.voidTransactionRequest(UtilManager.getHostURL() + VOID_TRANSACTION_SERVICE_PATH,vo);
			byte[] response = baseService.getResponse();

			if(baseService.getResponseCode() == 200) {
				HostResponse hostResponse = new HostResponse();
				hostResponse = (HostResponse) ObjectMapperUtil.convertJSONToObject(response, hostResponse);
				// When the host returns no response code, equals returns false and
				// valueOf("Rnull") then throws, so that case ends in the second catch.
				if(ResponseCodeEnum.R00.getCode().equals(hostResponse.getResponseCode())) {
					handler.sendMessage(Message.obtain(handler, SUCCESS, "Void successful."));
				}else {
					// A rejection code maps to the constant "R" + code, e.g. "12" gives R12; a
					// code with no such constant makes valueOf throw, reported below as 1019.
					ResponseCodeEnum responseCode = ResponseCodeEnum.valueOf("R" + hostResponse.getResponseCode());
					handler.sendMessage(Message.obtain(handler, FAIL, responseCode.toString()));
				}
			}else {
				// Every non-200 status is reported from the response's error body; this path does
				// not consult ServiceResponseCodeEnum.
				handler.sendMessage(Message.obtain(handler, FAIL, UtilManager.errorMessage(response)));
			}
		} catch (ServiceCallException e) {
			e.printStackTrace();
			handler.sendMessage(Message.obtain(handler, TRANSACTION_PENDING, e.getMessage()));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			handler.sendMessage(Message.obtain(handler, FAIL, ErrorCodeEnum.HOST_RUNTIME_EXCEPTION.toString()));
		}
	}
}

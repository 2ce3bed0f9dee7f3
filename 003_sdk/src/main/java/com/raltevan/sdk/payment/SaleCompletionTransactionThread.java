/*
 * Completes an earlier sale on the host, identified by its RRN, for the given amount, and reports
 * the outcome to the handler. run builds a TransactionVO holding the RRN, the amount in the refund
 * amount field, and the current user's id and token. It then sends that object through the same
 * request builder the void and refund threads use, at the sale completion path. Success passes on
 * the host's reply as text, and failures are mapped from the HTTP status.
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
import com.raltevan.sdk.vo.TransactionVO;

public class SaleCompletionTransactionThread implements Runnable,
		PaymentTransactionConstants {

	public static final String SALE_COMPLETION_TRANSACTION_SERVICE_PATH = "/payment/saleCompletion";

	private Handler handler;
	private String rrn;
	private String amount;
	private BaseService baseService;
	private SharedPreferenceDataUtil prefs;

	public SaleCompletionTransactionThread(Context context, Handler handler,
			String amount, String rrn) {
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
			// Text that is not a number throws NumberFormatException here, which the
			// IllegalArgumentException catch reports.
			vo.setRefundAmount(Double.parseDouble(amount));
			vo.setUserId(prefs.getUserIdByEmailOrMobileNo(prefs
					.getCurrentUserLoginId()));
			vo.setToken(prefs.getToken(prefs
					.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId())
					+ "token"));
			baseService = ServiceInitiation.voidTransactionRequest(
					UtilManager.getHostURL()
							+ SALE_COMPLETION_TRANSACTION_SERVICE_PATH, vo);

			byte[] response = baseService.getResponse();

			// Unlike refund and void, a 200 reply is not checked for a host response code. The
			// body is decoded with the platform default charset.
			if (baseService.getResponseCode() == 200) {
				// the raw response body is passed on as the result
				handler.sendMessage(Message.obtain(handler,
						SUCCESS, new String(response)));
			} else if (baseService.getResponseCode() == 500) {
				// A 500 is reported from its error body instead of going through the status
				// mapping below.
				handler.sendMessage(Message.obtain(handler, FAIL,
						UtilManager.errorMessage(response)));
			} else {
				// Statuses other than 200 and 500 map to the constant "S" + status, so 503 gives
				// S503; a status with no such constant is reported as 1019 below.
				ServiceResponseCodeEnum responseCode = ServiceResponseCodeEnum
						.valueOf("S" + baseService.getResponseCode());
				handler.sendMessage(Message.obtain(handler, FAIL,
						responseCode.toString()));
			}
		} catch (ServiceCallException e) {
			e.printStackTrace();
			// A failed service call is reported as pending, so callers of this thread must handle
			// TRANSACTION_PENDING too.
			handler.sendMessage(Message.obtain(handler,
					TRANSACTION_PENDING, e.getMessage()));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			handler.sendMessage(Message.obtain(handler,
					FAIL, ErrorCodeEnum.HOST_RUNTIME_EXCEPTION.toString()));
		}
	}
}

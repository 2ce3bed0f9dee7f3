package com.raltevan.sdk.payment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.raltevan.sdk.enums.ErrorCodeEnum;
import com.raltevan.sdk.enums.ResponseCodeEnum;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.vo.HostResponse;
import com.raltevan.sdk.vo.TransactionVO;

import unnamed.AppUtils;
import unnamed.CredentialStore;
import unnamed.HttpClient;
import unnamed.HttpResponse;
import unnamed.JsonMapper;

/**
 * 
 * This API is used for implementing void the Authorized Transaction request
 *
 */	  
public final class VoidTransactionTask implements PaymentTransactionConstants,
		Runnable {
	public static final String VOID_PATH = "/payment/void";
	/**
	 * Handler for communicating the response back
	 */
	private Handler handler;

	/**
	 * The session manager
	 */
	private CredentialStore session;

	private HttpResponse response;

	/**
	 * reference Number
	 */
	private String rrn;
	
	private String voidReferenceNo;

	/**
	 * Default constructor to initialize the task
	 * 
	 * @param context
	 *            : Android context
	 * @param handler
	 *            : Android communication handler send response back to caller
	 *            thread context
	 * @param rrn
	 *            , the reference number of the transaction
	 */
	public VoidTransactionTask(final Context context, final Handler handler,
			final String rrn) {
		// This constructor leaves voidReferenceNo null, so the request goes out with a null
		// merchant reference.
		this.rrn = rrn;
		this.handler = handler;
		session = new CredentialStore(context);
	}
	
	
	/**
	 * @param context
	 * @param handler
	 * @param rrn
	 * @param voidReferenceNo the merchant's void reference number
	 */
	public VoidTransactionTask(final Context context, final Handler handler,
			final String rrn,String voidReferenceNo) {
		this.rrn = rrn;
		this.handler = handler;
		this.voidReferenceNo=voidReferenceNo;
		session = new CredentialStore(context);
	}	

	

	/**
	 * The execution for the void transaction
	 */
	@Override
	public final void run() {
		final TransactionVO transaction = new TransactionVO();
		transaction.setRRN(this.rrn);
		transaction.setUserId(session.getStoredValue(session.getStoredKey()));
		transaction.setToken(session.buildToken(session
				.getStoredValue(session.getStoredKey()) + "token"));
		// The void reference is sent in the invoice number field.
		transaction.setMerchantRefInvoiceNo(voidReferenceNo);
		HttpResponse response = null;
		try {
			response = HttpClient.sendRequest("https://secure.gateway.example/mpaysdk/V1.2"
					+ VOID_PATH, transaction);
			this.response=response;
			final byte[] resBytes = response.getBody();
			if (response.getStatusCode() == 200) {
				HostResponse txnResponse = new HostResponse();
				txnResponse = (HostResponse) JsonMapper.fromJson(resBytes, txnResponse);
				// Only response code "00" (R00) is a successful void. Any other code is reported
				// as an error.
				if (ResponseCodeEnum.R00.getCode().equals(
						txnResponse.getResponseCode())) {
					handler.sendMessage(Message.obtain(handler,
							SUCCESS, txnResponse));
				} else {
					// Maps the code by name, e.g. "05" to R05. A code with no matching constant
					// makes valueOf throw IllegalArgumentException, reported below as 1019.
					final ResponseCodeEnum errorCode = ResponseCodeEnum
							.valueOf("R" + txnResponse.getResponseCode());
					handler.sendMessage(Message.obtain(handler,
							FAIL,
							errorCode.toString()));
				}
			} else {
				// Every non-200 status, including 500, is reported with the server's error
				// message. This task has no status-to-enum mapping like the other tasks.
				handler.sendMessage(Message.obtain(handler,
						FAIL, AppUtils.getErrorMessage(resBytes)));
			}
		} catch (ServiceCallException ex) {
			ex.printStackTrace();
			handler.sendMessage(Message.obtain(handler,
					TRANSACTION_PENDING, ex.getMessage()));
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
			handler.sendMessage(Message.obtain(handler,
					FAIL, ErrorCodeEnum.HOST_RUNTIME_EXCEPTION.toString()));
		}
	}
}

package com.raltevan.sdk.payment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.raltevan.sdk.enums.ErrorCodeEnum;
import com.raltevan.sdk.enums.ServiceResponseCodeEnum;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.vo.TransactionVO;

import unnamed.AppUtils;
import unnamed.CredentialStore;
import unnamed.HttpClient;
import unnamed.HttpResponse;

/**
 * 
 * This API is used for implementing saleCompletion request
 *
 */
public final class SaleCompletionTask implements PaymentTransactionConstants,Runnable {
	public static final String SALE_COMPLETION_PATH="/payment/saleCompletion";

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
	
	private String amount;
	
	/**
	 * Default constructor to initialize the task
	 * @param context : Android context
	 * @param handler : Android communication handler send response back to caller thread context
	 * @param amount : the amount to complete the sale with
	 * @param rrn , the reference number of the transaction
	 */
	public SaleCompletionTask(final Context context, final Handler handler,final String amount, final String rrn) {
		this.rrn = rrn;
		this.handler = handler;
		this.amount=amount;
		session = new CredentialStore(context);
	}

	/**
	 * Sends the sale completion request and posts the result to the handler
	 */
	@Override
	public final void run() {
		HttpResponse response = null;
		try {
			final TransactionVO transaction = new TransactionVO();
			transaction.setRRN(this.rrn);
			// parseDouble throws NumberFormatException for a null or non-numeric amount. That is
			// not a ServiceCallException, so it leaves run without any message reaching the
			// handler.
			transaction.setRefundAmount(Double.parseDouble(amount));
			transaction.setUserId(session.getStoredValue(session.getStoredKey()));
			// The token input is the stored user value plus the suffix "token", e.g. "u1" becomes
			// "u1token" before buildToken.
			transaction.setToken(session.buildToken(session.getStoredValue(session.getStoredKey()) + "token"));
			response = HttpClient.sendRequest("https://secure.gateway.example/mpaysdk/V1.2"+ SALE_COMPLETION_PATH, transaction);
			// The local variable shadows the field, so the field is set here to keep the last
			// response on the task.
			this.response=response;
			final byte[] resBytes = response.getBody();			
			if (response.getStatusCode() == 200) {
				
				handler.sendMessage(Message.obtain(handler,
						SUCCESS, new String(resBytes)));
			} else if (response.getStatusCode() == 500) {
				handler.sendMessage(Message.obtain(handler,
						FAIL, AppUtils.getErrorMessage(resBytes)));
			} else {
				// Other statuses map to an enum constant by name, e.g. 404 to S404. A status with
				// no such constant makes valueOf throw IllegalArgumentException, reported below as
				// 1019.
				ServiceResponseCodeEnum serviceCode = ServiceResponseCodeEnum
						.valueOf("S" + response.getStatusCode());
				handler.sendMessage(Message.obtain(handler,
						FAIL, serviceCode.toString()));
			}
		} catch (final ServiceCallException ex) {
			ex.printStackTrace();
			handler.sendMessage(Message.obtain(handler,
					TRANSACTION_PENDING, ex.getMessage()));
		} catch (final IllegalArgumentException ex) {
			ex.printStackTrace();
			handler.sendMessage(Message.obtain(handler,
					FAIL, ErrorCodeEnum.HOST_RUNTIME_EXCEPTION.toString()));
		}
	}
}

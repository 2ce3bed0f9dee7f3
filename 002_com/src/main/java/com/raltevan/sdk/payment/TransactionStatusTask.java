package com.raltevan.sdk.payment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.raltevan.sdk.enums.ErrorCodeEnum;
import com.raltevan.sdk.enums.ServiceResponseCodeEnum;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.vo.PaymentDetailsVO;
import com.raltevan.sdk.vo.TransactionVO;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.CredentialStore;
import unnamed.HttpClient;
import unnamed.HttpResponse;
import unnamed.JsonMapper;

/**
 * 
 * This API is used for implementing the completed transactions request.
 *
 */
public final class TransactionStatusTask implements PaymentTransactionConstants,
		Runnable {
	/**
	 * Status resource path
	 */
	public static final String STATUS_PATH = "/payment/transactionStatus";

	/**
	 * Context object holding the component context which is interested in the
	 * response by this task
	 */
	private Context context;

	/**
	 * Handler for communication the callback context
	 */
	private Handler handler;

	/**
	 * The session manager
	 */
	private CredentialStore session;

	/**
	 * Transaction identifier
	 */
	private long transactionId;

	/**
	 * Transaction VO
	 */
	private TransactionVO transaction;

	/**
	 * Merchant reference number
	 */
	private String merchantRefNo;

	private HttpResponse response;

	/**
	 * <p>
	 * Default constructor for initialization
	 * </p>
	 * 
	 * @param context
	 *            the context of the calling thread to commuicate the status
	 * @param handler
	 *            Communication mechanism for exchange data back
	 * @param transactionId
	 *            the transaction identifier
	 * @param merchantRefNo
	 *            the merchant referral number
	 */
	public TransactionStatusTask(final Context context, final Handler handler,
			final long transactionId, final String merchantRefNo) {
		this.context = context;
		this.handler = handler;
		this.transactionId = transactionId;
		this.merchantRefNo = merchantRefNo;
		session = new CredentialStore(context);
	}

	/**
	 * <p>
	 * The status check performing method
	 * </p>
	 */
	@Override
	public final void run() {
		try {
			// The VO is stored in a field but rebuilt on every run, so running the task again
			// sends a fresh request.
			transaction = new TransactionVO();
			transaction.setUserId(session.getStoredValue(session
					.getStoredKey()));
			transaction.setToken(session.buildToken(session
					.getStoredValue(session.getStoredKey()) + "token"));
			transaction.setMerchantId(session.getMerchantId());
			transaction.setTransactionId(transactionId);
			// The merchant reference travels in the invoice number field and is sent as given,
			// including null.
			transaction.setMerchantRefInvoiceNo(merchantRefNo);
			final HttpResponse response = HttpClient.postRequest(transaction,
					"https://secure.gateway.example/mpaysdk/V1.2" + STATUS_PATH);
			this.response = response;
			final byte[] resBytes = response.getBody();
			if (response.getStatusCode() == 200) {

				ArrayList<PaymentDetailsVO> pDetalsList = new ArrayList<PaymentDetailsVO>();
				pDetalsList = JsonMapper.parsePaymentDetails(resBytes);
				// A null or empty list is reported as a failure rather than an empty success, so a
				// 1018 message always carries at least one record.
				if (pDetalsList != null && pDetalsList.size() > 0) {
					handler.sendMessage(Message.obtain(handler,
							SUCCESS, pDetalsList));
				} else {
					handler.sendMessage(Message.obtain(handler,
							FAIL,
							"No transaction record found"));
				}
			} else if (response.getStatusCode() == 500) {
				handler.sendMessage(Message.obtain(handler,
						FAIL, AppUtils.getErrorMessage(resBytes)));
			} else {
				// Maps the status by name, e.g. 404 to S404. An unknown status makes valueOf throw
				// IllegalArgumentException, reported below as 1019.
				ServiceResponseCodeEnum serviceCode = ServiceResponseCodeEnum
						.valueOf("S" + response.getStatusCode());
				handler.sendMessage(Message.obtain(handler,
						FAIL, serviceCode.toString()));
			}
		} catch (final ServiceCallException sce) {
			sce.printStackTrace();
			// Service failures use 1019 here rather than 1034, so the handler cannot tell them
			// apart from a server rejection by code alone.
			handler.sendMessage(Message.obtain(handler,
					FAIL, sce.getMessage()));
		} catch (final IllegalArgumentException iae) {
			iae.printStackTrace();
			handler.sendMessage(Message.obtain(handler,
					FAIL, ErrorCodeEnum.HOST_RUNTIME_EXCEPTION.toString()));
		}
	}

}

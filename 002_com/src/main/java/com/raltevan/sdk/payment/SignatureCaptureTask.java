package com.raltevan.sdk.payment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.raltevan.sdk.enums.ServiceResponseCodeEnum;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.vo.HostResponse;
import com.raltevan.sdk.vo.TransactionVO;

import unnamed.AppUtils;
import unnamed.CredentialStore;
import unnamed.HttpClient;
import unnamed.HttpResponse;
import unnamed.JsonMapper;

/**
 * 
 * This API is used for implementing the Signature Capture Request.
 *
 */
public final class SignatureCaptureTask implements PaymentTransactionConstants,
		Runnable {

	/**
	 * Signature Capturing resource path
	 */
	public static final String SIGNATURE_PATH = "/payment/signatureCapture";
	/**
	 * Context object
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
	 * Transaction VO containing request information
	 */
	private TransactionVO transaction;

	/**
	 * Binary Signature data
	 */
	private byte[] signature;

	private HttpResponse response;

	/**
	 * <p>
	 * Default constructor for initialization
	 * </p>
	 * 
	 * @param context
	 *            the context of calling component to communicate back the
	 *            callback
	 * @param transaction
	 *            the transaction data
	 * @param signature
	 *            the transaction signature
	 * @param handler
	 *            , android communication mechanism for exchanging data back to
	 *            the same context
	 */
	public SignatureCaptureTask(final Context context,
			final TransactionVO transaction, final byte[] signature,
			final Handler handler) {
		this.context = context;
		this.transaction = transaction;
		this.handler = handler;
		this.signature = signature;
		session = new CredentialStore(context);
	}

	/**
	 * <p>
	 * The execution behavior of signature captured task starting thread
	 */
	@Override
	public final void run() {
		try {
			// These setters change the caller's own TransactionVO, so the added user, token,
			// merchant and signature stay visible to the caller after run.
			transaction.setUserId(session.getStoredValue(session
					.getStoredKey()));
			// The token uses the same derivation as the other tasks: the stored value plus
			// "token".
			transaction.setToken(session.buildToken(session
					.getStoredValue(session.getStoredKey()) + "token"));
			transaction.setMerchantId(session.getMerchantId());
			transaction.setSignature(signature);
			final HttpResponse response = HttpClient.postRequest(transaction,
					"https://secure.gateway.example/mpaysdk/V1.2" + SIGNATURE_PATH);
			this.response = response;
			final byte[] resBytes = response.getBody();
			if (response.getStatusCode() == 200) {

				HostResponse txnResponse = new HostResponse();
				txnResponse = (HostResponse) JsonMapper.fromJson(resBytes, txnResponse);
				// Only status "00" counts as accepted, and any other value is reported as an
				// invalid signature. A null status throws here and is not caught.
				if (txnResponse.getStatus().equals("00")) {
					// EMV fields from the request are added before posting, so the handler
					// receives the merged response.
					txnResponse = mergeEmvFields(txnResponse);
					handler.sendMessage(Message.obtain(handler,
							SUCCESS, txnResponse));
				} else {
					handler.sendMessage(Message.obtain(handler,
							FAIL, "Invalid Signature"));
				}
			} else if (response.getStatusCode() == 500) {
				handler.sendMessage(Message.obtain(handler,
						FAIL, AppUtils.getErrorMessage(resBytes)));
			} else {
				// Maps the status by name, e.g. 404 to S404. An unknown status makes valueOf throw
				// IllegalArgumentException.
				ServiceResponseCodeEnum serviceCode = ServiceResponseCodeEnum
						.valueOf("S" + response.getStatusCode());
				handler.sendMessage(Message.obtain(handler,
						FAIL, serviceCode.toString()));
			}
		} catch (final ServiceCallException sce) {
			sce.printStackTrace();
			handler.sendMessage(Message.obtain(handler,
					TRANSACTION_PENDING, sce.getMessage()));
		}
	}

	/**
	 * <p>
	 * For EMV transactions, copies these fields from the transaction's host
	 * request into the response:
	 * 
	 * <pre>
	 * 		1. Aid
	 * 		2. AIDNAME
	 * 		3. TVR
	 * 		4. TSI
	 * 		5. CARDHOLDERNAME
	 * </pre>
	 * </p>
	 * 
	 * @param txnResponse
	 * @return {@link HostResponse}
	 */
	private HostResponse mergeEmvFields(HostResponse txnResponse) {
		HostResponse response = new HostResponse();
		// response is txnResponse itself, so every setter below changes the object that is
		// returned.
		response = txnResponse;
		// A failure while copying is only printed. Fields set before it stay, and the response is
		// still returned.
		try {
			// Nothing is copied unless a host request exists and is EMV. Each field is copied only
			// when non-null, so a value already in the response is never cleared.
			if (transaction.getHostRequest() != null
					&& transaction.getHostRequest().isEMVTransaction()) {
				if (transaction.getHostRequest().getAID() != null) {
					response.setAID(transaction.getHostRequest().getAID());
				}
				if (transaction.getHostRequest().getAIDName() != null) {
					response.setAIDName(transaction.getHostRequest()
							.getAIDName());
				}
				if (transaction.getHostRequest().getCardHolderName() != null) {
					// The card holder name is held as hex in the request and is decoded to text
					// with the platform default charset.
					response.setCardHolderName(new String(
							ISOUtil.hex2byte(transaction.getHostRequest()
									.getCardHolderName()))); // converting data from hex to character array
				}
				if (transaction.getHostRequest().getTVR() != null) {
					response.setTVR(transaction.getHostRequest().getTVR());
				}
				if (transaction.getHostRequest().getTSI() != null) {
					response.setTSI(transaction.getHostRequest().getTSI());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return txnResponse;
	}

}

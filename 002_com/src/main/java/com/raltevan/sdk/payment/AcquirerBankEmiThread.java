/*
 * Runs one of two requests, chosen by which constructor built the instance. The two-argument
 * constructor leaves emiRequest false, and run then fetches the acquirer bank list. The
 * five-argument constructor sets it true, and run fills the supplied EMI details with the amount
 * and sends them. Both branches first attach the current user id, token and merchant id from the
 * CredentialStore. Both parse replies with JsonMapper.parseEmiDetails and map outcomes to handler
 * messages the same way: a non-empty list gives SUCCESS, an empty or null list gives "No record
 * found", 500 gives the body's error text, and other statuses give the ServiceResponseCodeEnum
 * text.
 */
package com.raltevan.sdk.payment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.raltevan.sdk.enums.ErrorCodeEnum;
import com.raltevan.sdk.enums.ServiceResponseCodeEnum;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.vo.AcquirerEmiDetailsVO;
import com.raltevan.sdk.vo.BaseVO;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.CredentialStore;
import unnamed.HttpClient;
import unnamed.HttpResponse;
import unnamed.JsonMapper;

public final class AcquirerBankEmiThread implements PaymentTransactionConstants,
		Runnable {
	public static final String acquirerBanksPath = "/payment/acquirerBanks";
	public static final String acquirerEmiDetailsPath = "/payment/acquirerEmiDetails";
	private Context context;
	private Handler handler;
	private CredentialStore prefs;
	private HttpResponse baseService;
	/**
	 * Selects the branch in run. Only the two-argument constructor leaves it false.
	 */
	private boolean emiRequest;
	private String amount;
	/**
	 * The caller's object is changed in place by run, which sets credentials and amount on it
	 * before sending it.
	 */
	private AcquirerEmiDetailsVO selectedEmiDetails;

	public AcquirerBankEmiThread(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		prefs = new CredentialStore(context);

	}

	/**
	 * This constructor selects EMI-details mode; amount must be a decimal string such as
	 * "1500.00".
	 */
	public AcquirerBankEmiThread(Context context, Handler handler,
			String amount, AcquirerEmiDetailsVO selectedEmiDetails,
			boolean emiRequest) {
		this.context = context;
		this.handler = handler;
		this.amount = amount;
		this.emiRequest = true;
		this.selectedEmiDetails = selectedEmiDetails;
		prefs = new CredentialStore(context);
	}

	@Override
	public final void run() {
		if (emiRequest == false) {

			try {
				BaseVO baseVO = new BaseVO();
				// The token is read under user id plus "token", so user id "42" reads key
				// "42token".
				baseVO.setUserId(prefs.getUserId(prefs.getCurrentUserKey()));
				baseVO.setToken(prefs.getSecureString(prefs
						.getUserId(prefs.getCurrentUserKey()) + "token"));
				baseVO.setMerchantId(prefs.getMerchantId());
				// The bank list is requested at the base URL plus "/payment/acquirerBanks".
				baseService = HttpClient.sendRequest(baseVO,
						"https://secure.sdk-host.example/mpaysdk/V1.2"
								+ acquirerBanksPath);
				byte[] response = baseService.getBody();
				if (baseService.getStatusCode() == 200) {
					ArrayList<AcquirerEmiDetailsVO> acquirerBanksList = new ArrayList<AcquirerEmiDetailsVO>();
					// The parsed result replaces the empty list made on the previous line.
					acquirerBanksList = JsonMapper.parseEmiDetails(response);
					if (acquirerBanksList != null
							&& acquirerBanksList.size() > 0) {
						handler.sendMessage(Message.obtain(handler,
								SUCCESS,
								acquirerBanksList));
					} else {
						handler.sendMessage(Message.obtain(handler,
								FAIL,
								"No record found"));
					}
				} else {
					// A 500 reply carries an error text in its body, which becomes the FAIL
					// message.
					if (baseService.getStatusCode() == 500) {
						handler.sendMessage(Message.obtain(handler,
								FAIL, AppUtils
										.getErrorMessage(response)));
					} else {
						// Codes other than 200 and 500 are mapped by name, for example 404 becomes
						// S404. valueOf throws IllegalArgumentException for a code with no such
						// constant, which the catch below reports as 1019.
						ServiceResponseCodeEnum responseCodeEnum = ServiceResponseCodeEnum
								.valueOf("S" + baseService.getStatusCode());
						handler.sendMessage(Message.obtain(handler,
								FAIL,
								responseCodeEnum.toString()));
					}

				}
			} catch (ServiceCallException exception) {
				exception.printStackTrace();
				handler.sendMessage(Message.obtain(handler,
						FAIL,
						exception.getMessage()));
			} catch (IllegalArgumentException exception) {
				exception.printStackTrace();
				handler.sendMessage(Message.obtain(handler,
						FAIL, ErrorCodeEnum.HOST_RUNTIME_EXCEPTION.toString()));
			}
		} else {
			try {
				// selectedEmiDetails must be non-null and gets the same credential fields as the
				// bank-list request.
				selectedEmiDetails.setUserId(prefs.getUserId(prefs
						.getCurrentUserKey()));
				selectedEmiDetails.setToken(prefs.getSecureString(prefs
						.getUserId(prefs.getCurrentUserKey()) + "token"));
				selectedEmiDetails.setMerchantId(prefs.getMerchantId());
				// A non-numeric amount throws NumberFormatException, which the
				// IllegalArgumentException catch reports as 1019; a null one throws an exception
				// that neither catch handles.
				selectedEmiDetails.setTransactionAmount(Double
						.parseDouble(amount));

				// EMI details are requested at the base URL plus "/payment/acquirerEmiDetails".
				baseService = HttpClient.sendRequest(selectedEmiDetails,
						"https://secure.sdk-host.example/mpaysdk/V1.2"
								+ acquirerEmiDetailsPath);
				byte[] response = baseService.getBody();
				if (baseService.getStatusCode() == 200) {
					ArrayList<AcquirerEmiDetailsVO> list = new ArrayList<AcquirerEmiDetailsVO>();
					list = JsonMapper.parseEmiDetails(response);
					if (list != null && list.size() > 0) {
						handler.sendMessage(Message.obtain(handler,
								SUCCESS, list));
					} else {
						handler.sendMessage(Message.obtain(handler,
								FAIL,
								"No record found"));
					}

				} else {
					// Status handling matches the bank-list branch, including the "S"-prefixed
					// enum lookup.
					if (baseService.getStatusCode() == 500) {
						handler.sendMessage(Message.obtain(handler,
								FAIL, AppUtils
										.getErrorMessage(response)));
					} else {
						ServiceResponseCodeEnum responseCodeEnum = ServiceResponseCodeEnum
								.valueOf("S" + baseService.getStatusCode());
						handler.sendMessage(Message.obtain(handler,
								FAIL,
								responseCodeEnum.toString()));
					}

				}
			} catch (ServiceCallException exception) {

				exception.printStackTrace();
				handler.sendMessage(Message.obtain(handler,
						FAIL,
						exception.getMessage()));
			} catch (IllegalArgumentException exception) {
				exception.printStackTrace();
				handler.sendMessage(Message.obtain(handler,
						FAIL, ErrorCodeEnum.HOST_RUNTIME_EXCEPTION.toString()));
			}

		}

	}
}

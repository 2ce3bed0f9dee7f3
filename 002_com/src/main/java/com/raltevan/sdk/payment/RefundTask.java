/*
 * Posts a refund for a given RRN and amount to the gateway on a background thread and reports the
 * outcome to a Handler. run builds a TransactionVO with the parsed amount and the stored user id
 * and token. It then maps the host's response code to SUCCESS or to FAIL with a ResponseCodeEnum
 * text. Request failures become TRANSACTION_PENDING, and unknown codes or a bad amount become
 * FAIL.
 */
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

import unnamed.JsonMapper;
import unnamed.CredentialStore;
import unnamed.AppUtils;
import unnamed.HttpResponse;
import unnamed.HttpClient;

/**
 * Runnable to perform refund service in a long running thread. 
 * 
 */
public final class RefundTask implements PaymentTransactionConstants, Runnable{
	public static final String REFUND_PATH = "/payment/refund";
	private CredentialStore session;
	private HttpResponse request;
	private Handler handler;
	/**
	 * Retrieval reference number of the transaction being refunded, sent unchanged as the
	 * TransactionVO RRN.
	 */
	private String rrn;
	/**
	 * Amount kept as text and parsed only in run, so a bad value is detected on the worker thread.
	 */
	private String amount;

	public RefundTask(Context context,Handler handler, String amount,String rrn) {
		this.rrn = rrn;
		this.handler = handler;
		this.amount = amount;
		session = new CredentialStore(context);
	}
	
	
	
	/**
	 * Calls the refund service.
	 * 
	 * 		The service sends the refund request for the given RRN and amount
	 * 		to the payment gateway and responds with response code and message.
	 * 
	 * Response handling:
	 * 		If gateway responds with success code then a success message is sent to the handler
	 * 		If gateway responds with failure code then the error message is sent to the handler
	 */

	@Override
	public void run() {
		try{
			TransactionVO refundReqVO = new TransactionVO();
			refundReqVO.setRRN(rrn);
			// A non-numeric amount makes parseDouble throw NumberFormatException, which is an
			// IllegalArgumentException. It is caught below and reported as HOST_RUNTIME_EXCEPTION.
			refundReqVO.setRefundAmount(Double.parseDouble(amount));
			refundReqVO.setUserId(session.getUserId(session.getUserKey()));
			refundReqVO.setToken(session.getToken(session.getUserId(session.getUserKey())+"token"));
			request = HttpClient.postJsonTo("https://gateway.example/mpaysdk/V1.2"+REFUND_PATH,refundReqVO);
			byte[] serviceResponse = request.execute();
			if(request.getStatusCode() == 200){
				HostResponse hostResponse = new HostResponse();
				hostResponse = (HostResponse)JsonMapper.fromJson(serviceResponse, hostResponse);
				// Success is decided only by the response code inside a 200 body. A 200 status
				// with any other code is still a FAIL.
				if(ResponseCodeEnum.R00.getCode().equals(hostResponse.getResponseCode())){
					handler.sendMessage(Message.obtain(handler, SUCCESS,"Refund successfully initiated."));
					return;
				}else{
					// The host code is prefixed with "R" to find the enum constant, so code "05"
					// looks up R05. A code with no constant throws IllegalArgumentException, which
					// is caught below.
					ResponseCodeEnum e = ResponseCodeEnum.valueOf("R"+hostResponse.getResponseCode());
					handler.sendMessage(Message.obtain(handler, FAIL,e.toString()));
					return;
				}
			}else{
				handler.sendMessage(Message.obtain(handler, FAIL,AppUtils.getErrorMessage(serviceResponse)));
				return;
			}
			
		}catch(ServiceCallException requestException){
			requestException.printStackTrace();
			// Request failures are reported as TRANSACTION_PENDING rather than FAIL, carrying the
			// exception message.
			handler.sendMessage(Message.obtain(handler, TRANSACTION_PENDING,requestException.getMessage()));
		}catch(IllegalArgumentException unknownCode){
			// a response code with no ResponseCodeEnum constant
			unknownCode.printStackTrace();
			handler.sendMessage(Message.obtain(handler, FAIL,ErrorCodeEnum.HOST_RUNTIME_EXCEPTION.toString()));
		}
		
	}

}

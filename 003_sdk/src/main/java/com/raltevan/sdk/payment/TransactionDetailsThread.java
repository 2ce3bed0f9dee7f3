/*
 * run fills the caller's TransactionVO in place with the current user id, token, merchant id and
 * the signature bytes, sends it to the signature capture path, and reports to the handler. A 200
 * reply is parsed into a HostResponse. Status "00" makes that response the SUCCESS payload, after
 * setTransactionDetails adds card data from the original host request; any other status is
 * reported as an invalid signature. Service call failures are reported as TRANSACTION_PENDING.
 */
package com.raltevan.sdk.payment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.raltevan.sdk.enums.ErrorCodeEnum;
import com.raltevan.sdk.enums.ServiceResponseCodeEnum;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.service.BaseService;
import com.raltevan.sdk.service.ServiceInitiation;
import com.raltevan.sdk.util.ObjectMapperUtil;
import com.raltevan.sdk.util.SharedPreferenceDataUtil;
import com.raltevan.sdk.util.UtilManager;
import com.raltevan.sdk.vo.HostResponse;
import com.raltevan.sdk.vo.TransactionVO;

/**
 * Sends the captured customer signature to the host and reports the result.
 */
public class TransactionDetailsThread implements Runnable, PaymentTransactionConstants {

	public static final String TRANSACTION_DETAILS_SERVICE_PATH = "/payment/signatureCapture";
	
	private Handler handler;
	private TransactionVO vo;
	private Context context;
	private byte[] customerSignature;
	private BaseService baseService;
	private SharedPreferenceDataUtil prefs;
	
	
	public TransactionDetailsThread(Context context, TransactionVO vo, byte[] customerSignature, Handler handler) {
		this.context = context;
		this.vo = vo;
		this.handler = handler;
		this.customerSignature = customerSignature;
		this.prefs = new SharedPreferenceDataUtil(context);
	}

	@Override
	public void run(){
		try {

			vo.setUserId(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()));
			vo.setToken(prefs.getToken(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId())+"token"));
			vo.setMerchantId(prefs.getMerchantId());
			vo.setSignature(customerSignature);
			baseService = ServiceInitiation.getTransactionDetails(context, vo , UtilManager.getHostURL() + TRANSACTION_DETAILS_SERVICE_PATH);
			byte[] response = baseService.getResponse();

			if(baseService.getResponseCode() == 200) {
				HostResponse hostResponse = new HostResponse();
				hostResponse = (HostResponse) ObjectMapperUtil.convertJSONToObject(response, hostResponse);
				// Success here is decided by the status field, not by the response code that the
				// refund and void threads check.
				if(hostResponse.getStatus().equals("00")) {
					hostResponse = setTransactionDetails(hostResponse);
					// The message object is the HostResponse itself, carrying the copied card
					// details, not a text.
					handler.sendMessage(Message.obtain(handler, SUCCESS, hostResponse));
				} else {
					handler.sendMessage(Message.obtain(handler, FAIL, "Invalid Signature"));
				}				
			} else if(baseService.getResponseCode() == 500) {
				handler.sendMessage(Message.obtain(handler, FAIL,UtilManager.errorMessage(response)));
			} else {
				ServiceResponseCodeEnum responseCode = ServiceResponseCodeEnum.valueOf("S" + baseService.getResponseCode());
				handler.sendMessage(Message.obtain(handler, FAIL, responseCode.toString()));
			}
		} catch (ServiceCallException e) {
			e.printStackTrace();
			handler.sendMessage(Message.obtain(handler, TRANSACTION_PENDING, e.getMessage()));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			handler.sendMessage(Message.obtain(handler, FAIL, ErrorCodeEnum.HOST_RUNTIME_EXCEPTION.toString()));
		}
	}
	
	// copies the EMV card details of the original request into the host response
	private HostResponse setTransactionDetails(HostResponse hostResponse) {
		// The new HostResponse is replaced at once by the argument, so the fields below are set on
		// the parsed response itself, and that same object is returned.
		HostResponse response = new HostResponse();
		response = hostResponse;
		try {
			// Card details are copied only for EMV transactions that have a host request attached;
			// otherwise the response comes back unchanged. Each field is copied only when it is
			// set, so a null in the request leaves the host's value in place.
			if(null != vo.getHostRequest() && vo.getHostRequest().isEMVTransaction()) {
				if(vo.getHostRequest().getAID() != null)
					response.setAID(vo.getHostRequest().getAID());
				if(vo.getHostRequest().getAIDName() != null)
					response.setAIDName(vo.getHostRequest().getAIDName());
				if(vo.getHostRequest().getCardHolderName() != null)
					response.setCardHolderName(new String(ISOUtil.hex2byte(vo.getHostRequest().getCardHolderName())));
				if(vo.getHostRequest().getTVR() != null)
					response.setTVR(vo.getHostRequest().getTVR());
				if(vo.getHostRequest().getTSI() != null)
					response.setTSI(vo.getHostRequest().getTSI());
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	return response;
	}
}

/*
 * run builds a fresh TransactionVO from the current user's id, token and merchant id, plus the
 * transaction id and merchant reference number given to the constructor. It sends this to the
 * transaction status path. A 200 reply is parsed as a list of PaymentDetailsVO, which becomes the
 * SUCCESS payload when it has at least one entry. Every handled failure, including a failed
 * service call, is sent as FAIL and never as TRANSACTION_PENDING.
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
import com.raltevan.sdk.util.ObjectMapperUtil;
import com.raltevan.sdk.util.SharedPreferenceDataUtil;
import com.raltevan.sdk.util.UtilManager;
import com.raltevan.sdk.vo.PaymentDetailsVO;
import com.raltevan.sdk.vo.TransactionVO;

import java.util.ArrayList;

/**
 * Queries the host for the status of a transaction.
 */
public class TransactionStatus implements Runnable, PaymentTransactionConstants {

	public static final String TRANSACTION_STATUS_SERVICE_PATH = "/payment/transactionStatus";
	
	private Handler handler;
	private TransactionVO vo;
	private Context context;
	private long transactionId;
	private BaseService baseService;
	private String merchantRefNo;
	private SharedPreferenceDataUtil prefs;
	
	
	public TransactionStatus(Context context, Handler handler,long transactionId,String merchantRefNo) {
		this.context = context;
		this.handler = handler;
		this.transactionId = transactionId;
		this.merchantRefNo = merchantRefNo;
		this.prefs = new SharedPreferenceDataUtil(context);
	}

	@Override
	public void run(){
		try {
			// vo is a field and is rebuilt on each run, so a second run on the same instance
			// starts from a new object.
			vo = new TransactionVO();
			vo.setUserId(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()));
			vo.setToken(prefs.getToken(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId())+"token"));
			vo.setMerchantId(prefs.getMerchantId());
			vo.setTransactionId(transactionId);
			vo.setMerchantRefInvoiceNo(merchantRefNo);
			// The status query uses the same service call as signature capture; only the path
			// differs.
			baseService = ServiceInitiation.getTransactionDetails(context, vo , UtilManager.getHostURL() + TRANSACTION_STATUS_SERVICE_PATH);
			byte[] response = baseService.getResponse();

			if(baseService.getResponseCode() == 200) {
				
				ArrayList<PaymentDetailsVO> arrayList = new ArrayList<PaymentDetailsVO>();
				// The list created on the line above is discarded and replaced by the parsed one.
				// A null result and an empty one both lead to the "No transaction record found"
				// message.
				arrayList = ObjectMapperUtil.convertJSONToArrayList(response);
				if(arrayList != null && arrayList.size() > 0) {
					handler.sendMessage(Message.obtain(handler, SUCCESS, arrayList));
				}else {
					handler.sendMessage(Message.obtain(handler, FAIL, "No transaction record found"));
				}
			} else if(baseService.getResponseCode() == 500) {
				// A 500 is reported from its error body instead of going through the status
				// mapping below.
				handler.sendMessage(Message.obtain(handler, FAIL,UtilManager.errorMessage(response)));
			} else {
				// Other statuses map to the constant "S" + status, e.g. 401 gives S401; a status
				// with no such constant is reported as 1019 by the catch below.
				ServiceResponseCodeEnum responseCode = ServiceResponseCodeEnum.valueOf("S" + baseService.getResponseCode());
				handler.sendMessage(Message.obtain(handler, FAIL, responseCode.toString()));
			}
		} catch (ServiceCallException e) {
			e.printStackTrace();
			handler.sendMessage(Message.obtain(handler, FAIL, e.getMessage()));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			handler.sendMessage(Message.obtain(handler, FAIL, ErrorCodeEnum.HOST_RUNTIME_EXCEPTION.toString()));
		}
	}
}

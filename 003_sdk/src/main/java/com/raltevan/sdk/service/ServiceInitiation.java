/*
 * Turns SDK value objects into JSON POST requests for the payment host, with one static builder
 * per endpoint and the URL supplied by the caller. Nearly every builder follows the same path: it
 * serializes the object with ObjectMapperUtil, wraps the bytes in a single ByteArrayEntity inside
 * a list, and hands that list to BaseService.postEntities. The two authorization builders first
 * assemble a fresh TransactionVO from session values stored through SharedPreferenceDataUtil and
 * from the caller's arguments. The EMI variant pairs that transaction with acquirer details.
 * Nothing is kept between calls; the only input the calls share is what the preferences already
 * hold.
 */
package com.raltevan.sdk.service;

import android.content.Context;

import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.miura.request.HostRequest;
import com.raltevan.sdk.util.ObjectMapperUtil;
import com.raltevan.sdk.util.SharedPreferenceDataUtil;
import com.raltevan.sdk.vo.AcquirerEmiDetailsVO;
import com.raltevan.sdk.vo.BaseVO;
import com.raltevan.sdk.vo.CFGFilesVO;
import com.raltevan.sdk.vo.CustomerDetailsVO;
import com.raltevan.sdk.vo.FileRequestVO;
import com.raltevan.sdk.vo.LoginRequestVO;
import com.raltevan.sdk.vo.NotificationVO;
import com.raltevan.sdk.vo.RKI_Checkvo;
import com.raltevan.sdk.vo.SwipePinAndSchemeVO;
import com.raltevan.sdk.vo.TransactionVO;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;

/**
 * Each builder creates a fresh BaseService, sets a JSON Content-Type, serializes the request and
 * posts it before returning, so building blocks on the network. Read the outcome through
 * getStatusCode and getResponseBody on the returned object.
 */
public final class ServiceInitiation implements PaymentTransactionConstants {
	/**
	 * Every builder adds this header name, paired with JSON_CONTENT_TYPE, before any body is
	 * built, and it is the only header set here.
	 */
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String JSON_CONTENT_TYPE = "application/json";

	/**
	 * Unlike the other builders, this returns null when serialization yields null. It also rewraps
	 * every failure in a new ServiceCallException carrying only the caught exception's message,
	 * including a ServiceCallException thrown by postEntities.
	 */
	public static BaseService authRequest(String url,
			LoginRequestVO authenticationVO) throws ServiceCallException {
		BaseService baseService;
		HttpEntity entity;
		ArrayList<HttpEntity> reqEntities;
		String jsonObjectRequest;		
		try {
			// Construction sits inside the try, so a failure while creating the service is
			// rewrapped the same way as a failed post.
			baseService = new BaseService(url);
			baseService.addHeader(CONTENT_TYPE, JSON_CONTENT_TYPE);

			// The header is already on the service at this point, so a null result below throws
			// away a service that was configured but never sent.
			jsonObjectRequest = ObjectMapperUtil.convertObjectToJSONString(authenticationVO);			
			if(jsonObjectRequest == null)
				return null;

			// The list always holds exactly one entity.
			reqEntities = new ArrayList<HttpEntity>();
			// The only builder that sends a String body through StringEntity, hence the
			// UnsupportedEncodingException clause. The byte-based builders send the serializer's
			// bytes as they are.
			entity = new StringEntity(jsonObjectRequest);
			reqEntities.add(entity);
			baseService.postEntities(reqEntities);					
		}catch (UnsupportedEncodingException unsupportedEncodingException) {
			// The stack trace is printed here because the rethrown exception keeps only the
			// message, so this output is the only record of where the failure began.
			unsupportedEncodingException.printStackTrace();
			throw new ServiceCallException(unsupportedEncodingException.getMessage());
		}catch (Exception exception) {
			exception.printStackTrace();
			throw new ServiceCallException(exception.getMessage());
		}

		// Reached only after postEntities returned without throwing.
		return baseService;
	}	
		
	/**
	 * No catch here: a ServiceCallException from postEntities reaches the caller as thrown.
	 */
	public static BaseService voidTransactionRequest(String url, TransactionVO transactionVO) throws ServiceCallException {
		BaseService baseService;
		HttpEntity entity;
		ArrayList<HttpEntity> reqEntities;
		byte[] byteDataRequest;

		// There is no try block, so any failure while constructing the service or serializing
		// escapes as it is, rather than being rewrapped as in authRequest.
		baseService = new BaseService(url);
		baseService.addHeader(CONTENT_TYPE, JSON_CONTENT_TYPE);

		// The TransactionVO is serialized exactly as the caller built it, and no session values
		// are added for this request.
		byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(transactionVO);			
		// When serialization yields null, nothing is sent and the returned service reports status
		// 0 and a null body. Callers must tell that apart from a real response.
		if(byteDataRequest != null){			
			reqEntities = new ArrayList<HttpEntity>();
			// The body's media type is declared only through the header added above.
			entity = new ByteArrayEntity(byteDataRequest);
			reqEntities.add(entity);
			baseService.postEntities(reqEntities);
		}
		return baseService;
	}
	/**
	 * Posts the caller's BaseVO unchanged, and the null-serialization outcome described for
	 * voidTransactionRequest applies to every byte-based builder below.
	 */
	public static BaseService getServerTime(Context context, String url, BaseVO baseVO) throws ServiceCallException {
		BaseService baseService;
		HttpEntity entity;
		ArrayList<HttpEntity> reqEntities;
		byte[] byteDataRequest;

		baseService = new BaseService(url);
		baseService.addHeader(CONTENT_TYPE, JSON_CONTENT_TYPE);

		byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(baseVO);			
		if(byteDataRequest != null){			
			reqEntities = new ArrayList<HttpEntity>();
			entity = new ByteArrayEntity(byteDataRequest);
			reqEntities.add(entity);
			baseService.postEntities(reqEntities);
		}
		return baseService;
	}
	
	/**
	 * The host receives a newly built TransactionVO, so only the session fields set here and the
	 * values passed in reach it; other fields from a caller's own transaction are not carried
	 * over.
	 */
	public static BaseService getOnlineAuthorizationResponse(Context context, HostRequest hostRequest, String url, String paymentType, CustomerDetailsVO customerDetailsVO, String merchantInvoice) throws ServiceCallException {
		BaseService baseService;
		HttpEntity entity = null;
		byte[] byteDataRequest;
		ArrayList<HttpEntity> reqEntities;		
		TransactionVO hostTransactionVO;
		SharedPreferenceDataUtil prefs;
		
		// A fresh VO per call means no request fields carry over from one authorization to the
		// next.
		hostTransactionVO = new TransactionVO();		
		prefs = new SharedPreferenceDataUtil(context);
		// The user id is stored under the session key and the token under that id with "token"
		// appended; for example, id "u1" reads key "u1token".
		hostTransactionVO.setUserId(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()));
		hostTransactionVO.setToken(prefs.getToken(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId())+"token"));
		// The merchant id comes from stored preferences, never from an argument.
		hostTransactionVO.setMerchantId(prefs.getMerchantId());
		
		// A missing fallback flag is set to "false" on the caller's own HostRequest, so the change
		// is still visible after this call returns.
		if(hostRequest.getIsFallbackTransaction() == null)
			hostRequest.setIsFallbackTransaction("false");
		// These arguments are set without checks, so a null here passes straight into the VO.
		hostTransactionVO.setPaymentType(paymentType);
		hostTransactionVO.setCustomerDetails(customerDetailsVO);
		hostTransactionVO.setHostRequest(hostRequest);
		hostTransactionVO.setMerchantRefInvoiceNo(merchantInvoice);

		// Nothing touches the network before this point; the steps above only read preferences and
		// fill the VO.
		baseService = new BaseService(url);
		baseService.addHeader(CONTENT_TYPE, JSON_CONTENT_TYPE);

		byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(hostTransactionVO);			
		// Serialization happens after every field is set, and the post follows at once, so the
		// body reflects hostRequest as it stands at this moment.
		if(byteDataRequest != null){
			reqEntities = new ArrayList<HttpEntity>();
			entity = new ByteArrayEntity(byteDataRequest);
			reqEntities.add(entity);
			baseService.postEntities(reqEntities);
		}
		return baseService;
	}	
	
	/**
	 * Shares the session and fallback handling of getOnlineAuthorizationResponse, but the acquirer
	 * EMI details travel beside the transaction in the body rather than inside it.
	 */
	public static BaseService getEMIOnlineAuthorizationResponse(Context context, HostRequest hostRequest, String url, String paymentType, CustomerDetailsVO customerDetailsVO, String merchantInvoice, AcquirerEmiDetailsVO acquirerDetails) throws ServiceCallException {
		BaseService baseService;
		HttpEntity entity = null;
		byte[] byteDataRequest;
		ArrayList<HttpEntity> reqEntities;		
		TransactionVO hostTransactionVO;
		SharedPreferenceDataUtil prefs;
		ArrayList<Object> transactionDetails;
		
		hostTransactionVO = new TransactionVO();		
		prefs = new SharedPreferenceDataUtil(context);
		// Same session lookup as getOnlineAuthorizationResponse: the token key is the user id plus
		// "token".
		hostTransactionVO.setUserId(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()));
		hostTransactionVO.setToken(prefs.getToken(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId())+"token"));
		hostTransactionVO.setMerchantId(prefs.getMerchantId());
		
		// As in the non-EMI builder, this default is written into the caller's HostRequest.
		if(hostRequest.getIsFallbackTransaction() == null)
			hostRequest.setIsFallbackTransaction("false");
		hostTransactionVO.setPaymentType(paymentType);
		hostTransactionVO.setCustomerDetails(customerDetailsVO);
		hostTransactionVO.setHostRequest(hostRequest);
		hostTransactionVO.setMerchantRefInvoiceNo(merchantInvoice);

		baseService = new BaseService(url);
		baseService.addHeader(CONTENT_TYPE, JSON_CONTENT_TYPE);

		// The body is a JSON array of exactly two elements, the transaction first and the acquirer
		// details second; swapping them changes the payload.
		transactionDetails = new ArrayList<Object>();
		transactionDetails.add(hostTransactionVO);
		// A null acquirerDetails is still added, so the list always holds two elements before
		// serialization.
		transactionDetails.add(acquirerDetails);
		
		byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(transactionDetails);			
		if(byteDataRequest != null){
			reqEntities = new ArrayList<HttpEntity>();
			entity = new ByteArrayEntity(byteDataRequest);
			reqEntities.add(entity);
			baseService.postEntities(reqEntities);
		}
		return baseService;
	}
	
	/**
	 * Sends the caller's TransactionVO as given and fills in no session fields, so any user id,
	 * token or merchant id must already be set on it.
	 */
	public static BaseService sendTerminalTransactionStatus(Context context, TransactionVO hostTransactionVO, String url) throws ServiceCallException {
		BaseService baseService;
		HttpEntity entity = null;
		byte[] byteDataRequest;
		ArrayList<HttpEntity> reqEntities;		

		baseService = new BaseService(url);
		baseService.addHeader(CONTENT_TYPE, JSON_CONTENT_TYPE);

		byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(hostTransactionVO);			
		if(byteDataRequest != null){
			reqEntities = new ArrayList<HttpEntity>();
			entity = new ByteArrayEntity(byteDataRequest);
			reqEntities.add(entity);
			baseService.postEntities(reqEntities);
		}
		return baseService;
	}
	
	/**
	 * Builds and sends the same request as sendTerminalTransactionStatus.
	 */
	public static BaseService getTransactionDetails(Context context, TransactionVO hostTransactionVO, String url) throws ServiceCallException {
		BaseService baseService;
		HttpEntity entity = null;
		byte[] byteDataRequest;
		ArrayList<HttpEntity> reqEntities;		

		baseService = new BaseService(url);
		baseService.addHeader(CONTENT_TYPE, JSON_CONTENT_TYPE);

		byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(hostTransactionVO);			
		if(byteDataRequest != null){
			reqEntities = new ArrayList<HttpEntity>();
			entity = new ByteArrayEntity(byteDataRequest);
			reqEntities.add(entity);
			baseService.postEntities(reqEntities);
		}
		return baseService;
	}

	/**
	 * Posts swipePinAndSchemeVO as given; like the other byte-based builders, it adds no session
	 * data.
	 */
	public static BaseService getPinOptionAndScheme(Context context, SwipePinAndSchemeVO swipePinAndSchemeVO, String url) throws ServiceCallException {
		BaseService baseService;
		HttpEntity entity;
		ArrayList<HttpEntity> reqEntities;
		byte[] byteDataRequest;

		baseService = new BaseService(url);
		baseService.addHeader(CONTENT_TYPE, JSON_CONTENT_TYPE);

		byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(swipePinAndSchemeVO);			
		if(byteDataRequest != null){			
			reqEntities = new ArrayList<HttpEntity>();
			entity = new ByteArrayEntity(byteDataRequest);
			reqEntities.add(entity);
			baseService.postEntities(reqEntities);
		}
		return baseService;
	}
	
	/**
	 * Posts notificationVO unchanged through the common byte-based path.
	 */
	public static BaseService getSMSEmailStatus(Context context, NotificationVO notificationVO, String url) throws ServiceCallException {
		BaseService baseService;
		HttpEntity entity;
		ArrayList<HttpEntity> reqEntities;
		byte[] byteDataRequest;

		baseService = new BaseService(url);
		baseService.addHeader(CONTENT_TYPE, JSON_CONTENT_TYPE);

		byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(notificationVO);			
		if(byteDataRequest != null){			
			reqEntities = new ArrayList<HttpEntity>();
			entity = new ByteArrayEntity(byteDataRequest);
			reqEntities.add(entity);
			baseService.postEntities(reqEntities);
		}
		return baseService;
	}
	
	/**
	 * Posts fileRequest unchanged; whatever the host returns is read from the service, not written
	 * anywhere here.
	 */
	public static BaseService getFilesFromHost(Context context, FileRequestVO fileRequest, String url) throws ServiceCallException {
		BaseService baseService;
		HttpEntity entity;
		ArrayList<HttpEntity> reqEntities;
		byte[] byteDataRequest;

		baseService = new BaseService(url);
		baseService.addHeader(CONTENT_TYPE, JSON_CONTENT_TYPE);

		byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(fileRequest);			
		if(byteDataRequest != null){			
			reqEntities = new ArrayList<HttpEntity>();
			entity = new ByteArrayEntity(byteDataRequest);
			reqEntities.add(entity);
			baseService.postEntities(reqEntities);
		}
		return baseService;
	}
	/**
	 * Takes any BaseVO, so the request body depends entirely on the subtype the caller passes.
	 */
	public static BaseService getEMIBankList(Context context, BaseVO requestVO, String url) throws ServiceCallException {
		BaseService baseService;
		HttpEntity entity;
		ArrayList<HttpEntity> reqEntities;
		byte[] byteDataRequest;

		baseService = new BaseService(url);
		baseService.addHeader(CONTENT_TYPE, JSON_CONTENT_TYPE);

		byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(requestVO);			
		if(byteDataRequest != null){			
			reqEntities = new ArrayList<HttpEntity>();
			entity = new ByteArrayEntity(byteDataRequest);
			reqEntities.add(entity);
			baseService.postEntities(reqEntities);
		}
		return baseService;
	}
	/**
	 * Same steps as getEMIBankList, but reachable only inside this class.
	 */
	private static BaseService buildGenericRequest(BaseVO requestVO, String url) throws ServiceCallException {
		BaseService baseService;
		HttpEntity entity;
		ArrayList<HttpEntity> reqEntities;
		byte[] byteDataRequest;

		baseService = new BaseService(url);
		baseService.addHeader(CONTENT_TYPE, JSON_CONTENT_TYPE);

		byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(requestVO);			
		if(byteDataRequest != null){			
			reqEntities = new ArrayList<HttpEntity>();
			entity = new ByteArrayEntity(byteDataRequest);
			reqEntities.add(entity);
			baseService.postEntities(reqEntities);
		}
		return baseService;
	}	
	
	/**
	 * Posts requestVO unchanged; only the declared parameter type, CFGFilesVO, differs from
	 * getEMIBankList.
	 */
	public static BaseService getCFGUpdates(Context context, CFGFilesVO requestVO, String url) throws ServiceCallException {
		BaseService baseService;
		HttpEntity entity;
		ArrayList<HttpEntity> reqEntities;
		byte[] byteDataRequest;

		baseService = new BaseService(url);
		baseService.addHeader(CONTENT_TYPE, JSON_CONTENT_TYPE);

		byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(requestVO);			
		if(byteDataRequest != null){			
			reqEntities = new ArrayList<HttpEntity>();
			entity = new ByteArrayEntity(byteDataRequest);
			reqEntities.add(entity);
			baseService.postEntities(reqEntities);
		}
		return baseService;
	}	
	
	/**
	 * Same steps as getEMIBankList with the same BaseVO parameter, differing only in the URL the
	 * caller supplies.
	 */
	public static BaseService getMiuraOSUpdate(Context context, BaseVO requestVO, String url) throws ServiceCallException {
		BaseService baseService;
		HttpEntity entity;
		ArrayList<HttpEntity> reqEntities;
		byte[] byteDataRequest;

		baseService = new BaseService(url);
		baseService.addHeader(CONTENT_TYPE, JSON_CONTENT_TYPE);

		byteDataRequest = ObjectMapperUtil.convertObjectToJSONByteArray(requestVO);			
		if(byteDataRequest != null){			
			reqEntities = new ArrayList<HttpEntity>();
			entity = new ByteArrayEntity(byteDataRequest);
			reqEntities.add(entity);
			baseService.postEntities(reqEntities);
		}
		return baseService;
	}

	/**
	 * RKI_Checkvo must be assignable to BaseVO for this delegation to compile. The URL is the
	 * second argument here but the last argument of buildGenericRequest.
	 */
	public static BaseService getDigitalKeyFromServer(Context context, String url, RKI_Checkvo rkiRequest) throws ServiceCallException {
		return buildGenericRequest(rkiRequest, url);
	}

}

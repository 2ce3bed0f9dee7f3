package unnamed;

import android.content.Context;

import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.miura.request.HostRequest;
import com.raltevan.sdk.vo.AcquirerEmiDetailsVO;
import com.raltevan.sdk.vo.BaseVO;
import com.raltevan.sdk.vo.CFGFilesVO;
import com.raltevan.sdk.vo.CustomerDetailsVO;
import com.raltevan.sdk.vo.FileRequestVO;
import com.raltevan.sdk.vo.LoginRequestVO;
import com.raltevan.sdk.vo.NotificationVO;
import com.raltevan.sdk.vo.SwipePinAndSchemeVO;
import com.raltevan.sdk.vo.TransactionVO;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;

/**
 * Each builder creates a fresh HttpService, sets a JSON Content-Type, serializes the request and
 * posts it before returning, so building blocks on the network. Read the outcome through
 * getStatusCode and getResponseBody on the returned object.
 */
public final class ServiceRequestFactory implements PaymentTransactionConstants {
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String JSON_CONTENT_TYPE = "application/json";

	/**
	 * Unlike the other builders, this returns null when serialization yields null. It also rewraps
	 * every failure in a new ServiceCallException carrying only the caught exception's message,
	 * including a ServiceCallException thrown by postEntities.
	 */
	public static HttpService buildLoginRequest(String url,
			LoginRequestVO authenticationVO) throws ServiceCallException {
		HttpService httpService;
		HttpEntity entity;
		ArrayList<HttpEntity> reqEntities;
		String jsonObjectRequest;		
		try {
			httpService = new HttpService(url);
			httpService.addHeader(CONTENT_TYPE, JSON_CONTENT_TYPE);

			jsonObjectRequest = JsonMapper.toJson(authenticationVO);			
			if(jsonObjectRequest == null)
				return null;

			reqEntities = new ArrayList<HttpEntity>();
			// The only builder that sends a String body through StringEntity, hence the
			// UnsupportedEncodingException clause. The byte-based builders send the serializer's
			// bytes as they are.
			entity = new StringEntity(jsonObjectRequest);
			reqEntities.add(entity);
			httpService.postEntities(reqEntities);					
		}catch (UnsupportedEncodingException unsupportedEncodingException) {
			unsupportedEncodingException.printStackTrace();
			throw new ServiceCallException(unsupportedEncodingException.getMessage());
		}catch (Exception exception) {
			exception.printStackTrace();
			throw new ServiceCallException(exception.getMessage());
		}

		return httpService;
	}	
		
	/**
	 * No catch here: a ServiceCallException from postEntities reaches the caller as thrown.
	 */
	public static HttpService buildTransactionRequestFromUrl(String url, TransactionVO transactionVO) throws ServiceCallException {
		HttpService httpService;
		HttpEntity entity;
		ArrayList<HttpEntity> reqEntities;
		byte[] byteDataRequest;

		httpService = new HttpService(url);
		httpService.addHeader(CONTENT_TYPE, JSON_CONTENT_TYPE);

		byteDataRequest = JsonMapper.toJsonBytes(transactionVO);			
		// When serialization yields null, nothing is sent and the returned service reports status
		// 0 and a null body. Callers must tell that apart from a real response.
		if(byteDataRequest != null){			
			reqEntities = new ArrayList<HttpEntity>();
			entity = new ByteArrayEntity(byteDataRequest);
			reqEntities.add(entity);
			httpService.postEntities(reqEntities);
		}
		return httpService;
	}
	public static HttpService buildBaseRequestFromUrl(String url, BaseVO baseVO) throws ServiceCallException {
		HttpService httpService;
		HttpEntity entity;
		ArrayList<HttpEntity> reqEntities;
		byte[] byteDataRequest;

		httpService = new HttpService(url);
		httpService.addHeader(CONTENT_TYPE, JSON_CONTENT_TYPE);

		byteDataRequest = JsonMapper.toJsonBytes(baseVO);			
		if(byteDataRequest != null){			
			reqEntities = new ArrayList<HttpEntity>();
			entity = new ByteArrayEntity(byteDataRequest);
			reqEntities.add(entity);
			httpService.postEntities(reqEntities);
		}
		return httpService;
	}
	
	public static HttpService buildHostTransactionRequest(Context context, HostRequest hostRequest, String url, String paymentType, CustomerDetailsVO customerDetailsVO, String merchantInvoice) throws ServiceCallException {
		HttpService httpService;
		HttpEntity entity = null;
		byte[] byteDataRequest;
		ArrayList<HttpEntity> reqEntities;		
		TransactionVO hostTransactionVO;
		SessionPreferences sessionPreferences;
		
		hostTransactionVO = new TransactionVO();		
		sessionPreferences = new SessionPreferences(context);
		// The user id is stored under the session key and the token under that id with "token"
		// appended; for example, id "u1" reads key "u1token".
		hostTransactionVO.setUserId(sessionPreferences.readPreference(sessionPreferences.sessionKey()));
		hostTransactionVO.setToken(sessionPreferences.readString(sessionPreferences.readPreference(sessionPreferences.sessionKey())+"token"));
		hostTransactionVO.setMerchantId(sessionPreferences.merchantId());
		
		// A missing fallback flag is set to "false" on the caller's own HostRequest, so the change
		// is still visible after this call returns.
		if(hostRequest.getIsFallbackTransaction() == null)
			hostRequest.setIsFallbackTransaction("false");
		hostTransactionVO.setPaymentType(paymentType);
		hostTransactionVO.setCustomerDetails(customerDetailsVO);
		hostTransactionVO.setHostRequest(hostRequest);
		hostTransactionVO.setMerchantRefInvoiceNo(merchantInvoice);

		httpService = new HttpService(url);
		httpService.addHeader(CONTENT_TYPE, JSON_CONTENT_TYPE);

		byteDataRequest = JsonMapper.toJsonBytes(hostTransactionVO);			
		if(byteDataRequest != null){
			reqEntities = new ArrayList<HttpEntity>();
			entity = new ByteArrayEntity(byteDataRequest);
			reqEntities.add(entity);
			httpService.postEntities(reqEntities);
		}
		return httpService;
	}	
	
	public static HttpService buildEmiTransactionRequest(Context context, HostRequest hostRequest, String url, String paymentType, CustomerDetailsVO customerDetailsVO, String merchantInvoice, AcquirerEmiDetailsVO acquirerDetails) throws ServiceCallException {
		HttpService httpService;
		HttpEntity entity = null;
		byte[] byteDataRequest;
		ArrayList<HttpEntity> reqEntities;		
		TransactionVO hostTransactionVO;
		SessionPreferences sessionPreferences;
		ArrayList<Object> transactionDetails;
		
		hostTransactionVO = new TransactionVO();		
		sessionPreferences = new SessionPreferences(context);
		// Same session lookup as buildHostTransactionRequest: the token key is the user id plus
		// "token".
		hostTransactionVO.setUserId(sessionPreferences.readPreference(sessionPreferences.sessionKey()));
		hostTransactionVO.setToken(sessionPreferences.readString(sessionPreferences.readPreference(sessionPreferences.sessionKey())+"token"));
		hostTransactionVO.setMerchantId(sessionPreferences.merchantId());
		
		if(hostRequest.getIsFallbackTransaction() == null)
			hostRequest.setIsFallbackTransaction("false");
		hostTransactionVO.setPaymentType(paymentType);
		hostTransactionVO.setCustomerDetails(customerDetailsVO);
		hostTransactionVO.setHostRequest(hostRequest);
		hostTransactionVO.setMerchantRefInvoiceNo(merchantInvoice);

		httpService = new HttpService(url);
		httpService.addHeader(CONTENT_TYPE, JSON_CONTENT_TYPE);

		// The body is a JSON array of exactly two elements, the transaction first and the acquirer
		// details second; swapping them changes the payload.
		transactionDetails = new ArrayList<Object>();
		transactionDetails.add(hostTransactionVO);
		transactionDetails.add(acquirerDetails);
		
		byteDataRequest = JsonMapper.toJsonBytes(transactionDetails);			
		if(byteDataRequest != null){
			reqEntities = new ArrayList<HttpEntity>();
			entity = new ByteArrayEntity(byteDataRequest);
			reqEntities.add(entity);
			httpService.postEntities(reqEntities);
		}
		return httpService;
	}
	
	public static HttpService buildTransactionRequest(TransactionVO hostTransactionVO, String url) throws ServiceCallException {
		HttpService httpService;
		HttpEntity entity = null;
		byte[] byteDataRequest;
		ArrayList<HttpEntity> reqEntities;		

		httpService = new HttpService(url);
		httpService.addHeader(CONTENT_TYPE, JSON_CONTENT_TYPE);

		byteDataRequest = JsonMapper.toJsonBytes(hostTransactionVO);			
		if(byteDataRequest != null){
			reqEntities = new ArrayList<HttpEntity>();
			entity = new ByteArrayEntity(byteDataRequest);
			reqEntities.add(entity);
			httpService.postEntities(reqEntities);
		}
		return httpService;
	}
	
	/**
	 * Builds and sends the same request as buildTransactionRequest.
	 */
	public static HttpService buildTransactionPostRequest(TransactionVO hostTransactionVO, String url) throws ServiceCallException {
		HttpService httpService;
		HttpEntity entity = null;
		byte[] byteDataRequest;
		ArrayList<HttpEntity> reqEntities;		

		httpService = new HttpService(url);
		httpService.addHeader(CONTENT_TYPE, JSON_CONTENT_TYPE);

		byteDataRequest = JsonMapper.toJsonBytes(hostTransactionVO);			
		if(byteDataRequest != null){
			reqEntities = new ArrayList<HttpEntity>();
			entity = new ByteArrayEntity(byteDataRequest);
			reqEntities.add(entity);
			httpService.postEntities(reqEntities);
		}
		return httpService;
	}

	public static HttpService buildSwipePinRequest(SwipePinAndSchemeVO swipePinAndSchemeVO, String url) throws ServiceCallException {
		HttpService httpService;
		HttpEntity entity;
		ArrayList<HttpEntity> reqEntities;
		byte[] byteDataRequest;

		httpService = new HttpService(url);
		httpService.addHeader(CONTENT_TYPE, JSON_CONTENT_TYPE);

		byteDataRequest = JsonMapper.toJsonBytes(swipePinAndSchemeVO);			
		if(byteDataRequest != null){			
			reqEntities = new ArrayList<HttpEntity>();
			entity = new ByteArrayEntity(byteDataRequest);
			reqEntities.add(entity);
			httpService.postEntities(reqEntities);
		}
		return httpService;
	}
	
	public static HttpService buildNotificationRequest(NotificationVO notificationVO, String url) throws ServiceCallException {
		HttpService httpService;
		HttpEntity entity;
		ArrayList<HttpEntity> reqEntities;
		byte[] byteDataRequest;

		httpService = new HttpService(url);
		httpService.addHeader(CONTENT_TYPE, JSON_CONTENT_TYPE);

		byteDataRequest = JsonMapper.toJsonBytes(notificationVO);			
		if(byteDataRequest != null){			
			reqEntities = new ArrayList<HttpEntity>();
			entity = new ByteArrayEntity(byteDataRequest);
			reqEntities.add(entity);
			httpService.postEntities(reqEntities);
		}
		return httpService;
	}
	
	public static HttpService buildFileRequest(FileRequestVO fileRequest, String url) throws ServiceCallException {
		HttpService httpService;
		HttpEntity entity;
		ArrayList<HttpEntity> reqEntities;
		byte[] byteDataRequest;

		httpService = new HttpService(url);
		httpService.addHeader(CONTENT_TYPE, JSON_CONTENT_TYPE);

		byteDataRequest = JsonMapper.toJsonBytes(fileRequest);			
		if(byteDataRequest != null){			
			reqEntities = new ArrayList<HttpEntity>();
			entity = new ByteArrayEntity(byteDataRequest);
			reqEntities.add(entity);
			httpService.postEntities(reqEntities);
		}
		return httpService;
	}
	public static HttpService buildBaseRequest(BaseVO requestVO, String url) throws ServiceCallException {
		HttpService httpService;
		HttpEntity entity;
		ArrayList<HttpEntity> reqEntities;
		byte[] byteDataRequest;

		httpService = new HttpService(url);
		httpService.addHeader(CONTENT_TYPE, JSON_CONTENT_TYPE);

		byteDataRequest = JsonMapper.toJsonBytes(requestVO);			
		if(byteDataRequest != null){			
			reqEntities = new ArrayList<HttpEntity>();
			entity = new ByteArrayEntity(byteDataRequest);
			reqEntities.add(entity);
			httpService.postEntities(reqEntities);
		}
		return httpService;
	}
	/**
	 * Same steps as buildBaseRequest, but reachable only inside this class.
	 */
	private static HttpService buildGenericRequest(BaseVO requestVO, String url) throws ServiceCallException {
		HttpService httpService;
		HttpEntity entity;
		ArrayList<HttpEntity> reqEntities;
		byte[] byteDataRequest;

		httpService = new HttpService(url);
		httpService.addHeader(CONTENT_TYPE, JSON_CONTENT_TYPE);

		byteDataRequest = JsonMapper.toJsonBytes(requestVO);			
		if(byteDataRequest != null){			
			reqEntities = new ArrayList<HttpEntity>();
			entity = new ByteArrayEntity(byteDataRequest);
			reqEntities.add(entity);
			httpService.postEntities(reqEntities);
		}
		return httpService;
	}	
	
	public static HttpService buildConfigFilesRequest(CFGFilesVO requestVO, String url) throws ServiceCallException {
		HttpService httpService;
		HttpEntity entity;
		ArrayList<HttpEntity> reqEntities;
		byte[] byteDataRequest;

		httpService = new HttpService(url);
		httpService.addHeader(CONTENT_TYPE, JSON_CONTENT_TYPE);

		byteDataRequest = JsonMapper.toJsonBytes(requestVO);			
		if(byteDataRequest != null){			
			reqEntities = new ArrayList<HttpEntity>();
			entity = new ByteArrayEntity(byteDataRequest);
			reqEntities.add(entity);
			httpService.postEntities(reqEntities);
		}
		return httpService;
	}	
	
	public static HttpService buildVoRequest(BaseVO requestVO, String url) throws ServiceCallException {
		HttpService httpService;
		HttpEntity entity;
		ArrayList<HttpEntity> reqEntities;
		byte[] byteDataRequest;

		httpService = new HttpService(url);
		httpService.addHeader(CONTENT_TYPE, JSON_CONTENT_TYPE);

		byteDataRequest = JsonMapper.toJsonBytes(requestVO);			
		if(byteDataRequest != null){			
			reqEntities = new ArrayList<HttpEntity>();
			entity = new ByteArrayEntity(byteDataRequest);
			reqEntities.add(entity);
			httpService.postEntities(reqEntities);
		}
		return httpService;
	}

}

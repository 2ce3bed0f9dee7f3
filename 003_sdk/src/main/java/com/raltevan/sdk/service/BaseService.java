/*
 * Sends one HTTP POST through Apache HttpClient and keeps the outcome on the instance. A caller
 * constructs it with the URL, adds headers with addHeader, calls postEntities with the body
 * entities, then reads getResponseCode and getResponse. postEntities builds the request, and
 * executeRequest sends it, records the status and body, and turns every failure into a
 * ServiceCallException with an ErrorCodeEnum message. executeRequest shuts the client down at the
 * end, so each instance serves a single request.
 */
package com.raltevan.sdk.service;

import android.util.Log;

import com.raltevan.sdk.enums.ErrorCodeEnum;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.util.UtilManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;

@SuppressWarnings("deprecation")
public final class BaseService {

	/**
	 * Null until a response with an entity arrives, and getResponse returns this same array.
	 */
	private byte[] responseBody;
	private String errorMessage;
	private int statusCode;
	private ArrayList<NameValuePair> formParams;
	/**
	 * Copied onto the request in insertion order. Adding the same name twice sends both headers,
	 * because addHeader on the request appends.
	 */
	private ArrayList<NameValuePair> headers;
	/**
	 * Created once per instance, and its connection manager is shut down after the first request.
	 */
	private DefaultHttpClient httpClient;
	private String url;
	/**
	 * Both timeouts are 90 seconds, so one call can block for up to a minute and a half while
	 * connecting and again while waiting between reads.
	 */
	public static final int SOCKET_TIMEOUT = 90000; // milliseconds
	public static final int CONNECTION_TIMEOUT = 90000; // milliseconds
	/**
	 * Name and value a caller can pass to addHeader for a JSON body.
	 */
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String JSON_CONTENT_TYPE = "application/json";

	private String getErrorMessage() {
		return errorMessage;
	}
	private void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public byte[] getResponse() {
		return responseBody;
	}
	public int getResponseCode() {
		return statusCode;
	}
	@SuppressWarnings("unused")
	private void setStatusCode(int responseCode) {
		this.statusCode = responseCode;
	}

	private void setResponseBody(byte[] responseBody) {
		this.responseBody = responseBody;
	}

	public BaseService(String url) {
		// Both timeouts go into the params before the client is built, so they apply to every
		// connection it opens.
		final HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		// Zero retries, and requests already sent are never resent, so the client never repeats a
		// failed POST on its own.
		final DefaultHttpRequestRetryHandler retryhandler = new DefaultHttpRequestRetryHandler(0, false);
		// The retry handler is set after construction but before any request, so the first request
		// already runs with it.
		this.httpClient = new DefaultHttpClient(params);
		this.httpClient.setHttpRequestRetryHandler(retryhandler);
		// The URL is only stored here. It is parsed when postEntities builds the HttpPost, so a
		// bad URL fails there.
		this.url = url;
		this.formParams = new ArrayList<NameValuePair>();
		this.headers = new ArrayList<NameValuePair>();
	}

	/**
	 * The byte parameter only gives this constructor a distinct signature; its setup matches the
	 * public constructor.
	 */
	private BaseService(String url, byte overloadMarker) {
		final HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		final DefaultHttpRequestRetryHandler retryhandler = new DefaultHttpRequestRetryHandler(0, false);
		this.httpClient = new DefaultHttpClient(params);
		this.httpClient.setHttpRequestRetryHandler(retryhandler);
		this.url = url;
		this.formParams = new ArrayList<NameValuePair>();
		this.headers = new ArrayList<NameValuePair>();
	}

	@SuppressWarnings("unused")
	private void addFormParam(String name, String value) {
		this.formParams.add(new BasicNameValuePair(name, value));
	}

	/**
	 * Headers must be added before postEntities runs. Once the request has run, the client is shut
	 * down and later headers are never sent.
	 */
	public void addHeader(String name, String value) {
		this.headers.add(new BasicNameValuePair(name, value));
	}

	@SuppressWarnings("unused")
	private void postWithAuth(final String userName, final String password, final ArrayList<HttpEntity> reqEntities) throws ServiceCallException {
		AuthScope authScope;
		UsernamePasswordCredentials usernamePasswordCredentials;
		BasicHttpContext localcontext;
		BasicScheme basicAuth;
		try {
			authScope = AuthScope.ANY;
			usernamePasswordCredentials = new UsernamePasswordCredentials(userName, password);
			// AuthScope.ANY makes these credentials apply to every host and port this client
			// contacts.
			httpClient.getCredentialsProvider().setCredentials(authScope, usernamePasswordCredentials);

			localcontext = new BasicHttpContext();
			basicAuth = new BasicScheme();
			localcontext.setAttribute("preemptive-auth", basicAuth);
			// The credentials are registered on this client's provider before the post, so the
			// client can answer the server's authentication challenge with them.
			postEntities(reqEntities);

		}  catch (NumberFormatException numberFormatException) {
			// NumberFormatException and IllegalArgumentException are reported as URL_IS_INVALID.
			// Other failures already leave postEntities as ServiceCallException.
			throw new ServiceCallException(ErrorCodeEnum.URL_IS_INVALID.toString());
		}catch (IllegalArgumentException illegalArgumentException) {
			throw new ServiceCallException(ErrorCodeEnum.URL_IS_INVALID.toString());
		}

	}
	private static void attachEntities(ArrayList<HttpEntity> reqEntities,
			HttpPost request) {
		Iterator<HttpEntity> entitiesIter = reqEntities.iterator();
		while (entitiesIter.hasNext()) {
			HttpEntity entity = entitiesIter.next();
			// Each setEntity replaces the previous body, so only the last entity in the list is
			// sent. The factory always passes exactly one.
			request.setEntity(entity);
		}
	}

	/**
	 * An empty list works, but a null list throws NullPointerException at isEmpty, and that
	 * exception is not caught here.
	 */
	public void postEntities(ArrayList<HttpEntity> reqEntities) throws ServiceCallException {
		HttpPost request;

		try {
			request = new HttpPost(url);
			Iterator<NameValuePair> headersIter = this.headers.iterator();
			while (headersIter.hasNext()) {
				NameValuePair header = headersIter.next();
				request.addHeader(header.getName(), header.getValue());
			}
			// An empty list sends the POST with headers only and no body.
			if (!reqEntities.isEmpty())
				attachEntities(reqEntities, request);

			// The url is passed separately only for the timing logs.
			executeRequest(request, url);

		} catch (IllegalArgumentException illegalArgumentException) {
			// Thrown by the HttpPost constructor when the URL cannot be parsed.
			illegalArgumentException.printStackTrace();
			throw new ServiceCallException(ErrorCodeEnum.URL_IS_INVALID.toString());
		}

	}

	private void executeRequest(HttpUriRequest request, String url) throws ServiceCallException {
		HttpResponse response;		
		InputStream instream;
		HttpEntity httpEntity;

		// Catch order matters. The timeout exceptions, InterruptedIOException and
		// ClientProtocolException are IOException subclasses, so they must precede the IOException
		// clause or it would absorb them.
		try {
			// Logged around execute with the URL and UtilManager.formatTime of the clock, so the
			// two lines bracket the network wait.
			Log.d("Before Request :", url + ":" + UtilManager.formatTime(System.currentTimeMillis()));
			response = httpClient.execute(request);
			// Any status, including 4xx and 5xx, returns normally; callers must check
			// getStatusCode themselves.
			statusCode = response.getStatusLine().getStatusCode();
			Log.d("After Response :", url + ":" + UtilManager.formatTime(System.currentTimeMillis()));
			// Without an entity, responseBody keeps its previous value, which is null on a fresh
			// instance.
			if ((httpEntity = response.getEntity()) != null) {
				// statusCode is already set by this point, so an error body from a 500 reply is
				// kept too.
				instream = httpEntity.getContent();
				// The whole body is buffered in memory before the stream is closed.
				responseBody = IOUtils.toByteArray(instream);
				// If reading the body throws, this close is skipped and the IOException clause
				// reports SERVICE_IO_EXCEPTION.
				instream.close();
			}			

		} catch (SocketTimeoutException socketTimeoutException) {
			// A timeout while waiting for data maps to the same code as a connect timeout.
			socketTimeoutException.printStackTrace();
			throw new ServiceCallException(ErrorCodeEnum.SERVER_CONNECTION_TIMEOUT_EXCEPTION.toString());
		} catch (ClientProtocolException clientProtocolException) {
			clientProtocolException.printStackTrace();
			throw new ServiceCallException(ErrorCodeEnum.CLIENT_PROTOCOL_EXCEPTION.toString());
		}catch (ConnectTimeoutException connectTimeoutException) {
			// ConnectTimeoutException extends InterruptedIOException, so this clause must stay
			// above the InterruptedIOException one.
			connectTimeoutException.printStackTrace();			
			throw new ServiceCallException(ErrorCodeEnum.SERVER_CONNECTION_TIMEOUT_EXCEPTION.toString());
		}catch (InterruptedIOException interruptedIOException) {
			interruptedIOException.printStackTrace();
			throw new ServiceCallException(ErrorCodeEnum.INTERRUPTED_IO_EXCEPTION.toString());	
		}catch (IOException ioException) {
			ioException.printStackTrace();
			throw new ServiceCallException(ErrorCodeEnum.SERVICE_IO_EXCEPTION.toString());	
		}catch (Exception exception) {
			// Any other failure, such as a runtime exception from the client, becomes
			// SERVICE_UNKNOWN_EXCEPTION, so no unchecked exception from the try leaves
			// executeRequest.
			exception.printStackTrace();
			throw new ServiceCallException(ErrorCodeEnum.SERVICE_UNKNOWN_EXCEPTION.toString());	
		}
		finally {
			// Runs after success and failure alike and shuts the connection manager down, so this
			// client is done after one request. Build a new HttpService per call, as the factory
			// does.
			this.httpClient.getConnectionManager().shutdown();
		}

	}
	private static HttpGet createGet(String url) {
		return new HttpGet(url);
	}

	/**
	 * Gives a client with default params, without the 90-second timeouts or the no-retry handler
	 * that the constructor sets.
	 */
	private static HttpClient createClient() {
		return new DefaultHttpClient();
	}
	private static String contentTypeHeader() {
		return CONTENT_TYPE;
	}

	private static String jsonContentType() {
		return JSON_CONTENT_TYPE;
	}

	/**
	 * A plain HttpPost without the stored headers. postEntities builds its own request instead.
	 */
	private static HttpPost createPost(String url) {
		return new HttpPost(url);
	}
}

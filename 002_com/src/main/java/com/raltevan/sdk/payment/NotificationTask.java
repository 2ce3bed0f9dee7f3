/*
 * Sends a charge slip notification request on a background thread and reports the result to a
 * Handler. run fills the user id, token and merchant id from CredentialStore into the
 * NotificationVO. It posts that VO as a JSON body to the notification path and turns the HTTP
 * status into a SUCCESS or FAIL message.
 */
package com.raltevan.sdk.payment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.raltevan.sdk.enums.ServiceResponseCodeEnum;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.vo.NotificationVO;

import java.util.ArrayList;

import org.apache.http.entity.ByteArrayEntity;

import unnamed.JsonMapper;
import unnamed.CredentialStore;
import unnamed.AppUtils;
import unnamed.HttpResponse;

/**
 * Runnable to perform charge slip notification in a long running thread.
 * <p>
 * This will do the network call and perform the operation
 * </p>
 */
public final class NotificationTask implements PaymentTransactionConstants, Runnable{

	public static final String NOTIFICATION_PATH = "/notification/smsAndEmail";
	private Context context;
	private Handler handler;
	private NotificationVO notification;
	private CredentialStore session;
	/**
	 * Created in run for each send, so the field holds the request from the most recent run.
	 */
	private HttpResponse request;

	/**
	 * Constructor to initialize the Context,Handler and Notification details
	 * 
	 * @param context
	 * @param handler
	 * @param notificationDetails
	 */
	public NotificationTask(Context context,Handler handler, NotificationVO notificationDetails) {
		// Only stores the arguments. The NotificationVO is changed later, in run, when credentials
		// are added to it.
		this.context = context;
		notification = notificationDetails;
		this.handler = handler;
		session = new CredentialStore(context);
	}

	/**
	 * Calls the Notification service.
	 * 
	 * <b>Response handling:</b>
	 * 		If gateway responds with success code then a success message is sent to the handler
	 * 		If gateway responds with failure code then the error message is sent to the handler
	 */
	@Override
	public void run() {
		try {
			
			notification.setUserId(session.getUserId(session.getUserKey()));
			notification.setToken(session.getToken(session.getUserId(session.getUserKey())+"token"));
			notification.setMerchantId(session.getMerchantId());
			request = new HttpResponse("https://gateway.example/mpaysdk/V1.2"+NOTIFICATION_PATH);
			request.addHeader("Content-Type", "application/json");
			// JSON body of the request
			byte[] requestBody = JsonMapper.toJsonBytes(notification);
			// When serialization returns null, no entity is attached and the request is sent with
			// no body.
			if(requestBody != null){
				ArrayList entities = new ArrayList();
				entities.add(new ByteArrayEntity(requestBody));
				request.setEntities(entities);
			}
			byte[] serviceResponse = request.execute();
			if(request.getStatusCode() == 200){
				handler.sendMessage(Message.obtain(handler, SUCCESS,"Charge slip successfully sent."));
			}else{
				// A 500 reply carries a gateway error body, which AppUtils parses into the failure
				// text.
				if(request.getStatusCode() == 500){
					handler.sendMessage(Message.obtain(handler, FAIL,AppUtils.getErrorMessage(serviceResponse)));
				}else{
					// Other statuses are mapped by name, so a 404 looks up
					// ServiceResponseCodeEnum.S404. A status with no matching constant makes
					// valueOf throw IllegalArgumentException, which this method does not catch.
					ServiceResponseCodeEnum serviceResponseCode = ServiceResponseCodeEnum.valueOf("S"+request.getStatusCode());
					handler.sendMessage(Message.obtain(handler, FAIL,serviceResponseCode.toString()));
				}
			}
		} catch (ServiceCallException requestException) {
				requestException.printStackTrace();
				// Request failures send FAIL with the exception message.
				handler.sendMessage(Message.obtain(handler, FAIL,requestException.getMessage()));
		}

	}

}

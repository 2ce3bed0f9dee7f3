/*
 * Receives connection-close events from the Newland device library for the payment SDK and keeps
 * the Handler given at construction; onEvent checks the event's success and failure state.
 */
package com.raltevan.sdk.newland.listener;

import android.os.Handler;

import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;

public class DeviceCloseListener implements DeviceEventListener<ConnectionCloseEvent>, PaymentTransactionConstants {
	/**
	 * Handler supplied by whoever creates this listener; onEvent receives its own handler argument
	 * separately.
	 */
	Handler qHandler; 
	
	
	public DeviceCloseListener(Handler _qHandler){
		this.qHandler=_qHandler;	
	}
	
	    public Handler getUIHandler() {
	        return null;
	    }
	 
	 @Override
	    public void onEvent(ConnectionCloseEvent event, Handler handler) {
	       event.isSuccess();
	       event.isFailed();
	    }
	
}

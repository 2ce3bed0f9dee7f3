package com.newland.mtype.event;

import android.os.Handler;

/**
 * Stand-in for the Newland ME3x SDK's listener of a device event.
 */
public interface DeviceEventListener<T extends DeviceEvent> {

	void onEvent(T event, Handler handler);

	Handler getUIHandler();
}

package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.Module;
import com.newland.mtype.event.DeviceEventListener;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Newland ME3x SDK's card reader module: waits for a card at the readers opened.
 */
public interface CardReader extends Module {

	void openCardReader(OpenCardType[] types, long timeout, TimeUnit unit, String message, CardRule rule,
			DeviceEventListener<OpenCardReaderEvent> listener);

	void cancelCardRead();
}

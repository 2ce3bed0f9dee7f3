package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.ModuleType;
import com.newland.mtype.event.AbstractProcessDeviceEvent;

/**
 * Stand-in for the Newland ME3x SDK's card reader event: the reader that took the card.
 */
public class OpenCardReaderEvent extends AbstractProcessDeviceEvent {

	private final ModuleType[] openedCardReaders;
	private final CardResultType cardResultType;

	public OpenCardReaderEvent(boolean success, boolean userCanceled, Throwable exception,
			ModuleType[] openedCardReaders, CardResultType cardResultType) {
		super(success, userCanceled, exception);
		this.openedCardReaders = openedCardReaders;
		this.cardResultType = cardResultType;
	}

	public ModuleType[] getOpenedCardReaders() {
		return openedCardReaders;
	}

	public CardResultType getCardResultType() {
		return cardResultType;
	}
}

package com.newland.mtype.module.common.pin;

import com.newland.mtype.Module;
import com.newland.mtype.event.DeviceEventListener;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Newland ME3x SDK's PIN pad module: PIN entry, the reader's public key, and loading of a DUKPT key envelope.
 */
public interface PinInput extends Module {

	PinInputEvent startStandardPinInput(WorkingKey key, PinManageType type, AccountInputType inputType, String acctHash,
			int maxLength, byte[] padding, boolean enter, String message, long timeout, TimeUnit unit);

	void startStandardPinInput(WorkingKey key, PinManageType type, AccountInputType inputType, String acctHash,
			int maxLength, byte[] padding, boolean enter, String message, long timeout, TimeUnit unit,
			DeviceEventListener<PinInputEvent> listener);

	PublicKey getPublicKey(LoadPKType type, int index);

	LoadDukptResultCode loadDukptKey(byte trackKsnIndex, byte emvKsnIndex, byte pinKsnIndex, byte[] envelope);
}

package com.newland.mtype.module.common.emv;

/**
 * Stand-in for the Newland ME3x SDK's listener of an EMV transaction.
 */
public interface EmvControllerListener {

	void onRequestSelectApplication(EmvTransController controller, EmvTransInfo info) throws Exception;

	void onRequestOnline(EmvTransController controller, EmvTransInfo info) throws Exception;

	void onRequestPinEntry(EmvTransController controller, EmvTransInfo info) throws Exception;

	void onRequestTransferConfirm(EmvTransController controller, EmvTransInfo info) throws Exception;

	void onError(EmvTransController controller, Exception exception);

	void onFallback(EmvTransInfo info) throws Exception;

	void onEmvFinished(boolean success, EmvTransInfo info) throws Exception;
}

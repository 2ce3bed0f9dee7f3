/*
 * Resolves each call at once against the simulated reader and hands back results only as callbacks
 * posted to the listener's Handler, so none of them runs until that Handler's looper does.
 * Connecting looks the reader up by address or device name. Amount, type and chosen application
 * are kept in fields that later ICC data and the issuer decision read. Timeouts, key index,
 * prompts, the context and the amount icon are ignored.
 */
package com.dspread.xpos;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import stubs.QposReader;

/**
 * Stand-in for the QPOS vendor SDK's service class: only the members the SDK calls. Behind it is
 * a simulated reader (stubs.QposReader) found by Bluetooth address or USB device name; it answers
 * through the listener's callbacks, posted on the Handler given to initListener, in the order a
 * reader does: connect, info, id, card check, amount, time, application choice, online request,
 * transaction result, PIN, disconnect.
 */
public class QPOSService {

	public enum CommunicationMode { BLUETOOTH, USB_OTG_CDC_ACM }

	public enum CardTradeMode { ONLY_SWIPE_CARD, UNALLOWED_LOW_TRADE }

	public enum EmvOption { START }

	public enum TransactionType { SALE, PREAUTH, CASHBACK, CASH }

	public enum DoTradeResult { NONE, ICC, NOT_ICC, BAD_SWIPE, MCR, NO_RESPONSE }

	public enum Error { CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_RESET, UNKNOWN, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT, INPUT_ZERO_VALUES, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, CRC_ERROR, COMM_ERROR, MAC_ERROR, CMD_TIMEOUT }

	public enum Display { CLEAR_DISPLAY_MSG, PLEASE_WAIT, REMOVE_CARD, TRY_ANOTHER_INTERFACE, PROCESSING, INPUT_PIN_ING, MAG_TO_ICC_TRADE }

	public enum TransactionResult { APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL, DEVICE_ERROR, CARD_NOT_SUPPORTED, MISSING_MANDATORY_DATA, CARD_BLOCKED_OR_NO_EMV_APPS, INVALID_ICC_DATA, FALLBACK }

	public enum UpdateInformationResult { }

	/** The SDK's listener interface: every callback a reader may make. */
	public interface QPOSServiceListener {
		void onAddKey(boolean b);
		void onBluetoothBoardStateResult(boolean b);
		void onBluetoothBondFailed();
		void onBluetoothBondTimeout();
		void onBluetoothBonded();
		void onBluetoothBonding();
		void onCbcMacResult(String s);
		void onConfirmAmountResult(boolean b);
		void onDeviceFound(android.bluetooth.BluetoothDevice bluetoothDevice);
		void onDoTradeResult(DoTradeResult doTradeResult, java.util.Hashtable<String, String> hashtable);
		void onEmvICCExceptionData(String s);
		void onEncryptData(String s);
		void onError(Error error);
		void onGetCardNoResult(String cardNo);
		void onGetInputAmountResult(boolean b, String s);
		void onGetPosComm(int i, String s, String s1);
		void onLcdShowCustomDisplay(boolean b);
		void onPinKey_TDES_Result(String s);
		void onQposDoGetTradeLogNum(String s);
		void onQposDoGetTradeLog(String s);
		void onQposDoTradeLog(boolean b);
		void onQposIdResult(java.util.Hashtable<String, String> hashtable);
		void onQposInfoResult(java.util.Hashtable<String, String> hashtable);
		void onQposIsCardExist(boolean b);
		void onQposKsnResult(java.util.Hashtable<String, String> hashtable);
		void onReadBusinessCardResult(boolean b, String s);
		void onRequestBatchData(String s);
		void onRequestCalculateMac(String s);
		void onRequestDeviceScanFinished();
		void onRequestDisplay(Display display);
		void onRequestFinalConfirm();
		void onRequestIsServerConnected();
		void onRequestNoQposDetected();
		void onRequestOnlineProcess(String s);
		void onRequestQposConnected();
		void onRequestQposDisconnected();
		void onRequestSelectEmvApp(java.util.ArrayList<String> arrayList);
		void onRequestSetAmount();
		void onRequestSetPin();
		void onRequestSignatureResult(byte[] bytes);
		void onRequestTime();
		void onRequestTransactionLog(String s);
		void onRequestTransactionResult(TransactionResult transactionResult);
		void onRequestUpdateKey(String s);
		void onRequestUpdateWorkKeyResult(UpdateInformationResult updateInformationResult);
		void onRequestWaitingUser();
		void onReturnApduResult(boolean b, String s, int i);
		void onReturnBatchSendAPDUResult(java.util.LinkedHashMap<Integer, String> linkedHashMap);
		void onReturnCustomConfigResult(boolean b, String s);
		void onReturnDownloadRsaPublicKey(java.util.HashMap<String, String> hashtable);
		void onReturnGetEMVListResult(String s);
		void onReturnGetPinResult(java.util.Hashtable<String, String> hashtable);
		void onReturnGetQuickEmvResult(boolean b);
		void onReturnNFCApduResult(boolean b, String s, int i);
		void onReturnPowerOffIccResult(boolean b);
		void onReturnPowerOffNFCResult(boolean b);
		void onReturnPowerOnIccResult(boolean b, String s, String s1, int i);
		void onReturnPowerOnNFCResult(boolean b, String s, String s1, int i);
		void onReturnReversalData(String s);
		void onReturnSetMasterKeyResult(boolean b);
		void onReturnSetSleepTimeResult(boolean b);
		void onReturnUpdateEMVRIDResult(boolean b);
		void onReturnUpdateEMVResult(boolean b);
		void onReturnUpdateIPEKResult(boolean b);
		void onReturniccCashBack(java.util.Hashtable<String, String> hashtable);
		void onSearchMifareCardResult(java.util.Hashtable<String, String> hashtable);
		void onSetBuzzerResult(boolean b);
		void onSetManagementKey(boolean b);
		void onSetParamsResult(boolean b, java.util.Hashtable<String, Object> hashtable);
		void onSetSleepModeTime(boolean b);
		void onUpdateMasterKeyResult(boolean b, java.util.Hashtable<String, String> hashtable);
		void onUpdatePosFirmwareResult(UpdateInformationResult updateInformationResult);
		void onWaitingforData(String s);
		void onWriteBusinessCardResult(boolean b);
	}

	private Handler handler;
	private QPOSServiceListener listener;
	private QposReader reader;
	private CardTradeMode tradeMode;
	private String amount, cashback, currency, application;
	private TransactionType type;

	public static QPOSService getInstance(CommunicationMode mode) {
		return new QPOSService();
	}

	public void setConext(Context context) {
	}

	public void initListener(Handler handler, QPOSServiceListener listener) {
		this.handler = handler;
		this.listener = listener;
	}

	public boolean connectBluetoothDevice(boolean autoConnect, int timeoutSeconds, String address) {
		return connect(QposReader.at(address));
	}

	public void openUsb(UsbDevice device) {
		connect(device == null ? null : QposReader.at(device.getDeviceName()));
	}

	private boolean connect(QposReader found) {
		reader = found;
		handler.post(found == null ? listener::onRequestNoQposDetected : listener::onRequestQposConnected);
		return found != null;
	}

	public boolean isQposPresent() {
		return reader != null;
	}

	public void getQposInfo() {
		Hashtable<String, String> info = reader.info();
		handler.post(() -> listener.onQposInfoResult(info));
	}

	public void getQposId() {
		Hashtable<String, String> id = reader.idInfo();
		handler.post(() -> listener.onQposIdResult(id));
	}

	public void setCardTradeMode(CardTradeMode mode) {
		tradeMode = mode;
	}

	public void doCheckCard() {
		handler.post(listener::onRequestWaitingUser);
		if (reader.card == null) {
			handler.post(() -> listener.onDoTradeResult(DoTradeResult.NONE, new Hashtable<String, String>()));
		} else if (reader.card.chip && tradeMode != CardTradeMode.ONLY_SWIPE_CARD) {
			handler.post(() -> listener.onDoTradeResult(DoTradeResult.ICC, new Hashtable<String, String>()));
		} else {
			Hashtable<String, String> tracks = reader.swipe();
			handler.post(() -> listener.onDoTradeResult(DoTradeResult.MCR, tracks));
		}
	}

	public void doEmvApp(EmvOption option) {
		application = null;
		handler.post(listener::onRequestSetAmount);
	}

	public void setAmountIcon(String icon) {
	}

	public void setAmount(String amount, String cashback, String currency, TransactionType type) {
		this.amount = amount;
		this.cashback = cashback;
		this.currency = currency;
		this.type = type;
		handler.post(listener::onRequestTime);
	}

	public void sendTime(String terminalTime) {
		List<String> applications = reader.card.applications;
		if (applications.size() > 1) {
			ArrayList<String> labels = new ArrayList<String>();
			for (String a : applications) {
				labels.add(a.substring(a.indexOf(':') + 1));
			}
			handler.post(() -> listener.onRequestSelectEmvApp(labels));
		} else {
			selectEmvApp(0);
		}
	}

	public void selectEmvApp(int position) {
		application = reader.card.applications.get(position);
		if (type == TransactionType.CASHBACK) {
			String usage = reader.usageData();
			handler.post(() -> listener.onEmvICCExceptionData(usage));
			if (!reader.allowsCashback()) {
				handler.post(() -> listener.onRequestTransactionResult(TransactionResult.DECLINED));
				return;
			}
		}
		String icc = reader.iccData(application, amount, cashback, currency, typeCode(), "ARQC");
		handler.post(() -> listener.onRequestOnlineProcess(icc));
	}

	public void isServerConnected(boolean connected) {
	}

	public void sendOnlineProcessResult(String hostIcc) {
		boolean approved = reader.issuerApproves(hostIcc, amount);
		String batch = reader.iccData(application, amount, cashback, currency, typeCode(), approved ? "TC" : "AAC");
		handler.post(() -> listener.onRequestBatchData(batch));
		handler.post(() -> listener.onRequestTransactionResult(approved ? TransactionResult.APPROVED : TransactionResult.DECLINED));
	}

	public boolean resetPosStatus() {
		application = null;
		return true;
	}

	public void getPin(int keyIndex, int mode, int maxLength, String prompt, String pan, String data, int timeoutSeconds) {
		Hashtable<String, String> pin = reader.pin();
		handler.post(() -> listener.onReturnGetPinResult(pin));
	}

	public void disconnectBT() {
		disconnect();
	}

	public void disconnectBT(String address) {
		disconnect();
	}

	public void closeUsb() {
		disconnect();
	}

	private void disconnect() {
		if (reader != null) {
			reader = null;
			handler.post(listener::onRequestQposDisconnected);
		}
	}

	public void onDestroy() {
	}

	private int typeCode() {
		return type == TransactionType.CASHBACK ? 0x09 : type == TransactionType.CASH ? 0x01 : type == TransactionType.PREAUTH ? 0x30 : 0x00;
	}
}

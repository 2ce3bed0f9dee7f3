package com.raltevan.sdk.payment;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.raltevan.sdk.enums.ErrorCodeEnum;
import com.raltevan.sdk.exception.DeviceException;
import com.raltevan.sdk.qpos.listener.QPOSListener;
import com.raltevan.sdk.usb.USBClass;
import com.raltevan.sdk.vo.AcquirerEmiDetailsVO;
import com.raltevan.sdk.vo.CustomerDetailsVO;
import com.raltevan.sdk.vo.NotificationVO;
import com.raltevan.sdk.vo.TransactionVO;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import unnamed.BluetoothConnection;

/**
 * The Class PaymentInitialization.
 * PaymentInitialization class is a entry point for initiating all payments and operations.
 */
public class PaymentInitialization {
	
	/** The context. */
	private Context context;
	
	/** The qpos listener. */
	private QPOSListener qposListener;
	
	/**
	 * Instantiates a new payment initialization.
	 *
	 * @param context the context
	 */
	public PaymentInitialization(Context context){
		// The same context is handed to every worker started by this object.
		this.context = context;				
	}
	
	/**
	 * Gets the qPOS listener.
	 *
	 * @return the qPOS listener
	 */
	public QPOSListener getQposListener() {
		// Holds the listener built by the most recent deviceType 2 call or by
		// isQPOSCardReaderAvailable. It is null before any such call, and each new call replaces
		// it.
		return qposListener;
	}
	
	/**
	 * Fetch emi bank list.
	 *
	 * @param handler the handler
	 */
	public void getEMIBankList(Handler handler){
	
		// Runs on a new thread, so this method returns before the list is fetched.
		EmiDetailsThread emiDetailsThread = new EmiDetailsThread(context,handler);
		Thread emiDetailsFetchThread = new Thread(emiDetailsThread);
		emiDetailsFetchThread.start();
	}
	
	/**
	 * Fetches the emi tenure list of the selected bank.
	 *
	 * @param handler the handler
	 * @param amount the amount
	 * @param acquirerEmiDetailsVO the acquirer emi details vo
	 */
	public void getSelectedBankEMITenureList(Handler handler,String amount,AcquirerEmiDetailsVO acquirerEmiDetailsVO){
		// Always true here. getEMIBankList uses the two-argument constructor instead.
		boolean isSelectedBank = true;
		EmiDetailsThread emiDetailsThread = new EmiDetailsThread(context,handler,amount,acquirerEmiDetailsVO,isSelectedBank);
		Thread emiDetailsFetchThread = new Thread(emiDetailsThread);
		emiDetailsFetchThread.start();
	}
	
	/**
	 * Initiate transaction.
	 *
	 * @param handler the handler
	 * @param deviceType the device type
	 * @param deviceAddress the device address
	 * @param amount the amount
	 * @param transactionType the transaction type
	 * @param paymentType the payment type
	 * @param customerMobileNo the customer mobile no
	 * @param latitude the latitude
	 * @param longitude the longitude
	 * @param merchantRefNo the merchant ref no
	 * @param cashBackAmount the cash back amount
	 * @throws RuntimeException the runtime exception
	 */
	public void initiateTransaction(Handler handler, int deviceType, String deviceAddress, String amount, String transactionType, String paymentType,
			String customerMobileNo, double latitude, double longitude,String merchantRefNo, String cashBackAmount) throws RuntimeException {

		// Device type 1 runs a PaymentThread on a new thread and returns at once. Type 2 builds a
		// QPOSListener on the calling thread. Any other value does nothing and raises no error.
		if (deviceType == 1) {
			PaymentThread pThread = new PaymentThread(context, handler, deviceAddress, amount, transactionType, paymentType,	setCustomerDetails(customerMobileNo, latitude, longitude), merchantRefNo, cashBackAmount);
			Thread thread = new Thread(pThread);
			thread.start();
		}
		// The listener is built synchronously and stored in qposListener, replacing any earlier
		// one.
		if (deviceType == 2) {
			qposListener = new QPOSListener(context, deviceAddress, handler,amount, transactionType, paymentType, setCustomerDetails(customerMobileNo, latitude, longitude), merchantRefNo, cashBackAmount);
		}
	}
	
	/**
	 * Initiate emi transaction.
	 *
	 * @param handler the handler
	 * @param deviceType the device type
	 * @param deviceAddress the device address
	 * @param amount the amount
	 * @param transactionType the transaction type
	 * @param paymentType the payment type
	 * @param customerMobileNo the customer mobile no
	 * @param latitude the latitude
	 * @param longitude the longitude
	 * @param merchantRefNo the merchant ref no
	 * @param cashBackAmount the cash back amount
	 * @param acquirerEmiDetailsVO the acquirer emi details vo
	 * @throws RuntimeException the runtime exception
	 */
	public void initiateTransaction(Handler handler, int deviceType, String deviceAddress, String amount, String transactionType, String paymentType,
			String customerMobileNo, double latitude, double longitude,String merchantRefNo, String cashBackAmount, AcquirerEmiDetailsVO acquirerEmiDetailsVO) throws RuntimeException {
		// Same dispatch as the plain overload, with the EMI details passed to whichever path runs.
		if (deviceType == 1) {
			PaymentThread pThread = new PaymentThread(context, handler, deviceAddress, amount, transactionType, paymentType,	setCustomerDetails(customerMobileNo, latitude, longitude), merchantRefNo, cashBackAmount, acquirerEmiDetailsVO);
			Thread thread = new Thread(pThread);
			thread.start();
		}
		// Replaces any listener stored by an earlier call.
		if (deviceType == 2) {
			qposListener = new QPOSListener(context, deviceAddress, handler,amount, transactionType, paymentType, setCustomerDetails(customerMobileNo, latitude, longitude), merchantRefNo, cashBackAmount, acquirerEmiDetailsVO);
		}

	}
	
	/**
	 * Initiate transaction.
	 *
	 * @param handler the handler
	 * @param deviceType the device type
	 * @param deviceAddress the device address
	 * @param amount the amount
	 * @param transactionType the transaction type
	 * @param paymentType the payment type
	 * @param customerMobileNo the customer mobile no
	 * @param latitude the latitude
	 * @param longitude the longitude
	 * @param merchantRefNo the merchant ref no
	 * @param cashBackAmount the cash back amount
	 * @param deviceConnectionType the device connection type
	 * @throws RuntimeException the runtime exception
	 */
	public void initiateTransaction(Handler handler, int deviceType, String deviceAddress, String amount, String transactionType, String paymentType,
			String customerMobileNo, double latitude, double longitude,String merchantRefNo, String cashBackAmount, int deviceConnectionType) throws RuntimeException {

		// deviceConnectionType only reaches the type 2 path. Type 1 builds the same PaymentThread
		// as the overload without it.
		if (deviceType == 1) {
			PaymentThread pThread = new PaymentThread(context, handler, deviceAddress, amount, transactionType, paymentType,	setCustomerDetails(customerMobileNo, latitude, longitude), merchantRefNo, cashBackAmount);
			Thread thread = new Thread(pThread);
			thread.start();
		}
		if (deviceType == 2) {
			qposListener = new QPOSListener(context,deviceConnectionType,deviceAddress, handler,amount, transactionType, paymentType, setCustomerDetails(customerMobileNo, latitude, longitude), merchantRefNo, cashBackAmount);
		}
	}
	
	/**
	 * Initiate emi transaction.
	 *
	 * @param handler the handler
	 * @param deviceType the device type
	 * @param deviceAddress the device address
	 * @param amount the amount
	 * @param transactionType the transaction type
	 * @param paymentType the payment type
	 * @param customerMobileNo the customer mobile no
	 * @param latitude the latitude
	 * @param longitude the longitude
	 * @param merchantRefNo the merchant ref no
	 * @param cashBackAmount the cash back amount
	 * @param acquirerEmiDetailsVO the acquirer emi details vo
	 * @param deviceConnectionType the device connection type
	 * @throws RuntimeException the runtime exception
	 */
	public void initiateTransaction(Handler handler, int deviceType, String deviceAddress, String amount, String transactionType, String paymentType,
			String customerMobileNo, double latitude, double longitude,String merchantRefNo, String cashBackAmount, AcquirerEmiDetailsVO acquirerEmiDetailsVO,int deviceConnectionType) throws RuntimeException {
		// As above with EMI details; deviceConnectionType again reaches only the QPOSListener.
		if (deviceType == 1) {
			PaymentThread pThread = new PaymentThread(context, handler, deviceAddress, amount, transactionType, paymentType,	setCustomerDetails(customerMobileNo, latitude, longitude), merchantRefNo, cashBackAmount, acquirerEmiDetailsVO);
			Thread thread = new Thread(pThread);
			thread.start();
		}
		if (deviceType == 2) {
			qposListener = new QPOSListener(context,deviceConnectionType,deviceAddress, handler,amount, transactionType, paymentType, setCustomerDetails(customerMobileNo, latitude, longitude), merchantRefNo, cashBackAmount, acquirerEmiDetailsVO);
		}

	}
	
	/**
	 * Initiate emi transaction with payment option code.
	 *
	 * @param handler the handler
	 * @param deviceType the device type
	 * @param deviceAddress the device address
	 * @param amount the amount
	 * @param transactionType the transaction type
	 * @param paymentType the payment type
	 * @param customerMobileNo the customer mobile no
	 * @param latitude the latitude
	 * @param longitude the longitude
	 * @param merchantRefNo the merchant ref no
	 * @param cashBackAmount the cash back amount
	 * @param paymentoptioncode the paymentoptioncode
	 * @param deviceConnectionType the device connection type
	 * @throws RuntimeException the runtime exception
	 */
	public void initiateEMITransactionWithPaymentOptionCode(Handler handler, int deviceType, String deviceAddress, String amount, String transactionType, String paymentType,
			String customerMobileNo, double latitude, double longitude,String merchantRefNo, String cashBackAmount,String paymentoptioncode,int deviceConnectionType
			) throws RuntimeException {
		
		// Only device type 2 is handled; for any other type this call does nothing.
		if (deviceType == 2) {
		
			// Always true, so every listener built here receives this flag along with the payment
			// option code.
			boolean isAPSupport = true;
			
			qposListener = new QPOSListener(context,deviceConnectionType,deviceAddress, handler,amount, transactionType,
					paymentType, setCustomerDetails(customerMobileNo, latitude, longitude), merchantRefNo, cashBackAmount,paymentoptioncode,isAPSupport);
		
		}
		
		
	}

	
	/**
	 * Sets the customer details.
	 *
	 * @param customerMobileNo the customer mobile no
	 * @param latitude the latitude
	 * @param longitude the longitude
	 * @return the customer details vo
	 */
	public CustomerDetailsVO setCustomerDetails(String customerMobileNo, double latitude, double longitude) {
		// Builds a fresh VO on each call and copies the values unchecked; a null mobile number is
		// stored as null.
		CustomerDetailsVO customerDetailsVO = new CustomerDetailsVO();
		customerDetailsVO.setMobile(customerMobileNo);
		customerDetailsVO.setLatitude(latitude);
		customerDetailsVO.setLongitude(longitude);
		return customerDetailsVO;
	}
	
	/**
	 * Card reader configuration.
	 *
	 * @param handler the handler
	 * @param deviceAddress the device address
	 * @throws RuntimeException the runtime exception
	 */
	public void cardReaderConfiguration(Handler handler,String deviceAddress) throws RuntimeException{		
		// Key loading runs on a new thread, so exceptions thrown inside it never reach this
		// caller.
		P2peKeyLoader miura = new P2peKeyLoader( context,handler,deviceAddress);
		Thread miuraThread = new Thread(miura);
		miuraThread.start();			
	}
	
	/**
	 * Initiate void transaction.
	 *
	 * @param handler the handler
	 * @param rrn the rrn
	 */
	public void initiateVoidTransaction(Handler handler,String rrn){
		// Runs on a new thread; rrn is passed through unchecked.
		VoidTransactionThread voidTransactionThread = new VoidTransactionThread(context,handler,rrn);
		Thread thread = new Thread(voidTransactionThread);
		thread.start();
	}
	
	/**
	 * Initiate void transaction.
	 *
	 * @param handler the handler
	 * @param rrn the rrn
	 * @param voidRefereanceNo the void refereance no
	 */
	public void initiateVoidTransaction(Handler handler,String rrn,String voidRefereanceNo){
		// Same as the two-argument form, also passing voidRefereanceNo through unchecked.
		VoidTransactionThread voidTransactionThread = new VoidTransactionThread(context,handler,rrn,voidRefereanceNo);
		Thread thread = new Thread(voidTransactionThread);
		thread.start();
	}
	
	/**
	 * Initiate refund transaction.
	 *
	 * @param handler the handler
	 * @param amount the amount
	 * @param rrn the rrn
	 */
	public void initiateRefundTransaction(Handler handler,String amount,String rrn){
		// Runs on a new thread; amount and rrn are passed through as given.
		RefundThread refundThread = new RefundThread(context,handler,amount,rrn);
		Thread thread = new Thread(refundThread);
		thread.start();
	}
	
	/**
	 * Initiate sale completion transaction.
	 *
	 * @param handler the handler
	 * @param amount the amount
	 * @param rrn the rrn
	 */
	public void initiateSaleCompletionTransaction(Handler handler,String amount,String rrn){
		// Runs on a new thread; amount and rrn are passed through as given.
		SaleCompletionThread saleCompletionThread = new SaleCompletionThread(context,handler,amount,rrn);
		Thread thread = new Thread(saleCompletionThread);
		thread.start();
	}
	
	/**
	 * Prints the receipt.
	 *
	 * @param recieptBytes the reciept bytes
	 * @param deviceAddress the device address
	 * @return true, if successful
	 * @throws DeviceException the device exception
	 */
	public boolean printReceipt(byte[] recieptBytes,String deviceAddress) throws DeviceException {
		// Returns false when no socket is obtained, and true once the bytes are written. An
		// IOException in this block is rethrown as a DeviceException carrying the
		// PRINTER_NOT_CONNECTED_EXCEPTION text. The socket is closed either way.
		OutputStream out = null;
		BluetoothSocket socket = null;
		try {
			BluetoothConnection bluetoothConnection = new BluetoothConnection(context, deviceAddress, true);
			socket = bluetoothConnection.connect();
			if (socket == null) {
				return false;
			} else
				out = socket.getOutputStream();

			// The whole array goes out in one write, so an empty array writes nothing and still
			// returns true.
			out.write(recieptBytes);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			throw new DeviceException(ErrorCodeEnum.PRINTER_NOT_CONNECTED_EXCEPTION.toString());
		} finally {
			try {
				if (socket != null)
					socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Connect evolute pride printer.
	 *
	 * @param deviceAddress the device address
	 * @param isSecureConnection the is secure connection
	 * @return the bluetooth socket
	 * @throws DeviceException the device exception
	 */
	public BluetoothSocket connectEvolutePridePrinter(String deviceAddress,boolean isSecureConnection) throws DeviceException {
		// Returns the socket from connect as it is. Unlike printReceipt, no null check is made
		// here, and closing the socket is left to the caller.
		BluetoothSocket socket;
		BluetoothConnection bluetoothConnection = new BluetoothConnection(context, deviceAddress, isSecureConnection);
		socket = bluetoothConnection.connect();
		return socket;
	}
	
	/**
	 * Initiate transaction details.
	 *
	 * @param handler the handler
	 * @param transactionVO the transaction vo
	 * @param customerSignatureBytes the customer signature bytes
	 * @throws RuntimeException the runtime exception
	 */
	public void initiateTransactionDetails(Handler handler,TransactionVO transactionVO,byte[] customerSignatureBytes) throws RuntimeException{
		// The signature array is handed over by reference, so the worker sees any later changes to
		// it.
		TransactionDetailsThread transactionDetailsThread = new TransactionDetailsThread(context,transactionVO,customerSignatureBytes,handler);
		Thread thread = new Thread(transactionDetailsThread);
		thread.start();
	}
	
	/**
	 * Fetches the transaction status.
	 *
	 * @param handler the handler
	 * @param transactionId the transaction id
	 * @param merchantRefNo the merchant ref no
	 * @throws RuntimeException the runtime exception
	 */
	public void getTransactionStatus(Handler handler,long transactionId,String merchantRefNo) throws RuntimeException{
		// Runs on a new thread; transactionId and merchantRefNo are passed through unchecked.
		TransactionStatusThread transactionStatusThread = new TransactionStatusThread(context,handler,transactionId,merchantRefNo);
		Thread thread = new Thread(transactionStatusThread);
		thread.start();
	}
	
	/**
	 * Send sms email.
	 *
	 * @param handler the handler
	 * @param transactionId the transaction id
	 * @param mobile the mobile
	 * @param emailId the email id
	 * @param paymentMode the payment mode
	 * @throws RuntimeException the runtime exception
	 */
	public void sendSMSEmail(Handler handler,long transactionId,String mobile,String emailId,String paymentMode) throws RuntimeException{
		// Fills the notification from the four values as given; mobile or email may be null, since
		// no check is made.
		NotificationVO notificationVO = new NotificationVO();
		notificationVO.setMobileNumber(mobile);
		notificationVO.setEmailId(emailId);
		notificationVO.setTransactionId(transactionId);
		notificationVO.setPaymentMode(paymentMode);
		SmsEmailThread smsEmailThread = new SmsEmailThread(context, handler, notificationVO);
		Thread thread = new Thread(smsEmailThread);
		thread.start();
	}
	
	/**
	 * Returns the List of USB Device connected to device.
	 *
	 * @return Device List
	 */
	
	public ArrayList<String> getUSBDeviceList(){
		// A fresh USBClass is made on every call, and its list is returned unchanged.
		USBClass usbClass = new USBClass();
		ArrayList<String> deviceList = usbClass.GetUSBDevices(context);
		return deviceList;				
	}
	
	/**
	 * Checks if is qPOS card reader available.
	 *
	 * @param handler the handler
	 * @param deviceCommunicationType the device communication type
	 * @param deviceAddress the device address
	 */
	public void isQPOSCardReaderAvailable(Handler handler,int deviceCommunicationType,String deviceAddress) {
		// Any exception while building the listener is printed and swallowed, so the caller sees
		// no failure and qposListener keeps its earlier value.
		try {
			qposListener = new QPOSListener(context, deviceCommunicationType, deviceAddress, handler);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
}

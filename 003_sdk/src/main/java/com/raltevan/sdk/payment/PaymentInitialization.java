package com.raltevan.sdk.payment;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import com.raltevan.sdk.bluetooth.BluetoothConnection;
import com.raltevan.sdk.enums.ErrorCodeEnum;
import com.raltevan.sdk.exception.DeviceException;
import com.raltevan.sdk.interfaces.DeviceCommunicationMode;
import com.raltevan.sdk.newland.listener.NewLandListener;
import com.raltevan.sdk.qpos.listener.QPOSListener;
import com.raltevan.sdk.usb.USBClass;
import com.raltevan.sdk.vo.AcquirerEmiDetailsVO;
import com.raltevan.sdk.vo.CustomerDetailsVO;
import com.raltevan.sdk.vo.NotificationVO;
import com.raltevan.sdk.vo.TransactionVO;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * This class is used to initialize the device 
 * 
 *
 */

public class PaymentInitialization{
	/**
	 * Holds the most recent QPOS listener created by this instance. Each QPOS call below replaces
	 * it, and it stays null until one of them has run.
	 */
	private QPOSListener qposListener;
	
	private	Context							context; 
	
	public PaymentInitialization(	Context _context){
		context=_context;
	}
	
	/**
	 * Returns null until a QPOS transaction, availability check or serial number request has been
	 * started on this instance.
	 */
	public QPOSListener getQposListener() {
		return qposListener;
	}
	
	
	/**
	* this method is used to EMI Available Bank
	* 
	* @param Handler
	*        this is the Handler class object
	*/
	public void getEMIBankList(Handler handler) {
		// Returns at once. A new thread is started on every call, so repeated calls run
		// concurrently, and results reach the app only through the handler.
		EMITransaction detailsThread=new EMITransaction(context,handler);
		Thread thread = new Thread(detailsThread);
	    thread.start();

}
	
	/**
	 * this method is used to get the tenure Based on SelectedBank
	 * 
	 * @param transactionAmount:
	 *            The payment amount
	 * 
	 * @param AcquirerEmiDetailsVO:
	 *            this is the object contents the bank details selected from
	 *            the list of AvailableBank
	 */

	public void getSelectedBankEMITenureList(Handler handler,
			String transactionAmount, AcquirerEmiDetailsVO acquirerDetails) {
		// Uses the same runnable class as getEMIBankList, but built with the amount, the chosen
		// bank and a true flag. Each call runs on its own new thread.
		EMITransaction detailsThread = new EMITransaction(context, handler,
				transactionAmount, acquirerDetails, true);
		Thread thread = new Thread(detailsThread);
		thread.start();
	 	 
	}
	
	/**
	* this method is used to initiate the payment transaction 

	* @param Handler
	*        This parameter is used to set the response from the SDK to the Application
	* 
	* @param deviceType
	* 		 This parameter represents SDK device type
	* 
	* @param address
	* 		 This parameter represents Address of the SDK device, 
	* 
	* @param paymentAmount 
	* 		This parameter represents the payment amount 
	* 
	* @param transactionType 
	* 		This parameter is used to set the transaction type
	* 
	* @param paymentMode
	* 		This parameter is used to choose the payment mode, 
	* 
	* @param customerMobileNo
	* 		This parameter represents mobile number of the customer 
	* 
	* @param latitude
	* 		This parameter represents the latitude of the device 
	* 
	* @param longitude 
	* 		This	parameter represents the longitude of the device
	* 
	* @param merchantRefNo 
	* 		This parameter is used to set the merchant reference no
	* 
	* @param cashBackAmount 
	* 		This parameter is used to set the CashBack amount
	* 
	* @throws RuntimeException
	*/
	public void initiateTransaction(Handler handler, int deviceType,String address,String paymentAmount,String transactionType,String paymentMode,String customerMobileNo,double latitude,double longitude,String merchantRefNo,String cashBackAmount) throws RuntimeException{
		
		//Run the payment process thread
		if(deviceType==1) {
			// deviceType 1 runs the payment on a new background thread; 2 creates a QPOS listener
			// and keeps it in qposListener; 3 creates a Newland listener that is not kept. Any
			// other value does nothing and raises no error. At most one branch runs because the
			// values are exclusive.
			PaymentProcessThread pThread = new PaymentProcessThread( context, handler, address, paymentAmount, transactionType, paymentMode, setCustomerDetails(customerMobileNo, latitude, longitude), merchantRefNo, cashBackAmount);
			Thread thread = new Thread(pThread);
			thread.start();
		} 
		 
		//Initialize QPOS device
		if(deviceType==2) {
			qposListener = new QPOSListener(context,address, handler, paymentAmount, transactionType, paymentMode, setCustomerDetails(customerMobileNo, latitude, longitude),merchantRefNo,cashBackAmount);
		}
		// Intialize Newland device 
		
		if(deviceType==3){
		 new NewLandListener( context, address, handler, paymentAmount, transactionType, paymentMode, setCustomerDetails(customerMobileNo, latitude, longitude),merchantRefNo,null,cashBackAmount);
		}
	}
	
	/**
	* this method is used to initiate the payment transaction 

	* @param Handler
	*        This parameter is used to set the response from the SDK to the Application
	* 
	* @param deviceType
	* 		 This parameter represents SDK device type
	* 
	* @param address
	* 		 This parameter represents Address of the SDK device, 
	* 
	* @param paymentAmount 
	* 		This parameter represents the payment amount 
	* 
	* @param transactionType 
	* 		This parameter is used to set the transaction type
	* 
	* @param paymentMode
	* 		This parameter is used to choose the payment mode, 
	* 
	* @param customerMobileNo
	* 		This parameter represents mobile number of the customer 
	* 
	* @param latitude
	* 		This parameter represents the latitude of the device 
	* 
	* @param longitude 
	* 		This	parameter represents the longitude of the device
	* 
	* @param merchantRefNo 
	* 		This parameter is used to set the merchant reference no
	* 
	* @param cashBackAmount 
	* 		This parameter is used to set the CashBack amount
	* 
	*@param AcquirerEmiDetailsVO
	*		This parameter is used to pass EMI payment details
	* 
	* @throws RuntimeException
	*/
	public void initiateTransaction(Handler handler, int deviceType,String address,String paymentAmount,String transactionType,String paymentMode,String customerMobileNo,double latitude,double longitude,String merchantRefNo,String cashBackAmount,AcquirerEmiDetailsVO acquirerEmiDetailsVO) throws RuntimeException{
		
		//Run the payment process thread
		if(deviceType==1) {
			// Same dispatch as the overload without EMI details. The EMI details reach the
			// deviceType 1, 2 and 3 paths.
			PaymentProcessThread pThread = new PaymentProcessThread( context, handler, address, paymentAmount, transactionType, paymentMode, setCustomerDetails(customerMobileNo, latitude, longitude), merchantRefNo, cashBackAmount,acquirerEmiDetailsVO);
			Thread thread = new Thread(pThread);
			thread.start();
		}
		//Initialize QPOS device
		if(deviceType==2) {
			qposListener = new QPOSListener(context,address, handler, paymentAmount, transactionType, paymentMode, setCustomerDetails(customerMobileNo, latitude, longitude),merchantRefNo,cashBackAmount,acquirerEmiDetailsVO);
		}
		
		// Intialize Newland device 
				
		if(deviceType==3){
	    	 new NewLandListener( context, DeviceCommunicationMode.BLUETOOTHCOMMUNICATION, address, handler, paymentAmount, transactionType, paymentMode, setCustomerDetails(customerMobileNo, latitude, longitude),merchantRefNo,cashBackAmount,acquirerEmiDetailsVO);
		}
	}
	/**
	* this method is used to initiate the payment transaction 

	* @param Handler
	*        This parameter is used to set the response from the SDK to the Application
	* 
	* @param deviceType
	* 		 This parameter represents SDK device type
	* 
	* @param address
	* 		 This parameter represents Address of the SDK device, 
	* 
	* @param paymentAmount 
	* 		This parameter represents the payment amount 
	* 
	* @param transactionType 
	* 		This parameter is used to set the transaction type
	* 
	* @param paymentMode
	* 		This parameter is used to choose the payment mode, 
	* 
	* @param customerMobileNo
	* 		This parameter represents mobile number of the customer 
	* 
	* @param latitude
	* 		This parameter represents the latitude of the device 
	* 
	* @param longitude 
	* 		This	parameter represents the longitude of the device
	* 
	* @param merchantRefNo 
	* 		This parameter is used to set the merchant reference no
	* 
	* @param cashBackAmount 
	* 		This parameter is used to set the CashBack amount
	* 
	*@param communication mode
	*		This parameter is used to pass DeviceCommunicationMode
	*		representing either device connect via USB or Bluetooth
	* 		for Newland this parameter blank.
	* @throws RuntimeException
	*/
	public void initiateTransaction(Handler handler, int deviceType,String address,String paymentAmount,String transactionType,String paymentMode,String customerMobileNo,double latitude,double longitude,String merchantRefNo,String cashBackAmount,int deviceCommunicationMode) throws RuntimeException{
	
		//Run the payment process thread
		if(deviceType==1) {
			// deviceCommunicationMode is passed only to the QPOS listener. The deviceType 1 and 3
			// paths ignore it.
			PaymentProcessThread pThread = new PaymentProcessThread( context, handler, address, paymentAmount, transactionType, paymentMode, setCustomerDetails(customerMobileNo, latitude, longitude), merchantRefNo, cashBackAmount);
			Thread thread = new Thread(pThread);
			thread.start();
		}
		//Initialize QPOS device
		
		if(deviceType==2) {	
			qposListener = new QPOSListener(context, deviceCommunicationMode, address,handler, paymentAmount, transactionType, paymentMode, setCustomerDetails(customerMobileNo, latitude, longitude),merchantRefNo,cashBackAmount);
		}
		
		// Intialize Newland device 
	 	if(deviceType==3){
	    	 new NewLandListener( context, address, handler, paymentAmount, transactionType, paymentMode, setCustomerDetails(customerMobileNo, latitude, longitude),merchantRefNo,null,cashBackAmount);
		}
	}
	
	
	/**
	* this method is used to initiate the payment transaction 

	* @param Handler
	*        This parameter is used to set the response from the SDK to the Application
	* 
	* @param deviceType
	* 		 This parameter represents SDK device type
	* 
	* @param address
	* 		 This parameter represents Address of the SDK device, 
	* 
	* @param paymentAmount 
	* 		This parameter represents the payment amount 
	* 
	* @param transactionType 
	* 		This parameter is used to set the transaction type
	* 
	* @param paymentMode
	* 		This parameter is used to choose the payment mode, 
	* 
	* @param customerMobileNo
	* 		This parameter represents mobile number of the customer 
	* 
	* @param latitude
	* 		This parameter represents the latitude of the device 
	* 
	* @param longitude 
	* 		This	parameter represents the longitude of the device
	* 
	* @param merchantRefNo 
	* 		This parameter is used to set the merchant reference no
	* 
	* @param cashBackAmount 
	* 		This parameter is used to set the CashBack amount
	* 
	*@param AcquirerEmiDetailsVO
	*		This parameter is used to pass EMI payment details
	*
	*@param communication mode
	*		This parameter is used to pass DeviceCommunicationMode
	*		representing either device connect via USB or Bluetooth
	* @throws RuntimeException
	*/
	public void initiateTransaction(Handler handler, int deviceType,String address,String paymentAmount,String transactionType,String paymentMode,String customerMobileNo,double latitude,double longitude,String merchantRefNo,String cashBackAmount,AcquirerEmiDetailsVO acquirerEmiDetailsVO,int deviceCommunicationMode) throws RuntimeException{
		
		//Run the payment process thread
		if(deviceType==1) {
			// Both the EMI details and deviceCommunicationMode go to QPOS and Newland. The
			// deviceType 1 thread receives the EMI details but not the communication mode.
			PaymentProcessThread pThread = new PaymentProcessThread( context, handler, address, paymentAmount, transactionType, paymentMode, setCustomerDetails(customerMobileNo, latitude, longitude), merchantRefNo, cashBackAmount,acquirerEmiDetailsVO);
			Thread thread = new Thread(pThread);
			thread.start();
		}
		//Initialize QPOS device
		if(deviceType==2) {
			qposListener = new QPOSListener(context, deviceCommunicationMode, address,handler, paymentAmount, transactionType, paymentMode, setCustomerDetails(customerMobileNo, latitude, longitude),merchantRefNo,cashBackAmount,acquirerEmiDetailsVO);
		}
				
		if(deviceType==3){
			
			// Intialize Newland device 
		
	    	 new NewLandListener( context, deviceCommunicationMode,address, handler, paymentAmount, transactionType, paymentMode, setCustomerDetails(customerMobileNo, latitude, longitude),merchantRefNo,cashBackAmount,acquirerEmiDetailsVO);
		}
	}
	
	/**
	 * Only deviceTypes 2 and 3 are handled here; deviceType 1 or any other value returns without
	 * starting anything. The payment option code travels with a true flag into both listener
	 * constructors.
	 */
	public void initiateEMITransactionWithPaymentOptionCode(Handler handler, int deviceType,String address,String paymentAmount,String transactionType,String paymentMode,String customerMobileNo,double latitude,double longitude,String merchantRefNo,String cashBackAmount,String paymentOptionCode,int deviceCommunicationMode) throws RuntimeException{
		//Initialize QPOS device
		if(deviceType==2) {
			qposListener = new QPOSListener(context, deviceCommunicationMode, address,handler, paymentAmount, transactionType, paymentMode, setCustomerDetails(customerMobileNo, latitude, longitude),merchantRefNo,cashBackAmount,paymentOptionCode,true);
		}
		
		if(deviceType==3){
			
			// Intialize Newland device 
	    	new NewLandListener( context, deviceCommunicationMode,address, handler, paymentAmount, transactionType, paymentMode, setCustomerDetails(customerMobileNo, latitude, longitude),merchantRefNo,cashBackAmount,paymentOptionCode,true);
		}
	}
	/**
	 * this method is used to initiate Customer Details
	 * 
	 * @param customerMobileNo
	 *            This parameter represents mobile number of the customer
	 * 
	 * @param latitude
	 *            This parameter represents the latitude of the device
	 * 
	 * @param longitude
	 *            This parameter represents the longitude of the device
	 */
	public CustomerDetailsVO setCustomerDetails(String customerMobileNo,double latitude,double longitude){
		
		// A fresh CustomerDetailsVO is built on every call, so each transaction gets its own copy
		// of the mobile number and coordinates.
		CustomerDetailsVO customerDetails = new CustomerDetailsVO();
		
		customerDetails.setMobile(customerMobileNo);
		customerDetails.setLatitude(latitude);
		customerDetails.setLongitude(longitude);

		 return customerDetails;
	 	 
	}
	/**
	* this method is used to Card Reader Configuration
	* 
	* @param  Handler
	*   	  This is the Handler class object
	* @param deviceAddress
	* 	      This parameter is the address of the card reader
	* @throws RuntimeException
	*/
	public void cardReaderConfiguration(Handler handler, String deviceAddress) throws RuntimeException{
		// Starts the configuration on a new thread and returns at once. Progress is reported
		// through the handler.
		MiuraConnectionThread  miura=new MiuraConnectionThread(context,handler,deviceAddress);
		Thread miuraThread = new Thread(miura);
		miuraThread.start();
	}
	 
	
	/**
	 * this method is to void transaction
	 * 
	 * @param _rrn
	 *            this parameter is using to get void transaction
	 */
	public void initiateVoidTransaction(Handler handler, String _rrn) {

		// This overload sets no void reference number, so the request goes out with
		// voidReferanceNo left null.
		VoidTransactionThread transactionThread = new VoidTransactionThread(context, handler, _rrn);
		Thread thread = new Thread(transactionThread);
		thread.start();

	}

	/**
	 * this method is to void transaction
	 * 
	 * @param _rrn
	 *            this parameter is using to get void
	 *            transaction
	 * @param String
	 *            voidRefereanceNo, this is using to void transaction
	 */
	public void initiateVoidTransaction(Handler handler, String _rrn, String voidRefereanceNo) {

		VoidTransactionThread transactionThread = new VoidTransactionThread(context, handler, _rrn, voidRefereanceNo);
		Thread thread = new Thread(transactionThread);
		thread.start();

	}

	/**
	 * this method is to Refund transaction
	 * 
	 * @param transactionAmount
	 *            This parameter is the amount to refund
	 * @param _rrn
	 *            this parameter is using to get refund transaction
	 */
	public void initiateRefundTransaction(Handler handler, String transactionAmount, String _rrn) {

		// Refund runs on a new thread; the amount and rrn are passed through as given, with no
		// parsing or checks here.
		RefundTransactionThread transactionThread = new RefundTransactionThread(context, handler, transactionAmount, _rrn);
		Thread thread = new Thread(transactionThread);
		thread.start();

	}
	/**
	 * this method is to SaleCompletion transaction
	 * 
	 * @param amount
	 *            This parameter is using to get sale completion

	 * @param rrn
	 *            this parameter is using to get the sale completion transaction
	 */
	public void initiateSaleCompletionTransaction(Handler handler,String amount, String rrn) {

		// Sale completion runs on a new thread with the amount and rrn as given; the outcome
		// arrives through the handler.
		SaleCompletionTransactionThread transactionThread = new SaleCompletionTransactionThread(context, handler,amount,rrn);
		Thread thread = new Thread(transactionThread);
		thread.start();

	}

	/**
	 * this method is to print the receipt
	 * 
	 * @param _receiptData
	 *            This parameter is using to set the receipt
	 * @param _deviceAddress
	 *            This parameter is using for print the receipt
	 * @throws DeviceException
	 */
	public boolean printReceipt(byte[] _receiptData,String _deviceAddress)throws DeviceException{
		
		BluetoothSocket socket=null;
		
		BluetoothConnection connection=null;
		
		try{
			 // Unlike the transaction methods, this runs on the calling thread and blocks while
			 // the Bluetooth connection is made. The true argument requests a secure connection.
			 connection=new BluetoothConnection(context, _deviceAddress, true);
			
			 socket=connection.connect();
			
			// A null socket from connect means no printer link, reported as false rather than as
			// an exception.
			if(socket!=null){
					
			OutputStream outputStream = socket.getOutputStream();
			
			outputStream.write(_receiptData);
			
			return true;
			}else{
				
				return false;
			}
		 }catch (IOException e) {
			e.printStackTrace();
			throw new DeviceException(ErrorCodeEnum.PRINTER_NOT_CONNECTED_EXCEPTION.toString());
		 }finally{
			// the printer link is closed once the receipt is written, or the write failed
			try {
				if(socket!=null)
					socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		 }
		 
		
	}
	/**
	 * this method is to connect to the printer
	 * 
	 * @param _deviceAddress
	 *            This parameter is the address of the printer
	 * @param isSecure
	 *            This parameter selects a secure Bluetooth connection
	 * @throws DeviceException
	 */
	public BluetoothSocket connectEvolutePridePrinter(String _deviceAddress,boolean isSecure)throws DeviceException{
		
		BluetoothSocket socket=null;
		
		BluetoothConnection connection=null;
		
		
		
			 // Blocks on the calling thread. The socket is returned exactly as connect() gives it,
			 // which may be null, and the caller then owns it.
			 connection=new BluetoothConnection(context, _deviceAddress, isSecure);
			
			 socket=connection.connect();
		
		return socket;	
		
	}
	
	
	/**
	* This method used to send the transaction details
	* 
	* @param Handler : this parameter used to connect UI
	* @param TransactionVO: this parameter used pass the transactions details to server
	* @param customerSignature : this parameter used to add Customer signature to host
	* @throws RuntimeException
	*/
	
	public void initiateTransactionDetails(Handler _handler,TransactionVO transactionDetails,byte[] customerSignature) throws RuntimeException{
		// Sends the transaction details and optional signature bytes on a new thread. The method
		// returns before the upload finishes.
		TransactionDetailsThread detailsThread=new TransactionDetailsThread(context, transactionDetails,customerSignature,_handler);
		Thread thread = new Thread(detailsThread);
	    thread.start();
	}
	
/**
	* this method used to get the Transaction status details
	* 
	* @param Handler : this parameter used to connect UI
	* @param paymentTransactionID: this parameter used to get transaction details based on the transaction id
	* @param merchantReferenceNumber: this parameter used to get transaction details based on MerchantRefNo
	* @throws RuntimeException
	*/
	
	public void getTransactionStatus(Handler _handler,long paymentTransactionID,String merchantReferenceNumber) throws RuntimeException{
		// The status lookup runs on a new thread with both the transaction id and the merchant
		// reference passed through unchanged.
		TransactionStatus detailsThread=new TransactionStatus(context,_handler,paymentTransactionID,merchantReferenceNumber);
		Thread thread = new Thread(detailsThread);
	    thread.start();
		  
	}
	
	
public void sendSMSEmail(Handler handler, long transactionId, String mobileNumber, String emailId, String paymentMode) throws RuntimeException {
		
		
		// Builds the notification payload from the arguments as given. Mobile, email, transaction
		// id and payment mode are all copied in before the thread starts.
		NotificationVO notificationVO = new NotificationVO();
		
		notificationVO.setMobileNumber(mobileNumber);
		
		notificationVO.setEmailId(emailId);
		
		notificationVO.setTransactionId(transactionId);
		
		notificationVO.setPaymentMode(paymentMode);
		SMSEmailThread smsEmailThread = new SMSEmailThread(context, handler, notificationVO);
		
		Thread emailThread = new Thread(smsEmailThread);
		
		emailThread.start();
		
 }


/**
 * This method used to find USB device list
 * 
 *
 */
public  ArrayList<String> getUSBDeviceList() {
		
		// Runs synchronously on the caller's thread, unlike most methods in this class.
		USBClass devices=new USBClass();
		ArrayList<String> deviceList = devices.GetUSBDevices(context);
		return deviceList;
}
	
	
	
public void isQPOSCardReaderAvailable(Handler handler,int requestCode,String deviceAddress) {
		
		try {
	 	// Any exception from the constructor is printed and swallowed, so the caller gets no
	 	// failure signal. When it throws, the assignment does not happen and qposListener keeps
	 	// its previous value.
	 	qposListener = new QPOSListener(context,requestCode, deviceAddress,handler);
	
		}catch (Exception e) {
			e.printStackTrace();
		} 
	
}

/**
 * this method is used to get the Device Serial Number.
 * 
 * @param handler handler class object
 * @param deviceType device type
 * @param requestCode communication mode either bluetooth or usb
 * @param deviceAddress either bluetooth mac address for bluetooth device or device path for USB
 */
public void getDeviceeserialNumber(Handler handler,int deviceType ,int requestCode, String deviceAddress) {
	
	try{
		// deviceType is not read; this always creates a QPOS listener. Exceptions are printed and
		// swallowed, leaving qposListener unchanged.
		qposListener=new QPOSListener(context,requestCode, deviceAddress, handler, true);
		
	}catch(Exception e){
		e.printStackTrace();
	}
}

}

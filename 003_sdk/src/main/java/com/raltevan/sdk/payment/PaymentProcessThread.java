package com.raltevan.sdk.payment;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.raltevan.sdk.bluetooth.BluetoothConnection;
import com.raltevan.sdk.enums.ErrorCodeEnum;
import com.raltevan.sdk.enums.ResponseCodeEnum;
import com.raltevan.sdk.exception.DeviceException;
import com.raltevan.sdk.exception.MiuraException;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.miura.emv.EmvTags;
import com.raltevan.sdk.miura.emv.tlv.BerTlv;
import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.miura.request.HostRequest;
import com.raltevan.sdk.miura.response.ResponseManager;
import com.raltevan.sdk.service.BaseService;
import com.raltevan.sdk.service.ServiceInitiation;
import com.raltevan.sdk.util.CardReaderUtility;
import com.raltevan.sdk.util.ObjectMapperUtil;
import com.raltevan.sdk.util.SharedPreferenceDataUtil;
import com.raltevan.sdk.util.UtilManager;
import com.raltevan.sdk.vo.AcquirerEmiDetailsVO;
import com.raltevan.sdk.vo.BaseVO;
import com.raltevan.sdk.vo.CustomerDetailsVO;
import com.raltevan.sdk.vo.HostResponse;
import com.raltevan.sdk.vo.SwipePinAndSchemeVO;
import com.raltevan.sdk.vo.TransactionVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class PaymentProcessThread implements Runnable,PaymentTransactionConstants {

	public static final String PN_LOG = PaymentProcessThread.class.getName();
	private final Handler handler;
	private final Context context;
	private BluetoothSocket socket;
	private ResponseManager manager;
	private BaseService baseService;
	private long serverTime;
	private String amount;
	private HostRequest hostRequest;
	private HostResponse hostResponse;
	private TransactionVO transactionVO = new TransactionVO();
	private SwipePinAndSchemeVO schemeVO;
	private String transactionType;
	private SharedPreferenceDataUtil prefs;
	private boolean tipFlag;
	private String paymentType;
	private String address;
	private CustomerDetailsVO customerDetails;
	private String merchantRefNo;
	private String cashBackAmount;
	private AcquirerEmiDetailsVO emiDetailsVO;
	public static final String SERVER_TIME_SERVICE_PATH = "/payment/serverTime";
	public static final String ONLINESALE_SERVICEPATH = "/payment/onlineSale";
	public static final String PRE_AUTH_SERVICEPATH = "/payment/preAuth";
	public static final String CHIPRESPONSE_SERVICEPATH = "/payment/chipResponse";
	public static final String ISPINPROMPTNEEDED_SERVICEPATH = "/payment/isPinPromptNeeded";
	public static final String EMI_SALE_SERVICEPATH = "/payment/emiSale";
	
	public PaymentProcessThread(Context context,Handler handler,String address,String amount) {
		Log.i(PN_LOG, "PaymentProcessThread Constructor is executed....");
		this.handler = handler;
		this.context = context;
		this.address = address;
		this.amount = amount;
		prefs = new SharedPreferenceDataUtil(context);
		// The tip flag is read once here, so a later preference change does not affect this run.
		// Only the Sale branch passes it to the reader.
		tipFlag = prefs.getTipFlag();
	}
	
	/**
	 * The shorter constructors leave the remaining fields null. A null transactionType goes to
	 * run's fallback branch.
	 */
	public PaymentProcessThread(Context context, Handler handler,
			String address, String amount, String transactionType,
			String paymentType, CustomerDetailsVO customerDetails,
			String merchantRefNo) {
		this(context, handler, address, amount);
		this.transactionType = transactionType;
		this.paymentType = paymentType;
		this.customerDetails=customerDetails;
		this.merchantRefNo=merchantRefNo;
	}
	public PaymentProcessThread(Context context, Handler handler,
			String address, String amount, String transactionType,
			String paymentType, CustomerDetailsVO customerDetails,
			String merchantRefNo, String cashBackAmount) {
		this(context, handler, address, amount,transactionType,paymentType,customerDetails,merchantRefNo);
		this.cashBackAmount=cashBackAmount;
	}
	public PaymentProcessThread(Context context, Handler handler,
			String address, String amount, String transactionType,
			String paymentType, CustomerDetailsVO customerDetails,
			String merchantRefNo, String cashBackAmount,AcquirerEmiDetailsVO emiDetailsVO) {
		this(context, handler, address, amount,transactionType,paymentType,customerDetails,merchantRefNo,cashBackAmount);
		this.emiDetailsVO = emiDetailsVO;
	}


	/**
	 * Runs the whole payment and reports every outcome as a handler message code rather than a
	 * thrown exception, and the finally block closes the socket on every path.
	 */
	@Override
	public void run() {
		Log.i(PN_LOG, "run() is executed....");
		try {
			bluetoothInit();                                                                       //get bluetooth socket connection
			// A null socket ends the run without any handler message.
			if(socket!=null){
				handler.sendMessage(Message.obtain(handler, SOCKET_CONNECTED));                //notify the handler that connection successful
				serverTimeRequest(); 
				// serverTime stays 0 when the server returns 200 with an empty body, and that case
				// is reported as an unknown service error before the reader is used.
				if(serverTime!=0){
					// Types are matched case-insensitively. Any type other than the four named
					// ones, including null, takes the cashback sale branch below.
					if("Sale".equalsIgnoreCase(transactionType)){          //used for SALE transaction
						manager = new ResponseManager(socket.getInputStream(), socket.getOutputStream(),CardReaderUtility.formAmount(amount), false,tipFlag);
					}
					else if("EMI".equalsIgnoreCase(transactionType)){          //used for EMI transaction
						manager = new ResponseManager(socket.getInputStream(), socket.getOutputStream(),CardReaderUtility.formAmount(amount), false);
					}
					else if("Cash @ POS".equalsIgnoreCase(transactionType)){      //used for CASH AT POS transaction
						manager = new ResponseManager(socket.getInputStream(), socket.getOutputStream(),CardReaderUtility.formAmount(amount), false,false,true);
					}
					else if("Pre Auth".equalsIgnoreCase(transactionType)){           //used for PRE AUTH transaction
						manager = new ResponseManager(socket.getInputStream(), socket.getOutputStream(),CardReaderUtility.formAmount(amount), false);
					}
					else{
						// amount now holds the total with cashback, and the fallback manager in
						// transactionInit reuses this total.
						amount=CardReaderUtility.totalAmountWithCashBack(amount, cashBackAmount);
						manager = new ResponseManager(socket.getInputStream(), socket.getOutputStream(), CardReaderUtility.formAmount(amount), false, CardReaderUtility.formAmount(cashBackAmount));
					}
					manager.C_readPowerON();                                                      //power on the terminal
					if(isErrorMessage(manager.getMessage()))                                       //error message from terminal
						throw new MiuraException(PN_LOG, "run", ErrorCodeEnum.CARD_READER_STATE_BOND_BONDING_EXCEPTION.toString(), null,manager.getLogs());
					// These checks run in order after power on, and the first failure stops the
					// run with its own error code.
					if(!manager.C_batteryStatus())                                  //check the battery status(battery is low means throw error)
						throw new MiuraException(PN_LOG, "run", ErrorCodeEnum.CARD_READER_BATTERY_STATUS_EXCEPTION.toString(), null,manager.getLogs());
					if(manager.C_getp2peStatus()<2)                                //get p2pe status(less than 2 means not process with rki download)
						throw new MiuraException(PN_LOG, "run", ErrorCodeEnum.CARD_READER_RKI_EXCEPTION.toString(), null,manager.getLogs());
					setTimeInTerminal();                                                           //set server time in terminal
					if(isErrorMessage(manager.getMessage()))                                       //error message from terminal
						throw new MiuraException(PN_LOG, "run", ErrorCodeEnum.CARD_READER_DATE_AND_TIME_SETTINGS_FAILED_EXCEPTION.toString(), null,manager.getLogs());
					handler.sendMessage(Message.obtain(handler, TRANSACTION_INITIATED));              //notify the user to swipe or insert card
					transactionInit();                                                            //start transaction 
					if(manager.getHostRequest()==null)                 	                     	  //while exit's from transaction while some error we will check for host request if it is null will throw error
						throw new MiuraException(PN_LOG, "run", manager.getMessage().getMessage(), null,manager.getLogs());
					else{
						hostRequest = manager.getHostRequest();                                   //get hostRequest from respose manager
						// This must run before the Cash @ POS step, because both replace
						// hostRequest with the reader's latest one.
						if(manager.isCashbackContinueFlag()){
							cashBackTransactionInit();
						}

						if("Cash @ POS".equalsIgnoreCase(transactionType)){
							manager.cashAtPOSContinueTransaction();
							hostRequest = manager.getHostRequest();
							if(isErrorMessage(manager.getMessage())){  
								manager.abortTransaction();                           //abort tranaction
								throw new MiuraException(PN_LOG, "run", manager.getMessage().getMessage(), null,manager.getLogs());
							}
						}
						// The decline check sees the host request returned by the cashback and
						// Cash @ POS steps.
						if(hostRequest.isTerminalDeclined())													// Host request is declined by terminal
							throw new MiuraException(PN_LOG, "run", ErrorCodeEnum.TRANSACTION_DECLINED_BY_TERMINAL_EXCEPTION.toString(), null,manager.getLogs());
						// The terminal id must be set before sendCardData and
						// swipePinOptionAndScheme, which send it to the server.
						hostRequest.setTerminalId(manager.getTerminalInfo().getTerminalId());	 
						if("Cash @ POS".equals(transactionType)){
							hostRequest.setCashbackAmount(CardReaderUtility.formAmount(amount));
						}

						//based on the transaction type we will call the services
						if(hostRequest.isEMVTransaction()){     //for EMV transaction
							if(hostRequest.getPinData()!=null)
								handler.sendMessage(Message.obtain(handler, PIN_ENTERED));
							sendCardData();
							if(hostResponse.getICCData()!=null)
								manager.C_ChipTransaction_Continue(hostResponse.getICCData());
							if(isErrorMessage(manager.getMessage()))                                  //error message from terminal
								throw new MiuraException(PN_LOG, "run", manager.getMessage().getMessage(), null,manager.getLogs());
							// The host request is read again after the chip continue so that the
							// reader's updated ICC data is what goes to the server.
							hostRequest = manager.getHostRequest();
							sendTerminalUpdatedICCData();                           //sending the terminal updated iccData to the server (only used for EMV TRANSATION)
						}else if(hostRequest.isSwipeTransaction()){                              //for SWIPE transaction
							swipePinOptionAndScheme();                                           //calls the service to get schme and pin 
							manager.C_SwipeTransaction(schemeVO.isPinFlag(),schemeVO.getSchemeName());
							if(isErrorMessage(manager.getMessage()))                                  //error message from terminal
								throw new MiuraException(PN_LOG, "run", manager.getMessage().getMessage(), null,manager.getLogs());
							if(hostRequest.getPinData()!=null)
								handler.sendMessage(Message.obtain(handler, PIN_ENTERED));

							sendCardData();
							// A swipe response with no response code sends no result message.
							if(hostResponse!=null && hostResponse.getResponseCode()!=null){
								if(ResponseCodeEnum.R00.getCode().equals(hostResponse.getResponseCode())){
									manager.transactionApproved();
									handler.sendMessage(Message.obtain(handler, TXN_COMPLETED));
									transactionVO.setHostResponse(hostResponse);
									transactionVO.setPaymentId(hostResponse.getPaymentId());
									transactionVO.setTransactionId(hostResponse.getTransactionId());
									transactionVO.setHostRequest(hostRequest);
									transactionVO.setApproved(true);
									transactionVO.setPaymentType(paymentType);
									handler.sendMessage(Message.obtain(handler, SWIP_TRANSACTION_APPROVED, transactionVO));
								}else{
									// Same mapping as in sendTerminalUpdatedICCData: the server
									// code with "R" prepended; an unknown code ends in the generic
									// 1005 catch.
									ResponseCodeEnum responseCode=ResponseCodeEnum.valueOf("R"+hostResponse.getResponseCode());
									manager.showText(responseCode.toString());
									handler.sendMessage(Message.obtain(handler, SWIP_TRANSACTION_DECLINED, responseCode.toString()));
								}
							}
						}
					}
				}else{
					handler.sendMessage(Message.obtain(handler, TRANSACTION_NOT_STARTED, ErrorCodeEnum.SERVICE_UNKNOWN_EXCEPTION.toString()));
				}
			}
		} catch (NullPointerException e) {
			Log.e(PN_LOG,e.getMessage());
			handler.sendMessage(Message.obtain(handler, TRANSACTION_NOT_STARTED,e.getMessage()));
		}catch (DeviceException e) {
			Log.e(PN_LOG,e.getMessage());
			handler.sendMessage(Message.obtain(handler, SOCKET_NOT_CONNECTED,e.getMessage()));
		} catch (IOException e) {
			Log.e(PN_LOG,e.getMessage());
			handler.sendMessage(Message.obtain(handler, TRANSACTION_NOT_STARTED,e.getMessage()));
		} catch (MiuraException e) {
			Log.e(PN_LOG,e.getMessage());
			handler.sendMessage(Message.obtain(handler, TRANSACTION_NOT_STARTED,e.getMessage()));
		}catch (ServiceCallException e) {
			Log.e(PN_LOG,e.getMessage());
			handler.sendMessage(Message.obtain(handler, NETWORK_ERROR, e.getMessage()));
		}catch (Exception e) {
			Log.e(PN_LOG,e.getMessage());
			handler.sendMessage(Message.obtain(handler, TRANSACTION_NOT_STARTED,e.getMessage()));
		}finally{
				try {
					if(socket!=null){
						socket.close();
					}
				} catch (IOException e) {
					// A close failure is sent as a separate 1005 message, which can follow a
					// result message already sent.
					handler.sendMessage(Message.obtain(handler, TRANSACTION_NOT_STARTED, ErrorCodeEnum.BLUETOOTH_SOCKET_CONNECTION_EXCEPTION.toString()));
			}
		}
	}

	/**
	 * bluetoothInit() will get socket object from the BluetoothConnection class
	 * @throws DeviceException
	 */
	private void bluetoothInit() throws DeviceException{
		BluetoothConnection bluetoothConnection = new BluetoothConnection(context, address, true);
		socket = bluetoothConnection.connect();
	}
	/**
	 * this method will get servertime from the cloud
	 * @throws ServiceCallException
	 */
	private void serverTimeRequest() throws ServiceCallException{
		BaseVO vo = new BaseVO();
		vo.setUserId(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()));
		// The token is stored under the user id with "token" appended, and the user id is looked
		// up from the current login id.
		vo.setToken(prefs.getToken(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId())+"token"));
		baseService = ServiceInitiation.getServerTime(context, UtilManager.getHostURL()+SERVER_TIME_SERVICE_PATH, vo);
		byte[] response = baseService.getResponse();
		// A non-200 reply throws with the server's error body. A 200 reply with no body leaves
		// serverTime at 0.
		if(baseService.getResponseCode()== 200){
			if(response != null){
				BaseVO baseVO = new BaseVO();
				baseVO = (BaseVO) ObjectMapperUtil.convertJSONToObject(response, baseVO);
				this.serverTime = baseVO.getServerTime();
			}
		}else{
			throw new ServiceCallException(UtilManager.errorMessage(response));
		}
		
	}
	/**
	 * this method will set the server time if the different is more than 30 sec
	 */
	private void setTimeInTerminal(){
		manager.getDate();
		long cardReaderTime = manager.getTerminalInfo().getDateTime().getTime();
		// Both times are in milliseconds. A reader at server time plus or minus 45000 gives a
		// difference of 45000, which is over the 30000 limit, so server time is applied.
		long diff =  cardReaderTime - serverTime;
		if(Math.abs(diff) > 30000){                                                  //>30 sec so i am setting server time to the terminal
			manager.getTerminalInfo().setDateTime(new Date(serverTime));
		}
	}
	
	/**
	 * @throws IOException
	 * @throws MiuraException
	 * Starts the card transaction, retrying with fallback while the chip transaction is unsupported.
	 */
	private void transactionInit() throws IOException, MiuraException{
		// Each time the reader reports chip unsupported with fallback allowed, the manager is
		// replaced by one built with the fallback flag true on the same socket streams, and the
		// start is repeated. The loop ends when that flag comes back false, or after the third
		// start, whose manager still holds the flag and aborts the transaction.
		int count =0;
		do{
			count++;
			manager.startTransaction();                                                    //start transaction
			if(manager.isChipTransactionUnsupportedFallbackAllowed() && count < 3){         //chip transaction failed
				manager = new ResponseManager(socket.getInputStream(), socket.getOutputStream(), CardReaderUtility.formAmount(amount), true, CardReaderUtility.formAmount(cashBackAmount));//the fallback case
			}else{
				break;
			}
		}while(true);														// If back to back chip transaction will fail then system should ask for Swipe transaction
		if(manager.isChipTransactionUnsupportedFallbackAllowed()){
			manager.abortTransaction();
			throw new MiuraException(PN_LOG, "run", ErrorCodeEnum.CARD_READER_TRANSACTION_ABORTED.toString(), null,manager.getLogs());
		}else{
			// This checks the message of the last manager created in the loop, not the first one.
			if(isErrorMessage(manager.getMessage()))
				throw new MiuraException(PN_LOG, "run", manager.getMessage().getMessage(), null,manager.getLogs());
		}
	}
	
	/**
	 * @throws MiuraException
	 * Sends the cashback transaction type and amount to the terminal; on an error message the transaction is aborted and a MiuraException is thrown
	 */
	private void cashBackTransactionInit() throws MiuraException{
		ArrayList<BerTlv> tlvs = new ArrayList<BerTlv>();
		// The cashback transaction type and the other amount are wrapped in one command-data TLV
		// and passed as a chip continue, so the reader applies both in a single step.
		BerTlv berTlv = BerTlv.newInstance(EmvTags.TRANSACTION_TYPE,new byte[]{(byte)0x09});
		tlvs.add(berTlv);
		// The cashback amount string is read as hex digits, two per byte; for example
		// "000000000500" becomes six bytes.
		berTlv = BerTlv.newInstance(EmvTags.AMOUNT_OTHER_NUMERIC,ISOUtil.hex2byte(hostRequest.getCashbackAmount()));
		tlvs.add(berTlv);
		berTlv = BerTlv.newInstance(EmvTags.COMMAND_DATA, tlvs);
		manager.C_ChipTransaction_Continue(berTlv.toBinary());
		hostRequest = manager.getHostRequest();
		if(isErrorMessage(manager.getMessage())){ 
			manager.abortTransaction();                                  
			throw new MiuraException(PN_LOG, "run", manager.getMessage().getMessage(), null,manager.getLogs());
		}
	}
	/**
	 * @throws ServiceCallException
	 * This method will send the cardData to the server and particular service will be called based on the transaction typr
	 */
	private void sendCardData() throws ServiceCallException{
		// 1022 is sent before the call. Pre Auth and EMI have their own paths, and every other
		// type, Sale and Cash @ POS included, uses online sale.
		handler.sendMessage(Message.obtain(handler, TXN_PROCESSING));
		if("Pre Auth".equalsIgnoreCase(transactionType))
			baseService = ServiceInitiation.getOnlineAuthorizationResponse(context, hostRequest, UtilManager.getHostURL()+PRE_AUTH_SERVICEPATH,transactionType,customerDetails,merchantRefNo);
		else if("EMI".equalsIgnoreCase(transactionType)){
				baseService = ServiceInitiation.getEMIOnlineAuthorizationResponse(context, hostRequest, UtilManager.getHostURL()+EMI_SALE_SERVICEPATH,transactionType,customerDetails,merchantRefNo,emiDetailsVO);
			
		}
		else
			baseService = ServiceInitiation.getOnlineAuthorizationResponse(context, hostRequest, UtilManager.getHostURL()+ONLINESALE_SERVICEPATH,transactionType,customerDetails,merchantRefNo);
		byte[] response = baseService.getResponse();
		// On a non-200 reply this throws, so hostResponse is set only by a successful call.
		if(baseService.getResponseCode() == 200){
			hostResponse = new HostResponse();
			hostResponse = (HostResponse) ObjectMapperUtil.convertJSONToObject(response, hostResponse);
		}else{
			throw new ServiceCallException(UtilManager.errorMessage(response));
		}
	}

	/**
	 * @throws ServiceCallException
	 * @throws MiuraException
	 * This method will send the terminal update ICCData to server(this method will send only for EMV transaction) and 
	 * terminal update will be displayed in the terminal
	 */
	private void sendTerminalUpdatedICCData() throws ServiceCallException, MiuraException{
		TransactionVO vo = new TransactionVO();
		vo.setHostRequest(hostRequest);
		vo.setPaymentId(hostResponse.getPaymentId());
		vo.setTransactionId(hostResponse.getTransactionId());
		vo.setUserId(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()));
		vo.setToken(prefs.getToken(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId())+"token"));
		vo.setMerchantId(prefs.getMerchantId());
		baseService = ServiceInitiation.sendTerminalTransactionStatus(context, vo, UtilManager.getHostURL()+CHIPRESPONSE_SERVICEPATH);
		byte[] response = baseService.getResponse();
		if(baseService.getResponseCode() == 200){
			// Approval here follows the reader's updated host request, not the server response
			// code.
			if(hostRequest.isTransactionApproved()){
				manager.transactionApproved();
				transactionVO.setPaymentId(hostResponse.getPaymentId());
				transactionVO.setTransactionId(hostResponse.getTransactionId());
				transactionVO.setHostResponse(hostResponse);
				transactionVO.setHostRequest(hostRequest);
				transactionVO.setApproved(true);
				transactionVO.setPaymentType(paymentType);
				handler.sendMessage(Message.obtain(handler, TXN_COMPLETED));
				handler.sendMessage(Message.obtain(handler, CHIP_TRANSACTION_APPROVED,transactionVO));
			}else{
				// The "R" prefix maps the server code to a constant, so "05" becomes R05. A code
				// with no matching constant makes valueOf throw IllegalArgumentException, which
				// run reports as 1005.
				ResponseCodeEnum responseCode=ResponseCodeEnum.valueOf("R"+hostResponse.getResponseCode());
				// The server approved with R00 but the reader declined, so fixed text is shown in
				// place of the R00 text.
				if(ResponseCodeEnum.R00.getCode().equals(hostResponse.getResponseCode())){
					manager.showText("Transaction declined by terminal");
					handler.sendMessage(Message.obtain(handler, CHIP_TRANSACTION_DECLINED,"Transaction declined by terminal"));
				}else{
					manager.showText(responseCode.toString());
					handler.sendMessage(Message.obtain(handler, CHIP_TRANSACTION_DECLINED,responseCode.toString()));
				}
			}
		}else{   
			// A failed status call declines on the reader and reports 1002 instead of throwing, so
			// run still ends normally.
			manager.transactionDeclined(); 
			handler.sendMessage(Message.obtain(handler, CHIP_TRANSACTION_DECLINED, UtilManager.errorMessage(response)));
		}
	}
	
	/**
	 * @throws MiuraException
	 * Tip transaction will be perform in this method
	 */
	private void tipTransactionInit() throws MiuraException{
		manager.tipTransaction();
		if(isErrorMessage(manager.getMessage()))                                      //error message from terminal
			throw new MiuraException(PN_LOG, "run", manager.getMessage().getMessage(), null,manager.getLogs());
		// The tip amount is reported with 1006 only when the reader set one.
		hostRequest = manager.getHostRequest();
		if(hostRequest.getTipAmount()!=null)
			handler.sendMessage(Message.obtain(handler, TIP,hostRequest.getTipAmount()));
	}

	/**
	 * @throws ServiceCallException
	 * @throws IOException
	 * @throws MiuraException
	 * For swipe transaction we will get the scheme and pin prompt option from the server
	 */
	private void swipePinOptionAndScheme() throws ServiceCallException, IOException, MiuraException{
		SwipePinAndSchemeVO vo = new SwipePinAndSchemeVO();
		vo.setUserId(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()));
		vo.setToken(prefs.getToken(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId())+"token"));
		vo.setTerminalId(hostRequest.getTerminalId());
		vo.setMaskedTrack(hostRequest.getMaskedTrack());
		baseService = ServiceInitiation.getPinOptionAndScheme(context, vo, UtilManager.getHostURL()+ISPINPROMPTNEEDED_SERVICEPATH);
		byte[] response = baseService.getResponse();
		if(baseService.getResponseCode()== 200){
			if(response != null){
				schemeVO = new SwipePinAndSchemeVO();
				schemeVO = (SwipePinAndSchemeVO) ObjectMapperUtil.convertJSONToObject(response, schemeVO);
			}
		}else{
			throw new ServiceCallException(UtilManager.errorMessage(response));
		}
		
	}
		
	/**
	 * @param message
	 * @return true if the terminal message is an error message
	 */
	private boolean isErrorMessage(com.raltevan.sdk.miura.messages.Message message){
		if(message!=null){
 			// Only message type "11" counts as an error, and a null message is not an error.
 			if(message.getMessageType().equalsIgnoreCase("11")){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
}

/*
 * Runs one card payment on a background thread: it connects to a Bluetooth card reader, fetches
 * the server's time, prepares the reader, starts the transaction and settles it with the payment
 * host over HTTP. run drives the whole sequence, and the helpers pass results to one another
 * through shared fields (responseManager, hostRequest, hostResponse, pinPromptInfo, serverTime),
 * so they only work in the order run calls them. Progress and outcomes reach the caller as Handler
 * messages whose what codes come from PaymentTransactionConstants. Most failures are thrown as
 * exceptions, which run catches and turns into a single error message. Chip cards go through host
 * authorisation, then a continue step on the card, then a confirmation post to the host; swiped
 * cards first ask the host whether a PIN is needed.
 */
package com.raltevan.sdk.payment;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.raltevan.sdk.enums.ErrorCodeEnum;
import com.raltevan.sdk.enums.ResponseCodeEnum;
import com.raltevan.sdk.exception.DeviceException;
import com.raltevan.sdk.exception.MiuraException;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.miura.emv.tlv.Tlv;
import com.raltevan.sdk.miura.request.HostRequest;
import com.raltevan.sdk.miura.response.ResponseManager;
import com.raltevan.sdk.vo.AcquirerEmiDetailsVO;
import com.raltevan.sdk.vo.BaseVO;
import com.raltevan.sdk.vo.CustomerDetailsVO;
import com.raltevan.sdk.vo.HostResponse;
import com.raltevan.sdk.vo.SwipePinAndSchemeVO;
import com.raltevan.sdk.vo.TransactionVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.AmountFormatter;
import unnamed.AppUtils;
import unnamed.BluetoothConnection;
import unnamed.CredentialStore;
import unnamed.HttpClient;
import unnamed.HttpResponse;
import unnamed.JsonMapper;
import unnamed.TlvTags;

public class PaymentProcessThread implements PaymentTransactionConstants, Runnable {
    public static final String TAG = PaymentProcessThread.class.getName();
    private final Context context;
    private HostRequest hostRequest;
    private SwipePinAndSchemeVO pinPromptInfo;
    private HostResponse hostResponse;
    private BluetoothSocket bluetoothSocket;
    private final Handler handler;
    private String amount;
    private String cashBackAmount;
    private String address;
    private CredentialStore session;
    private String transactionType;
    private String paymentType;
    private CustomerDetailsVO customerDetails;
    private String merchantRefNo;
    private ResponseManager responseManager;
    /**
     * Created once and filled only when a transaction is approved; the same object is then sent as
     * the obj of the approval message.
     */
    private TransactionVO approvedTransaction = new TransactionVO();
    /**
     * Read from the session once, at construction, and passed to the reader only for "Sale".
     */
    private boolean emvEnabled;
    /**
     * Overwritten by each HTTP call, so it only holds the most recent response.
     */
    private HttpResponse httpResponse;
    private AcquirerEmiDetailsVO emiDetails;
    /**
     * Stays 0 unless the server-time call returns a body; run treats 0 as "not fetched" and does
     * not start the transaction.
     */
    private long serverTime;
    
    /**
     * Each path is appended to the fixed service base URL inside the HTTP helpers.
     */
    public static final String SERVER_TIME_PATH = "/payment/serverTime";
	public static final String ONLINE_SALE_PATH = "/payment/onlineSale";
	public static final String PRE_AUTH_PATH = "/payment/preAuth";
	public static final String CHIP_RESPONSE_PATH = "/payment/chipResponse";
	public static final String PIN_PROMPT_PATH = "/payment/isPinPromptNeeded";
	public static final String EMI_SALE_PATH = "/payment/emiSale";
	
	/**
	 * Base of the constructor chain; the session store and the EMV flag are set up here, so every
	 * public constructor reads them at construction time rather than in run.
	 */
	private PaymentProcessThread(Context context, Handler handler, String address,
			String amount) {
		Log.i(TAG, "PaymentProcessThread Constructor is executed....");
		this.handler = handler;
		this.context = context;
		this.address = address;
		this.amount = amount;
		this.session = new CredentialStore(this.context);
		this.emvEnabled = this.session.isEmvEnabled();
	}
	
	private PaymentProcessThread(Context context, Handler handler, String address,
			String amount, String transactionType, String paymentType,
			CustomerDetailsVO customerDetails, String merchantRefNo) {
		this(context, handler, address, amount);
		 this.transactionType = transactionType;
		 this.paymentType = paymentType;
		 this.customerDetails = customerDetails;
		 this.merchantRefNo = merchantRefNo;
	}
	
	/**
	 * The emiDetails field stays null with this constructor, and it is only read for "EMI" host
	 * requests.
	 */
	public PaymentProcessThread(Context context, Handler handler, String address, 
			String amount, String transactionType, 
			String paymentType, CustomerDetailsVO customerDetails, String merchantRefNo,
			String cashBackAmount) {
		this(context, handler, address, amount, transactionType, paymentType, customerDetails, merchantRefNo);
		this.cashBackAmount = cashBackAmount;
	}
	
	/**
	 * Full constructor, used for EMI payments; it delegates to the chain above and then stores the
	 * EMI details.
	 */
	public PaymentProcessThread(Context context,
			Handler handler, String address, String amount,
			String transactionType, String paymentType,
			CustomerDetailsVO customerDetails, String merchantRefNo, String cashBackAmount, AcquirerEmiDetailsVO emiDetails) {
		
		this(context,handler,address,amount,transactionType,paymentType,customerDetails,merchantRefNo,cashBackAmount);
		this.emiDetails = emiDetails;
	}
	
	
	/**
	 * The step order matters. The socket has to be connected before the reader manager can wrap
	 * its streams. The server time has to be fetched before the reader clock is checked.
	 * hostRequest has to exist before its terminal id, cash-back amount and card type are used.
	 */
	@Override
	public void run() {
		Log.i(TAG, "run() is executed....");
		try {
			this.connect();
			// If connect returns no socket, no message is sent and run only reaches the finally
			// block.
			if (this.bluetoothSocket != null) {
				this.handler.sendMessage(Message.obtain(handler, SOCKET_CONNECTED));
				//Fetch Server time
				this.fetchServerTime();
				if (this.serverTime != 0) {
					// The transaction type picks the ResponseManager constructor: "Sale" passes
					// the EMV flag, "EMI" and "Pre Auth" use the four-argument form, and "Cash @
					// POS" passes three flags. Any other type is treated as a purchase with cash
					// back.
					if ("Sale".equalsIgnoreCase(this.transactionType)) {
						this.responseManager =  new ResponseManager(this.bluetoothSocket.getInputStream(), 
						this.bluetoothSocket.getOutputStream(), AmountFormatter.formatAmount(this.amount), false, this.emvEnabled);
					}
					else if ("EMI".equalsIgnoreCase(this.transactionType)) {
						this.responseManager =  new ResponseManager(this.bluetoothSocket.getInputStream(), 
						this.bluetoothSocket.getOutputStream(), AmountFormatter.formatAmount(this.amount), false);
					}
					else if ("Cash @ POS".equalsIgnoreCase(this.transactionType)) {
						this.responseManager =  new ResponseManager(this.bluetoothSocket.getInputStream(), 
						this.bluetoothSocket.getOutputStream(), AmountFormatter.formatAmount(this.amount), false, false, true);
					}
					else if ("Pre Auth".equalsIgnoreCase(this.transactionType)) {
						this.responseManager =  new ResponseManager(this.bluetoothSocket.getInputStream(), 
						this.bluetoothSocket.getOutputStream(), AmountFormatter.formatAmount(this.amount), false);
						}
					else {
						// this.amount is overwritten with the value addCashBack returns, so every
						// later read of amount sees it, including the rebuild in
						// startTransactionWithFallback.
						this.amount = AmountFormatter.addCashBack(this.amount, this.cashBackAmount);
						this.responseManager =  new ResponseManager(this.bluetoothSocket.getInputStream(), 
						this.bluetoothSocket.getOutputStream(), AmountFormatter.formatAmount(this.amount), false, AmountFormatter.formatAmount(this.cashBackAmount));
					}
					
					// Each reader step leaves its outcome in getMessage(), so the message is
					// checked after the step rather than relying on a return value.
					this.responseManager.C_readPowerON();
					if (isErrorMessage(this.responseManager.getMessage())) {
						throw new MiuraException(TAG, "run", ErrorCodeEnum.CARD_READER_STATE_BOND_BONDING_EXCEPTION.toString(), null, this.responseManager.getLogs());
					}
					if (!this.responseManager.C_batteryStatus()) {
						throw new MiuraException(TAG, "run", ErrorCodeEnum.CARD_READER_BATTERY_STATUS_EXCEPTION.toString(), null, this.responseManager.getLogs());
					}

					// A p2pe status below 2 (that is, 0 or 1) stops the payment before any card is
					// read.
					if (this.responseManager.C_getp2peStatus() < 2) {
						throw new MiuraException(TAG, "run", ErrorCodeEnum.CARD_READER_RKI_EXCEPTION.toString(), null, this.responseManager.getLogs());
					}
					this.responseManager.getDate();
					long terminaldate =this.responseManager.getTerminalInfo().getDateTime().getTime();

					// Difference between server date and Terminal date using a threshold of 30 seconds.
					if(Math.abs(terminaldate - this.serverTime) > 30000L){
						this.responseManager.getTerminalInfo().setDateTime(new Date(this.serverTime));	
					}

                    // The reader message is checked again here, so an error left by the date step
                    // is reported as a date and time failure.
                    if (isErrorMessage(this.responseManager.getMessage())) {
                        throw new MiuraException(TAG, "run", ErrorCodeEnum.CARD_READER_DATE_AND_TIME_SETTINGS_FAILED_EXCEPTION.toString(), null, this.responseManager.getLogs());
                    }

					this.handler.sendMessage(Message.obtain(handler, TRANSACTION_INITIATED));
					
					// Replaces responseManager whenever a fallback restart happens, so every later
					// call uses the manager returned from this step.
					this.startTransactionWithFallback();

					// A missing host request means the card step produced nothing usable; the
					// reader's own message text becomes the error.
					if (this.responseManager.getHostRequest() == null) {
						throw new MiuraException(TAG, "run", this.responseManager.getMessage().getMessage(), null, this.responseManager.getLogs());
					}
					// Must be set before sendCashbackTlv, which reads the cash-back amount from
					// it.
					this.hostRequest = this.responseManager.getHostRequest();

					if(this.responseManager.isCashbackContinueFlag())
					{
						this.sendCashbackTlv();
					}

					// For cash at POS, the reader gets a further continue step, and hostRequest is
					// re-read because that step updates it.
					if ("Cash @ POS".equalsIgnoreCase(this.transactionType)) {
						this.responseManager.cashAtPOSContinueTransaction();
						this.hostRequest = this.responseManager.getHostRequest();
						if (isErrorMessage(this.responseManager.getMessage())) {
							this.responseManager.abortTransaction();
							throw new MiuraException(TAG, "run", this.responseManager.getMessage().getMessage(), null, this.responseManager.getLogs());
						}
					}
					
					if (this.hostRequest.isTerminalDeclined()) {
						throw new MiuraException(TAG, "run", ErrorCodeEnum.TRANSACTION_DECLINED_BY_TERMINAL_EXCEPTION.toString(), null, this.responseManager.getLogs());
					}
					// The terminal id has to be copied in here, because checkPinPromptNeeded and
					// the host posts read it from hostRequest.
					this.hostRequest.setTerminalId(this.responseManager.getTerminalInfo().getTerminalId());
					if ("Cash @ POS".equals(this.transactionType)) {
						// In this branch amount was never combined with cash back, so the full
						// entered amount is sent as the cash-back value.
						this.hostRequest.setCashbackAmount(AmountFormatter.formatAmount(this.amount));					
					}
					if (this.hostRequest.isEMVTransaction()) {
						if(this.hostRequest.getPinData() != null)
							this.handler.sendMessage(Message.obtain(handler,PIN_ENTERED));
						
						// Fills hostResponse; a non-200 reply throws ServiceCallException, which
						// ends up as NETWORK_ERROR.
						this.requestHostResponse();
							
						// Without ICC data from the host, the continue step is skipped, and
						// hostRequest is still re-read below.
						if (this.hostResponse.getICCData() != null) {
							this.responseManager.C_ChipTransaction_Continue(this.hostResponse.getICCData());
					    } 
						if (isErrorMessage(this.responseManager.getMessage())) {
				    		throw new MiuraException(TAG, "run", this.responseManager.getMessage().getMessage(), null, this.responseManager.getLogs());
				    	}
						
				    	// The re-read host request carries the card's final decision, which
				    	// sendChipResponse uses to decide approval.
				    	this.hostRequest = this.responseManager.getHostRequest();						
				    	this.sendChipResponse();
				    }
				    else if (this.hostRequest.isSwipeTransaction()) {
	    				// Needs hostRequest's terminal id and masked track. If the reply is 200
	    				// with no body, pinPromptInfo stays null, and the next line throws
	    				// NullPointerException, reported as TRANSACTION_NOT_STARTED.
	    				this.checkPinPromptNeeded();
				    	this.responseManager.C_SwipeTransaction(this.pinPromptInfo.isPinFlag(), this.pinPromptInfo.getSchemeName());
				    	if (isErrorMessage(this.responseManager.getMessage())) {
				    		throw new MiuraException(TAG, "run", this.responseManager.getMessage().getMessage(), null, this.responseManager.getLogs());
				    	}
				    	if(this.hostRequest.getPinData() != null)
							this.handler.sendMessage(Message.obtain(handler,PIN_ENTERED));
				    	this.requestHostResponse();
				    	// When there is no host response or no response code, the swipe path sends
				    	// no outcome message.
				    	if(this.hostResponse != null && this.hostResponse.getResponseCode() != null) {
				            if (ResponseCodeEnum.R00.getCode().equals(this.hostResponse.getResponseCode())) {
				            	this.responseManager.transactionApproved();
				            	this.handler.sendMessage(Message.obtain(handler, TXN_COMPLETED));
								this.approvedTransaction.setHostResponse(this.hostResponse);
				            	this.approvedTransaction.setPaymentId(this.hostResponse.getPaymentId());
				            	this.approvedTransaction.setTransactionId(this.hostResponse.getTransactionId());
				            	this.approvedTransaction.setHostRequest(this.hostRequest);
								this.approvedTransaction.setApproved(true);
								this.approvedTransaction.setPaymentType(this.paymentType);
								this.handler.sendMessage(Message.obtain(this.handler, SWIP_TRANSACTION_APPROVED, this.approvedTransaction));
				            } else {
				            	// The host code is turned into an enum name by prefixing "R". A
				            	// code with no matching constant makes valueOf throw
				            	// IllegalArgumentException, which the generic catch reports as
				            	// TRANSACTION_NOT_STARTED.
				            	ResponseCodeEnum responseCode = ResponseCodeEnum.valueOf("R" + this.hostResponse.getResponseCode());
				            	this.responseManager.showText(responseCode.toString());
				            	this.handler.sendMessage(Message.obtain(handler, SWIP_TRANSACTION_DECLINED, responseCode.toString()));
				            }
				    	}
				    }
				} else {
					// Reached when the server-time reply had a 200 status but no body, leaving
					// serverTime at 0.
					this.handler.sendMessage(Message.obtain(this.handler, TRANSACTION_NOT_STARTED, ErrorCodeEnum.SERVICE_UNKNOWN_EXCEPTION.toString()));
				}
			}
		}
		catch (NullPointerException npe) {
			Log.e(TAG, npe.getMessage());
			this.handler.sendMessage(Message.obtain(this.handler, TRANSACTION_NOT_STARTED, npe.getMessage()));
		} 
		catch (DeviceException de) {
			Log.e(TAG, de.getMessage());
			this.handler.sendMessage(Message.obtain(this.handler, SOCKET_NOT_CONNECTED, de.getMessage()));
		} 
		catch (IOException ioe) {
			Log.e(TAG, ioe.getMessage());
			this.handler.sendMessage(Message.obtain(this.handler, TRANSACTION_NOT_STARTED, ioe.getMessage()));
		}
		catch (MiuraException me) {
			Log.e(TAG, me.getMessage());
			this.handler.sendMessage(Message.obtain(this.handler, TRANSACTION_NOT_STARTED, me.getMessage()));
		}
		catch (ServiceCallException sce) {
			Log.e(TAG, sce.getMessage());
			this.handler.sendMessage(Message.obtain(this.handler, NETWORK_ERROR, sce.getMessage()));
		} 
		catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
			this.handler.sendMessage(Message.obtain(this.handler, TRANSACTION_NOT_STARTED, ex.getMessage()));
		}
		finally { 
			// Runs on success and on every caught failure, so the socket is closed whenever
			// connect produced one; a failure to close is reported as its own message.
			try {
				if (this.bluetoothSocket != null) {
					this.bluetoothSocket.close();
				}
			} catch (IOException ioe) {
				this.handler.sendMessage(Message.obtain(this.handler, TRANSACTION_NOT_STARTED, 
						ErrorCodeEnum.valueOf("BLUETOOTH_SOCKET_CONNECTION_EXCEPTION").toString()));
			}
		}
	}
	
	private void connect() throws DeviceException{
		// Opens the reader link by the device address held since construction; a failure surfaces
		// as DeviceException.
		BluetoothConnection bluetoothConnection = new BluetoothConnection(this.context, this.address, true);
		this.bluetoothSocket = bluetoothConnection.connect();
	}
	
	/**
	 * The user id is looked up by the session key, and the token by that user id with the suffix
	 * "token". The same pair authenticates every other host call.
	 */
	private void fetchServerTime () throws ServiceCallException {
		BaseVO sessionVO = new BaseVO();
		sessionVO.setUserId(session.getUserId(session.getSessionKey()));
	    sessionVO.setToken(session.getToken(session.getUserId(session.getSessionKey()) + "token"));
        httpResponse = HttpClient.post("https://secure.payments.example/mpaysdk/V1.2" + SERVER_TIME_PATH, sessionVO);        
        byte[] json = httpResponse.getBody();
        // A 200 reply with a null body leaves serverTime at 0, and run then refuses to start.
        if (httpResponse.getStatusCode() == 200) {
        	if (json != null) {
                sessionVO = new BaseVO();
                sessionVO = (BaseVO) JsonMapper.fromJson(json, sessionVO);
                this.serverTime = sessionVO.getServerTime();
        	}
        } else {
        	// The error text comes from the response body, even when the status is not 200.
        	throw new ServiceCallException(AppUtils.getErrorMessage(json));
        }
	}
	
	/**
	 * Same rule as the inline check in run: correct a terminal clock more than 30 s ahead of or
	 * behind the server.
	 */
	private void syncTerminalClock() {
		this.responseManager.getDate();
		long terminaldate =this.responseManager.getTerminalInfo().getDateTime().getTime();

		// Difference between server date and Terminal date using a threshold of 30 seconds.
		if(Math.abs(terminaldate - this.serverTime) > 30000L){
			this.responseManager.getTerminalInfo().setDateTime(new Date(this.serverTime));
		}
	}
	
	/**
	 * Each pass that the reader answers with "chip unsupported, fallback allowed" rebuilds the
	 * ResponseManager in fallback mode with the cash-back amount and starts again. The loop exits
	 * when fallback is no longer offered, or after the third start, whose manager still offers it
	 * and aborts the transaction below.
	 */
	private void startTransactionWithFallback () throws IOException, MiuraException {
		// Trace: on pass 1 the counter becomes 1, and if fallback is offered, 1 < 3 rebuilds the
		// manager. Pass 2 rebuilds the same way. On pass 3, 3 < 3 is false, so the loop breaks
		// whatever the reader answered, giving at most three starts.
		int fallbackCounter = 0;
        do {
        	fallbackCounter++;
        	this.responseManager.startTransaction();
	        if (this.responseManager.isChipTransactionUnsupportedFallbackAllowed() && fallbackCounter < 3) {
	        	this.responseManager = new ResponseManager(this.bluetoothSocket.getInputStream(), 
	    				this.bluetoothSocket.getOutputStream(), AmountFormatter.formatAmount(this.amount), true, AmountFormatter.formatAmount(this.cashBackAmount));
	        } else {
	        	break;
	        }
	    } while(true);
        
        // Reached when the third start still asks for fallback; the reader is told to abort before
        // the exception is thrown.
        if (this.responseManager.isChipTransactionUnsupportedFallbackAllowed()) {
        	this.responseManager.abortTransaction();
        	throw new MiuraException(TAG, "run", ErrorCodeEnum.CARD_READER_TRANSACTION_ABORTED.toString(), null, this.responseManager.getLogs());        		        
        }
                
        // Checked only after the fallback decision, so an error from a start that was superseded
        // by a rebuild is never seen.
        if (isErrorMessage(this.responseManager.getMessage())) {
        	throw new MiuraException(TAG, "run", this.responseManager.getMessage().getMessage(), null, this.responseManager.getLogs());
        }
	}
	
	/**
	 * Tells the card to continue with cash back: a template holding a one-byte transaction type of
	 * 0x09 and the cash-back amount from hostRequest.
	 */
	private void sendCashbackTlv() throws MiuraException {
		List<Tlv> childList = new ArrayList<Tlv>();
		
		Tlv _9cTlv = Tlv.create(TlvTags.TRANSACTION_TYPE_TAG, new byte[]{(byte)0x09});
    	childList.add(_9cTlv);
    	
    	// hex2byte reads two hex digits per byte, so a 12-digit amount string such as
    	// "000000000500" becomes 6 bytes.
    	Tlv _cashBackAmountTlv = Tlv.create(TlvTags.CASHBACK_AMOUNT_TAG, ISOUtil.hex2byte(this.hostRequest.getCashbackAmount()));
    	childList.add(_cashBackAmountTlv);
        	
    	Tlv continueTlv = Tlv.create(TlvTags.TEMPLATE_TAG,childList);
    	
    	this.responseManager.C_ChipTransaction_Continue(continueTlv.toBytes());
    	// The continue step updates the reader's host request, so the field is refreshed before
    	// run checks it for a terminal decline.
    	this.hostRequest = this.responseManager.getHostRequest();
    	if (isErrorMessage(this.responseManager.getMessage())) {
    		// The reader is aborted before throwing so the card is not left waiting.
    		this.responseManager.abortTransaction();
    		throw new MiuraException(TAG, "run", this.responseManager.getMessage().getMessage(), null, this.responseManager.getLogs());
    	}
	}

	/**
	 * TXN_PROCESSING is sent before the post. The endpoint is chosen by type: "Pre Auth" and "EMI"
	 * have their own paths, and only "EMI" also sends emiDetails. Every other type, including
	 * "Sale" and "Cash @ POS", goes to the online sale path.
	 */
	private void requestHostResponse() throws ServiceCallException {
		this.handler.sendMessage(Message.obtain(this.handler, TXN_PROCESSING));
        if ("Pre Auth".equalsIgnoreCase(this.transactionType)) {
        	httpResponse = HttpClient.post(this.context, this.hostRequest, "https://secure.payments.example/mpaysdk/V1.2" + PRE_AUTH_PATH, this.transactionType, this.customerDetails, this.merchantRefNo);
        } else if ("EMI".equalsIgnoreCase(this.transactionType)) { 
        	httpResponse = HttpClient.post(this.context, this.hostRequest, "https://secure.payments.example/mpaysdk/V1.2" + EMI_SALE_PATH, this.transactionType, this.customerDetails, this.merchantRefNo,this.emiDetails);
		} else {
			httpResponse = HttpClient.post(this.context, this.hostRequest, "https://secure.payments.example/mpaysdk/V1.2" + ONLINE_SALE_PATH, this.transactionType, this.customerDetails, this.merchantRefNo);
        }
        byte[] json = httpResponse.getBody();
        // A 200 body is parsed into a fresh HostResponse; any other status throws, so on return
        // hostResponse holds this reply.
        if (httpResponse.getStatusCode() == 200) {
        	this.hostResponse = new HostResponse();
        	this.hostResponse = (HostResponse) JsonMapper.fromJson(json, this.hostResponse);
        } else {
        	throw new ServiceCallException(AppUtils.getErrorMessage(json));
        }
	}
	
	/**
	 * Reports the card's final result to the host. Approval is decided by
	 * hostRequest.isTransactionApproved(), the card's answer, not by the host response code.
	 */
	private void sendChipResponse() throws ServiceCallException, MiuraException {
		TransactionVO transactionVO = new TransactionVO();
    	transactionVO.setHostRequest(this.hostRequest);
    	transactionVO.setPaymentId(this.hostResponse.getPaymentId());
    	transactionVO.setTransactionId(this.hostResponse.getTransactionId());
    	transactionVO.setUserId(session.getUserId(session.getSessionKey()));
    	transactionVO.setToken(session.getToken(session.getUserId(session.getSessionKey()) + "token"));
    	transactionVO.setMerchantId(session.getMerchantId());
        httpResponse = HttpClient.post(transactionVO, "https://secure.payments.example/mpaysdk/V1.2" + CHIP_RESPONSE_PATH);
        byte[] json = httpResponse.getBody();
        if (httpResponse.getStatusCode() == 200) {
        	// On approval the reader is told first, then TXN_COMPLETED is sent, then the filled
        	// approvedTransaction is sent with CHIP_TRANSACTION_APPROVED.
        	if (this.hostRequest.isTransactionApproved()) {
		    	this.responseManager.transactionApproved();
				this.approvedTransaction.setPaymentId(this.hostResponse.getPaymentId());
				this.approvedTransaction.setTransactionId(this.hostResponse.getTransactionId());
				this.approvedTransaction.setHostResponse(this.hostResponse);
				this.approvedTransaction.setHostRequest(this.hostRequest);
				this.approvedTransaction.setApproved(true);
				this.approvedTransaction.setPaymentType(this.paymentType);
				this.handler.sendMessage(Message.obtain(this.handler, TXN_COMPLETED));
				this.handler.sendMessage(Message.obtain(this.handler, CHIP_TRANSACTION_APPROVED, this.approvedTransaction));
		    } else {
		    	// The enum lookup runs before the R00 check, so an unknown host code throws even
		    	// when the card alone declined.
		    	ResponseCodeEnum responseCode = ResponseCodeEnum.valueOf("R" + this.hostResponse.getResponseCode());
		    	// The host approved with R00's code but the card did not, so the decline is shown
		    	// as a terminal decline.
		    	if (ResponseCodeEnum.R00.getCode().equals(this.hostResponse.getResponseCode())) {
	            	this.responseManager.showText("Transaction declined by terminal");
	            	this.handler.sendMessage(Message.obtain(handler, CHIP_TRANSACTION_DECLINED, "Transaction declined by terminal"));
			    } else {
			    	this.responseManager.showText(responseCode.toString());
			    	this.handler.sendMessage(Message.obtain(handler, CHIP_TRANSACTION_DECLINED, responseCode.toString()));
			    }
		    }
        } else {
        	// A non-200 reply declines the transaction on the reader and sends the error text;
        	// nothing is thrown, so run ends normally.
        	this.responseManager.transactionDeclined();
        	this.handler.sendMessage(Message.obtain(handler, CHIP_TRANSACTION_DECLINED, AppUtils.getErrorMessage(json)));
        }
	}
	
	private void processTip() throws MiuraException {
		this.responseManager.tipTransaction();
		if (isErrorMessage(this.responseManager.getMessage())) {
			throw new MiuraException(TAG, "run", this.responseManager.getMessage().getMessage(), null, this.responseManager.getLogs());
		}
    	this.hostRequest = this.responseManager.getHostRequest();
    	if (this.hostRequest.getTipAmount() != null) { 
    		this.handler.sendMessage(Message.obtain(this.handler, TIP, this.hostRequest.getTipAmount()));
    	}
	}
	
	/**
	 * Asks the host whether a swiped card needs a PIN and which scheme it belongs to; the answer
	 * lands in pinPromptInfo for C_SwipeTransaction.
	 */
	private void checkPinPromptNeeded () throws ServiceCallException, IOException, MiuraException {
    	SwipePinAndSchemeVO swipePinAndSchemeVO = new SwipePinAndSchemeVO();
    	swipePinAndSchemeVO.setUserId(session.getUserId(session.getSessionKey()));
        swipePinAndSchemeVO.setToken(session.getToken(session.getUserId(session.getSessionKey()) + "token"));
        swipePinAndSchemeVO.setTerminalId(this.hostRequest.getTerminalId());
        swipePinAndSchemeVO.setMaskedTrack(this.hostRequest.getMaskedTrack());
        httpResponse = HttpClient.post(swipePinAndSchemeVO, "https://secure.payments.example/mpaysdk/V1.2" + PIN_PROMPT_PATH);
        byte[] json = httpResponse.getBody();
        // A 200 reply with no body leaves pinPromptInfo unchanged, so it stays null on the first
        // and only call from run.
        if (httpResponse.getStatusCode() == 200) {
        	if (json != null) {
                pinPromptInfo = new SwipePinAndSchemeVO();
                pinPromptInfo = (SwipePinAndSchemeVO) JsonMapper.fromJson(json, pinPromptInfo);
        	}
        } else {
        	throw new ServiceCallException(AppUtils.getErrorMessage(json));
        }
	}
	
	/**
	 * Treats a message as an error only when its type is "11", compared ignoring case; a null
	 * message counts as no error, so steps that leave no message pass the check.
	 */
	private static boolean isErrorMessage(com.raltevan.sdk.miura.messages.Message message){
	      if (message != null) { 
	           if (message.getMessageType().equalsIgnoreCase("11")) {
	             return true;
	           } else {
	             return false;
	           }
	      } else {
	          return false;
	      }
	}
	
}

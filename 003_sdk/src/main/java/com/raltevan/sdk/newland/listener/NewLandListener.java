/*
 * Runs one card payment on a Bluetooth card reader through the Newland device library and reports
 * each outcome to the caller's Handler as Message objects. Each constructor stores the transaction
 * inputs and starts a thread that connects. The chain then fetches the server time, sets the
 * reader clock, checks the DUKPT key and battery, and opens the reader for swipe or chip. When no
 * DUKPT key is loaded, the chain first adds AID entries and CA public keys, asks the key server
 * for a key envelope, loads it, and then re-enters the card step. Swipe and chip branches share
 * the hostRequest, hostResponse and flag fields across worker threads, and nearly every failure
 * disconnects the reader before posting an error.
 */
package com.raltevan.sdk.newland.listener;

import static com.raltevan.sdk.newland.keysinjection.AidKeyFile.*;
import static com.raltevan.sdk.newland.keysinjection.TestCapKeyfiles.*;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.newland.me.ConnUtils;
import com.newland.me.DeviceManager;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.DeviceOutofLineException;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.conn.DeviceConnType;
import com.newland.mtype.event.AbstractProcessDeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.cardreader.CardResultType;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.emv.AIDConfig;
import com.newland.mtype.module.common.emv.CAPublicKey;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.OnlinePinConfig;
import com.newland.mtype.module.common.emv.PBOCEncryConfig;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.LoadDukptResultCode;
import com.newland.mtype.module.common.pin.LoadPKType;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.PublicKey;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.tlv.TLVMsg;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;
import com.newland.mtypex.tlv.SimpleTLVPackage;
import com.raltevan.sdk.enums.ResponseCodeEnum;
import com.raltevan.sdk.exception.MiuraException;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.DeviceCommunicationMode;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.miura.request.HostRequest;
import com.raltevan.sdk.newland.interfaces.NewlandPaymentConst;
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
import com.raltevan.sdk.vo.RKI_Checkvo;
import com.raltevan.sdk.vo.SwipePinAndSchemeVO;
import com.raltevan.sdk.vo.TransactionVO;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The lint suppression covers the SimpleDateFormat built without a locale in onRequestTime, which
 * formats the server time before it is written to the reader clock.
 */
@SuppressLint("SimpleDateFormat")
public class NewLandListener implements PaymentTransactionConstants, DeviceCommunicationMode {
	private boolean deviceCheck;
	/**
	 * Defaults to BLUETOOTHCOMMUNICATION and is replaced by the two constructors that take a mode.
	 * Every connection path in this class still builds BlueToothV100ConnParams, so the stored mode
	 * does not change how the reader is reached.
	 */
	private int deviceCommMode = BLUETOOTHCOMMUNICATION;
	/**
	 * Set to the reader's MAC address by the transaction constructors. isConnected synchronizes on
	 * this string, so instances built with the same address string object share that lock.
	 */
	private String DRIVER_NAME;
	/**
	 * Driver class name handed to deviceManager.init in every constructor's connect thread.
	 */
	private static final String ME3X_DRIVER_NAME = "com.newland.me.ME3xDriver";
	/**
	 * Each service path is appended to UtilManager.getHostURL() when a request is made. For
	 * example, the online sale call goes to the host URL followed by "/payment/onlineSale".
	 */
	public static final String SERVER_TIME_SERVICE_PATH = "/payment/serverTime";
	public static final String ONLINESALE_SERVICEPATH = "/payment/onlineSale";
	public static final String PRE_AUTH_SERVICEPATH = "/payment/preAuth";
	public static final String CHIPRESPONSE_SERVICEPATH = "/payment/chipResponse";
	public static final String ISPINPROMPTNEEDED_SERVICEPATH = "/payment/isPinPromptNeeded";
	public static final String EMI_SALE_SERVICEPATH = "/payment/emiSale";
	public static final String EMI_SALE_SERVICEPATH_WITH_PAYMENT_OPTION = "/payment/emiSaleWithPaymentOption";
	/**
	 * Read once at class load from the sdk.rkiUrl system property, falling back to the built-in
	 * default. Unlike the paths above, it is used as a complete URL and is not joined to the host
	 * URL.
	 */
	public static final String RKI_PROCESS=System.getProperty("sdk.rkiUrl", "https://rki.example/DigiEnvelopeRKI/DigiEnvelopeRKI");
	/**
	 * Reassigned by every service call and read right after it. Worker threads can overwrite it,
	 * so each caller reads its response straight after its own call.
	 */
	private BaseService baseService;
	private String paymentType;
	private String bluetoothMACAddress;
	/**
	 * One request object per listener, filled step by step by the swipe, PIN and chip code. The
	 * same object is sent to the authorization and chip-response services.
	 */
	private HostRequest hostRequest = new HostRequest();
	/**
	 * Epoch milliseconds from the server. It stays 0 when no time arrived, and onRequestTime
	 * treats 0 as a failure.
	 */
	private long serverTime;
	/**
	 * Hex string built by formIccdata when the EMV kernel finishes. sendTerminalUpdatedICCData
	 * decodes it into hostRequest before posting the chip result.
	 */
	private String updatedIccData;
	/**
	 * The reader's serial number, taken from DeviceInfo.getSN. It serves as the terminal id in
	 * requests and as the key for the stored key-load status.
	 */
	private String terminalId;
	private Context context;
	private Handler qHandler;
	private CustomerDetailsVO customerDetails;
	private DeviceConnParams connParams;
	private String merchantRefNo;
	/**
	 * Static, so every instance shares one manager and one connection. A disConnect from any
	 * instance closes the link for all of them.
	 */
	private static DeviceManager deviceManager = ConnUtils.getDeviceManager();
	private String amount;
	private String cashBackAmount;
	private String transactionType;
	/**
	 * Replaced only when sendOnlineRequest gets HTTP 200. Callers test it for null before building
	 * a result, and the chip-response step reads payment and transaction ids from it.
	 */
	private HostResponse hostResponse;
	/**
	 * Copied from the host's PIN-verified flag after each authorization. It is written back into
	 * hostRequest before every result is posted.
	 */
	private boolean isPinVerified;
	private SwipePinAndSchemeVO schemeVO;
	/**
	 * EMV tag numbers that formIccdata reads, in list order, from the kernel's TLV package to
	 * build the ICC data sent to the host.
	 */
	private static List<Integer> L_55TAGS = new ArrayList<>();
	private AcquirerEmiDetailsVO emiDetailsVO;
	/**
	 * Set in doGetPK and used again in doLoadDukptKey. The public-key read must therefore run
	 * before the envelope load.
	 */
	private PinInput pinInputKeys;
	/**
	 * Becomes true once the host reply to an online request carries ICC data. onEmvFinished uses
	 * it to choose between a local denial message and reporting the decline to the host.
	 */
	private boolean isSecondIssuance;
	
	private String deviceKeysupdate;
	private SharedPreferenceDataUtil prefs;
	/**
	 * Only the payment-option-code constructor sets this. When true, an EMI authorization goes to
	 * the path that includes the payment option.
	 */
	private boolean emiWithCode;
	private String loadRKIkeys;
	/**
	 * Bounds passed to UtilManager.getMaskedPAN in formIccdata. For a 16-character PAN they give 6
	 * and 12.
	 */
	private int FIRST_SIX_CHARACTER = 6;
	private int LAST_FOUR_CHARACTER = 4;
	static {
		// Filled once when the class loads. Duplicate adds would make formIccdata emit the same
		// tag twice, because it appends one packed TLV per list entry.
		L_55TAGS.add(0x5F20);
		L_55TAGS.add(0x4F);
		L_55TAGS.add(0x5F24);
		L_55TAGS.add(0x9F16);
		L_55TAGS.add(0x9F21);
		L_55TAGS.add(0x9A);
		L_55TAGS.add(0x9F02);
		L_55TAGS.add(0x9F03);
		L_55TAGS.add(0x9F34);
		L_55TAGS.add(0x9F12);
		L_55TAGS.add(0x9F06);
		L_55TAGS.add(0x5F30);
		L_55TAGS.add(0x9F4E);
	}
	/**
	 * Transaction constructor: stores amount, type, payment type, customer details, reference and
	 * cashback, then returns at once. All later progress and errors reach the caller only through
	 * the handler. The connect thread posts "Bluetooth Connection Failed" after disconnecting if
	 * initProcess throws.
	 */
	public NewLandListener(final Context context, String deviceMACAddress, final Handler handler,
			String amount, String transactionType,
			String paymentType, CustomerDetailsVO setCustomerDetails, String merchantRefNo,
			String reserved,String cashBackAmount) {
		this.context = context;
		this.bluetoothMACAddress = deviceMACAddress;
		DRIVER_NAME = this.bluetoothMACAddress;
		this.qHandler = handler;
		this.amount=amount;
		this.transactionType=transactionType;
		this.paymentType = paymentType;
		this.customerDetails = setCustomerDetails;
		this.merchantRefNo = merchantRefNo;
		this.cashBackAmount=cashBackAmount;
		// prefs must exist before the thread starts, because serverTimeRequest reads the login id
		// and token from it.
		prefs=new SharedPreferenceDataUtil(context);
		
		// Bluetooth connect and the calls that follow it block. Running them here keeps the
		// constructor from waiting on the reader.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					initProcess(context, ME3X_DRIVER_NAME, new BlueToothV100ConnParams(
							NewLandListener.this.bluetoothMACAddress), new DeviceCloseListener(handler));
				} catch (Exception e) {
					disConnect();
					qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Bluetooth Connection Failed"));
				}
			}
		}).start();
	}
	/**
	 * Constructor that only stores context, MAC address, handler and prefs before connecting.
	 * Amount, transaction type and related fields stay null, and loadkeytype is not stored.
	 */
	public NewLandListener(final Context context, String devicemacaddress,final Handler handler,int loadkeytype) {
		this.context = context;
		this.bluetoothMACAddress = devicemacaddress;
		prefs=new SharedPreferenceDataUtil(context);
		this.qHandler = handler;
	
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					initProcess(context, ME3X_DRIVER_NAME, new BlueToothV100ConnParams(
							NewLandListener.this.bluetoothMACAddress), new DeviceCloseListener(handler));
				} catch (Exception e) {
					disConnect();
					qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Bluetooth Connection Failed"));
				}
			}
		}).start();
	}
	
	/**
	 * EMI constructor taking a payment option code as text. The code becomes a new
	 * AcquirerEmiDetailsVO, and emiwithcode routes EMI authorization to the payment-option path.
	 */
	public NewLandListener(final Context context, int deviceCommMode, String bluetoothMACAddress, final Handler handler,
			String amount, String transactionTypeString, String paymentType, CustomerDetailsVO customerDetails,
			String merchantRefNo,String cashBackAmount, String paymentoptioncode,boolean emiwithcode) {
		this.context = context;
		this.deviceCommMode = deviceCommMode;
		this.bluetoothMACAddress = bluetoothMACAddress;
		this.qHandler = handler;
		this.amount=amount;
		this.transactionType=transactionTypeString;
		this.paymentType = paymentType;
		this.customerDetails = customerDetails;
		this.merchantRefNo = merchantRefNo;
		this.cashBackAmount=cashBackAmount;
		DRIVER_NAME=this.bluetoothMACAddress;
		emiDetailsVO=new AcquirerEmiDetailsVO();
		// Long.parseLong throws NumberFormatException on non-numeric text such as "12a". The throw
		// happens in the constructor itself, before any connect thread starts.
		emiDetailsVO.setPaymentOptionCode(Long.parseLong(paymentoptioncode));
		prefs=new SharedPreferenceDataUtil(context);
		emiWithCode=emiwithcode;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					initProcess(context, ME3X_DRIVER_NAME,
							new BlueToothV100ConnParams(bluetoothMACAddress), new DeviceCloseListener(handler));
				} catch (Exception e) {
					disConnect();
					qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Bluetooth Connection Failed"));
				}
			}
		}).start();

	}
	/**
	 * Constructor taking a prepared AcquirerEmiDetailsVO. emiWithCode keeps its default false
	 * here, so an EMI authorization uses EMI_SALE_SERVICEPATH.
	 */
	public NewLandListener(final Context context, int deviceCommMode, String bluetoothMACAddress, final Handler handler,
			String amount, String transactionTypeString, String paymentType, CustomerDetailsVO customerDetails,
			String merchantRefNo,String cashBackAmount, AcquirerEmiDetailsVO emiDetailsVO) {
		this.context = context;
		this.deviceCommMode = deviceCommMode;
		this.bluetoothMACAddress = bluetoothMACAddress;
		this.qHandler = handler;
		this.amount=amount;
		this.transactionType=transactionTypeString;
		this.paymentType = paymentType;
		this.customerDetails = customerDetails;
		this.merchantRefNo = merchantRefNo;
		this.cashBackAmount=cashBackAmount;
		this.emiDetailsVO=emiDetailsVO;
		DRIVER_NAME=this.bluetoothMACAddress;
		prefs=new SharedPreferenceDataUtil(context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					initProcess(context, ME3X_DRIVER_NAME,
							new BlueToothV100ConnParams(bluetoothMACAddress), new DeviceCloseListener(handler));
					
				} catch (Exception e) {
					disConnect();
					qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Bluetooth Connection Failed"));
				}
			}
		}).start();

	}
	/**
	 * Bluetooth Device Connect and init
	 */
	private void initProcess(final Context appContext, String me3xDriverName,
			BlueToothV100ConnParams blueToothV100ConnParams, DeviceEventListener<ConnectionCloseEvent> deviceEventListener) {
		deviceManager.init(appContext, me3xDriverName, blueToothV100ConnParams,
				deviceEventListener);
		// The params are kept and also attached to the device as its bundle. getDeviceConnParams
		// reads them back during swipe PIN entry.
		this.connParams = blueToothV100ConnParams;
			try {
				if(deviceManager!=null){
					// connect blocks until the link is up or throws. On success onRequestTime
					// starts another thread, so this method returns while the transaction carries
					// on.
					deviceManager.connect();
					Device dev = deviceManager.getDevice();
					dev.setBundle(connParams);
					qHandler.sendMessage(Message.obtain(qHandler, DISPLAY_STATUS, "Bluetooth Connected."));
					onRequestTime();
				}else{
					disConnect();
					qHandler.sendMessage(Message.obtain(qHandler, SOCKET_NOT_CONNECTED, "Card reader bluetooth not connected or not in range/switched off."));
				}
			} catch (Exception e) {
				disConnect();
				// A reader that has gone out of line is reported as SOCKET_NOT_CONNECTED. Any
				// other exception is reported as a generic ERROR_MESSAGE.
				if (e instanceof DeviceOutofLineException) {
					qHandler.sendMessage(Message.obtain(qHandler, SOCKET_NOT_CONNECTED, "Card reader bluetooth not connected or not in range/switched off."));
					return;
				} else {
					qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Oops! Something went wrong. Please try again."));
				}
			}	
	}

	/**
	 * Guard used before card reads. It throws DeviceOutofLineException when the manager or its
	 * device is missing, and otherwise returns without side effects.
	 */
	public void isConnected() {
		synchronized (DRIVER_NAME) {
			if (deviceManager == null || deviceManager.getDevice() == null) {
				throw new DeviceOutofLineException("Unable to connect the equipment!");
			}
		}
	}
	/**
	 * Runs the server-time call and everything after it on a new thread. Both ServiceCallException
	 * and other exceptions disconnect and forward the exception message.
	 */
	public void onRequestTime() throws Exception {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					serverTimeRequest();
					// serverTime is still 0 when the response body was null or no value was
					// parsed, and that ends the transaction with a technical error.
					if(serverTime!=0){
						Date date = new Date(serverTime);
						// Formatting and parsing back with second precision drops the
						// milliseconds. For example, 12:00:00.750 becomes 12:00:00 before
						// setDeviceDate.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String dateString = sdf.format(date);
						Date deviceDate = sdf.parse(dateString);
						deviceManager.getDevice().setDeviceDate(deviceDate);
						onPosInfoResultAndPosIdResult();
					}
					else{
						disConnect();
						qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Technical error. Please try again."));
					}
				} catch (ServiceCallException e) {
					disConnect();
					qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, e.getMessage()));
				} catch (Exception e) {
					disConnect();
					qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, e.getMessage()));
				}
			}
		}).start();				
	}
	/**
	 * Central branch point. It runs after the clock is set and again after a successful key load.
	 * It ends in the card read when a DUKPT key is present, or in doAddAid when it is not.
	 */
	protected void onPosInfoResultAndPosIdResult() {
		if (deviceManager.getDevice().isAlive()) {
			DeviceInfo deviceInfo = deviceManager.getDevice().getDeviceInfo();
				// A null serial number stops the flow with a support message, because terminalId
				// is needed for every host request.
				terminalId = deviceInfo.getSN();
				if (terminalId != null) {
					// "#.00" always shows two decimals but no required integer digit. 250 formats
					// as "250.00" and 0.5 as ".50".
					DecimalFormat df = new DecimalFormat("#.00");
					// mAmt is the amount sent to the card and host. displayAmount is only shown on the
					// prompt and includes the cashback. For example, amount "250" with cashback
					// "50" shows "INR 300.00". A null, empty or "null" cashback is ignored.
					BigDecimal mAmt = new BigDecimal(this.amount);
					BigDecimal displayAmount = new BigDecimal(this.amount);
					if("Sale with cash back".equalsIgnoreCase(transactionType)){
						if(cashBackAmount!=null && !cashBackAmount.isEmpty() && !cashBackAmount.equals("null")){
						BigDecimal cashback = new BigDecimal(cashBackAmount);
						displayAmount = displayAmount.add(cashback);
					}
					}
					// The key check decides between a transaction and the AID, CA-key and DUKPT
					// loading chain, which comes back here when it succeeds.
					if (deviceInfo.isDUKPTkeyLoaded()) {
						if (deviceManager.getDevice().getBatteryInfo() != null 
								&& (new BigInteger(deviceManager.getDevice().getBatteryInfo().getElectricBattery()).intValue() > 5)) {
							qHandler.sendMessage(Message.obtain(qHandler, DISPLAY_STATUS,"Transaction Initiated"));
							try {
								// The reader accepts a swipe or a chip insert for up to 60
								// seconds. The prompt shows the display amount, while mAmt is what
								// is charged.
								onDoTradeResult(context, new OpenCardType[]{OpenCardType.SWIPER,OpenCardType.ICCARD},
										
									"INR "+df.format(displayAmount)+"\n\n"+"Please Insert/Swipe",mAmt, 60,TimeUnit.SECONDS,CardRule.UN_ALLOW_LOWER);		
							}catch(Exception e){
								// ProcessTimeoutException and a DeviceRTException whose message
								// contains "timeout" both become the no-card message. A
								// DeviceRTException carrying "Please Swipe the card again." is
								// passed through as is, so the prompt from onDoTradeResult reaches
								// the caller.
								if(e instanceof ProcessTimeoutException){
									disConnect();
									qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "No Card is Swiped / Inserted. Please try again."));
									return;
								}else if(e instanceof DeviceRTException){
									if(e.getMessage().contains("timeout")){
										disConnect();
										qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "No Card is Swiped / Inserted. Please try again."));
										}
										else{
											disConnect();
										if(e.getMessage().contains("Please Swipe the card again.")){
											qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE,e.getMessage()));
										}else
									qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Oops! Something went wrong. Please try again."));
										}
								}else{
									// the reader dropping out (DeviceOutofLineException) or any other failure
									disConnect();
									qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE,"Oops! Something went wrong. Please try again."));			
								}	
							}
						} else {
							disConnect();
							qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Warning! Card reader battery is low."));
						}
					}else{
						// No DUKPT key: the reader is configured first, and doLoadDukptKey calls
						// back into this method once the key loads.
						doAddAid();
					}
				}else{
						disConnect();
					qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Card reader is not in working condition. Please contact support team."));
				}
		} else {
				disConnect();
			qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Device connection refused"));
		}
	}
	/**
	 * Opens the reader, waits for the card event and branches on which module fired. A swipe is
	 * read and handed to onSwipMagneticCardData. A chip configures PIN and encryption, then starts
	 * the EMV kernel, whose callbacks continue the flow. Cancellation paths post their own message
	 * and return, and the callers' handlers map thrown errors.
	 */
	public void onDoTradeResult(Context context,OpenCardType[] openCardType, String msg,BigDecimal amt, long timeout,
			TimeUnit timeunit,CardRule opencardruler) throws Exception {
		isConnected();
		// A reader without the card-reader module fails with code 1003 before anything is opened.
		CardReader cardReader = (CardReader) deviceManager.getDevice().getStandardModule(ModuleType.COMMON_CARDREADER);
		if (cardReader == null) {
			throw new DeviceRTException(1003, "Card not supported");
		}
			// openCardReader reports through the holder. The event is read only after startWait
			// returns, and an interrupt cancels the read and posts the cancel message.
			EventHolder<OpenCardReaderEvent> listener = new EventHolder<OpenCardReaderEvent>();
			cardReader.openCardReader(openCardType, timeout, timeunit, msg,
								opencardruler,listener);
			try {
				listener.startWait();
			} catch (InterruptedException e) {
				cardReader.cancelCardRead();
				CardreaderCanceled();
			} finally {
				clearScreen();
			}
			OpenCardReaderEvent event = listener.event;
			// preEvent returns null when the user cancelled and throws on other failures. A null
			// result ends here with the cancel message.
			event = preEvent(event, 1003);
			if (event == null) {
				CardreaderCanceled();
				return;
			}
			ModuleType[] openedModuleTypes = event.getOpenedCardReaders();
			if (openedModuleTypes == null || openedModuleTypes.length <= 0) {
				CardreaderCanceled();
				return;
			}
			// Exactly one opened module is expected. An empty result is treated as a cancel, and
			// more than one throws with the count in the message.
			if (openedModuleTypes.length > 1) {
				throw new DeviceRTException(1003,
						"Should return only one type of cardread action!but is " + openedModuleTypes.length);
			}
		if (openedModuleTypes[0].equals(ModuleType.COMMON_SWIPER)) {
			CardResultType cardResultType = event.getCardResultType();
			// A failed swipe throws the message that the callers' catch blocks recognise and
			// forward, so the user is asked to swipe again.
			if (cardResultType== CardResultType.SWIPE_CARD_FAILED) {
				throw new DeviceRTException(1003, "Please Swipe the card again.");
			}
			// Type 0 reads the three magnetic tracks with working key 1. A non-success result
			// already throws inside getTrackAndIccdataFromCard.
			SwipResult swipRslt=getTrackAndIccdataFromCard(0);
			if (swipRslt.getRsltType() == SwipResultType.SUCCESS) {
				onSwipMagneticCardData(swipRslt, amt,0);
				return;
			} else {
				throw new DeviceRTException(1003, "Please Swipe the card again."+swipRslt.getRsltType());
			}
		} else if (openedModuleTypes[0].equals(ModuleType.COMMON_ICCARD)) {
			EmvModule module = (EmvModule) deviceManager.getDevice()
					.getStandardModule(ModuleType.COMMON_EMV);
			OnlinePinConfig config = new OnlinePinConfig();
			// Key index 3 matches the pinKsnIndex used when the DUKPT envelope is loaded. PIN
			// entry allows up to 6 digits with a 30-second timeout.
			config.setWorkingKey(new WorkingKey(3));
			config.setPinManageType(PinManageType.DUKPT);
			config.setPinPadding("FFFFFFFFFF".getBytes());
			config.setDisplayContent("Please enter the PIN");
			config.setTimeout(30);
			config.setInputMaxLen(6);
			config.setEnterEnabled(true);
			module.setOnlinePinConfig(config);

			PBOCEncryConfig pbocEncryConfig = new PBOCEncryConfig();
		 	// Both tag lists are passed to the reader as they stand. Key index 2 matches the
		 	// emvKsnIndex used at DUKPT load.
		 	pbocEncryConfig.setCipherTag("5F204f5F249F169F219A9F029F039F349F129F065F309F4E5A579F10828E5F259F079F0D9F0E9F0F9F269F279F369C9F339F379F399F40959B845F2A5F349F099F1A9F1E9F355F28509F088A9F4CDF31DF75DF76DF36");
			pbocEncryConfig.setPlainTag("5F204f5F249F169F219A9F029F039F349F129F065F309F4E5A");

			pbocEncryConfig.setEncryptAlgorithm("BY_MCP_MODEL");
			pbocEncryConfig.setKeyIndex(2);
			module.setPBOCEncryConfig(pbocEncryConfig);
			EmvControllerListenerclass EmvListener = new EmvControllerListenerclass();
			// The kernel reports back through EmvControllerListenerclass. onRequestOnline,
			// onFallback, onError and onEmvFinished carry the chip transaction from here on.
			EmvTransController controller = module.getEmvTransController(EmvListener);
			// Each transaction type starts the kernel with its own argument set, compared
			// case-insensitively. Only sale with cash back passes a separate cashback amount, and
			// any other type uses the last, default form.
			if("Sale with cash back".equalsIgnoreCase(transactionType)){
			BigDecimal cashBackAmt = new BigDecimal(this.cashBackAmount);
				controller.startEmv(0,
							4,amt,cashBackAmt,false);
			}
			else if("Cash @ POS".equalsIgnoreCase(transactionType)){
				controller.startEmv(1,
						3,amt,false);	
			}
			else if("Pre Auth".equalsIgnoreCase(transactionType))
				controller.startEmv(0,
						12,amt,false);	
			else
			controller.startEmv(0,
							1,amt,false);		
		}
	}
	/**
	 * Swipe-only retry reached from onFallback after the chip could not be used. It rebuilds the
	 * amounts the same way as the first attempt, and the fallback flag is already set on
	 * hostRequest by the time it runs.
	 */
	public void reDoSwipeCard(){
		DecimalFormat df = new DecimalFormat("#.00");
		BigDecimal mAmt = new BigDecimal(amount);
		BigDecimal displayAmount = new BigDecimal(amount);
		if("Sale with cash back".equalsIgnoreCase(transactionType)){
			if(cashBackAmount!=null && !cashBackAmount.isEmpty() && !cashBackAmount.equals("null")){
			BigDecimal cashback = new BigDecimal(cashBackAmount);
			displayAmount = displayAmount.add(cashback);
		}
		}
		 try {
			 onDoTradeResult(context, new OpenCardType[]{OpenCardType.SWIPER},
						"INR "+df.format(displayAmount)+"\n\n"+"Please Swipe the card",mAmt, 60,TimeUnit.SECONDS,CardRule.UN_ALLOW_LOWER);		
		}catch(Exception e){
			if(e instanceof ProcessTimeoutException){
				disConnect();
				qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "No Card is Swiped / Inserted. Please try again."));
				return;
			}else if(e instanceof DeviceRTException){
				if(e.getMessage().contains("timeout")){
					disConnect();
					qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "No Card is Swiped / Inserted. Please try again."));
					}
					else{
					// Here the message is posted before the reader is disconnected. In the
					// first-attempt handler the order is reversed.
					if(e.getMessage().contains("Please Swipe the card again.")){
						qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE,e.getMessage()));
					}else
				qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Oops! Something went wrong. Please try again."));
					disConnect();
					}
			}else{
				// the reader dropping out (DeviceOutofLineException) or any other failure
					disConnect();
				qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE,"Oops! Something went wrong. Please try again."));			
			}	
		}
	}
	/**
	 * Shared ending for any user cancel during card reading. It disconnects and posts the cancel
	 * text.
	 */
	private void CardreaderCanceled() {
		disConnect();
		qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Transaction cancelled by Merchant/Customer."));
	}
	/**
	 * Turns an event into a result. A success is returned as is, and a user cancel gives null. A
	 * RuntimeException from the device is rethrown unchanged, and other exceptions are wrapped
	 * with code 1003. A failure with no exception throws code -100 with defaultExCode in the
	 * message.
	 */
	private <T extends AbstractProcessDeviceEvent> T preEvent(
			T event, int defaultExCode) {
		if (!event.isSuccess()) {
			if (event.isUserCanceled()) {
				return null;
			} else {
				if(event.getException()!=null)
				{
					if (event.getException() instanceof RuntimeException) {
						throw (RuntimeException) event.getException();
					}
					throw new DeviceRTException(1003, "Open card reader meet error!",event.getException());
				}
				else{
					throw new DeviceRTException(-100,"Unknown exception!defaultExCode:" + defaultExCode);
				}
			}
		}
		return event;
	}	 
	/**
	 * Blanks the reader screen when an LCD module exists. Any exception while doing so disconnects
	 * instead of propagating.
	 */
	public void clearScreen() {
		try {
			LCD lcd = (LCD) deviceManager.getDevice().getStandardModule(ModuleType.COMMON_LCD);
			if (lcd != null) {
				lcd.clearScreen();
			}
		} catch (Exception e) {
			disConnect();
		}
	}	
	/**
	 * Posts the user id and token to the server-time path. It throws ServiceCallException carrying
	 * the server's error text on any non-200 status. A 200 with an empty body leaves serverTime
	 * unchanged.
	 */
	private void serverTimeRequest() throws ServiceCallException {
		BaseVO vo = new BaseVO();
		vo.setUserId(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()));
		// Tokens are stored under the user id followed by "token", for example "42token" for user
		// id 42. Every service call in this class builds the key the same way.
		vo.setToken(prefs.getToken(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId())+"token"));
		this.baseService = ServiceInitiation.getServerTime(context, UtilManager.getHostURL()
				+SERVER_TIME_SERVICE_PATH,vo);
		byte[] response = this.baseService.getResponse();
		if (this.baseService.getResponseCode() == HttpURLConnection.HTTP_OK) {
			if(response!=null){
			   BaseVO baseVO = new BaseVO();
			    baseVO = (BaseVO) ObjectMapperUtil.convertJSONToObject(response,baseVO);
				 serverTime = baseVO.getServerTime();
				}
		} else {
			throw new ServiceCallException(UtilManager.errorMessage(response));
		}
	}
	public void disConnect() {
		if(deviceManager!=null)
		 deviceManager.disconnect();
	}
	/**
	 * Reports the final chip outcome to the chip-response path and turns the reply into the result
	 * message. It reads hostResponse from the earlier online call, and if that is null the
	 * exception handler posts the technical-error message.
	 */
	private void sendTerminalUpdatedICCData() {	
		try{
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							SharedPreferenceDataUtil prefs=new SharedPreferenceDataUtil(context);
							TransactionVO vo = new TransactionVO();
							// The ICC data rebuilt after the kernel finished replaces what was
							// sent for authorization. If none was built, the earlier data stays.
							if(updatedIccData!=null)
							hostRequest.setIccData(ISOUtil.hex2byte(updatedIccData));
							vo.setHostRequest(hostRequest);
							vo.setPaymentId(hostResponse.getPaymentId());
							vo.setTransactionId(hostResponse.getTransactionId());
							vo.setUserId(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()));
							vo.setToken(prefs.getToken(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId())+"token"));
							vo.setMerchantId(prefs.getMerchantId());
							baseService = ServiceInitiation.sendTerminalTransactionStatus(context, vo,
									UtilManager.getHostURL()
									+ CHIPRESPONSE_SERVICEPATH);
							byte[] response = baseService.getResponse();
							if (baseService != null && response != null) {
								if ((baseService.getResponseCode() == HttpURLConnection.HTTP_OK)) {
									// Approval is the kernel's verdict set in onEmvFinished, not
									// the host code. Only AID, AID name, TSI and TVR are taken
									// from the chip-response reply and merged into the stored
									// response.
									if(hostRequest.isTransactionApproved()){
										HostResponse hostResponsechip=new HostResponse();
										hostResponsechip=	(HostResponse) ObjectMapperUtil.convertJSONToObject(response,hostResponsechip);
										hostResponse.setAID(hostResponsechip.getAID());
										hostResponse.setAIDName(hostResponsechip.getAIDName());
										hostResponse.setTSI(hostResponsechip.getTSI());
										hostResponse.setTVR(hostResponsechip.getTVR());
										TransactionVO transactionVO = new TransactionVO();
										transactionVO.setPaymentId(hostResponse.getPaymentId());
										transactionVO.setTransactionId(hostResponse.getTransactionId());
										hostRequest.setPinVerifiedFlag(isPinVerified);
										transactionVO.setHostRequest(hostRequest);
										transactionVO.setApproved(true);
										transactionVO.setHostResponse(hostResponse);
										transactionVO.setPaymentType(paymentType);
										transactionVO.setMerchantRefInvoiceNo(merchantRefNo);
										// The reader is closed and card data is stripped before
										// the approval is posted. The caller gets TXN_COMPLETED
										// first, then CHIP_TRANSACTION_APPROVED with the VO.
										disConnect();
										removeNotRequiredDatatoEndUser(transactionVO);
										qHandler.sendMessage(Message.obtain(qHandler,TXN_COMPLETED));
										qHandler.sendMessage(Message.obtain(qHandler, CHIP_TRANSACTION_APPROVED,
												transactionVO));
									}else{
										// The host code is mapped to an enum by prefixing "R", so
										// "51" looks up R51. A code with no constant throws
										// IllegalArgumentException, and the general catch below
										// turns that into the technical-error message.
										ResponseCodeEnum responseCode = ResponseCodeEnum.valueOf("R"+hostResponse.getResponseCode());
										TransactionVO transactionVO = new TransactionVO();
										transactionVO.setPaymentId(hostResponse.getPaymentId());
										transactionVO.setTransactionId(hostResponse.getTransactionId());
										hostRequest.setPinVerifiedFlag(isPinVerified);
										transactionVO.setHostRequest(hostRequest);
										transactionVO.setApproved(false);
										transactionVO.setMerchantRefInvoiceNo(merchantRefNo);
										transactionVO.setHostResponse(hostResponse);
										transactionVO.setPaymentType(paymentType);
										// A host approval code with a kernel decline gets a fixed
										// bank-decline status. Any other code uses the enum's
										// text.
										if (ResponseCodeEnum.R00.getCode().equals(hostResponse.getResponseCode())) {
											transactionVO.setStatus("Transaction declined by Customer bank.");
										} else {
											transactionVO.setStatus(responseCode.toString());
										}
										// Codes 54 and 55 also show a short message on the reader
										// screen before it is disconnected.
										if(hostResponse.getResponseCode().equalsIgnoreCase("54")){
											displayMessageOnPos("Expired Card");
										}else if(hostResponse.getResponseCode().equalsIgnoreCase("55")){
											displayMessageOnPos("Incorrect PIN");
										}
										disConnect();
										qHandler.sendMessage(Message.obtain(qHandler, TRANSACTION_FAILED, transactionVO));
									}
								}
								  else {
										disConnect();
									qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, UtilManager.errorMessage(response)));
								}

							}
						} catch (ServiceCallException e) {
								disConnect();
							qHandler.sendMessage(Message.obtain(qHandler, TRANSACTION_PENDING, e.getMessage()));

						} catch (Exception e) {
							disConnect();
							qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Technical error. Please try again."));
						}
					}

				}).start();
		}catch(Exception e){
			disConnect();
			qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Technical error. Please try again."));
		}
	}
	/**
	 * Clears the reader screen and draws the message with 5 as the display time. A screen error
	 * disconnects.
	 */
	protected void displayMessageOnPos(String msg) {
		try {
			LCD lcd = (LCD) deviceManager.getDevice()
					.getStandardModule(ModuleType.COMMON_LCD);
			if (lcd != null) {
				lcd.clearScreen();
				lcd.drawWithinTime( msg,5);
			}
		}  catch(Exception e){
			disConnect();
	}
		}
	/**
	 * Reads encrypted swipe data. Type 0 asks for three magnetic tracks under working key 1, and
	 * any other type asks for the IC second track under working key 2. Any result other than
	 * SUCCESS throws "Deal to cancel".
	 */
	public SwipResult getTrackAndIccdataFromCard(int cardType) throws InterruptedException {
		Swiper swiper = (Swiper) deviceManager
				.getDevice().getStandardModule(
						ModuleType.COMMON_SWIPER);
		isConnected();
		SwipResult swipRslt = null;
		if (cardType == 0) {
			swipRslt = swiper.readEncryptResult(new SwiperReadModel[] {
					SwiperReadModel.READ_FIRST_TRACK,
					SwiperReadModel.READ_SECOND_TRACK,
					SwiperReadModel.READ_THIRD_TRACK }, new WorkingKey(1),
					"BY_MCP_MODEL");

		} else {
			swipRslt = swiper.readEncryptResult(
					new SwiperReadModel[] { SwiperReadModel.READ_IC_SECOND_TRACK },
					new WorkingKey(2),
					"BY_MCP_MODEL");

		}
		if (swipRslt.getRsltType() == SwipResultType.SUCCESS) {
			return swipRslt;
		} else {
			throw new DeviceRTException(1003, "Deal to cancel");
		}
	
	}
	public void onSwipMagneticCardData(SwipResult swipRslt, BigDecimal amt, int swipFlag) {
		if (swipRslt != null) {	
			byte[] firstTrack = swipRslt.getFirstTrackData();
			byte[] secondTrack = swipRslt.getSecondTrackData();
			// The request gets the amount, KSN, hex track data, expiry and service code. It is
			// marked non-EMV so the host treats it as a magnetic transaction.
			hostRequest.setAmount(CardReaderUtility.formAmount(amt.toString()));
			hostRequest.setKsn(ISOUtils.hexString(swipRslt.getKsn()));
			hostRequest.setTrack1(firstTrack == null ? null : ISOUtils.hexString(firstTrack));
			hostRequest.setTrack2(secondTrack == null ? null : ISOUtils.hexString(secondTrack));
			hostRequest.setEMVTransaction(false);
			hostRequest.setTerminalId(terminalId);
			hostRequest.setServiceCode(swipRslt.getServiceCode());
			hostRequest.setCardExpireDate(swipRslt.getValidDate());
			if("Sale with cash back".equalsIgnoreCase(transactionType))
			hostRequest.setCashbackAmount(CardReaderUtility.formAmount(this.cashBackAmount));
			hostRequest.setMaskedPan(swipRslt.getAccount().getAcctNo());
			// The PIN decision needs a network call, so the rest of the swipe flow runs on its own
			// thread. Every exception type there disconnects and forwards its message.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						SwipePinAndSchemeVO vo=new SwipePinAndSchemeVO();
						vo.setMaskedPan(swipRslt.getAccount().getAcctNo());
						vo.setServiceCode(swipRslt.getServiceCode());
						vo.setTerminalId(terminalId);
						swipePinOptionAndScheme(vo,swipRslt,amt);
					} catch (ServiceCallException e) {
						disConnect();
						qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE,
								e.getMessage()));
					} catch (IOException e) {
						disConnect();
						qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE,
								e.getMessage()));
					} catch (MiuraException e) {
						disConnect();
						qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE,
								e.getMessage()));
					} catch(Exception e) {
						disConnect();
						qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE,
								e.getMessage()));
					}
				}

			}).start();
		} else {
			qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE,
					"No data received from card, Please try again."));
			disConnect();			
		}
	}
	/**
	 * Asks the server whether this card needs a PIN, then either runs PIN entry or goes straight
	 * to authorization. The server's answer is kept in schemeVO. A non-200 reply throws
	 * ServiceCallException with the server's error text.
	 */
	private void swipePinOptionAndScheme(SwipePinAndSchemeVO vo,final SwipResult swipRslt, 
			final BigDecimal amt) throws ServiceCallException, IOException, MiuraException {
		vo.setUserId(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()));
		vo.setToken(prefs.getToken(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId())+"token"));
		baseService=ServiceInitiation.getPinOptionAndScheme(context,vo,
				UtilManager.getHostURL() +ISPINPROMPTNEEDED_SERVICEPATH);
		byte[] response=baseService.getResponse();
		if (baseService != null && response != null) {
			if (baseService.getResponseCode() == HttpURLConnection.HTTP_OK) {
				schemeVO=new SwipePinAndSchemeVO();
				schemeVO = 	(SwipePinAndSchemeVO) ObjectMapperUtil.convertJSONToObject(response,schemeVO);
				// With a PIN flag, authorization happens inside the PIN callback in doPinInput.
				// Without it, the request goes out at once with no PIN data.
				if (schemeVO.isPinFlag()) {
					try {
						doPinInput(swipRslt,amt);						
					} catch (Exception e) {
						if(e instanceof ProcessTimeoutException){
							disConnect();
							qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, e.getMessage()));
							return;
						}else if(e instanceof DeviceRTException){
							disConnect();
							qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, e.getMessage()));
						}else{
							disConnect();
							qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, e.getMessage()));
						}
					}
				}else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								sendOnlineRequest(hostRequest);	
								if (hostResponse != null) {
									// Approval is judged by the host code matching R00. The VO
									// carries the EMI details and is stripped of card data before
									// SWIP_TRANSACTION_APPROVED is posted.
									if (ResponseCodeEnum.R00.getCode().equals(hostResponse.getResponseCode())) {
										qHandler.sendMessage(Message.obtain(qHandler,TXN_COMPLETED,"Transaction Completed."));
										TransactionVO transactionVO = new TransactionVO();
										transactionVO.setHostResponse(hostResponse);
										transactionVO.setPaymentId(hostResponse.getPaymentId());
										transactionVO.setTransactionId(hostResponse.getTransactionId());
										transactionVO.setEmiDetailsVO(emiDetailsVO);
										hostRequest.setPinVerifiedFlag(isPinVerified);
										transactionVO.setHostRequest(hostRequest);
										transactionVO.setApproved(true);
										transactionVO.setMerchantRefInvoiceNo(merchantRefNo);
										transactionVO.setPaymentType(paymentType);
										disConnect();
										removeNotRequiredDatatoEndUser(transactionVO);
										qHandler.sendMessage(Message.obtain(qHandler, SWIP_TRANSACTION_APPROVED,
												transactionVO));
									}else if (hostResponse != null) {
										// Decline path: the status text comes from the response
										// code enum, and codes 54 and 55 also show a message on
										// the reader screen.
										ResponseCodeEnum responseCode = ResponseCodeEnum.valueOf("R"+hostResponse.getResponseCode());
										TransactionVO transactionVO = new TransactionVO();
										transactionVO.setHostResponse(hostResponse);
										transactionVO.setPaymentId(hostResponse.getPaymentId());
										transactionVO.setTransactionId(hostResponse.getTransactionId());
										hostRequest.setPinVerifiedFlag(isPinVerified);
										transactionVO.setHostRequest(hostRequest);
										 transactionVO.setMerchantRefInvoiceNo(merchantRefNo);
										transactionVO.setApproved(false);
										transactionVO.setPaymentType(paymentType);
										transactionVO.setStatus(responseCode.toString());
										if(hostResponse.getResponseCode().equalsIgnoreCase("54")){
											displayMessageOnPos("Expired Card");
										}else if(hostResponse.getResponseCode().equalsIgnoreCase("55")){
											displayMessageOnPos("Incorrect PIN");
										}
										disConnect();
										qHandler.sendMessage(Message.obtain(qHandler, TRANSACTION_FAILED, transactionVO));
									}
									
								}
							} catch (ServiceCallException e) {
								// An authorization service error is reported as
								// TRANSACTION_PENDING.
								disConnect();
								qHandler.sendMessage(Message.obtain(qHandler, TRANSACTION_PENDING, e.getMessage()));
			           } catch (IllegalArgumentException e) {
								// a response code with no ResponseCodeEnum constant
								disConnect();
								qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Oops! Something went wrong. Please try again."));
							}
							}}).start();
				}
			} else {
				throw new ServiceCallException(UtilManager.errorMessage(response));
			}
		}
	}
	/**
	 * Starts PIN entry for a swiped card and handles the result in a callback. It returns quietly,
	 * with no message, when no connection params are stored, when the connector type is
	 * IM81CONNECTOR_V100, or when amt is null. Any exception while starting disconnects and
	 * forwards the message.
	 */
	public void doPinInput(SwipResult swipRslt,final BigDecimal amt) throws Exception {
		try {
			PinInputEvent event = null;
			DeviceConnParams connParams = getDeviceConnParams();
			if (connParams == null) {
				return;
			}
			if (DeviceConnType.IM81CONNECTOR_V100 == connParams.getConnectType())
				return;
			if (amt == null) {
				return;
			}
			// Passing a listener makes inputPinData return null at once. The PIN result,
			// authorization and final message all happen in onEvent.
			event = inputPinData(swipRslt.getAccount().getAcctHashId(), amt,swipRslt,
					new DeviceEventListener<PinInputEvent>() {
						public Handler getUIHandler() {
							return null;
						}
						@Override
						public void onEvent(PinInputEvent event,
								Handler uiHandler) {
							if (event.isUserCanceled()) {
								disConnect();
								qHandler.sendMessage(Message.obtain(qHandler,
										ERROR_MESSAGE,
										"Transaction cancelled by Merchant/Customer."));
							} else if (event.isSuccess()) {
								// The encrypted PIN block and its KSN are stored as hex, and
								// either stays null if the event lacks it, before the
								// authorization call.
								hostRequest.setPinData(event.getEncrypPin() == null ? null: 
									ISOUtils.hexString(event.getEncrypPin()));
								hostRequest.setPinKsn(event.getKsn() == null ? null: 
									ISOUtils.hexString(event.getKsn()));
								try {
									sendOnlineRequest(hostRequest);
									if (hostResponse != null) {
										if (ResponseCodeEnum.R00.getCode().equals(hostResponse.getResponseCode())) {
											qHandler.sendMessage(Message.obtain(qHandler, TXN_COMPLETED,"Transaction Completed."));
											TransactionVO transactionVO = new TransactionVO();
											transactionVO.setHostResponse(hostResponse);
											transactionVO.setPaymentId(hostResponse.getPaymentId());
											transactionVO.setTransactionId(hostResponse.getTransactionId());
											transactionVO.setEmiDetailsVO(emiDetailsVO);
											hostRequest.setPinVerifiedFlag(isPinVerified);
											transactionVO.setHostRequest(hostRequest);
											transactionVO.setMerchantRefInvoiceNo(merchantRefNo);
											transactionVO.setApproved(true);
											transactionVO.setPaymentType(paymentType);
											transactionVO.setMerchantRefInvoiceNo(merchantRefNo);
											disConnect();
											removeNotRequiredDatatoEndUser(transactionVO);
											qHandler.sendMessage(Message.obtain(qHandler, SWIP_TRANSACTION_APPROVED, transactionVO));
										} else if (hostResponse != null) {
											ResponseCodeEnum responseCode = ResponseCodeEnum.valueOf("R"+hostResponse.getResponseCode());
											TransactionVO transactionVO = new TransactionVO();
											transactionVO.setHostResponse(hostResponse);
											transactionVO.setPaymentId(hostResponse.getPaymentId());
											transactionVO.setTransactionId(hostResponse.getTransactionId());
											hostRequest.setPinVerifiedFlag(isPinVerified);
											transactionVO.setHostRequest(hostRequest);
											transactionVO.setMerchantRefInvoiceNo(merchantRefNo);
											transactionVO.setApproved(false);
											transactionVO.setPaymentType(paymentType);
											transactionVO.setMerchantRefInvoiceNo(merchantRefNo);
											transactionVO.setStatus(responseCode.toString());
											if (hostResponse.getResponseCode().equalsIgnoreCase("54")) {
												displayMessageOnPos("Expired Card");
											} else if (hostResponse.getResponseCode().equalsIgnoreCase("55")) {
												displayMessageOnPos("Incorrect PIN");
											}
											disConnect();
											qHandler.sendMessage(Message.obtain(qHandler, TRANSACTION_FAILED,
													transactionVO));
										}									
									}
								} catch (ServiceCallException e) {
									disConnect();
									qHandler.sendMessage(Message.obtain(qHandler, TRANSACTION_PENDING, e.getMessage()));
				           } catch (IllegalArgumentException e) {
									// a response code with no ResponseCodeEnum constant
									disConnect();
									qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Oops! Something went wrong. Please try again."));
								}
							} else {
								// A failed PIN event whose exception text contains "timeout"
								// becomes the time-out message. Other failures get the generic
								// message.
								if(event.getException().toString().contains("timeout")){
										disConnect();
										qHandler.sendMessage(Message.obtain(qHandler,ERROR_MESSAGE, "Transaction time out!"));
								}else{
										disConnect();
										qHandler.sendMessage(Message.obtain(qHandler,ERROR_MESSAGE,"Oops! Something went wrong. Please try again."));
								}
							}
						}
					});
			if (event != null) {
				return;
			}
		} catch (Exception e) {
			disConnect();
			qHandler.sendMessage(Message.obtain(qHandler,ERROR_MESSAGE, e.getMessage()));
		}
	}
	
	/**
	 * Picks the endpoint by transaction type: Pre Auth, EMI with or without payment option, or
	 * online sale for all others. It parses a 200 reply into hostResponse. A non-200 reply clears
	 * the screen, disconnects and posts the error without throwing, so hostResponse keeps its
	 * earlier value.
	 */
	private void sendOnlineRequest(HostRequest hostRequest) throws ServiceCallException {
		if("Pre Auth".equalsIgnoreCase(transactionType)){
			baseService=ServiceInitiation.getOnlineAuthorizationResponse(context,
					hostRequest, UtilManager.getHostURL()+PRE_AUTH_SERVICEPATH,transactionType,customerDetails,this.merchantRefNo);
		}else if("EMI".equalsIgnoreCase(transactionType)){
			if(emiWithCode){
			baseService=ServiceInitiation.getEMIOnlineAuthorizationResponse(context,
					hostRequest, UtilManager.getHostURL()+EMI_SALE_SERVICEPATH_WITH_PAYMENT_OPTION,transactionType,customerDetails,this.merchantRefNo,emiDetailsVO);
			}else{
				baseService=ServiceInitiation.getEMIOnlineAuthorizationResponse(context,
						hostRequest, UtilManager.getHostURL()+EMI_SALE_SERVICEPATH,transactionType,customerDetails,this.merchantRefNo,emiDetailsVO);
			}
		}else{
			if("Cash @ POS".equalsIgnoreCase(transactionType))
				hostRequest.setCashbackAmount(CardReaderUtility.formAmount(amount));
		baseService=ServiceInitiation.getOnlineAuthorizationResponse(context,
				hostRequest, UtilManager.getHostURL()+ONLINESALE_SERVICEPATH,transactionType,customerDetails,this.merchantRefNo);
		}
		byte[] response=baseService.getResponse();
		if (baseService.getResponseCode() == HttpURLConnection.HTTP_OK) {
			hostResponse = new HostResponse();
			hostResponse = 	(HostResponse) ObjectMapperUtil.convertJSONToObject(response,hostResponse);
			// The PIN-verified flag is updated on every successful reply. PIN_ENTERED is posted
			// only when the host sets it.
			isPinVerified=hostResponse.isPinVerifiedFlag();
			if(isPinVerified)
			qHandler.sendMessage(Message.obtain(qHandler, PIN_ENTERED,"PIN Received"));
		} else {
			clearScreen();
			disConnect();
			qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, UtilManager.errorMessage(response)));
		} 
	}
	/**
	 * Starts standard PIN entry with working key 3, account hash input, up to 6 digits and a
	 * 30-second timeout. Without a listener it returns the finished event. With one, the result
	 * goes to the listener and this returns null. A null account hash throws code 1004 in both
	 * modes.
	 */
	private PinInputEvent inputPinData(String acctHash, BigDecimal amt, SwipResult swipRslt,
			DeviceEventListener<PinInputEvent> listener ) throws Exception {
		String msg="Please enter the PIN";
		if (listener == null) {
			if (acctHash == null)
				throw new DeviceRTException(1004,"AcctHash should not be null!");
			PinInput pinInput = (PinInput) deviceManager.getDevice().getStandardModule(
					ModuleType.COMMON_PININPUT);
			PinInputEvent event = pinInput.startStandardPinInput(new WorkingKey(3), 
					NewlandPaymentConst.NewlandAlgorithums.PIN_MANAGE_TYPE,AccountInputType.USE_ACCT_HASH,
					acctHash, 6,"FFFFFFFFFF".getBytes(), true, msg,30, TimeUnit.SECONDS );
			return event;
		} else {
			if (acctHash == null)
				throw new DeviceRTException(1004,"AcctHash should not be null!");
			PinInput pinInput = (PinInput) deviceManager.getDevice()
					.getStandardModule(ModuleType.COMMON_PININPUT);
			 pinInput.startStandardPinInput(new WorkingKey(3),
					NewlandPaymentConst.NewlandAlgorithums.PIN_MANAGE_TYPE,
					AccountInputType.USE_ACCT_HASH,acctHash, 
					6, "FFFFFFFFFF".getBytes(), true, msg,30, TimeUnit.SECONDS, listener);
			return null;
		}
	}
	/**
	 * Returns the params stored as the device bundle in initProcess, or null when no device is
	 * present.
	 */
	private DeviceConnParams getDeviceConnParams() {
		Device device = deviceManager.getDevice();
		if (device == null) {
			return null;
		}
		return (DeviceConnParams) device.getBundle();
	}
	/**
	 * Receives EMV kernel callbacks for the chip branch. Application selection, PIN entry and
	 * transfer confirmation are left empty. Online requests, fallback, errors and the finish
	 * callback drive the flow.
	 */
	private class EmvControllerListenerclass implements EmvControllerListener{

		@Override
		public void onRequestSelectApplication(EmvTransController controller,
				EmvTransInfo info) throws Exception {
			
		}

		@Override
		public void onRequestOnline(final EmvTransController emvController,final EmvTransInfo emvTrackInfo) throws Exception{
			if(emvTrackInfo.getErrorcode()!=null){
				// The first four bytes of the error code are read as an int. A value of -18 stops
				// the transaction as a blocked card before anything is sent online.
				int errorCode= ISOUtils.bytesToInt(emvTrackInfo.getErrorcode(), 0, 4, false);
				if(errorCode==-18){
					try{
						disConnect();
						displayMessageOnPos("Card Blocked");
						qHandler.sendMessage(Message.obtain(qHandler,ERROR_MESSAGE, "Card Blocked"));
					}catch(Exception e){
						disConnect();
						qHandler.sendMessage(Message.obtain(qHandler,ERROR_MESSAGE, e.getMessage()));
					}
					return;
				}
			}
			// The online authorization is a network call, so it runs off the kernel's callback
			// thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
			try {
				// The ICC data sent to the host is built from the kernel's current state with the
				// L_55TAGS list.
				hostRequest.setIccData(ISOUtil.hex2byte(formIccdata(emvTrackInfo,L_55TAGS,null)));
				hostRequest.setTerminalId(terminalId);
				hostRequest.setEMVTransaction(true);
				sendOnlineRequest(hostRequest);
				if(hostResponse!=null){
				// Host ICC data is unpacked as TLV, and tags 0x89, 0x91 and 0x8A feed the matching
				// setters. Script templates 0x71 and 0x72 are added only when present.
				// secondIssuance then lets the kernel finish, which leads to onEmvFinished.
				if(hostResponse.getICCData()!=null){
					String iccdata=ISOUtil.hexString(hostResponse.getICCData());
					isSecondIssuance=true;
					SimpleTLVPackage tlvPackage = new SimpleTLVPackage();
					// The hex string is turned back into bytes before unpacking, so a round trip
					// through hexString does not change the TLV content.
					tlvPackage.unpack(ISOUtils.str2bcd(iccdata,true));
					SecondIssuanceRequest request=new SecondIssuanceRequest();
					request.setAuthorisationCode(tlvPackage.getValue(0x0089));
					request.setIssuerAuthenticationData(tlvPackage.getValue(0x0091));
					request.setAuthorisationResponseCode(new String(tlvPackage.getValue(0x008A)));
					if(tlvPackage.getValue(0x0071)!=null)
					request.setIssuerScriptTemplate1(tlvPackage.getValue(0x0071));
					if(tlvPackage.getValue(0x0072)!=null)
					request.setIssuerScriptTemplate2(tlvPackage.getValue(0x0072));
					emvController.secondIssuance(request);	
				}
				}
			} catch (ServiceCallException e) {
				// Any failure after the request may have gone out is reported as
				// TRANSACTION_PENDING, with the screen cleared and the reader disconnected.
				clearScreen();
				qHandler.sendMessage(Message.obtain(qHandler,TRANSACTION_PENDING, e.getMessage()));
				disConnect();
			}catch(Exception e){
				clearScreen();
				disConnect();
				qHandler.sendMessage(Message.obtain(qHandler,TRANSACTION_PENDING, e.getMessage()));
			}
				}	
			}).start();	
		}

		@Override
		public void onRequestPinEntry(EmvTransController controller,
				EmvTransInfo info) throws Exception {

		}

		@Override
		public void onRequestTransferConfirm(EmvTransController controller,
				EmvTransInfo info) throws Exception {
		}

		@Override
		public void onError(EmvTransController controller, Exception exception) {
			// Kernel errors whose message contains "timeout" become the time-out message, and all
			// others get the generic message.
			if(exception.getMessage().contains("timeout")){
				disConnect();
				qHandler.sendMessage(Message.obtain(qHandler,ERROR_MESSAGE, "Transaction time out!"));
			}else{
				disConnect();
				qHandler.sendMessage(Message.obtain(qHandler,ERROR_MESSAGE,"Oops! Something went wrong. Please try again."));
			}
			
		}

		@Override
		public void onFallback(EmvTransInfo info) throws Exception {
			// The fallback flag is set before the swipe retry, so the swiped request sent to the
			// host carries it.
			hostRequest.setIsFallbackTransaction("true");
			 reDoSwipeCard();
		}

		@Override
		public void onEmvFinished(boolean isSuccess, EmvTransInfo context) throws Exception {
			// An execute result of 0xFC is treated as a user cancel and ends the flow.
			if(context.getExecuteRslt()==0xFC){
				disConnect();
				qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE,"Transaction cancelled by Merchant/Customer."));
				return;
			}
			if (isSuccess) {
				// The kernel approved, so the approval flag and rebuilt ICC data go to the
				// chip-response service. That service posts the final result.
				hostRequest.setTransactionApproved(true);
				updatedIccData=formIccdata(context,L_55TAGS,null);
				sendTerminalUpdatedICCData();
			}else{
				// A failure may come without an error code; it then takes the denial and decline
				// branches below.
				int  errorCode= context.getErrorcode() == null ? 0 : ISOUtils.bytesToInt(context.getErrorcode(), 0, 4, false);
				if(errorCode==-5){
				try{
					disConnect();
					displayMessageOnPos("Application Blocked");
					qHandler.sendMessage(Message.obtain(qHandler,ERROR_MESSAGE, "Application Blocked"));
				}catch(Exception e){
					disConnect();
					qHandler.sendMessage(Message.obtain(qHandler,ERROR_MESSAGE, e.getMessage()));
				}
				}else if(errorCode==-18){
					try{
						disConnect();
						displayMessageOnPos("Card Blocked");
						qHandler.sendMessage(Message.obtain(qHandler,ERROR_MESSAGE, "Card Blocked"));
					}catch(Exception e){
						 qHandler.sendMessage(Message.obtain(qHandler,ERROR_MESSAGE, e.getMessage()));
					}
				}
				else if(context.getExecuteRslt()==0x02 && !isSecondIssuance){			
					try{
						displayMessageOnPos("The transaction is denial.");
					disConnect();
					qHandler.sendMessage(Message.obtain(qHandler,ERROR_MESSAGE, "The transaction is denial."));
					}catch(Exception e){
						disConnect();
								qHandler.sendMessage(Message.obtain(qHandler,ERROR_MESSAGE, e.getMessage()));
					}
				}else{
					hostRequest.setTransactionApproved(false);
					updatedIccData=formIccdata(context,L_55TAGS,null);
					sendTerminalUpdatedICCData();
				}

			}	
		}
	}
	/**
	 * Builds the hex ICC string for the host. It appends, in order, the listed tags that have
	 * values, the masked PAN as 0xC4, script results as 0xDF31, the KSNs as 0xC0 and 0xC1, the
	 * online PIN as 0xC7, and 0xC2 data. Each piece is a packed TLV turned into hex and
	 * concatenated.
	 */
	private String formIccdata(EmvTransInfo context,List<Integer> tlvdata, SwipResult swipResult) {
		TLVPackage tlvPackage  = context.getExternalPackage();
		StringBuffer buffer = new StringBuffer();
		if(tlvPackage!=null){
		for(int i=0;i<tlvdata.size();i++){
			// Each tag is appended with its own value and then read back, and only tags with a
			// non-null value add packed bytes to the output.
			tlvPackage.append(tlvdata.get(i), tlvPackage.getValue(tlvdata.get(i)));
			if(tlvPackage.getValue(tlvdata.get(i))!=null){
			buffer.append(ISOUtils.hexString(tlvPackage.find(tlvdata.get(i)).pack()));
			}
		}
		}
				String cardPAN = context.getCardNo();
				if (cardPAN == null) {
					// Without a card number, the PAN is the track-2 equivalent hex up to the first
					// "D". For "1234567890123456D2512" it is "1234567890123456".
					int index = ISOUtils.hexString(context.getTrack_2_eqv_data()).indexOf("D");
					cardPAN = ISOUtils.hexString(context.getTrack_2_eqv_data()).substring(0, index);
				}
				// An odd-length PAN gets a trailing "F" to fill a whole byte. A 15-digit PAN
				// becomes 16 characters, and the mask bounds become 6 and 12.
				if (cardPAN.length() % 2 == 1) {
					StringBuffer paddedPan = new StringBuffer(cardPAN);
					paddedPan.append("F");
					cardPAN = paddedPan.toString();
				}
					// Any exception while masking or packing is ignored, so the 0xC4 entry is
					// simply left out of the output.
					try{
						String emvMaskedPan = UtilManager.getMaskedPAN(cardPAN

								                                  , 
								                                  FIRST_SIX_CHARACTER, 
								                                  cardPAN.length() - LAST_FOUR_CHARACTER,
								                                  'F');
						tlvPackage.append(0x00C4, emvMaskedPan);
						TLVMsg tlvMsg = tlvPackage.find(0x00C4);
						buffer.append(ISOUtils.hexString(tlvMsg.pack()));
					}catch(Exception ex){
						
					}
				if(context.getScriptExecuteRslt()!=null){
					tlvPackage.append(0xDF31, context.getScriptExecuteRslt());
					TLVMsg tlvMsg = tlvPackage.find(0xDF31);
					buffer.append(ISOUtils.hexString(tlvMsg.pack()));
				}
				
				if(context.getKsn()!=null){
					// KSN data longer than 10 bytes is split by the (0,10) and (10,10) arguments
					// into the first ten bytes for 0xC0 and the next ten for 0xC1. The online PIN,
					// when present, is added only in this case.
					if(context.getKsn().length>10){
					String ksnHex=ISOUtils.hexString(context.getKsn(),0, 10);
					byte[] ksn=ISOUtils.hex2byte(ksnHex);
					tlvPackage.append(0xC0, ksn);
					TLVMsg ksnTlvMsg = tlvPackage.find(0xC0);
					buffer.append(ISOUtils.hexString(ksnTlvMsg.pack()));
					
					String pinKsnHex=ISOUtils.hexString(context.getKsn(),10, 10);
					byte[] pinksn=ISOUtils.hex2byte(pinKsnHex);
					tlvPackage.append(0xC1, pinksn);
					TLVMsg pinksntlvMsg = tlvPackage.find(0xC1);
					buffer.append(ISOUtils.hexString(pinksntlvMsg.pack()));
					if(context.getOnLinePin()!=null){
						byte[] pindata=context.getOnLinePin();
						tlvPackage.append(0xC7, pindata);
						TLVMsg tlvMsgpindata = tlvPackage.find(0xC7);
						buffer.append(ISOUtils.hexString(tlvMsgpindata.pack()));
					}
					}else{
						// A KSN of 10 bytes or fewer is appended whole as 0xC0, and no PIN KSN or
						// PIN block is added.
						tlvPackage.append(0xC0, context.getKsn());
						TLVMsg ksnTlvMsg = tlvPackage.find(0xC0);
						buffer.append(ISOUtils.hexString(ksnTlvMsg.pack()));	
					}
				}
				if(context.getPboc_55_DATA()!=null){
					tlvPackage.append(0xC2, context.getPboc_55_DATA());
					TLVMsg pbocTlvMsg = tlvPackage.find(0xC2);
					buffer.append(ISOUtils.hexString(pbocTlvMsg.pack()));	
				}
		return buffer.toString();
	}
	/**
	 * Reads the reader's public key of type NOKEY_TYPE at index 1 and sends its modulus as hex to
	 * the key server. A missing key or dead device stores "FAIL" for this terminal before posting
	 * the error.
	 */
	private void doGetPK() {
		if (deviceManager.getDevice().isAlive()) {
			DeviceInfo deviceInfo = deviceManager.getDevice().getDeviceInfo();
				terminalId = deviceInfo.getSN();
			pinInputKeys = (PinInput) deviceManager.getDevice().getStandardModule(
					ModuleType.COMMON_PININPUT);
			PublicKey pk = pinInputKeys.getPublicKey(LoadPKType.NOKEY_TYPE, 1);
			if (pk != null) {
				updateRKIKeys(ISOUtil.hexString(pk.getPkModule()));			
			} else {
				disConnect();
				prefs.setloadRKIkeysME30SUpdate(terminalId,"FAIL");
				prefs.commit();
				qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE,"Software update failed. please contact support team."));
			}	
		} else {
			disConnect();
			prefs.setloadRKIkeysME30SUpdate(terminalId,"FAIL");
			prefs.commit();
			qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Device connection refused"));
		}	
	}
	/**
	 * Posts the public key, terminal id, token and user id to RKI_PROCESS. It loads the returned
	 * envelope only when the reply is 200 with response code "000" and a usable envelope. A 200
	 * with an empty body posts nothing and leaves the reader connected.
	 */
	private void updateRKIKeys(String module) {
		try {
			RKI_Checkvo vo = new RKI_Checkvo();
			vo.setRsaPublicKey(module);
			vo.setTerminalID(terminalId);
			vo.setToken(prefs.getToken(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId())
					+"token"));
			vo.setUserID(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()));
			baseService = ServiceInitiation.getDigitalKeyFromServer(context,
					RKI_PROCESS, vo);
			byte[] response = baseService.getResponse();
			if (baseService.getResponseCode() == HttpURLConnection.HTTP_OK) {
				if(response!=null){
					RKI_Checkvo rkiResponse = new RKI_Checkvo();
					rkiResponse = (RKI_Checkvo) ObjectMapperUtil.convertJSONToObject(response,rkiResponse);
					if(rkiResponse.getResponseCode()!=null && !rkiResponse.getResponseCode().isEmpty() && 
							rkiResponse.getResponseCode().equalsIgnoreCase("000")){
							// An envelope that is null, empty or the text "null" is rejected with
							// the MPAY-100143 message.
							if(rkiResponse.getDigitalEnvelope()!=null && !rkiResponse.getDigitalEnvelope().isEmpty() && !rkiResponse.getDigitalEnvelope().equals("null"))
								doLoadDukptKey(rkiResponse.getDigitalEnvelope());
						else{
								disConnect();
							qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Software update failed. please contact support team.\nMPAY-100143"));
						}
						
					}else{
							disConnect();	
						qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Temporarily service not avaliable"));
					}
					
				}
				}else {
						disConnect();			
					qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, UtilManager.errorMessage(response)));
			}	
		}catch (Exception e) {
				disConnect();
			qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE,e.getMessage()));
		}
	}
	/**
	 * Loads the DUKPT key envelope on its own thread. Success stores "SUCCESS" for the terminal
	 * and re-enters onPosInfoResultAndPosIdResult to start the card read. Failure or any exception
	 * stores "FAIL" and posts an error.
	 */
	private void doLoadDukptKey(final String digitalEnvelope){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Indices 1, 2 and 3 line up with the working keys used for swipe tracks, EMV
					// encryption and PIN entry elsewhere in this class.
					byte trackKsnIndex=1;
					byte emvKsnIndex=2;
					byte pinKsnIndex=3;
					// The envelope arrives as a hex string and is packed into bytes before
					// loading.
					byte[] data=ISOUtils.str2bcd(digitalEnvelope,true);
					LoadDukptResultCode result=pinInputKeys.loadDukptKey(trackKsnIndex, emvKsnIndex, pinKsnIndex, data);
						if( result == LoadDukptResultCode.SUCCESS ){
							prefs.setloadRKIkeysME30SUpdate(terminalId,"SUCCESS");
							prefs.commit();
							qHandler.sendMessage(Message.obtain(qHandler,DISPLAY_STATUS,"Software update successfully done."));
							onPosInfoResultAndPosIdResult();
							}else{
								disConnect();
								prefs.setloadRKIkeysME30SUpdate(terminalId,"FAIL");
								prefs.commit();
								qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE,"Software update failed. please contact support team."));
							}
				} catch (Exception e) {
						disConnect();
					prefs.setloadRKIkeysME30SUpdate(terminalId,"FAIL");
					prefs.commit();
					qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE,e.getMessage()));
				}
			}
				}).start();
	}
	/**
	 * Adds every AID entry from the AidKeyFile constants in sequence and then starts the CA key
	 * load. The first addAID failure throws, which skips the remaining entries and the key load,
	 * stores "FAIL" and posts the message.
	 */
	private void doAddAid() {
			try{
				startAddAid(visa9f061,0x00,visa9f091,visaDF111,visaDF121,visaDF131
		 				,visa9f1b1,visaDF151,0x00,0x00,visaDF141,0x01,visa9F7B1,visaDF191
						,visaDF201,visaDF211,0x01,0x04);
				startAddAid(visa9f062,0x00,visa9f092,visaDF112,visaDF122,visaDF132
		 				,visa9f1b2,visaDF152,0x00,0x00,visaDF142,0x01,visa9F7B2,visaDF192
						,visaDF202,visaDF212,0x01,0x04);		
				startAddAid(visa9f063,0x00,visa9f093,visaDF113,visaDF123,visaDF133
		 				,visa9f1b3,visaDF153,0x00,0x00,visaDF143,0x01,visa9F7B3,visaDF193
						,visaDF203,visaDF213,0x01,0x04);
				startAddAid(amex9f061,0x00,amex9f091,amexDF111,amexDF121,amexDF131
		 				,amex9f1b1,amexDF151,0x00,0x00,amexDF141,0x01,amex9F7B1,amexDF191
						,amexDF201,amexDF211,0x01,0x20);
				startAddAid(amex9f062,0x00,amex9f092,amexDF112,amexDF122,amexDF132
		 				,amex9f1b2,amexDF152,0x00,0x00,amexDF142,0x01,amex9F7B2,amexDF192
						,amexDF202,amexDF212,0x01,0x20);
				startAddAid(amex9f063,0x00,amex9f093,amexDF113,amexDF123,amexDF133
		 				,amex9f1b3,amexDF153,0x00,0x00,amexDF143,0x01,amex9F7B3,amexDF193
						,amexDF203,amexDF213,0x01,0x20);
				startAddAid(amex9f064,0x00,amex9f094,amexDF114,amexDF124,amexDF134
		 				,amex9f1b4,amexDF154,0x00,0x00,amexDF144,0x01,amex9F7B4,amexDF194
						,amexDF204,amexDF214,0x01,0x20);
				startAddAid(amex9f065,0x00,amex9f095,amexDF115,amexDF125,amexDF135
		 				,amex9f1b5,amexDF155,0x00,0x00,amexDF145,0x01,amex9F7B5,amexDF195	
						,amexDF205,amexDF215,0x01,0x20);	
				startAddAid(amex9f066,0x00,amex9f096,amexDF116,amexDF126,amexDF136
		 				,amex9f1b6,amexDF156,0x00,0x00,amexDF146,0x01,amex9F7B6,amexDF196
						,amexDF206,amexDF216,0x01,0x20);
				startAddAid(amex9f067,0x00,amex9f097,amexDF117,amexDF127,amexDF137
		 				,amex9f1b7,amexDF157,0x00,0x00,amexDF147,0x01,amex9F7B7,amexDF197
						,amexDF207,amexDF217,0x01,0x20);
				// These calls reuse the AID constants of the previous group but pass the _contless
				// limit arrays in place of the earlier three limit values.
				startAddAid(amex9f061,0x00,amex9f091,amexDF111,amexDF121,amexDF131
		 				,amex9f1b1,amexDF151,0x00,0x00,amexDF141,0x01,amex9F7B1,amex_contlessDF191
						,amex_contlessDF201,amex_contlessDF211,0x01,0x20);	
				startAddAid(amex9f062,0x00,amex9f092,amexDF112,amexDF122,amexDF132
		 				,amex9f1b2,amexDF152,0x00,0x00,amexDF142,0x01,amex9F7B2,amex_contlessDF192
						,amex_contlessDF202,amex_contlessDF212,0x01,0x20);	
				startAddAid(amex9f063,0x00,amex9f093,amexDF113,amexDF123,amexDF133
		 				,amex9f1b3,amexDF153,0x00,0x00,amexDF143,0x01,amex9F7B3,amex_contlessDF193
						,amex_contlessDF203,amex_contlessDF213,0x01,0x20);
				startAddAid(amex9f064,0x00,amex9f094,amexDF114,amexDF124,amexDF134
		 				,amex9f1b4,amexDF154,0x00,0x00,amexDF144,0x01,amex9F7B4,amex_contlessDF194
						,amex_contlessDF204,amex_contlessDF214,0x01,0x20);	
				startAddAid(amex9f065,0x00,amex9f095,amexDF115,amexDF125,amexDF135
		 				,amex9f1b5,amexDF155,0x00,0x00,amexDF145,0x01,amex9F7B5,amex_contlessDF195
						,amex_contlessDF205,amex_contlessDF215,0x01,0x20);
				startAddAid(amex9f066,0x00,amex9f096,amexDF116,amexDF126,amexDF136
		 				,amex9f1b6,amexDF156,0x00,0x00,amexDF146,0x01,amex9F7B6,amex_contlessDF196
						,amex_contlessDF206,amex_contlessDF216,0x01,0x20);	
				startAddAid(amex9f067,0x00,amex9f097,amexDF117,amexDF127,amexDF137
		 				,amex9f1b7,amexDF157,0x00,0x00,amexDF147,0x01,amex9F7B7,amex_contlessDF197
						,amex_contlessDF207,amex_contlessDF217,0x01,0x20);				
				startAddAid(rupay9f061,0x00,rupay9f091,rupayDF111,rupayDF121,rupayDF131
		 				,rupay9f1b1,rupayDF151,0x00,0x00,rupayDF141,0x01,rupay9F7B1,rupayDF191
						,rupayDF201,rupayDF211,0x01,0x88);		
				startAddAid(rupay9f062,0x00,rupay9f092,rupayDF112,rupayDF122,rupayDF132
		 				,rupay9f1b2,rupayDF152,0x00,0x00,rupayDF142,0x01,rupay9F7B2,rupayDF192
						,rupayDF202,rupayDF212,0x01,0x88);	
				startAddAid(rupay9f063,0x00,rupay9f093,rupayDF113,rupayDF123,rupayDF133
		 				,rupay9f1b3,rupayDF153,0x00,0x00,rupayDF143,0x01,rupay9F7B3,rupayDF193
						,rupayDF203,rupayDF213,0x01,0x88);
				startAddAid(rupay9f064,0x00,rupay9f094,rupayDF114,rupayDF124,rupayDF134
		 				,rupay9f1b4,rupayDF154,0x00,0x00,rupayDF144,0x01,rupay9F7B4,rupayDF194
						,rupayDF204,rupayDF214,0x01,0x88);
				startAddAid(rupay9f065,0x00,rupay9f095,rupayDF115,rupayDF125,rupayDF135
		 				,rupay9f1b5,rupayDF155,0x00,0x00,rupayDF145,0x01,rupay9F7B5,rupayDF195
						,rupayDF205,rupayDF215,0x01,0x88);	
				startAddAid(rupay9f066,0x00,rupay9f096,rupayDF116,rupayDF126,rupayDF136
		 				,rupay9f1b6,rupayDF156,0x00,0x00,rupayDF146,0x01,rupay9F7B6,rupayDF196
						,rupayDF206,rupayDF216,0x01,0x88);
				// The last two entries use the overload that also sets risk management data from
				// the matching constants.
				startAddAid(master9f061,0x00,master9f091,masterDF111,masterDF121,masterDF131
		 				,master9f1b1,masterDF151,0x00,0x00,masterDF141,0x01,master9F7B1,Contact_less_masterDF191
						,masterDF201,masterDF211,0x01,0x08,master9f1d_1);
				startAddAid(master9f062,0x00,master9f092,masterDF112,masterDF122,masterDF132
		 				,master9f1b2,masterDF152,0x00,0x00,masterDF142,0x01,master9F7B2,Contact_less_masterDF192
						,masterDF202,masterDF212,0x01,0x08,master9f1d_2);
				// Starts a thread and returns, so the CA keys and the DUKPT load run after every
				// AID is in place.
				doLoadCAPkey();
			}catch(Exception e){
					disConnect();
					prefs.setloadRKIkeysME30SUpdate(terminalId,"FAIL");
					prefs.commit();
				qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, e.getMessage()));
			}
	}
	/**
	 * Copies the arguments into an AIDConfig and adds it to the EMV module, throwing with
	 * MPAY-100144 when addAID reports false. The EC capability written is the constant 0x01, and
	 * every caller in this class also passes 0x01.
	 */
	private void startAddAid(byte[] Aid,int AppSelectIndicator,byte[] AppVersionNumberTerminal,
			byte[] TacDefault,byte[] TacOnLine,byte[] TacDenial,byte[] TerminalFloorLimit,
			byte[] ThresholdValueForBiasedRandomSelection,int MaxTargetPercentageForBiasedRandomSelection,
			int TargetPercentageForRandomSelection, byte[] DefaultDDOL, int OnLinePinCapability,
			byte[] EcTransLimit,byte[] NciccOffLineFloorLimit,byte[] NciccTransLimit,byte[] NciccCVMLimit,
			int EcCapability,int CoreConfigType) throws Exception{
		EmvModule mEmv=(EmvModule) deviceManager.getDevice().getStandardModule(ModuleType.COMMON_EMV);
		AIDConfig aidConfig = new AIDConfig();
		aidConfig.setAid(Aid);
		aidConfig.setAppSelectIndicator(AppSelectIndicator);
		aidConfig.setAppVersionNumberTerminal(AppVersionNumberTerminal);
		aidConfig.setTacDefault(TacDefault);
		aidConfig.setTacOnLine(TacOnLine);
		aidConfig.setTacDenial(TacDenial);
		aidConfig.setDefaultDDOL(DefaultDDOL);
		aidConfig.setTerminalFloorLimit(TerminalFloorLimit);
		aidConfig.setThresholdValueForBiasedRandomSelection(ThresholdValueForBiasedRandomSelection);
		aidConfig.setMaxTargetPercentageForBiasedRandomSelection(MaxTargetPercentageForBiasedRandomSelection);
		aidConfig.setTargetPercentageForRandomSelection(TargetPercentageForRandomSelection);
		aidConfig.setDefaultDDOL(DefaultDDOL);
		aidConfig.setOnLinePinCapability(OnLinePinCapability);
		aidConfig.setEcTransLimit(EcTransLimit);
		aidConfig.setNciccOffLineFloorLimit(NciccOffLineFloorLimit);
		aidConfig.setNciccTransLimit(NciccTransLimit);
		aidConfig.setNciccCVMLimit(NciccCVMLimit);
		aidConfig.setEcCapability(0x01);
		aidConfig.setCoreConfigType(CoreConfigType);
		boolean issuccess= mEmv.addAID(aidConfig);
			if(!issuccess)
			{
				throw new Exception("Software update failed. please contact support team.\nMPAY-100144");
			}
 	}
	/**
	 * Same as the overload above, plus the risk management data. A failed addAID throws the
	 * message without an error code.
	 */
	private void startAddAid(byte[] Aid,int AppSelectIndicator,byte[] AppVersionNumberTerminal,
			byte[] TacDefault,byte[] TacOnLine,byte[] TacDenial,byte[] TerminalFloorLimit,
			byte[] ThresholdValueForBiasedRandomSelection,int MaxTargetPercentageForBiasedRandomSelection,
			int TargetPercentageForRandomSelection, byte[] DefaultDDOL, int OnLinePinCapability,
			byte[] EcTransLimit,byte[] NciccOffLineFloorLimit,byte[] NciccTransLimit,byte[] NciccCVMLimit,int EcCapability
			,int CoreConfigType,byte[] riskManagementData) throws Exception{
		EmvModule mEmv=(EmvModule) deviceManager.getDevice().getStandardModule(ModuleType.COMMON_EMV);
		AIDConfig aidConfig = new AIDConfig();
		aidConfig.setAid(Aid);
		aidConfig.setAppSelectIndicator(AppSelectIndicator);
		aidConfig.setAppVersionNumberTerminal(AppVersionNumberTerminal);
		aidConfig.setTacDefault(TacDefault);
		aidConfig.setTacOnLine(TacOnLine);
		aidConfig.setTacDenial(TacDenial);
		aidConfig.setDefaultDDOL(DefaultDDOL);
		aidConfig.setTerminalFloorLimit(TerminalFloorLimit);
		aidConfig.setThresholdValueForBiasedRandomSelection(ThresholdValueForBiasedRandomSelection);
		aidConfig.setMaxTargetPercentageForBiasedRandomSelection(MaxTargetPercentageForBiasedRandomSelection);
		aidConfig.setTargetPercentageForRandomSelection(TargetPercentageForRandomSelection);
		aidConfig.setDefaultDDOL(DefaultDDOL);
		aidConfig.setOnLinePinCapability(OnLinePinCapability);
		aidConfig.setEcTransLimit(EcTransLimit);
		aidConfig.setNciccOffLineFloorLimit(NciccOffLineFloorLimit);
		aidConfig.setNciccTransLimit(NciccTransLimit);
		aidConfig.setNciccCVMLimit(NciccCVMLimit);
		aidConfig.setEcCapability(0x01);
		aidConfig.setCoreConfigType(CoreConfigType);
		aidConfig.setRiskManagmentData(riskManagementData);
		boolean issuccess= mEmv.addAID(aidConfig);
			if(!issuccess)
			{
				throw new Exception("Software update failed. please contact support team.");
			}
 	}
	/**
	 * Adds each CA public key from the TestCapKeyfiles constants on a worker thread, then
	 * continues to doGetPK. Any failed key add stops the chain, stores "FAIL" and posts the
	 * exception message.
	 */
	public void doLoadCAPkey() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						EmvModule mEmv=(EmvModule) deviceManager.getDevice().getStandardModule(ModuleType.COMMON_EMV);
						// The second argument is the key index passed to CAPublicKey. The last
						// argument is the RID under which the module stores the key.
						startCapkeysLoading(mEmv,0x07,produ_visaPkModule1,produ_visaPkExponent1,produ_visaCheckSum1,produ_visaExpdate1,produ_visaRid1);
						startCapkeysLoading(mEmv,0x08,produ_visaPkModule2,produ_visaPkExponent2,produ_visaCheckSum2,produ_visaExpdate2,produ_visaRid2);
						startCapkeysLoading(mEmv,0x09,produ_visaPkModule3,produ_visaPkExponent3,produ_visaCheckSum3,produ_visaExpdate3,produ_visaRid3);
						startCapkeysLoading(mEmv,0x01,produ_visaPkModule4,produ_visaPkExponent4,produ_visaCheckSum4,produ_visaExpdate4,produ_visaRid4);						
						startCapkeysLoading(mEmv,0x04,produ_MasterPkModule1,produ_MasterPkExponent1,produ_MasterCheckSum1,produ_MasterExpdate1,produ_MasterRid1);
						startCapkeysLoading(mEmv,0x05,produ_MasterPkModule2,produ_MasterPkExponent2,produ_MasterCheckSum2,produ_MasterExpdate2,produ_MasterRid2);
						startCapkeysLoading(mEmv,0x06,produ_MasterPkModule3,produ_MasterPkExponent3,produ_MasterCheckSum3,produ_MasterExpdate3,produ_MasterRid3);
						startCapkeysLoading(mEmv,0x03,produ_amexPkModule1,produ_amexPkExponent1,produ_amexCheckSum1,produ_amexExpdate1,produ_amexRid1);
						startCapkeysLoading(mEmv,0x0E,produ_amexPkModule2,produ_amexPkExponent2,produ_amexCheckSum2,produ_amexExpdate2,produ_amexRid2);
						startCapkeysLoading(mEmv,0x0F,produ_amexPkModule3,produ_amexPkExponent3,produ_amexCheckSum3,produ_amexExpdate3,produ_amexRid3);
						startCapkeysLoading(mEmv,0x10,produ_amexPkModule4,produ_amexPkExponent4,produ_amexCheckSum4,produ_amexExpdate4,produ_amexRid4);
						startCapkeysLoading(mEmv,0x5A,produ_RupayPkModule1,produ_RupayPkExponent1,produ_RupayCheckSum1,produ_RupayExpdate1,produ_RupayRid1);
						startCapkeysLoading(mEmv,0x5B,produ_RupayPkModule2,produ_RupayPkExponent2,produ_RupayCheckSum2,produ_RupayExpdate2,produ_RupayRid2);
						startCapkeysLoading(mEmv,0x5C,produ_RupayPkModule3,produ_RupayPkExponent3,produ_RupayCheckSum3,produ_RupayExpdate3,produ_RupayRid3);
						startCapkeysLoading(mEmv,0x5D,produ_RupayPkModule4,produ_RupayPkExponent4,produ_RupayCheckSum4,produ_RupayExpdate4,produ_RupayRid4);
								doGetPK();				
					} catch (Exception e) {
						disConnect();
						prefs.setloadRKIkeysME30SUpdate(terminalId,"FAIL");
						prefs.commit();
						qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE,e.getMessage()));
					}
				}
					}).start();
		}
	/**
	 * Wraps one key, its exponent, checksum and expiry date in a CAPublicKey. It throws with
	 * MPAY-100145 when the module refuses it.
	 */
	protected void startCapkeysLoading(EmvModule mEmv,int visaindex,byte[] pkmodule,byte[] pkExponent,byte[] sha1CheckSum,String expdate,byte[] Rid) throws Exception {
		CAPublicKey caKey = new CAPublicKey(visaindex, 0x01, 0x01,pkmodule,pkExponent,
		sha1CheckSum, expdate);
		boolean issuccess=mEmv.addCAPublicKey(Rid, caKey);
 		if(!issuccess)
 		{
 			throw new Exception("Software update failed. please contact support team.\nMPAY-100145");
 		}					
	}
	/**
	 * Clears card and key material from the request and response held by the VO before it is
	 * posted. Tracks, PAN, KSNs, PIN block, ICC data and print data are nulled, and the
	 * transaction-type flags are reset.
	 */
	protected void removeNotRequiredDatatoEndUser(TransactionVO transactionVO) {
		transactionVO.setPedLog(null);
		transactionVO.getHostRequest().setIccData(null);
		transactionVO.getHostRequest().setKsn(null);
		transactionVO.getHostRequest().setPinKsn(null);
		transactionVO.getHostRequest().setTrack1(null);
		transactionVO.getHostRequest().setTrack2(null);
		transactionVO.getHostRequest().setPinData(null);
		transactionVO.getHostRequest().setSwipeTransaction(false);
		transactionVO.getHostRequest().setEMVTransaction(false);
		transactionVO.getHostRequest().setIsFallbackTransaction(null);
		transactionVO.getHostRequest().setTerminalDeclined(false);
		transactionVO.getHostRequest().setCardExpireDate(null);
		transactionVO.getHostRequest().setMaskedPan(null);
		transactionVO.getHostRequest().setServiceCode(null);
		transactionVO.getHostRequest().setMaskedTrack(null);
		transactionVO.getHostRequest().setCardRemovedFromSlotFlag(false);
		transactionVO.getHostRequest().setTC(null);
		transactionVO.getHostRequest().setPinData(null);
		transactionVO.getHostRequest().setMaskedPan(null);
		transactionVO.getHostResponse().setICCData(null);
		transactionVO.getHostResponse().setPrintData(null);
	}
}

/*
 * Runs one card payment on a Bluetooth card reader. Each constructor stores the transaction inputs
 * and starts a thread that connects the reader through a device manager shared by every instance,
 * then hands off to WorkerTask. A magnetic swipe goes through a server PIN-prompt check and
 * optional PIN entry. An inserted chip runs the reader's EMV kernel, whose callbacks post the
 * online request and pass the host's reply back to the card. The fields hostRequest, hostResponse,
 * emvData, terminalId and httpCall carry data between these steps and are written from several
 * background threads. Results reach the caller only as Handler messages, and nearly every failure
 * path disconnects the shared reader before reporting; separate methods load the reader's EMV
 * application table and send its public key to the RKI endpoint.
 */
package unnamed;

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
import com.raltevan.sdk.exception.MiuraException;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.DeviceCommunicationMode;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.miura.request.HostRequest;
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.entity.ByteArrayEntity;

//------------------------ This class is Used to perform card operation--------------
//can be used for swipe, contact and pin transaction

@SuppressLint("SimpleDateFormat")
public final class CardPaymentTask implements DeviceCommunicationMode,
		PaymentTransactionConstants {

	// -------------------------------------- Constants,Variables,
	// Deliverables----------------------

	private static final String DRIVER_NAME = "com.newland.me.ME3xDriver";
	/**
	 * Each path is appended to url to form an endpoint; sendHostRequest picks among the sale,
	 * pre-auth and EMI paths by transactionType.
	 */
	public static final String SERVER_TIME_PATH = "/payment/serverTime";
	public static final String ONLINE_SALE_PATH = "/payment/onlineSale";
	public static final String PRE_AUTH_PATH = "/payment/preAuth";
	public static final String CHIP_RESPONSE_PATH = "/payment/chipResponse";
	public static final String PIN_PROMPT_NEEDED_PATH = "/payment/isPinPromptNeeded";
	public static final String EMI_SALE_PATH = "/payment/emiSale";
	public static final String EMI_SALE_WITH_OPTION_PATH = "/payment/emiSaleWithPaymentOption";
	/**
	 * Used as a complete address, not joined to url, by both updateRkiKey and
	 * requestDigitalEnvelope.
	 */
	public static final String RKI_URL = "https://securelocaltest.payments.example/DigiEnvelopeRKI/DigiEnvelopeRKI";

	/**
	 * One manager for the whole process: every instance connects, queries and disconnects through
	 * it, so disconnectDevice from any instance drops the reader for all of them.
	 */
	static DeviceManager deviceManager;
	static {
		// Obtained once at class load, before any constructor runs.
		deviceManager = ConnUtils.getDeviceManager();
	}

	Context context;
	Handler handler;
	String amount;
	String transactionType;
	String paymentType;
	CustomerDetailsVO customerDetails;
	String merchantRefNo;
	/**
	 * Set by fetchServerTime from a 200 response with a body; it stays 0 until then.
	 */
	long serverTime;
	/**
	 * The most recent HTTP exchange; each network method overwrites it and then reads its body and
	 * status from it.
	 */
	HttpResponse httpCall;
	/**
	 * One request object built up in steps: prepareSwipeRequest or onRequestOnline fill the card
	 * data, onEmvFinished sets the approval flag, and sendHostRequest posts it.
	 */
	HostRequest hostRequest = new HostRequest();
	/**
	 * Hex TLV string built by buildEmvTlvData in onEmvFinished, just before ChipResponseTask is
	 * started.
	 */
	String emvData;
	/**
	 * The reader's serial number, read in startTransaction or updateRkiKey; it is put on the host
	 * request, the PIN check and the key-check calls.
	 */
	String terminalId;
	/**
	 * Parsed body of the last 200 reply to sendHostRequest; a non-200 reply leaves it untouched.
	 */
	HostResponse hostResponse;
	/**
	 * Copied from hostResponse after each 200 reply; true sends the PIN_ENTERED message.
	 */
	boolean pinVerified;

	/**
	 * Server answer to the PIN-prompt check; its pin flag chooses between PIN entry and completing
	 * the swipe directly.
	 */
	private SwipePinAndSchemeVO pinPromptVo;

	PinInput pinInput;

	/**
	 * Base address for every relative path above.
	 */
	String url = "https://secure.payments.example/mpaysdk/V1.2";

	AcquirerEmiDetailsVO emiDetails;
	/**
	 * Supplies the user id and request token for each server call, and records a FAIL status when
	 * setup fails.
	 */
	CredentialStore tokenStore;

	private boolean processed = false;
	private DeviceConnParams connParams;

	/**
	 * Object for synchronization during bluetooth connection
	 */
	private String lock;
	/**
	 * Bluetooth address passed to the connection parameters; the same string object also serves as
	 * the lock.
	 */
	private String macAddress;
	private String cashBackAmount;
	/**
	 * Becomes true once the host's ICC reply has been sent to the card; onEmvFinished then no
	 * longer ends on an execute result of 2 as an early denial.
	 */
	private boolean emvOverride;
	private String pendingData;
	/**
	 * True only when the payment-option constructor ran; sendHostRequest then posts EMI requests
	 * to EMI_SALE_WITH_OPTION_PATH.
	 */
	boolean emiWithPaymentOption;

	/**
	 * List of TLV tags to be captured.
	 */

	private static List<Integer> TLV_TAGS;

	static {
		// The order of this list is the order in which the tags appear in the string
		// buildEmvTlvData builds; tags the card's package lacks are skipped.
		TLV_TAGS = new ArrayList<Integer>();
		TLV_TAGS.add(0x5F20);
		TLV_TAGS.add(0x4F);
		TLV_TAGS.add(0x5F24);
		TLV_TAGS.add(0x9F16);
		TLV_TAGS.add(0x9F21);
		TLV_TAGS.add(0x9A);
		TLV_TAGS.add(0x9F02);
		TLV_TAGS.add(0x9F03);
		TLV_TAGS.add(0x9F34);
		TLV_TAGS.add(0x9F12);
		TLV_TAGS.add(0x9F06);
		TLV_TAGS.add(0x5F30);
		TLV_TAGS.add(0x9F4E);
	}

	/**
	 * 
	 * @param context
	 * @param deviceMacAddress
	 * @param handler
	 * @param amount
	 * @param transactionType
	 * @param paymentType
	 * @param customerDetails
	 * @param merchantRefNo
	 * @param cashBackAmount
	 *            not used, the cash back amount is cleared
	 * 
	 *            Constructor for Bluetooth card payment device; the
	 *            connection parameters should be passed in the parameter.
	 */
	public CardPaymentTask(Context context,
			String deviceMacAddress, Handler handler, String amount,
			String transactionType, String paymentType,
			CustomerDetailsVO customerDetails, String merchantRefNo,
			String cashBackAmount) {
		this.context = context;
		macAddress = deviceMacAddress;
		// synchronized blocks lock on this string object, so they serialize only with code holding
		// the same address instance.
		lock = macAddress;
		this.handler = handler;
		this.amount = amount;
		this.transactionType = transactionType;
		this.paymentType = paymentType;
		this.customerDetails = customerDetails;
		this.merchantRefNo = merchantRefNo;
		// With this null, startTransaction and swipeCardOnly show only the base amount, even for a
		// "Sale with cash back".
		this.cashBackAmount = null;
		tokenStore = new CredentialStore(context);

		// Connecting blocks on Bluetooth I/O, so it runs on its own thread; the constructor
		// returns before the reader is connected.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Exceptions from deviceManager.init escape connectDevice's own try and reach
					// the catch below; failures after init are reported inside connectDevice.
					connectDevice(
							context,
							DRIVER_NAME,
							new BlueToothV100ConnParams(macAddress),
							new ConnectionListener(handler));
				} catch (Exception e) {
					CardPaymentTask.disconnectDevice();
					handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
							"Bluetooth Connection Failed"));
				}
			}
		}).start();
	}

	/**
	 * 
	 * @param context
	 * @param deviceMacAddress
	 * @param handler
	 * 
	 *            Constructor for Bluetooth card payment device; the
	 *            connection parameters should be passed in the parameter.
	 */
	private CardPaymentTask(Context context, 
			String deviceMacAddress, Handler handler) {

		// Sets only the context, address, store and handler; the amount, type, payment and
		// customer fields stay null.
		this.context = context;
		macAddress = deviceMacAddress;
		tokenStore = new CredentialStore(context);
		this.handler = handler;

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					connectDevice(
							context,
							DRIVER_NAME,
							new BlueToothV100ConnParams(macAddress),
							new ConnectionListener(handler));
				} catch (Exception e) {
					CardPaymentTask.disconnectDevice();
					handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
							"Bluetooth Connection Failed"));
				}
			}
		}).start();
	}

	/**
	 * 
	 * @param context
	 * @param deviceCommMode
	 * @param deviceMacAddress
	 * @param handler
	 * @param amount
	 * @param transactionType
	 * @param paymentType
	 * @param customerDetails
	 * @param merchantRefNo
	 * @param cashBackAmount
	 * @param emiDetails
	 */
	public CardPaymentTask(Context context, int deviceCommMode,
			String deviceMacAddress, Handler handler, String amount,
			String transactionType, String paymentType,
			CustomerDetailsVO customerDetails, String merchantRefNo,
			String cashBackAmount, AcquirerEmiDetailsVO emiDetails) {
		// Same connection flow as the first public constructor, but this one keeps the cash-back
		// amount and stores the EMI details that sendHostRequest sends.
		this.context = context;
		// The assignment runs after the field initializer, so the BLUETOOTHCOMMUNICATION default
		// holds only for constructors that do not set this field.
		this.deviceCommMode = deviceCommMode;
		macAddress = deviceMacAddress;
		this.handler = handler;
		this.amount = amount;
		this.transactionType = transactionType;
		this.paymentType = paymentType;
		this.customerDetails = customerDetails;
		this.merchantRefNo = merchantRefNo;
		this.cashBackAmount = cashBackAmount;
		this.emiDetails = emiDetails;
		lock = macAddress;
		tokenStore = new CredentialStore(context);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					connectDevice(
							context,
							DRIVER_NAME,
							new BlueToothV100ConnParams(macAddress),
							new ConnectionListener(handler));
				} catch (Exception e) {
					CardPaymentTask.disconnectDevice();
					handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
							"Bluetooth Connection Failed"));
				}
			}
		}).start();
	}

	///////////////// NEW CONS EMI///////////////////////////////////////////////////////////////////////////
	/**
	 * EMI transaction with a payment option code.
	 * 
	 * @param context
	 * @param deviceCommMode
	 * @param deviceMacAddress
	 * @param handler
	 * @param amount
	 * @param transactionType
	 * @param paymentType
	 * @param customerDetails
	 * @param merchantRefNo
	 * @param cashBackAmount
	 * @param paymentoptioncode
	 * @param emiwithcode
	 */
	public CardPaymentTask(Context context, int deviceCommMode,
			String deviceMacAddress, Handler handler, String amount,
			String transactionType, String paymentType,
			CustomerDetailsVO customerDetails, String merchantRefNo,
			String cashBackAmount, String paymentoptioncode,
			boolean emiwithcode) {
		this.context = context;
		this.deviceCommMode = deviceCommMode;
		macAddress = deviceMacAddress;
		this.handler = handler;
		this.amount = amount;
		this.transactionType = transactionType;
		this.paymentType = paymentType;
		this.customerDetails = customerDetails;
		this.merchantRefNo = merchantRefNo;
		this.cashBackAmount = cashBackAmount;
		lock = macAddress;

		// The new EMI details object carries only the payment-option code; its other fields keep
		// their defaults.
		emiDetails = new AcquirerEmiDetailsVO();

		// paymentoptioncode must be a decimal number string: "12" gives 12L, while null or "12a"
		// throws NumberFormatException out of the constructor before any thread starts.
		emiDetails.setPaymentOptionCode(Long.parseLong(paymentoptioncode));

		tokenStore = new CredentialStore(context);

		// Set to true whatever the emiwithcode argument holds, since that argument is never read.
		emiWithPaymentOption = true;

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					connectDevice(
							context,
							DRIVER_NAME,
							new BlueToothV100ConnParams(macAddress),
							new ConnectionListener(handler));
				} catch (Exception e) {
					CardPaymentTask.disconnectDevice();
					handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
							"Bluetooth Connection Failed"));
				}
			}
		}).start();
	}

	/**
	 * Connect device using provied parameters
	 * 
	 * @param context
	 * @param deviceImplName
	 *            Name of the device driver to be used
	 * @param deviceConnParams
	 *            Device connection parameters
	 * @param deviceEventListener
	 *            Listener for connection close events
	 */
	private void connectDevice(Context context, String deviceImplName,
			BlueToothV100ConnParams deviceConnParams,
			DeviceEventListener<ConnectionCloseEvent> deviceEventListener) {
		// init registers the driver, the connection parameters and the close listener; it runs
		// outside the try below, so its failures go to the constructor thread's catch.
		deviceManager.init(context, deviceImplName, deviceConnParams,
				deviceEventListener);

		// The same object is attached to the device below, so getConnParams can read it back
		// later.
		connParams = deviceConnParams;
		try {
			if (deviceManager != null) {
				// connect blocks until the Bluetooth link is up or throws.
				deviceManager.connect();
				// set device connection params
				deviceManager.getDevice().setBundle(connParams);
				handler.sendMessage(Message.obtain(handler, DISPLAY_STATUS,
						"Bluetooth Connected."));
				// WorkerTask starts only after a successful connect and setBundle, so it always
				// finds a device with its connection parameters attached.
				new Thread(new WorkerTask(this)).start();
			} else {
				CardPaymentTask.disconnectDevice();
				handler.sendMessage(Message.obtain(handler, SOCKET_NOT_CONNECTED,
						"Card reader bluetooth not connected or not in range/switched off."));
			}
		} catch (Exception deviceEx) {
			CardPaymentTask.disconnectDevice();
			// A reader out of range or switched off is reported as SOCKET_NOT_CONNECTED; every
			// other failure gets the generic ERROR_MESSAGE.
			if (deviceEx instanceof DeviceOutofLineException) {
				handler.sendMessage(Message.obtain(handler, SOCKET_NOT_CONNECTED,
						"Card reader bluetooth not connected or not in range/switched off."));
			} else {
				handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
						"Oops! Something went wrong. Please try again."));
			}
			return;
		}
	}

	private void ensureDeviceConnected() {
		// Called before each reader module access; it throws DeviceOutofLineException, which
		// callers turn into their own messages, instead of letting a null device fail later.
		synchronized (lock) {
			if (deviceManager == null || deviceManager.getDevice() == null) {
				throw new DeviceOutofLineException(
						"Unable to connect the equipment!");
			}
		}
	}

	/**
	 * Starts another WorkerTask on this instance, the same task connectDevice launches after
	 * connecting.
	 */
	private void startWorker() throws Exception {
		new Thread(new WorkerTask(this)).start();
	}

	/**
	 * Overwritten by the two constructors that take deviceCommMode; the others keep the Bluetooth
	 * default.
	 */
	private int deviceCommMode = BLUETOOTHCOMMUNICATION;
	private String extraData;
	/**
	 * Together these keep the first 6 and the last 4 characters of the PAN when buildEmvTlvData
	 * masks it.
	 */
	private int maskStartIndex = 6;
	private int maskEndOffset = 4;

	/**
	 * Start EMV transaction
	 */
	@SuppressWarnings("static-access")
	protected final void startTransaction() {

		// Precondition: connectDevice has finished, since getDevice() is dereferenced without a
		// null check.
		if (deviceManager.getDevice().isAlive()) {

			DeviceInfo deviceInfo = deviceManager.getDevice().getDeviceInfo();
			// The serial number becomes the terminal id for every host request; a reader that
			// reports none is refused.
			terminalId = deviceInfo.getSN();

			if (terminalId == null) {
				CardPaymentTask.disconnectDevice();
				handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
						"Card reader is not in working condition. Please contact support team."));
			} else {

				// "#.00" always prints two decimals and no leading zero: 150 becomes "150.00" and
				// 0.5 becomes ".50".
				DecimalFormat df = new DecimalFormat("#.00");
				// mAmt stays the base amount sent to the reader and the host; totalAmt, which may
				// include cash back, is used only in the prompt on the reader's screen.
				BigDecimal mAmt = new BigDecimal(amount);
				BigDecimal totalAmt = new BigDecimal(amount);

				// Cash back is added only for this type, matched in any letter case, and only when
				// its amount is non-empty and not the text "null". For example, amount "100" and
				// cash back "50" show "INR 150.00" while mAmt stays 100.
				if ("Sale with cash back".equalsIgnoreCase(transactionType)
						&& cashBackAmount != null
						&& !cashBackAmount.isEmpty()
						&& !cashBackAmount.equals("null")) {
					BigDecimal cashback = new BigDecimal(cashBackAmount);
					totalAmt = totalAmt.add(cashback);
				}

				// With a DUKPT key loaded, a card is read now. Without one, the else branch loads
				// the EMV application table and starts DeviceThreadTask, and no card is read.
				if (deviceInfo.isDUKPTkeyLoaded()) {
					// The battery level string is parsed as an integer and must be above 5: "6"
					// proceeds, while "5" ends with the low-battery warning.
					if (deviceManager.getDevice().getBatteryInfo() != null
							&& new BigInteger(deviceManager.getDevice()
									.getBatteryInfo().getElectricBattery())
									.intValue() > 5) {

						handler.sendMessage(Message.obtain(handler,
								DISPLAY_STATUS, "Transaction Initiated"));
						// Open a card Reader
						try {
							// Accepts either a swipe or a chip; openCardReader blocks until the
							// reader reports one of them, the user cancels, or the wait times out.
							openCardReader(
									new OpenCardType[] {
											OpenCardType.SWIPER,
											OpenCardType.ICCARD},
									"INR "
											+ df.format(totalAmt)
											+ "\n\nPlease Insert/Swipe", mAmt,
									60, TimeUnit.SECONDS, CardRule.UN_ALLOW_LOWER);
						} catch (Exception e) {
							// A timeout arrives either as ProcessTimeoutException or as a
							// DeviceRTException whose message contains "timeout"; both get the
							// same retry text.
							if (e instanceof ProcessTimeoutException) {
								CardPaymentTask.disconnectDevice();
								handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
										"No Card is Swiped / Inserted. Please try again."));
							} else if (e instanceof DeviceRTException) {
								if (e.getMessage().contains("timeout")) {
									CardPaymentTask.disconnectDevice();
									handler.sendMessage(Message.obtain(handler,
											ERROR_MESSAGE,
											"No Card is Swiped / Inserted. Please try again."));
								} else {
									CardPaymentTask.disconnectDevice();
									// The swipe-failed text thrown by openCardReader is passed on
									// as it is, so the user is asked to swipe again; other reader
									// errors get the generic text.
									if(e.getMessage().contains("Please Swipe the card again.")){
										handler.sendMessage(Message.obtain(handler,
												ERROR_MESSAGE,
												e.getMessage()));
									}else{
										handler.sendMessage(Message.obtain(handler,
												ERROR_MESSAGE,
												"Oops! Something went wrong. Please try again."));
									}
								}
							} else {
								// the reader dropping out (DeviceOutofLineException) or any
								// other failure
								CardPaymentTask.disconnectDevice();
								handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
										"Oops! Something went wrong. Please try again."));
							}
						}
					} else {
						CardPaymentTask.disconnectDevice();
						handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
								"Warning! Card reader battery is low."));
					}
				} else
				{

					try {

						// Twenty-five AID entries are loaded in order, and the first entry the
						// reader refuses throws, skipping the rest and DeviceThreadTask. The last
						// argument sets the core config type: 0x04 for aid1 to aid3, 0x20 for aid4
						// to aid10, 0x88 for aid18 to aid23 and 0x08 for aid24 and aid25.
						addAidConfig(EmvConfig.aid1, 0x00,
								EmvConfig.appVersion1, EmvConfig.tacDefault1,
								EmvConfig.tacOnline1, EmvConfig.tacDenial1,
								EmvConfig.floorLimit1, EmvConfig.thresholdValue1, 0, 0,
								EmvConfig.defaultDdol1, 0x01,
								EmvConfig.ecTransLimit1,
								EmvConfig.nciccOffLineFloorLimit1,
								EmvConfig.nciccTransLimit1,
								EmvConfig.nciccCvmLimit1, 0x04);
						addAidConfig(EmvConfig.aid2, 0x00,
								EmvConfig.appVersion2, EmvConfig.tacDefault2,
								EmvConfig.tacOnline2, EmvConfig.tacDenial2,
								EmvConfig.floorLimit2, EmvConfig.thresholdValue2, 0, 0,
								EmvConfig.defaultDdol2, 0x01,
								EmvConfig.ecTransLimit2,
								EmvConfig.nciccOffLineFloorLimit2,
								EmvConfig.nciccTransLimit2,
								EmvConfig.nciccCvmLimit2, 0x04);
						addAidConfig(EmvConfig.aid3, 0x00,
								EmvConfig.appVersion3, EmvConfig.tacDefault3,
								EmvConfig.tacOnline3, EmvConfig.tacDenial3,
								EmvConfig.floorLimit3, EmvConfig.thresholdValue3, 0, 0,
								EmvConfig.defaultDdol3, 0x01,
								EmvConfig.ecTransLimit3,
								EmvConfig.nciccOffLineFloorLimit3,
								EmvConfig.nciccTransLimit3,
								EmvConfig.nciccCvmLimit3, 0x04);
						addAidConfig(EmvConfig.aid4, 0x00,
								EmvConfig.appVersion4, EmvConfig.tacDefault4,
								EmvConfig.tacOnline4, EmvConfig.tacDenial4,
								EmvConfig.floorLimit4, EmvConfig.thresholdValue4, 0, 0,
								EmvConfig.defaultDdol4, 0x01,
								EmvConfig.ecTransLimit4,
								EmvConfig.nciccOffLineFloorLimit4,
								EmvConfig.nciccTransLimit4,
								EmvConfig.nciccCvmLimit4, 0x20);
						addAidConfig(EmvConfig.aid5, 0x00,
								EmvConfig.appVersion5, EmvConfig.tacDefault5,
								EmvConfig.tacOnline5, EmvConfig.tacDenial5,
								EmvConfig.floorLimit5, EmvConfig.thresholdValue5, 0, 0,
								EmvConfig.defaultDdol5, 0x01,
								EmvConfig.ecTransLimit5,
								EmvConfig.nciccOffLineFloorLimit5,
								EmvConfig.nciccTransLimit5,
								EmvConfig.nciccCvmLimit5, 0x20);
						addAidConfig(EmvConfig.aid6, 0x00,
								EmvConfig.appVersion6, EmvConfig.tacDefault6,
								EmvConfig.tacOnline6, EmvConfig.tacDenial6,
								EmvConfig.floorLimit6, EmvConfig.thresholdValue6, 0, 0,
								EmvConfig.defaultDdol6, 0x01,
								EmvConfig.ecTransLimit6,
								EmvConfig.nciccOffLineFloorLimit6,
								EmvConfig.nciccTransLimit6,
								EmvConfig.nciccCvmLimit6, 0x20);
						addAidConfig(EmvConfig.aid7, 0x00,
								EmvConfig.appVersion7, EmvConfig.tacDefault7,
								EmvConfig.tacOnline7, EmvConfig.tacDenial7,
								EmvConfig.floorLimit7, EmvConfig.thresholdValue7, 0, 0,
								EmvConfig.defaultDdol7, 0x01,
								EmvConfig.ecTransLimit7,
								EmvConfig.nciccOffLineFloorLimit7,
								EmvConfig.nciccTransLimit7,
								EmvConfig.nciccCvmLimit7, 0x20);
						addAidConfig(EmvConfig.aid8, 0x00,
								EmvConfig.appVersion8, EmvConfig.tacDefault8,
								EmvConfig.tacOnline8, EmvConfig.tacDenial8,
								EmvConfig.floorLimit8, EmvConfig.thresholdValue8, 0, 0,
								EmvConfig.defaultDdol8, 0x01,
								EmvConfig.ecTransLimit8,
								EmvConfig.nciccOffLineFloorLimit8,
								EmvConfig.nciccTransLimit8,
								EmvConfig.nciccCvmLimit8, 0x20);
						addAidConfig(EmvConfig.aid9, 0x00,
								EmvConfig.appVersion9, EmvConfig.tacDefault9,
								EmvConfig.tacOnline9, EmvConfig.tacDenial9,
								EmvConfig.floorLimit9, EmvConfig.thresholdValue9, 0, 0,
								EmvConfig.defaultDdol9, 0x01,
								EmvConfig.ecTransLimit9,
								EmvConfig.nciccOffLineFloorLimit9,
								EmvConfig.nciccTransLimit9,
								EmvConfig.nciccCvmLimit9, 0x20);
						addAidConfig(EmvConfig.aid10, 0x00,
								EmvConfig.appVersion10, EmvConfig.tacDefault10,
								EmvConfig.tacOnline10, EmvConfig.tacDenial10,
								EmvConfig.floorLimit10, EmvConfig.thresholdValue10, 0, 0,
								EmvConfig.defaultDdol10, 0x01,
								EmvConfig.ecTransLimit10,
								EmvConfig.nciccOffLineFloorLimit10,
								EmvConfig.nciccTransLimit10,
								EmvConfig.nciccCvmLimit10, 0x20);
						// aid4 to aid10 are added a second time, with the same values except the
						// three contactless limits, which come from the sets numbered 11 to 17.
						addAidConfig(EmvConfig.aid4, 0x00,
								EmvConfig.appVersion4, EmvConfig.tacDefault4,
								EmvConfig.tacOnline4, EmvConfig.tacDenial4,
								EmvConfig.floorLimit4, EmvConfig.thresholdValue4, 0, 0,
								EmvConfig.defaultDdol4, 0x01,
								EmvConfig.ecTransLimit4,
								EmvConfig.nciccOffLineFloorLimit11,
								EmvConfig.nciccTransLimit11,
								EmvConfig.nciccCvmLimit11, 0x20);
						addAidConfig(EmvConfig.aid5, 0x00,
								EmvConfig.appVersion5, EmvConfig.tacDefault5,
								EmvConfig.tacOnline5, EmvConfig.tacDenial5,
								EmvConfig.floorLimit5, EmvConfig.thresholdValue5, 0, 0,
								EmvConfig.defaultDdol5, 0x01,
								EmvConfig.ecTransLimit5,
								EmvConfig.nciccOffLineFloorLimit12,
								EmvConfig.nciccTransLimit12,
								EmvConfig.nciccCvmLimit12, 0x20);
						addAidConfig(EmvConfig.aid6, 0x00,
								EmvConfig.appVersion6, EmvConfig.tacDefault6,
								EmvConfig.tacOnline6, EmvConfig.tacDenial6,
								EmvConfig.floorLimit6, EmvConfig.thresholdValue6, 0, 0,
								EmvConfig.defaultDdol6, 0x01,
								EmvConfig.ecTransLimit6,
								EmvConfig.nciccOffLineFloorLimit13,
								EmvConfig.nciccTransLimit13,
								EmvConfig.nciccCvmLimit13, 0x20);
						addAidConfig(EmvConfig.aid7, 0x00,
								EmvConfig.appVersion7, EmvConfig.tacDefault7,
								EmvConfig.tacOnline7, EmvConfig.tacDenial7,
								EmvConfig.floorLimit7, EmvConfig.thresholdValue7, 0, 0,
								EmvConfig.defaultDdol7, 0x01,
								EmvConfig.ecTransLimit7,
								EmvConfig.nciccOffLineFloorLimit14,
								EmvConfig.nciccTransLimit14,
								EmvConfig.nciccCvmLimit14, 0x20);
						addAidConfig(EmvConfig.aid8, 0x00,
								EmvConfig.appVersion8, EmvConfig.tacDefault8,
								EmvConfig.tacOnline8, EmvConfig.tacDenial8,
								EmvConfig.floorLimit8, EmvConfig.thresholdValue8, 0, 0,
								EmvConfig.defaultDdol8, 0x01,
								EmvConfig.ecTransLimit8,
								EmvConfig.nciccOffLineFloorLimit15,
								EmvConfig.nciccTransLimit15,
								EmvConfig.nciccCvmLimit15, 0x20);
						addAidConfig(EmvConfig.aid9, 0x00,
								EmvConfig.appVersion9, EmvConfig.tacDefault9,
								EmvConfig.tacOnline9, EmvConfig.tacDenial9,
								EmvConfig.floorLimit9, EmvConfig.thresholdValue9, 0, 0,
								EmvConfig.defaultDdol9, 0x01,
								EmvConfig.ecTransLimit9,
								EmvConfig.nciccOffLineFloorLimit16,
								EmvConfig.nciccTransLimit16,
								EmvConfig.nciccCvmLimit16, 0x20);
						addAidConfig(EmvConfig.aid10, 0x00,
								EmvConfig.appVersion10, EmvConfig.tacDefault10,
								EmvConfig.tacOnline10, EmvConfig.tacDenial10,
								EmvConfig.floorLimit10, EmvConfig.thresholdValue10, 0,
								0, EmvConfig.defaultDdol10, 0x01,
								EmvConfig.ecTransLimit10,
								EmvConfig.nciccOffLineFloorLimit17,
								EmvConfig.nciccTransLimit17,
								EmvConfig.nciccCvmLimit17, 0x20);
						addAidConfig(EmvConfig.aid18, 0x00,
								EmvConfig.appVersion18, EmvConfig.tacDefault18,
								EmvConfig.tacOnline18, EmvConfig.tacDenial18,
								EmvConfig.floorLimit18, EmvConfig.thresholdValue18, 0,
								0, EmvConfig.defaultDdol18, 0x01,
								EmvConfig.ecTransLimit18,
								EmvConfig.nciccOffLineFloorLimit18,
								EmvConfig.nciccTransLimit18,
								EmvConfig.nciccCvmLimit18, 0x88);

						addAidConfig(EmvConfig.aid19, 0x00,
								EmvConfig.appVersion19, EmvConfig.tacDefault19,
								EmvConfig.tacOnline19, EmvConfig.tacDenial19,
								EmvConfig.floorLimit19, EmvConfig.thresholdValue19, 0,
								0, EmvConfig.defaultDdol19, 0x01,
								EmvConfig.ecTransLimit19,
								EmvConfig.nciccOffLineFloorLimit19,
								EmvConfig.nciccTransLimit19,
								EmvConfig.nciccCvmLimit19, 0x88);
						addAidConfig(EmvConfig.aid20, 0x00,
								EmvConfig.appVersion20, EmvConfig.tacDefault20,
								EmvConfig.tacOnline20, EmvConfig.tacDenial20,
								EmvConfig.floorLimit20, EmvConfig.thresholdValue20, 0,
								0, EmvConfig.defaultDdol20, 0x01,
								EmvConfig.ecTransLimit20,
								EmvConfig.nciccOffLineFloorLimit20,
								EmvConfig.nciccTransLimit20,
								EmvConfig.nciccCvmLimit20, 0x88);
						addAidConfig(EmvConfig.aid21, 0x00,
								EmvConfig.appVersion21, EmvConfig.tacDefault21,
								EmvConfig.tacOnline21, EmvConfig.tacDenial21,
								EmvConfig.floorLimit21, EmvConfig.thresholdValue21, 0,
								0, EmvConfig.defaultDdol21, 0x01,
								EmvConfig.ecTransLimit21,
								EmvConfig.nciccOffLineFloorLimit21,
								EmvConfig.nciccTransLimit21,
								EmvConfig.nciccCvmLimit21, 0x88);
						addAidConfig(EmvConfig.aid22, 0x00,
								EmvConfig.appVersion22, EmvConfig.tacDefault22,
								EmvConfig.tacOnline22, EmvConfig.tacDenial22,
								EmvConfig.floorLimit22, EmvConfig.thresholdValue22, 0,
								0, EmvConfig.defaultDdol22, 0x01,
								EmvConfig.ecTransLimit22,
								EmvConfig.nciccOffLineFloorLimit22,
								EmvConfig.nciccTransLimit22,
								EmvConfig.nciccCvmLimit22, 0x88);
						addAidConfig(EmvConfig.aid23, 0x00,
								EmvConfig.appVersion23, EmvConfig.tacDefault23,
								EmvConfig.tacOnline23, EmvConfig.tacDenial23,
								EmvConfig.floorLimit23, EmvConfig.thresholdValue23, 0,
								0, EmvConfig.defaultDdol23, 0x01,
								EmvConfig.ecTransLimit23,
								EmvConfig.nciccOffLineFloorLimit23,
								EmvConfig.nciccTransLimit23,
								EmvConfig.nciccCvmLimit23, 0x88);
						// These last two also carry risk management data, so they go through
						// addAidWithRiskData.
						addAidWithRiskData(EmvConfig.aid24, 0x00,
								EmvConfig.appVersion24, EmvConfig.tacDefault24,
								EmvConfig.tacOnline24, EmvConfig.tacDenial24,
								EmvConfig.floorLimit24, EmvConfig.thresholdValue24, 0,
								0, EmvConfig.defaultDdol24, 0x01,
								EmvConfig.ecTransLimit24,
								EmvConfig.nciccOffLineFloorLimit24,
								EmvConfig.nciccTransLimit24,
								EmvConfig.nciccCvmLimit24, 0x08,EmvConfig.riskData24);
						addAidWithRiskData(EmvConfig.aid25, 0x00,
								EmvConfig.appVersion25, EmvConfig.tacDefault25,
								EmvConfig.tacOnline25, EmvConfig.tacDenial25,
								EmvConfig.floorLimit25, EmvConfig.thresholdValue25, 0,
								0, EmvConfig.defaultDdol25, 0x01,
								EmvConfig.ecTransLimit25,
								EmvConfig.nciccOffLineFloorLimit25,
								EmvConfig.nciccTransLimit25,
								EmvConfig.nciccCvmLimit25, 0x08,EmvConfig.riskData25);
						
						// Reached only when the reader accepted every AID entry.
						new Thread(new DeviceThreadTask(this)).start();
					} catch (Exception e) {
						CardPaymentTask.disconnectDevice();
						// A load failure records FAIL for this terminal and clears the credential
						// store before reporting the exception text.
						tokenStore.saveStatus(terminalId, "FAIL");
						tokenStore.clear();
						handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
								e.getMessage()));
					}

				}

			}

		} else {
			// When the device reports it is not alive, no card is read and the caller is told the
			// connection was refused.
			CardPaymentTask.disconnectDevice();
			handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
					"Device connection refused"));
		}
	}

	/**
	 * Read the card by swipe only; used when the chip transaction falls
	 * back.
	 */

	public final void swipeCardOnly() {

		// Called from onFallback after a chip read fails. It computes the amounts the same way as
		// startTransaction but opens only the swiper, so the fallback can only be completed by a
		// swipe.
		DecimalFormat df = new DecimalFormat("#.00");
		BigDecimal mAmt = new BigDecimal(amount);
		BigDecimal totalAmt = new BigDecimal(amount);

		if ("Sale with cash back".equalsIgnoreCase(transactionType)
				&& cashBackAmount != null && !cashBackAmount.isEmpty()
				&& !cashBackAmount.equals("null")) {
			BigDecimal cashback = new BigDecimal(cashBackAmount);
			totalAmt = totalAmt.add(cashback);
		}

		// Open a card Reader
		try {

			// On success the same swipe path as in openCardReader runs, and hostRequest already
			// carries the fallback flag set by onFallback.
			openCardReader(new OpenCardType[] { OpenCardType.SWIPER},
					"INR " + df.format(totalAmt)
							+ "\n\nPlease Swipe the card", mAmt, 60,
					TimeUnit.SECONDS, CardRule.UN_ALLOW_LOWER);

		} catch (Exception e) {
			if (e instanceof ProcessTimeoutException) {
				CardPaymentTask.disconnectDevice();
				handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
						"No Card is Swiped / Inserted. Please try again."));
			} else if (e instanceof DeviceRTException) {
				if (e.getMessage().contains("timeout")) {
					CardPaymentTask.disconnectDevice();
					handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
							"No Card is Swiped / Inserted. Please try again."));
				} else {
					// Here the message is sent before disconnecting, the reverse of
					// startTransaction's order; the text the user sees is the same.
					if(e.getMessage().contains("Please Swipe the card again.")){
						handler.sendMessage(Message.obtain(handler,
								ERROR_MESSAGE,
								e.getMessage()));
					}else{
						handler.sendMessage(Message.obtain(handler,
								ERROR_MESSAGE,
								"Oops! Something went wrong. Please try again."));
					}
					CardPaymentTask.disconnectDevice();
				}
			} else if (e instanceof DeviceOutofLineException) {
				CardPaymentTask.disconnectDevice();
				handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
						"Oops! Something went wrong. Please try again."));
			}
		}

	}

	// ---------------------OPEN CARD READER----------------------------

	/**
	 * Open card reader
	 * 
	 * @param openCardType
	 *            Card type to detect
	 * @param msg
	 *            LCD message
	 * @param timeout
	 *            not used, the reader always waits 60 units
	 * @throws Exception
	 *             Device error
	 */
	private void openCardReader(OpenCardType[] openCardType, String msg,
			BigDecimal amt, long timeout, TimeUnit timeUnit, CardRule cardRule)
			throws Exception {
		// Fails fast with DeviceOutofLineException when no device is attached.
		ensureDeviceConnected();
		CardReader cardReader = (CardReader) deviceManager.getDevice()
				.getStandardModule(ModuleType.COMMON_CARDREADER);

		if (cardReader == null) {
			// Without the card reader module no card can be read; code 1003 matches the other
			// card-read errors thrown in this method.
			throw new DeviceRTException(1003, "Card not supported");
		}

		// Open reader
		CardEventListener<OpenCardReaderEvent> cardListener = new CardEventListener<OpenCardReaderEvent>();
		// The reader reports detection to the listener; the await below turns that into a blocking
		// call on this thread.
		cardReader.openCardReader(openCardType, 60, timeUnit, msg, cardRule,
				cardListener);

		try {
			// Wait for deal event
			cardListener.await();
		} catch (InterruptedException ignore) {
			// An interrupted wait cancels the read on the reader, so it stops prompting, and then
			// reports a cancellation.
			cardReader.cancelCardRead();
			notifyCancelled();
		} finally {
			// Runs on every exit from the wait, so the prompt does not stay on the reader's
			// screen.
			clearLcd();
		}

		OpenCardReaderEvent event = cardListener.result;

		// A null result means the user cancelled on the reader. A failed event with an exception
		// rethrows it: runtime exceptions unchanged, others wrapped with code 1003.
		event = checkEventResult(event, 1003);
		if (event == null) {
			notifyCancelled();
			return;
		}
		ModuleType[] openedModuleTypes;
		if ((openedModuleTypes = event.getOpenedCardReaders()) == null
				|| openedModuleTypes.length <= 0) {
			notifyCancelled();
		}
		// The reader must report exactly one opened module; a result with more than one is
		// rejected instead of picking one.
		if (openedModuleTypes.length > 1) {
			throw new DeviceRTException(1003,
					"Should return only one type of cardread action!but is "
							+ openedModuleTypes.length);
		}
		if (openedModuleTypes[0].equals(ModuleType.COMMON_SWIPER)) {
			CardResultType cardResultType = event.getCardResultType();
			// A failed swipe throws the text that startTransaction and swipeCardOnly pass on to
			// the user unchanged.
			if (cardResultType == CardResultType.SWIPE_CARD_FAILED) {
				throw new DeviceRTException(1003,
						"Please Swipe the card again.");
			}
			SwipResult swipRslt = readSwipeResult(0);
			if (swipRslt.getRsltType() == SwipResultType.SUCCESS) {
				// prepareSwipeRequest fills the request and runs the PIN check on its own thread,
				// so openCardReader returns before that check finishes.
				prepareSwipeRequest(swipRslt, amt);
			} else {
				throw new DeviceRTException(1003,
						"Please Swipe the card again." + swipRslt.getRsltType());
			}
		} else if (openedModuleTypes[0].equals(ModuleType.COMMON_ICCARD)) {
			EmvModule module;
			EmvTransController controller;
			OnlinePinConfig config;
			PBOCEncryConfig pbocEncryConfig;
			EmvEventHandler emvListener;

			module = (EmvModule) deviceManager.getDevice().getStandardModule(
					ModuleType.COMMON_EMV);

			// init online PIN config
			config = new OnlinePinConfig();
			// Online PIN for chip cards uses working key 3 with DUKPT management, the same key
			// index startPinInput uses for swiped cards.
			config.setWorkingKey(new WorkingKey(3));
			config.setPinManageType(PinManageType.DUKPT);
			// The same ten padding bytes that startPinInput passes for swiped cards.
			config.setPinPadding(new byte[] { (byte) 0x46, (byte) 0x46,
					(byte) 0x46, (byte) 0x46, (byte) 0x46, (byte) 0x46,
					(byte) 0x46, (byte) 0x46, (byte) 0x46, (byte) 0x46 });
			config.setDisplayContent("Please enter the PIN");
			// PIN entry times out after 30 seconds and accepts at most 6 digits, matching the
			// swipe path's limits.
			config.setTimeout(30);
			config.setInputMaxLen(6);
			config.setEnterEnabled(true);
			module.setOnlinePinConfig(config);

			// init emv config

			pbocEncryConfig = new PBOCEncryConfig();
			// Both tag strings are passed to the reader as they are; the plain list is TLV_TAGS in
			// the same order followed by 5A, and the cipher list begins with that same sequence.
			pbocEncryConfig
					.setCipherTag("5F204f5F249F169F219A9F029F039F349F129F065F309F4E5A579F10828E5F259F079F0D9F0E9F0F9F269F279F369C9F339F379F399F40959B845F2A5F349F099F1A9F1E9F355F28509F088A9F4CDF31DF75DF76DF36");
			pbocEncryConfig
					.setPlainTag("5F204f5F249F169F219A9F029F039F349F129F065F309F4E5A");
			pbocEncryConfig.setEncryptAlgorithm("BY_MCP_MODEL");
			pbocEncryConfig.setKeyIndex(2);
			module.setPBOCEncryConfig(pbocEncryConfig);

			// Start emv check card & process
			emvListener = new EmvEventHandler();
			// The listener receives every kernel callback; from here on the transaction continues
			// in EmvEventHandler, not in this method.
			controller = module.getEmvTransController(emvListener);
			// Each type passes its own pair of codes to the kernel, and only the cash-back call
			// passes a second amount, built from cashBackAmount. For example, "Pre Auth" calls
			// startEmv(0x00, 0x0C, amt, false), and any type not listed falls to the plain sale
			// pair.
			if ("Sale with cash back".equalsIgnoreCase(transactionType)) {
				BigDecimal cashBackAmt = new BigDecimal(cashBackAmount);
				controller.startEmv(0x00, 0x04, amt, cashBackAmt, false); // Sale
																			// with
																			// cash
																			// back
			} else if ("Cash @ POS".equalsIgnoreCase(transactionType)) {
				controller.startEmv(0x01, 0x03, amt, false); // Cash @POS
			} else if ("Pre Auth".equalsIgnoreCase(transactionType)) {
				controller.startEmv(0x00, 0x0C, amt, false); // Pre Auth
			} else {
				controller.startEmv(0x00, 0x01, amt, false); // Sale
			}
		}
	}

	/**
	 * Notify user about user cancellation
	 */
	private void notifyCancelled() {
		// The shared exit for a cancellation: the reader is dropped first, then the caller
		// receives the cancellation text.
		CardPaymentTask.disconnectDevice();
		handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
				"Transaction cancelled by Merchant/Customer."));
	}

	/**
	 * Check operation execution result
	 * 
	 * @param event
	 *            event.
	 * @param defaultExCode
	 *            defaultExCode.
	 * @param <T>
	 *            A event type
	 * @return A event object if success.
	 */
	private static <T extends AbstractProcessDeviceEvent> T checkEventResult(
			T event, int defaultExCode) {
		// Maps a finished reader event to one of three outcomes: success returns the same event, a
		// user cancel returns null, and anything else throws. For example, a failed event carrying
		// an IOException throws DeviceRTException 1003 wrapping it, and a failed event with no
		// exception throws code -100 with defaultExCode in the message.
		if (!event.isSuccess()) {
			if (event.isUserCanceled()) {
				return null;
			} else if (event.getException() != null) {
				if (event.getException() instanceof RuntimeException) {
					throw (RuntimeException) event.getException();
				}
				throw new DeviceRTException(1003,
						"Open card reader meet error!", event.getException());
			} else {
				throw new DeviceRTException(-100,
						"Unknown exception!defaultExCode:" + defaultExCode);
			}
		}
		return event;
	}

	/**
	 * 
	 * @param Aid
	 * @param AppSelectIndicator
	 * @param AppVersionNumberTerminal
	 * @param TacDefault
	 * @param TacOnLine
	 * @param TacDenial
	 * @param DefaultDDOL
	 * @param TerminalFloorLimit
	 * @param ThresholdValueForBiasedRandomSelection
	 * @param MaxTargetPercentageForBiasedRandomSelection
	 * @param TargetPercentageForRandomSelection
	 * @param OnLinePinCapability
	 * @param EcTransLimit
	 * @param NciccOffLineFloorLimit
	 * @param NciccTransLimit
	 * @param NciccCVMLimit
	 * @param CoreConfigType
	 * @throws Exception
	 */
	private static void addAidConfig(byte[] Aid, int AppSelectIndicator,
			byte[] AppVersionNumberTerminal, byte[] TacDefault,
			byte[] TacOnLine, byte[] TacDenial, byte[] TerminalFloorLimit,
			byte[] ThresholdValueForBiasedRandomSelection,
			int MaxTargetPercentageForBiasedRandomSelection,
			int TargetPercentageForRandomSelection, byte[] DefaultDDOL,
			int OnLinePinCapability, byte[] EcTransLimit,
			byte[] NciccOffLineFloorLimit, byte[] NciccTransLimit,
			byte[] NciccCVMLimit, int CoreConfigType) throws Exception {

		// Each call adds one entry to the reader's EMV module; a refusal becomes an exception
		// whose message callers show to the user.
		EmvModule mEmv = (EmvModule) deviceManager.getDevice()
				.getStandardModule(ModuleType.COMMON_EMV);
		AIDConfig aidConfig = new AIDConfig();
		aidConfig.setAid(Aid);
		// The select indicator, both random-selection percentages, the online PIN capability and
		// the EC capability are fixed here. Their arguments are not read; the AID, version, TACs,
		// DDOL, floor and threshold values, the EC and contactless limits and CoreConfigType come
		// from the caller.
		aidConfig.setAppSelectIndicator(0x00);
		aidConfig.setAppVersionNumberTerminal(AppVersionNumberTerminal);
		aidConfig.setTacDefault(TacDefault);
		aidConfig.setTacOnLine(TacOnLine);
		aidConfig.setTacDenial(TacDenial);
		aidConfig.setDefaultDDOL(DefaultDDOL);
		aidConfig.setTerminalFloorLimit(TerminalFloorLimit);
		aidConfig
				.setThresholdValueForBiasedRandomSelection(ThresholdValueForBiasedRandomSelection);
		aidConfig.setMaxTargetPercentageForBiasedRandomSelection(0x00);
		aidConfig.setTargetPercentageForRandomSelection(0x00);
		aidConfig.setDefaultDDOL(DefaultDDOL);
		aidConfig.setOnLinePinCapability(0x01);
		aidConfig.setEcTransLimit(EcTransLimit);
		aidConfig.setNciccOffLineFloorLimit(NciccOffLineFloorLimit);
		aidConfig.setNciccTransLimit(NciccTransLimit);
		aidConfig.setNciccCVMLimit(NciccCVMLimit);
		aidConfig.setEcCapability(0x01);
		aidConfig.setCoreConfigType(CoreConfigType);

		// addAID reports a rejected entry by returning false, not by throwing, hence this check.
		boolean added = mEmv.addAID(aidConfig);
		if (!added) {
			throw new Exception(
					"Software update failed. please contact support team.\nMPAY-100144");
		}
	}

	// //////////////////////ADD AID///////////////////////////////////////////////////////
	/**
	 * Adds an AID with risk management data; the core config type is always
	 * set to 8.
	 */
	private static void addAidWithRiskData(byte[] Aid, int AppSelectIndicator,
			byte[] AppVersionNumberTerminal, byte[] TacDefault,
			byte[] TacOnLine, byte[] TacDenial, byte[] TerminalFloorLimit,
			byte[] ThresholdValueForBiasedRandomSelection,
			int MaxTargetPercentageForBiasedRandomSelection,
			int TargetPercentageForRandomSelection, byte[] DefaultDDOL,
			int OnLinePinCapability, byte[] EcTransLimit,
			byte[] NciccOffLineFloorLimit, byte[] NciccTransLimit,
			byte[] NciccCVMLimit, int CoreConfigType, byte[] riskData)
			throws Exception {

		// Sets the same fields as addAidConfig plus the risk data, and its error message lacks the
		// code suffix addAidConfig adds.
		EmvModule mEmv = (EmvModule) deviceManager.getDevice()
				.getStandardModule(ModuleType.COMMON_EMV);
		AIDConfig aidConfig = new AIDConfig();
		aidConfig.setAid(Aid);
		aidConfig.setAppSelectIndicator(0x00);
		aidConfig.setAppVersionNumberTerminal(AppVersionNumberTerminal);
		aidConfig.setTacDefault(TacDefault);
		aidConfig.setTacOnLine(TacOnLine);
		aidConfig.setTacDenial(TacDenial);
		aidConfig.setDefaultDDOL(DefaultDDOL);
		aidConfig.setTerminalFloorLimit(TerminalFloorLimit);
		aidConfig
				.setThresholdValueForBiasedRandomSelection(ThresholdValueForBiasedRandomSelection);
		aidConfig.setMaxTargetPercentageForBiasedRandomSelection(0x00);
		aidConfig.setTargetPercentageForRandomSelection(0x00);
		aidConfig.setDefaultDDOL(DefaultDDOL);
		aidConfig.setOnLinePinCapability(0x01);
		aidConfig.setEcTransLimit(EcTransLimit);
		aidConfig.setNciccOffLineFloorLimit(NciccOffLineFloorLimit);
		aidConfig.setNciccTransLimit(NciccTransLimit);
		aidConfig.setNciccCVMLimit(NciccCVMLimit);
		aidConfig.setEcCapability(0x01);
		aidConfig.setCoreConfigType(8);
		aidConfig.setRiskManagmentData(riskData);

		boolean added = mEmv.addAID(aidConfig);
		if (!added) {
			throw new Exception(
					"Software update failed. please contact support team.");
		}
	}

	/**
	 * Nulls the card, track, KSN, TC and PIN fields and resets the transaction flags on the
	 * request, then clears the response's ICC and print data; getHostRequest() and
	 * getHostResponse() must both return non-null.
	 */
	protected static void clearSensitiveData(TransactionVO transactionVO) {

		transactionVO.setPedLog(null);
		transactionVO.getHostRequest().setIccData(null);
		transactionVO.getHostRequest().setKsn(null);
		transactionVO.getHostRequest().setPinKsn(null);
		transactionVO.getHostRequest().setTrack1(null);
		transactionVO.getHostRequest().setTrack2(null);
		transactionVO.getHostRequest().setPinData(null);
		// The flags go back to false and the fallback marker to null, so the object no longer
		// reads as a swipe, chip or fallback transaction.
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

	///////////////////////////////////////// EMV
	///////////////////////////////////////// SUPPORT//////////////////////////////////////////////////////////////////////////////////////////
		/**
		 * Emv operation callback
		 */
		private final class EmvEventHandler implements EmvControllerListener {

		
			/**
			 * The kernel's final callback for a chip read. It ends the transaction on a blocked
			 * application or card, or on a denial before any host reply; otherwise it records the
			 * approval flag, builds emvData and starts ChipResponseTask.
			 */
			@Override
			public void onEmvFinished(boolean isSuccess, EmvTransInfo context)
					throws Exception {
				// An execute result of 0xFC is handled as a cancellation. It is checked before the
				// approval flag, so it ends the transaction even when isSuccess is true.
				if (context.getExecuteRslt() == 0xFC) {
					CardPaymentTask.disconnectDevice();
					handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
							"Transaction cancelled by Merchant/Customer."));
					return;
				}
				// Approved by the kernel: the request is marked approved and emvData is built
				// before the result task that reads it is started.
				if (isSuccess) {
					hostRequest.setTransactionApproved(true);
					emvData = buildEmvTlvData(context, TLV_TAGS);

					startResultThread();

				} else {

					// The first four bytes of the error code are read as an int. This assumes
					// getErrorcode is non-null whenever isSuccess is false.
					int code = ISOUtils.bytesToInt(context.getErrorcode(), 0, 4,
							false);

					// Error codes -5 and -18 each end the transaction with their own text, on the
					// reader's screen and to the caller, and no result task runs.
					if (code == -5) {
						try {
							CardPaymentTask.disconnectDevice();
							showLcdMessage("Application Blocked");
							handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
									"Application Blocked"));
						} catch (Exception e) {
							CardPaymentTask.disconnectDevice();
							handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
									e.getMessage()));
						}

						return;
					} else if (code == -18) {

						try {
							CardPaymentTask.disconnectDevice();
							showLcdMessage("Card Blocked");
							handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
									"Card Blocked"));
						} catch (Exception e) {
							handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
									e.getMessage()));
						}

						return;
					}

					// An execute result of 2 ends as a denial only while emvOverride is false,
					// before onRequestOnline has sent a host reply to the card. After that
					// exchange, the decline goes to the result task like any other outcome.
					if (context.getExecuteRslt() == 2 && !emvOverride) {

						try {
							showLcdMessage("The transaction is denial.");
							CardPaymentTask.disconnectDevice();
							handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
									"The transaction is denial."));
						} catch (Exception e) {
							CardPaymentTask.disconnectDevice();
							handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
									e.getMessage()));
						}

						return;
					}

					// Reached for a kernel decline after the online exchange, and for other error
					// codes with execute results other than 2; the result task then reports the
					// outcome with the card data.
					hostRequest.setTransactionApproved(false);
					emvData = buildEmvTlvData(context, TLV_TAGS);

					startResultThread();

				}

			}

			/**
			 * Any kernel error ends the transaction; only a message containing "timeout" gets its
			 * own text.
			 */
			public void onError(EmvTransController controller, Exception exception) {
				if (exception.getMessage().contains("timeout")) {
					CardPaymentTask.disconnectDevice();
					handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
							"Transaction time out!"));
				} else {
					CardPaymentTask.disconnectDevice();
					handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
							"Oops! Something went wrong. Please try again."));
				}

			}

			@Override
			public void onFallback(EmvTransInfo info) throws Exception {
				// Marked as a fallback before the swipe, so the same hostRequest carries the flag
				// when the swipe path posts it.
				hostRequest.setIsFallbackTransaction("true");

				// This callback waits until the swipe prompt succeeds, fails or times out.
				swipeCardOnly();
			}

			/**
			 * Left empty; no PIN prompt is started from this callback.
			 */
			public void onRequestPinEntry(EmvTransController controller,
					EmvTransInfo info) throws Exception {

			}

			/**
			 * Called when the kernel asks for an online decision. A blocked card (code -18) ends
			 * here; otherwise the request is posted on a new thread, so this callback returns at
			 * once.
			 */
			public void onRequestOnline(final EmvTransController controller,
					final EmvTransInfo emvTrackInfo) throws Exception {

				if (emvTrackInfo.getErrorcode() != null) {
					int code = ISOUtils.bytesToInt(emvTrackInfo.getErrorcode(),
							0, 4, false);

					if (code == -18) {
						try {
							CardPaymentTask.disconnectDevice();
							showLcdMessage("Card Blocked");
							handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
									"Card Blocked"));
						} catch (Exception e) {
							CardPaymentTask.disconnectDevice();
							handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
									e.getMessage()));
						}

						return;
					}

				}

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// The ICC data is the same TLV string buildEmvTlvData builds for
							// emvData, converted from hex to bytes.
							hostRequest.setIccData(ISOUtil.hex2byte(buildEmvTlvData(emvTrackInfo, TLV_TAGS)));
							hostRequest.setTerminalId(terminalId);

							hostRequest.setEMVTransaction(true);

							sendHostRequest(hostRequest);

							// Without a response or ICC data in it, nothing is sent back to the
							// card from here.
							if (hostResponse != null
									&& hostResponse.getICCData() != null) {
								String iccdata = ISOUtil.hexString(hostResponse
										.getICCData());
								// Set before secondIssuance, so a decline that onEmvFinished
								// reports after this exchange is not treated as the early denial.
								emvOverride = true;

								SimpleTLVPackage pack = new SimpleTLVPackage();
								// The reply bytes are turned into a hex string and then back into
								// bytes before the TLV package unpacks them.
								pack.unpack(ISOUtils.str2bcd(iccdata, true));

								SecondIssuanceRequest request = new SecondIssuanceRequest();
								// Tags 0x89, 0x91 and 0x8A are read on every reply; the 0x8A bytes
								// become a String in the platform's default charset.
								request.setAuthorisationCode(pack.getValue(0x89));
								request.setIssuerAuthenticationData(pack
										.getValue(0x91));

								request.setAuthorisationResponseCode(new String(
										pack.getValue(0x8A)));

								// The two script templates are set only when the reply contains
								// them.
								if (pack.getValue(0x71) != null)
									request.setIssuerScriptTemplate1(pack
											.getValue(0x71));

								if (pack.getValue(0x72) != null)
									request.setIssuerScriptTemplate2(pack
											.getValue(0x72));

								controller.secondIssuance(request);
							}
						} catch (ServiceCallException e) {
							// Failures after the request was posted are reported as
							// TRANSACTION_PENDING, not ERROR_MESSAGE, with the exception's text.
							clearLcd();
							handler.sendMessage(Message.obtain(handler, TRANSACTION_PENDING,
									e.getMessage()));
							CardPaymentTask.disconnectDevice();
						} catch (Exception e) {
							clearLcd();
							CardPaymentTask.disconnectDevice();
							handler.sendMessage(Message.obtain(handler, TRANSACTION_PENDING,
									e.getMessage()));
						}
					}

				}).start();

			}

			/**
			 * Left empty; application selection is not answered by this listener.
			 */
			public void onRequestSelectApplication(
					EmvTransController controller, EmvTransInfo info) throws Exception {

			}

			public void onRequestTransferConfirm(
					EmvTransController controller, EmvTransInfo info) throws Exception {

			}

		}

		/**
		 * Add CA public key
		 * 
		 * @param mEmv
		 *            Emv module
		 * @param caIndex
		 *            CA index
		 * @param modulePK
		 *            CA module
		 * @param exponPK
		 *            CA public key exponent
		 * @param sha
		 *            CA SHA-1
		 * @param expdate
		 *            CA expiry date
		 * @param rid
		 *            CA rid
		 * @throws Exception
		 *             Emv error
		 */
		protected static void addCaPublicKey(EmvModule mEmv, int caIndex,
				byte[] modulePK, byte[] exponPK, byte[] sha, String expdate,
				byte[] rid) throws Exception {
			// The two 0x01 values are fixed for every key; the key is stored under the given RID,
			// and a false return becomes an error with its own code suffix.
			CAPublicKey cakey = new CAPublicKey(caIndex, 0x01, 0x01, modulePK,
					exponPK, sha, expdate);
			boolean added = mEmv.addCAPublicKey(rid, cakey);
			if (!added) {
				throw new Exception(
						"Software update failed. please contact support team.\nMPAY-100145");
			}

		}

		
		//*************************************************************************************************************************************//
	// ---------------------------------------------- Utilities----------------------------

	/**
	 * Clear LCD display
	 */
	public final void clearLcd() {
		// A missing LCD module is ignored; any exception while clearing disconnects the reader
		// instead of reaching the caller.
		try {
			LCD lcd = (LCD) deviceManager.getDevice().getStandardModule(
					ModuleType.COMMON_LCD);
			if (lcd == null) {
				return;
			}else{
				lcd.clearScreen();
			}

		} catch (Exception e) {

			CardPaymentTask.disconnectDevice();

		}
	}

	/**
	 * Fetch server time
	 * 
	 * @throws ServiceCallException
	 *             Api failure
	 */
	private void fetchServerTime() throws ServiceCallException {

		String urlWithPath = url + SERVER_TIME_PATH;

		/*
		 * Sending call to server for fetching serverTime.
		 */
		BaseVO vo = new BaseVO();

		// The user id is the decrypted session key, and the token is that user id with "token"
		// appended and then encrypted; checkPinPromptNeeded and the RKI calls build the same pair.
		vo.setUserId(tokenStore.decryptUserId(tokenStore.getSessionKey()));
		vo.setToken(tokenStore.encryptToken(tokenStore.decryptUserId(tokenStore
				.getSessionKey()) + "token"));
		httpCall = HttpClient.postServerTime(urlWithPath, vo);

		byte[] response= httpCall.getBody();
		

		// Only status 200 counts as success. A 200 with no body leaves serverTime unchanged, and
		// any other status throws with the server's error message.
		if (httpCall.getStatusCode() == 200) {
			if (response != null) {
				/* Deserializing server's response to BaseVO object. */

				BaseVO baseVO = new BaseVO();
				baseVO = JsonMapper.fromJson(response, baseVO);
				serverTime = baseVO.getServerTime();
			}
		} else {
			throw new ServiceCallException(AppUtils.getErrorMessage(response));
		}

	}

	/**
	 * Disconnect device
	 */
	public static void disconnectDevice() {
		// Static so that any callback or task can drop the shared reader; it acts on the one
		// manager, not on a single instance.
		if (deviceManager != null) {
			deviceManager.disconnect();
		}
	}

	/**
	 * ChipResponseTask reads the state onEmvFinished has just set: emvData and the approval flag
	 * on hostRequest.
	 */
	private void startResultThread() {

		try {

			new Thread(new ChipResponseTask(this)).start();
		} catch (Exception e) {
			CardPaymentTask.disconnectDevice();
			handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
					"Technical error. Please try again."));
		}
	}

	/**
	 * Show message on LCD
	 * 
	 * @param msg
	 *            Display message
	 */
	protected final void showLcdMessage(String msg) {
		// Clears the screen and then draws msg, passing 5 as its display time; with no LCD module
		// nothing is shown, and errors disconnect the reader.
		try {
			LCD lcd = (LCD) deviceManager.getDevice().getStandardModule(
					ModuleType.COMMON_LCD);
			if (lcd == null) {
				return;
			} else {
				lcd.clearScreen();
				lcd.drawWithinTime(msg, 5);
			}
		} catch (Exception e) {
			CardPaymentTask.disconnectDevice();
		}
	}

	/**
	 * Read magnetic card swipe data
	 * 
	 * @param cardType
	 *            Card type (not used)
	 * @return Swipe data
	 */
	private SwipResult readSwipeResult(int cardType)
			throws InterruptedException {
		// All three tracks are read encrypted under working key 1; any result other than SUCCESS
		// throws "Deal to cancel", so callers receive only successful results.
		Swiper swiper=(Swiper) deviceManager.getDevice().getStandardModule(
				ModuleType.COMMON_SWIPER);
		ensureDeviceConnected();

		SwipResult swipRslt = swiper.readEncryptResult(new SwiperReadModel[] {
				SwiperReadModel.READ_FIRST_TRACK,
				SwiperReadModel.READ_SECOND_TRACK,
				SwiperReadModel.READ_THIRD_TRACK }, new WorkingKey(1),
				"BY_MCP_MODEL");

		if (swipRslt.getRsltType() == SwipResultType.SUCCESS) {
			return swipRslt;
		} else {
			throw new DeviceRTException(1003, "Deal to cancel");
		}
	}

	/**
	 * Prepare the request object for host operation
	 * 
	 * @param swipRslt
	 * @param amt
	 */
	private void prepareSwipeRequest(final SwipResult swipRslt,
			final BigDecimal amt) {
		// Fills the shared hostRequest from the swipe, then checks on a new thread whether a PIN
		// is needed; the caller returns before that check ends.
		if (swipRslt != null) {
			byte[] track2, track1;

			track1 = swipRslt.getFirstTrackData();
			track2 = swipRslt.getSecondTrackData();

			// The amount is formatted from its plain decimal string, for example BigDecimal 100.5
			// passes "100.5" to AmountFormatter.
			hostRequest.setAmount(AmountFormatter.format(amt
					.toString()));
			hostRequest.setKsn(ISOUtils.hexString(swipRslt.getKsn()));

			// A missing track stays null rather than becoming an empty hex string.
			hostRequest.setTrack1(track1 == null ? null : ISOUtils
					.hexString(track1));
			hostRequest.setTrack2(track2 == null ? null : ISOUtils
					.hexString(track2));
			hostRequest.setEMVTransaction(false);
			hostRequest.setTerminalId(terminalId);
			hostRequest.setServiceCode(swipRslt.getServiceCode());
			hostRequest.setCardExpireDate(swipRslt.getValidDate());

			// Cash back is added for this type only; for "Cash @ POS", sendHostRequest sets it
			// later from amount.
			if ("Sale with cash back".equalsIgnoreCase(transactionType)) {
				hostRequest.setCashbackAmount(AmountFormatter
						.format(cashBackAmount));
			}

			// The account number from the swipe result is stored as the masked PAN, and the same
			// value goes to the PIN-prompt check below.
			hostRequest.setMaskedPan(swipRslt.getAccount().getAcctNo());

			// The PIN check makes a network call, so it runs here on its own thread instead of the
			// reader's thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						SwipePinAndSchemeVO vo = new SwipePinAndSchemeVO();
						vo.setMaskedPan(swipRslt.getAccount()
								.getAcctNo());
						vo.setServiceCode(swipRslt.getServiceCode());

						vo.setTerminalId(terminalId);
						// On a 200 reply this starts PIN entry or SwipeCompletionTask; each
						// exception caught below ends the transaction with its text.
						checkPinPromptNeeded(vo, swipRslt, amt);

					} catch (ServiceCallException e) {
						CardPaymentTask.disconnectDevice();
						handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
								e.getMessage()));
					} catch (IOException e) {
						CardPaymentTask.disconnectDevice();
						handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
								e.getMessage()));
					} catch (MiuraException e) {
						CardPaymentTask.disconnectDevice();
						handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
								e.getMessage()));
					} catch (Exception e) {
						CardPaymentTask.disconnectDevice();
						handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
								e.getMessage()));
					}

				}
			}).start();

		} else {

			handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
					"No data received from card, Please try again."));
			CardPaymentTask.disconnectDevice();

		}
	}

	/**
	 * Check pin prompt needed or not
	 * 
	 * @param vo
	 *            request for the pin prompt check.
	 * @param swipResult
	 *            swipe result.
	 * @param amt
	 *            amt.
	 * @throws MiuraException
	 */

	private void checkPinPromptNeeded(SwipePinAndSchemeVO vo,
			SwipResult swipResult, BigDecimal amt) throws ServiceCallException,
			IOException, MiuraException {

		// The request already carries the masked PAN, service code and terminal id from
		// prepareSwipeRequest; only the credentials are added here.
		String urlWithPath = url + PIN_PROMPT_NEEDED_PATH;

		/* Retrieving credentials from shared preference */
		vo.setUserId(tokenStore.decryptUserId(tokenStore
				.getSessionKey()));
		vo.setToken(tokenStore.encryptToken(tokenStore
				.decryptUserId(tokenStore.getSessionKey()) + "token"));
		// The same httpCall field is overwritten, so any earlier exchange kept there is lost.
		httpCall = HttpClient.postPinCheck(vo, urlWithPath);

		byte[] response = httpCall.getBody();
		if (httpCall != null && response != null) {
			if (httpCall.getStatusCode() == 200) {
				pinPromptVo = new SwipePinAndSchemeVO();

				pinPromptVo = JsonMapper.fromJson(response, pinPromptVo);

				// The server decides: a true pin flag starts PIN entry on the reader, and false
				// completes the swipe without a PIN through SwipeCompletionTask.
				if (pinPromptVo.isPinFlag()) {
					try {
						startPinEntry(swipResult, amt);
					} catch (Exception e) {
						CardPaymentTask.disconnectDevice();
						handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
								e.getMessage()));
					}
				} else {
					// start result task
					new Thread(new SwipeCompletionTask(this)).start();

				}
			} else {

				// A non-200 reply throws, and the prepareSwipeRequest thread catches it,
				// disconnects and reports the message.
				throw new ServiceCallException(
						AppUtils.getErrorMessage(response));
			}
		}

	}

	/**
	 * Start PIN entry
	 * 
	 * @param swipResult
	 *            Swipe result
	 * @param amt
	 *            Amount for the operation
	 * @throws Exception
	 *             Device error
	 */
	private void startPinEntry(SwipResult swipResult, BigDecimal amt)
			throws Exception {

		
		try {
			// The connection parameters come from the bundle set in connectDevice; with no device
			// this returns without a message and no result task starts.
			DeviceConnParams connParams = getConnParams();
			if (connParams == null) {
				return;
			}
			// PIN entry is skipped for the IM81CONNECTOR_V100 connection type and when amt is
			// null, and nothing further happens in either case.
			if (DeviceConnType.IM81CONNECTOR_V100 != connParams
					.getConnectType()) {
				if (amt != null) {
					// The swipe's account hash is passed as the account input; the entered PIN
					// reaches PinEntryListener, and the returned event is always null.
					PinInputEvent event = startPinInput(swipResult.getAccount()
							.getAcctHashId(), new PinEntryListener(this));
				}
			}

		} catch (Exception e) {
			CardPaymentTask.disconnectDevice();
			handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, e.getMessage()));

		}

	}

	private void sendHostRequest(final HostRequest hostReqVO)
			throws ServiceCallException {
		// The endpoint depends on the type, matched in any letter case: "Pre Auth" posts to
		// PRE_AUTH_PATH, "EMI" to EMI_SALE_WITH_OPTION_PATH or EMI_SALE_PATH by
		// emiWithPaymentOption, and anything else to ONLINE_SALE_PATH.
		if ("Pre Auth".equalsIgnoreCase(transactionType)) {
			String urlWithPath = url + PRE_AUTH_PATH;

			httpCall = HttpClient.postHostRequest(context,
					hostReqVO, urlWithPath, transactionType,
					customerDetails, merchantRefNo);

		} else if ("EMI".equalsIgnoreCase(transactionType)) {

			if (emiWithPaymentOption) {
				String urlWithPath = url + EMI_SALE_WITH_OPTION_PATH;

				httpCall = HttpClient.postHostRequestEmi(
						context, hostReqVO, urlWithPath, transactionType,
						customerDetails, merchantRefNo, emiDetails);

			} else {
				String urlWithPath = url + EMI_SALE_PATH;

				httpCall = HttpClient.postHostRequestEmi(
						context, hostReqVO, urlWithPath, transactionType,
						customerDetails, merchantRefNo, emiDetails);

			}

		} else {
			String urlWithPath = url + ONLINE_SALE_PATH;
			if ("Cash @ POS".equalsIgnoreCase(transactionType)) {
				// For "Cash @ POS", the whole amount is also sent as the cash-back amount.
				hostReqVO.setCashbackAmount(AmountFormatter.format(amount));
			}
			httpCall = HttpClient.postHostRequest(context,
					hostReqVO, urlWithPath, transactionType,
					customerDetails, merchantRefNo);

		}

		byte[] response = httpCall.getBody();
		

		// A 200 replaces hostResponse. Any other status reports the server's error and leaves
		// hostResponse untouched, so onRequestOnline sees only what an earlier 200 left there.
		if (httpCall.getStatusCode() == 200) {
			hostResponse = new HostResponse();
			hostResponse = JsonMapper.fromJson(response, hostResponse);

			pinVerified = hostResponse.isPinVerifiedFlag();

			if (pinVerified) {
				handler.sendMessage(Message.obtain(handler, PIN_ENTERED,
						"PIN Received"));

			}

		} else {
			clearLcd();
			CardPaymentTask.disconnectDevice();
			handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
					AppUtils.getErrorMessage(response)));
		}

	}

	// ------------------------------------- Pin Input
	// ------------------------------------------------

	/**
	 * Start standard pin input
	 * 
	 * @param acctHash
	 *            account hash
	 * @param pinInputListener
	 *            pin input listener
	 * @return always null, the result arrives through the listener
	 * @throws Exception
	 *             device error
	 */
	private static PinInputEvent startPinInput(String acctHash,
			DeviceEventListener<PinInputEvent> pinInputListener)
			throws Exception {

		// Same prompt, 30-second timeout, 6-digit maximum and padding as the chip path's
		// OnlinePinConfig.
		String msg = "Please enter the PIN";
		int timeout = 30;
		int pinlength = 6;
		byte[] padding = new byte[] { (byte) 0x46, (byte) 0x46, (byte) 0x46,
				(byte) 0x46, (byte) 0x46, (byte) 0x46, (byte) 0x46, (byte) 0x46,
				(byte) 0x46, (byte) 0x46 };

		// A null hash is rejected with code 1004 before the PIN module is touched.
		if (null == acctHash) {
			throw new DeviceRTException(1004, "AcctHash should not be null!");
		}

		PinInput pinInput = (PinInput) deviceManager.getDevice()
				.getStandardModule(ModuleType.COMMON_PININPUT);
		// The call returns at once; the reader prompts on its own keypad and reports to the
		// listener.
		pinInput.startStandardPinInput(new WorkingKey(3),
				PinInputSettings.KeyManage.DEFAULT_KEY,
				AccountInputType.USE_ACCT_HASH, acctHash, pinlength, padding,
				true, msg, timeout, TimeUnit.SECONDS, pinInputListener);
		return null;
	}

	/**
	 * Get connection parameters
	 * 
	 * @return
	 */
	private static DeviceConnParams getConnParams() {
		// Reads back the object that connectDevice stored with setBundle; null when no device is
		// attached.
		Device awakeDevice = deviceManager.getDevice();
		if (null == awakeDevice) {
			return null;
		}
		DeviceConnParams connParams = (DeviceConnParams) awakeDevice
				.getBundle();
		return connParams;
	}

	/**
	 * Build tlv data
	 * 
	 * @param context
	 *            Emv context
	 * @return Tlv data
	 */
	private String buildEmvTlvData(EmvTransInfo context, List<Integer> tlvTags) {

		// Builds one hex string from the kernel's package: the TLV_TAGS present, the masked PAN as
		// 0xC4, and, when present, the script results as 0xDF31, the KSN as 0xC0 (plus 0xC1 and
		// 0xC7 for long KSNs) and 0xC2. Each entry is its packed tag, length and value in hex,
		// joined with no separator.
		TLVPackage pack = context.getExternalPackage();
		StringBuffer stringBuffer = new StringBuffer();

		/* Building tlv data string which is to be sent to host. */
		if (pack != null) {
			for (int i = 0; i < tlvTags.size(); i++) {
				// Each tag is written back into the package with its own value before being looked
				// up; a tag with a null value adds nothing to the string.
				pack.append(tlvTags.get(i), pack.getValue(tlvTags.get(i)));
				if (pack.getValue(tlvTags.get(i)) != null) {
					stringBuffer.append(ISOUtils.hexString(pack.find(
							tlvTags.get(i)).pack()));
				}
			}
		}

		// Without a card number, the PAN is the track 2 equivalent data in hex up to the 'D'
		// separator: "1234567890123456D..." gives "1234567890123456".
		String inputCardNumber = context.getCardNo();
		String pan = null;
		if (inputCardNumber == null) {
			int index = ISOUtils.hexString(context.getTrack_2_eqv_data())
					.indexOf("D");
			if (index != -1) {
				pan = ISOUtils.hexString(context.getTrack_2_eqv_data())
						.substring(0, index);
			} else {
				pan = ISOUtils.hexString(context.getTrack_2_eqv_data())
						.substring(0, index);
			}

		} else {
			pan = inputCardNumber;
		}

		// An odd-length PAN is padded with "F": "123456789012345" becomes "123456789012345F".
		if ((pan.length() % 2) == 1) {
			StringBuffer panSb = null;
			panSb = new StringBuffer(pan);
			panSb.append("F");
			pan = panSb.toString();
		}

		// Characters from index 6 up to the length minus 4 become 'F', so "1234567890123456"
		// becomes "123456FFFFFF3456". Any exception here is swallowed and 0xC4 is left out, as
		// happens for a PAN under 10 characters, where replaceRange throws.
		try {
			int startIndex = maskStartIndex;
			int endIndex = pan.length() - maskEndOffset;
			char maskCharacter = 'F';
			String sourceString = pan;

			String updatedCardNumber = replaceRange(sourceString, startIndex,
					endIndex, maskCharacter);

			pack.append(0xC4, updatedCardNumber);

			TLVMsg tlv = pack.find(0xC4);

			stringBuffer.append(ISOUtils.hexString(tlv.pack()));
		} catch (Exception e) {

		}

		// Script results are added as 0xDF31 only when the kernel reports them.
		if (context.getScriptExecuteRslt() != null) {
			pack.append(0xDF31, context.getScriptExecuteRslt());

			TLVMsg tlv = pack.find(0xDF31);
			stringBuffer.append(ISOUtils.hexString(tlv.pack()));
		}

		if (context.getKsn() != null) {
			// A KSN longer than 10 bytes is split: the first ten bytes become 0xC0, the slice from
			// byte 10 becomes 0xC1, and only in this case is the online PIN added as 0xC7. A KSN
			// of 10 bytes or fewer goes whole into 0xC0, with no PIN entry.
			if (context.getKsn().length > 10) {
				pack.append(
						0xC0,
						ISOUtils.hex2byte(ISOUtils.hexString(context.getKsn(),
								0, 10)));
				TLVMsg tlv = pack.find(0xC0);
				stringBuffer.append(ISOUtils.hexString(tlv.pack()));

				pack.append(0xC1, ISOUtils.hex2byte(ISOUtils
						.hexString(context.getKsn(), 10, 10)));
				TLVMsg tlv1 = pack.find(0xC1);
				stringBuffer.append(ISOUtils.hexString(tlv1.pack()));

				if (context.getOnLinePin() != null) {

					pack.append(0xC7, context.getOnLinePin());
					TLVMsg tlv2 = pack.find(0xC7);
					stringBuffer.append(ISOUtils.hexString(tlv2.pack()));
				}
			} else {

				pack.append(0xC0, context.getKsn());
				TLVMsg tlv = pack.find(0xC0);
				stringBuffer.append(ISOUtils.hexString(tlv.pack()));
			}

		}

		// The kernel's getPboc_55_DATA value, when present, is appended last as 0xC2.
		if (context.getPboc_55_DATA() != null) {
			pack.append(0xC2, context.getPboc_55_DATA());
			TLVMsg tlv = pack.find(0xC2);
			stringBuffer.append(ISOUtils.hexString(tlv.pack()));

		}

		return stringBuffer.toString();

	}

	/**
	 * Replaces the characters between startIndex and endIndex with the mask
	 * character.
	 */
	private static String replaceRange(String source, int startIndex,
			int endIndex, char maskCharacter) throws Exception {
		// The rules apply in order: a null or empty source gives "", a negative start becomes 0,
		// an end past the string becomes its length, a start after the end throws, and equal
		// indices return the source unchanged. For example, ("1234567890", 2, 5, '*') gives
		// "12***67890".
		if (source == null || source.equals("")) {
			return "";
		}
		if (startIndex < 0) {
			startIndex = 0;
		}
		if (endIndex > source.length()) {
			endIndex = source.length();
		}
		if (startIndex > endIndex) {
			throw new Exception("End index cannot be greater than start index");
		}

		if (endIndex - startIndex == 0) {
			return source;
		}

		// The mask string is end minus start characters long; a null result from AppUtils.repeat
		// is treated as no mask characters.
		String replaceString = AppUtils.repeat(maskCharacter, endIndex - startIndex);
		if (replaceString == null) {
			replaceString = "";
		}

		int sourceLength = source.length();
		if (startIndex < 0) {
			startIndex = 0;
		}
		if (startIndex > sourceLength) {
			startIndex = sourceLength;
		}
		if (endIndex < 0) {
			endIndex = 0;
		}
		if (endIndex > sourceLength) {
			endIndex = sourceLength;
		}
		if (startIndex > endIndex) {
			// swap
			int temp = startIndex;
			startIndex = endIndex;
			endIndex = temp;
		}

		// The capacity is the result's exact length plus one: the source length minus the replaced
		// span, plus the mask.
		StringBuilder strbuilder = new StringBuilder(source.length()
				+ startIndex - endIndex + replaceString.length() + 1);
		strbuilder.append(source.substring(0, startIndex)).append(
				replaceString).append(source.substring(endIndex));
		return strbuilder.toString();
	}

	/**
	 * Update RKI key
	 */
	private void updateRkiKey() {

		// Reads the reader's public key and posts it with the terminal id and credentials to
		// RKI_URL. On response code "000" with a usable envelope it starts DigitalEnvelopeTask;
		// every other outcome disconnects and reports.
		if (deviceManager.getDevice().isAlive()) {

			DeviceInfo deviceInfo = deviceManager.getDevice().getDeviceInfo();
			terminalId = deviceInfo.getSN();

			pinInput = (PinInput) deviceManager.getDevice().getStandardModule(
					ModuleType.COMMON_PININPUT);

			// Asks for the NOKEY_TYPE key at index 1; a null key leaves nothing to send, so the
			// terminal is marked FAIL and the store is cleared.
			PublicKey pk = pinInput.getPublicKey(LoadPKType.NOKEY_TYPE, 1);

			if (pk != null) {

				// Only the key's modulus is sent, as a hex string.
				String publickey = ISOUtil.hexString(pk.getPkModule());

				try {
					RKI_Checkvo rkiCheckVO = new RKI_Checkvo();

					rkiCheckVO.setRsaPublicKey(publickey);
					rkiCheckVO.setTerminalID(terminalId);
					rkiCheckVO
							.setToken(tokenStore.encryptToken(tokenStore
									.decryptUserId(tokenStore.getSessionKey())
									+ "token"));
					rkiCheckVO.setUserID(tokenStore.decryptUserId(tokenStore
							.getSessionKey()));

					// Builds the request here rather than through HttpClient: a JSON content type
					// and the serialized body as a single entity.
					HttpResponse httpRsponse = new HttpResponse(RKI_URL);

					httpRsponse.addHeader("Content-Type", "application/json");

					byte[] jsonData = JsonMapper.toJsonBytes(rkiCheckVO);
					if (jsonData != null) {
						List bodyEntities = new ArrayList();
						ByteArrayEntity bae = new ByteArrayEntity(jsonData);
						bodyEntities.add(bae);
						httpRsponse.setEntity(bodyEntities);
					}

					httpCall = httpRsponse;
					byte[] response = httpCall.getBody();

					if (httpCall.getStatusCode() == 200) {

						if (response != null) {

							RKI_Checkvo rkiCheckvo = new RKI_Checkvo();

							rkiCheckvo = JsonMapper.fromJson(response,
									rkiCheckvo);

							// "000", in any letter case, is the only success code; the envelope
							// must also be non-empty and not the text "null".
							if (rkiCheckvo.getResponseCode() != null
									&& !rkiCheckvo.getResponseCode().isEmpty()	&& rkiCheckvo.getResponseCode().equalsIgnoreCase("000")) {
								
								if (rkiCheckvo.getDigitalEnvelope() != null
										&& !rkiCheckvo.getDigitalEnvelope()
												.isEmpty()
										&& !rkiCheckvo.getDigitalEnvelope()
												.equals("null")) {
									
									String digitalEnvelope = rkiCheckvo
											.getDigitalEnvelope();

									new Thread(new DigitalEnvelopeTask(this,
											digitalEnvelope)).start();

								} else {
									CardPaymentTask.disconnectDevice();
									handler.sendMessage(Message
											.obtain(handler,
													ERROR_MESSAGE,
													"Software update failed. please contact support team.\nMPAY-100143"));

								}

							} else {
								CardPaymentTask.disconnectDevice();
								handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
										"Temporarily service not avaliable"));
							}

						}

					} else {
						CardPaymentTask.disconnectDevice();
						handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
								AppUtils.getErrorMessage(response)));
					}

				} catch (Exception e) {
					CardPaymentTask.disconnectDevice();
					handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
							e.getMessage()));

				}

			} else {

				CardPaymentTask.disconnectDevice();
				tokenStore.saveStatus(terminalId, "FAIL");
				tokenStore.clear();
				handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
						"Software update failed. please contact support team."));

			}

		} else {
			CardPaymentTask.disconnectDevice();
			tokenStore.saveStatus(terminalId, "FAIL");
			tokenStore.clear();
			handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
					"Device connection refused"));
		}

	}

	/**
	 * Makes the same check as updateRkiKey, but takes the public key hex from the caller, posts
	 * through HttpClient.postRkiRequest and hands the envelope to processDigitalEnvelope.
	 */
	private void requestDigitalEnvelope(String pk) {

		try {
			RKI_Checkvo rkiCheckVO = new RKI_Checkvo();

			rkiCheckVO.setRsaPublicKey(pk);
			rkiCheckVO.setTerminalID(terminalId);
			rkiCheckVO.setToken(tokenStore.encryptToken(tokenStore
					.decryptUserId(tokenStore.getSessionKey()) + "token"));
			rkiCheckVO.setUserID(tokenStore.decryptUserId(tokenStore
					.getSessionKey()));

			httpCall = HttpClient.postRkiRequest(RKI_URL, rkiCheckVO);
			byte[] response = httpCall.getBody();

			if (httpCall.getStatusCode() == 200) {

				if (response != null) {

					RKI_Checkvo rkiCheckvo = new RKI_Checkvo();

					rkiCheckvo = JsonMapper.fromJson(response, rkiCheckvo);

					if (rkiCheckvo.getResponseCode() != null && !rkiCheckvo.getResponseCode().isEmpty()	&& rkiCheckvo.getResponseCode().equalsIgnoreCase("000")) {

						if (rkiCheckvo.getDigitalEnvelope() != null	&& !rkiCheckvo.getDigitalEnvelope().isEmpty() && !rkiCheckvo.getDigitalEnvelope().equals("null")) {
							String digitalEnvelope = rkiCheckvo.getDigitalEnvelope();

							processDigitalEnvelope(digitalEnvelope);

						} else {

							CardPaymentTask.disconnectDevice();
							handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
									"Software update failed. please contact support team.\nMPAY-100143"));
						}

					} else {

						CardPaymentTask.disconnectDevice();
						handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
								"Temporarily service not avaliable"));
					}

				}

			} else {

				CardPaymentTask.disconnectDevice();
				handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE,
						AppUtils.getErrorMessage(response)));

			}

		} catch (Exception e) {
			CardPaymentTask.disconnectDevice();

			handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, e.getMessage()));
		}

	}

	private void processDigitalEnvelope(String digitalString) {
		// The envelope is handled on its own thread, so the calling network thread returns at
		// once.
		new Thread(new DigitalEnvelopeTask(this,digitalString)).start();
	}

	
	/**
	 * Loads the same twenty-five AID entries, in the same order, as startTransaction's no-key
	 * branch, then starts DeviceThreadTask. Any refused entry marks the terminal FAIL, clears the
	 * store and reports the exception text.
	 */
	private void configureEmvKeys() {

		try {

			addAidConfig(EmvConfig.aid1, 0x00, EmvConfig.appVersion1,
					EmvConfig.tacDefault1, EmvConfig.tacOnline1,
					EmvConfig.tacDenial1, EmvConfig.floorLimit1,
					EmvConfig.thresholdValue1, 0, 0, EmvConfig.defaultDdol1,
					0x01, EmvConfig.ecTransLimit1,
					EmvConfig.nciccOffLineFloorLimit1,
					EmvConfig.nciccTransLimit1, EmvConfig.nciccCvmLimit1, 0x04);
			addAidConfig(EmvConfig.aid2, 0x00, EmvConfig.appVersion2,
					EmvConfig.tacDefault2, EmvConfig.tacOnline2,
					EmvConfig.tacDenial2, EmvConfig.floorLimit2,
					EmvConfig.thresholdValue2, 0, 0, EmvConfig.defaultDdol2,
					0x01, EmvConfig.ecTransLimit2,
					EmvConfig.nciccOffLineFloorLimit2,
					EmvConfig.nciccTransLimit2, EmvConfig.nciccCvmLimit2, 0x04);
			addAidConfig(EmvConfig.aid3, 0x00, EmvConfig.appVersion3,
					EmvConfig.tacDefault3, EmvConfig.tacOnline3,
					EmvConfig.tacDenial3, EmvConfig.floorLimit3,
					EmvConfig.thresholdValue3, 0, 0, EmvConfig.defaultDdol3,
					0x01, EmvConfig.ecTransLimit3,
					EmvConfig.nciccOffLineFloorLimit3,
					EmvConfig.nciccTransLimit3, EmvConfig.nciccCvmLimit3, 0x04);
			addAidConfig(EmvConfig.aid4, 0x00, EmvConfig.appVersion4,
					EmvConfig.tacDefault4, EmvConfig.tacOnline4,
					EmvConfig.tacDenial4, EmvConfig.floorLimit4,
					EmvConfig.thresholdValue4, 0, 0, EmvConfig.defaultDdol4,
					0x01, EmvConfig.ecTransLimit4,
					EmvConfig.nciccOffLineFloorLimit4,
					EmvConfig.nciccTransLimit4, EmvConfig.nciccCvmLimit4, 0x20);
			addAidConfig(EmvConfig.aid5, 0x00, EmvConfig.appVersion5,
					EmvConfig.tacDefault5, EmvConfig.tacOnline5,
					EmvConfig.tacDenial5, EmvConfig.floorLimit5,
					EmvConfig.thresholdValue5, 0, 0, EmvConfig.defaultDdol5,
					0x01, EmvConfig.ecTransLimit5,
					EmvConfig.nciccOffLineFloorLimit5,
					EmvConfig.nciccTransLimit5, EmvConfig.nciccCvmLimit5, 0x20);
			addAidConfig(EmvConfig.aid6, 0x00, EmvConfig.appVersion6,
					EmvConfig.tacDefault6, EmvConfig.tacOnline6,
					EmvConfig.tacDenial6, EmvConfig.floorLimit6,
					EmvConfig.thresholdValue6, 0, 0, EmvConfig.defaultDdol6,
					0x01, EmvConfig.ecTransLimit6,
					EmvConfig.nciccOffLineFloorLimit6,
					EmvConfig.nciccTransLimit6, EmvConfig.nciccCvmLimit6, 0x20);
			addAidConfig(EmvConfig.aid7, 0x00, EmvConfig.appVersion7,
					EmvConfig.tacDefault7, EmvConfig.tacOnline7,
					EmvConfig.tacDenial7, EmvConfig.floorLimit7,
					EmvConfig.thresholdValue7, 0, 0, EmvConfig.defaultDdol7,
					0x01, EmvConfig.ecTransLimit7,
					EmvConfig.nciccOffLineFloorLimit7,
					EmvConfig.nciccTransLimit7, EmvConfig.nciccCvmLimit7, 0x20);
			addAidConfig(EmvConfig.aid8, 0x00, EmvConfig.appVersion8,
					EmvConfig.tacDefault8, EmvConfig.tacOnline8,
					EmvConfig.tacDenial8, EmvConfig.floorLimit8,
					EmvConfig.thresholdValue8, 0, 0, EmvConfig.defaultDdol8,
					0x01, EmvConfig.ecTransLimit8,
					EmvConfig.nciccOffLineFloorLimit8,
					EmvConfig.nciccTransLimit8, EmvConfig.nciccCvmLimit8, 0x20);
			addAidConfig(EmvConfig.aid9, 0x00, EmvConfig.appVersion9,
					EmvConfig.tacDefault9, EmvConfig.tacOnline9,
					EmvConfig.tacDenial9, EmvConfig.floorLimit9,
					EmvConfig.thresholdValue9, 0, 0, EmvConfig.defaultDdol9,
					0x01, EmvConfig.ecTransLimit9,
					EmvConfig.nciccOffLineFloorLimit9,
					EmvConfig.nciccTransLimit9, EmvConfig.nciccCvmLimit9, 0x20);
			addAidConfig(EmvConfig.aid10, 0x00, EmvConfig.appVersion10,
					EmvConfig.tacDefault10, EmvConfig.tacOnline10,
					EmvConfig.tacDenial10, EmvConfig.floorLimit10,
					EmvConfig.thresholdValue10, 0, 0, EmvConfig.defaultDdol10,
					0x01, EmvConfig.ecTransLimit10,
					EmvConfig.nciccOffLineFloorLimit10,
					EmvConfig.nciccTransLimit10, EmvConfig.nciccCvmLimit10,
					0x20);

			// As in startTransaction, aid4 to aid10 are loaded again with the contactless limits
			// from the sets numbered 11 to 17.
			addAidConfig(EmvConfig.aid4, 0x00, EmvConfig.appVersion4,
					EmvConfig.tacDefault4, EmvConfig.tacOnline4,
					EmvConfig.tacDenial4, EmvConfig.floorLimit4,
					EmvConfig.thresholdValue4, 0, 0, EmvConfig.defaultDdol4,
					0x01, EmvConfig.ecTransLimit4,
					EmvConfig.nciccOffLineFloorLimit11,
					EmvConfig.nciccTransLimit11, EmvConfig.nciccCvmLimit11,
					0x20);
			addAidConfig(EmvConfig.aid5, 0x00, EmvConfig.appVersion5,
					EmvConfig.tacDefault5, EmvConfig.tacOnline5,
					EmvConfig.tacDenial5, EmvConfig.floorLimit5,
					EmvConfig.thresholdValue5, 0, 0, EmvConfig.defaultDdol5,
					0x01, EmvConfig.ecTransLimit5,
					EmvConfig.nciccOffLineFloorLimit12,
					EmvConfig.nciccTransLimit12, EmvConfig.nciccCvmLimit12,
					0x20);
			addAidConfig(EmvConfig.aid6, 0x00, EmvConfig.appVersion6,
					EmvConfig.tacDefault6, EmvConfig.tacOnline6,
					EmvConfig.tacDenial6, EmvConfig.floorLimit6,
					EmvConfig.thresholdValue6, 0, 0, EmvConfig.defaultDdol6,
					0x01, EmvConfig.ecTransLimit6,
					EmvConfig.nciccOffLineFloorLimit13,
					EmvConfig.nciccTransLimit13, EmvConfig.nciccCvmLimit13,
					0x20);
			addAidConfig(EmvConfig.aid7, 0x00, EmvConfig.appVersion7,
					EmvConfig.tacDefault7, EmvConfig.tacOnline7,
					EmvConfig.tacDenial7, EmvConfig.floorLimit7,
					EmvConfig.thresholdValue7, 0, 0, EmvConfig.defaultDdol7,
					0x01, EmvConfig.ecTransLimit7,
					EmvConfig.nciccOffLineFloorLimit14,
					EmvConfig.nciccTransLimit14, EmvConfig.nciccCvmLimit14,
					0x20);
			addAidConfig(EmvConfig.aid8, 0x00, EmvConfig.appVersion8,
					EmvConfig.tacDefault8, EmvConfig.tacOnline8,
					EmvConfig.tacDenial8, EmvConfig.floorLimit8,
					EmvConfig.thresholdValue8, 0, 0, EmvConfig.defaultDdol8,
					0x01, EmvConfig.ecTransLimit8,
					EmvConfig.nciccOffLineFloorLimit15,
					EmvConfig.nciccTransLimit15, EmvConfig.nciccCvmLimit15,
					0x20);
			addAidConfig(EmvConfig.aid9, 0x00, EmvConfig.appVersion9,
					EmvConfig.tacDefault9, EmvConfig.tacOnline9,
					EmvConfig.tacDenial9, EmvConfig.floorLimit9,
					EmvConfig.thresholdValue9, 0, 0, EmvConfig.defaultDdol9,
					0x01, EmvConfig.ecTransLimit9,
					EmvConfig.nciccOffLineFloorLimit16,
					EmvConfig.nciccTransLimit16, EmvConfig.nciccCvmLimit16,
					0x20);
			addAidConfig(EmvConfig.aid10, 0x00, EmvConfig.appVersion10,
					EmvConfig.tacDefault10, EmvConfig.tacOnline10,
					EmvConfig.tacDenial10, EmvConfig.floorLimit10,
					EmvConfig.thresholdValue10, 0, 0, EmvConfig.defaultDdol10,
					0x01, EmvConfig.ecTransLimit10,
					EmvConfig.nciccOffLineFloorLimit17,
					EmvConfig.nciccTransLimit17, EmvConfig.nciccCvmLimit17,
					0x20);
			addAidConfig(EmvConfig.aid18, 0x00, EmvConfig.appVersion18,
					EmvConfig.tacDefault18, EmvConfig.tacOnline18,
					EmvConfig.tacDenial18, EmvConfig.floorLimit18,
					EmvConfig.thresholdValue18, 0, 0, EmvConfig.defaultDdol18,
					0x01, EmvConfig.ecTransLimit18,
					EmvConfig.nciccOffLineFloorLimit18,
					EmvConfig.nciccTransLimit18, EmvConfig.nciccCvmLimit18,
					0x88);

			addAidConfig(EmvConfig.aid19, 0x00, EmvConfig.appVersion19,
					EmvConfig.tacDefault19, EmvConfig.tacOnline19,
					EmvConfig.tacDenial19, EmvConfig.floorLimit19,
					EmvConfig.thresholdValue19, 0, 0, EmvConfig.defaultDdol19,
					0x01, EmvConfig.ecTransLimit19,
					EmvConfig.nciccOffLineFloorLimit19,
					EmvConfig.nciccTransLimit19, EmvConfig.nciccCvmLimit19,
					0x88);
			addAidConfig(EmvConfig.aid20, 0x00, EmvConfig.appVersion20,
					EmvConfig.tacDefault20, EmvConfig.tacOnline20,
					EmvConfig.tacDenial20, EmvConfig.floorLimit20,
					EmvConfig.thresholdValue20, 0, 0, EmvConfig.defaultDdol20,
					0x01, EmvConfig.ecTransLimit20,
					EmvConfig.nciccOffLineFloorLimit20,
					EmvConfig.nciccTransLimit20, EmvConfig.nciccCvmLimit20,
					0x88);
			addAidConfig(EmvConfig.aid21, 0x00, EmvConfig.appVersion21,
					EmvConfig.tacDefault21, EmvConfig.tacOnline21,
					EmvConfig.tacDenial21, EmvConfig.floorLimit21,
					EmvConfig.thresholdValue21, 0, 0, EmvConfig.defaultDdol21,
					0x01, EmvConfig.ecTransLimit21,
					EmvConfig.nciccOffLineFloorLimit21,
					EmvConfig.nciccTransLimit21, EmvConfig.nciccCvmLimit21,
					0x88);
			addAidConfig(EmvConfig.aid22, 0x00, EmvConfig.appVersion22,
					EmvConfig.tacDefault22, EmvConfig.tacOnline22,
					EmvConfig.tacDenial22, EmvConfig.floorLimit22,
					EmvConfig.thresholdValue22, 0, 0, EmvConfig.defaultDdol22,
					0x01, EmvConfig.ecTransLimit22,
					EmvConfig.nciccOffLineFloorLimit22,
					EmvConfig.nciccTransLimit22, EmvConfig.nciccCvmLimit22,
					0x88);
			addAidConfig(EmvConfig.aid23, 0x00, EmvConfig.appVersion23,
					EmvConfig.tacDefault23, EmvConfig.tacOnline23,
					EmvConfig.tacDenial23, EmvConfig.floorLimit23,
					EmvConfig.thresholdValue23, 0, 0, EmvConfig.defaultDdol23,
					0x01, EmvConfig.ecTransLimit23,
					EmvConfig.nciccOffLineFloorLimit23,
					EmvConfig.nciccTransLimit23, EmvConfig.nciccCvmLimit23,
					0x88);
			addAidWithRiskData(EmvConfig.aid24, 0x00, EmvConfig.appVersion24,
					EmvConfig.tacDefault24, EmvConfig.tacOnline24,
					EmvConfig.tacDenial24, EmvConfig.floorLimit24,
					EmvConfig.thresholdValue24, 0, 0, EmvConfig.defaultDdol24,
					0x01, EmvConfig.ecTransLimit24,
					EmvConfig.nciccOffLineFloorLimit24,
					EmvConfig.nciccTransLimit24, EmvConfig.nciccCvmLimit24,
					0x08, EmvConfig.riskData24);
			addAidWithRiskData(EmvConfig.aid25, 0x00, EmvConfig.appVersion25,
					EmvConfig.tacDefault25, EmvConfig.tacOnline25,
					EmvConfig.tacDenial25, EmvConfig.floorLimit25,
					EmvConfig.thresholdValue25, 0, 0, EmvConfig.defaultDdol25,
					0x01, EmvConfig.ecTransLimit25,
					EmvConfig.nciccOffLineFloorLimit25,
					EmvConfig.nciccTransLimit25, EmvConfig.nciccCvmLimit25,
					0x08, EmvConfig.riskData25);

			// Reached only after the reader has accepted every entry above.
			startDeviceThread();

		} catch (Exception e) {

			CardPaymentTask.disconnectDevice();
			tokenStore.saveStatus(terminalId, "FAIL");
			tokenStore.clear();
			handler.sendMessage(Message.obtain(handler, ERROR_MESSAGE, e.getMessage()));

		}

	}

	private void startDeviceThread() {
		new Thread(new DeviceThreadTask(this)).start();
	}

}

/*
 * Runs one card-reader session through QPOSService over Bluetooth or USB, turning the reader's
 * callbacks into Handler messages for the app and into host calls that authorize a payment. A
 * constructor stores the transaction inputs and opens the link; from then on each callback handler
 * issues the next reader command, so connection, reader checks, terminal id, card read, amount,
 * time and authorization form a chain of callbacks rather than one method. Chip cards are
 * authorized in onRequestOnlineProcess and then confirmed to the server by
 * sendTerminalUpdatedICCData once the reader gives its result. Swiped cards first ask the server
 * whether a PIN is needed and then send a single authorization. hostRequest, hostResponse,
 * terminalId and updatedIccData are shared between the callbacks and the worker threads that make
 * the network calls, and two lighter modes only check that the reader connects or read its serial
 * number.
 */
package com.raltevan.sdk.qpos.listener;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dspread.xpos.QPOSService;
import com.raltevan.sdk.enums.ResponseCodeEnum;
import com.raltevan.sdk.exception.MiuraException;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.DeviceCommunicationMode;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.miura.emv.EmvTags;
import com.raltevan.sdk.miura.emv.tlv.BerTlv;
import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.miura.emv.tlv.PrimitiveBerTlv;
import com.raltevan.sdk.miura.emv.tlv.Tag;
import com.raltevan.sdk.miura.errorHandling.NoTlvsFoundException;
import com.raltevan.sdk.miura.request.HostRequest;
import com.raltevan.sdk.service.BaseService;
import com.raltevan.sdk.service.ServiceInitiation;
import com.raltevan.sdk.usb.USBClass;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * <p>
 * This class is implemented all device responses to handler.
 * </p>
 *
 */
public class QPOSListener implements QPOSService.QPOSServiceListener, DeviceCommunicationMode, PaymentTransactionConstants {

    private String TAG = QPOSListener.class.getSimpleName();
    /**
     * The constant SERVER_TIME_SERVICE_PATH.
     */
    public static final String SERVER_TIME_SERVICE_PATH = "/payment/serverTime";

    /**
     * The constant ONLINESALE_SERVICEPATH.
     */
    public static final String ONLINESALE_SERVICEPATH = "/payment/onlineSale";

    /**
     * The constant PRE_AUTH_SERVICEPATH.
     */
    public static final String PRE_AUTH_SERVICEPATH = "/payment/preAuth";

    /**
     * The constant CHIPRESPONSE_SERVICEPATH.
     */
    public static final String CHIPRESPONSE_SERVICEPATH = "/payment/chipResponse";

    /**
     * The constant ISPINPROMPTNEEDED_SERVICEPATH.
     */
    public static final String ISPINPROMPTNEEDED_SERVICEPATH = "/payment/isPinPromptNeeded";

    /**
     * The constant EMI_SALE_SERVICEPATH.
     */
    public static final String EMI_SALE_SERVICEPATH = "/payment/emiSale";

    /**
     * The constant EMI_SALE_SERVICEPATH_WITH_PAYMENT_OPTION.
     */
    public static final String EMI_SALE_SERVICEPATH_WITH_PAYMENT_OPTION = "/payment/emiSaleWithPaymentOption";

    /**
     * The DEBUG.
     */
    private boolean DEBUG = true;

    /**
     * The Q handler.
     */
    private Handler qHandler;

    /**
     * The Transaction type.
     */
    private String transactionType, paymentType, amount, cashBackAmount, merchantRefNo, maskedPAN;

    /**
     * The Pos.
     */
    private QPOSService pos;

    /**
     * The Context.
     */
    private Context context;

    /**
     * The shared preferences.
     */
    private SharedPreferenceDataUtil prefs;

    /**
     * Gets pos.
     *
     * @return pos qp os service
     */
    public QPOSService getPos() {
        return pos;
    }

    /**
     * Sets pos.
     *
     * @param pos the pos
     */
    public void setPos(QPOSService pos) {
        // Replacing pos does not register this listener on the new instance; initListener is only
        // called inside initProcess, which also overwrites pos each time it runs.
        this.pos = pos;
    }

    /**
     * Instantiates a new Qpos service listener.
     *
     * @param context           the context
     * @param bluetoothMACAddress bluetoothaddress
     * @param handler           the handler
     */
    public QPOSListener(Context context, String bluetoothMACAddress, Handler handler, String amount, String transactionType, String paymentType, CustomerDetailsVO customerDetails, String merchantRefNo, String cashBackAmount) {
        // Bluetooth is the mode here because the deviceCommMode field initializer runs before any
        // constructor body. initProcess comes last because the callbacks it triggers read the
        // fields set above.
        this.context = context;
        this.bluetoothMACAddress = bluetoothMACAddress;
        this.qHandler = handler;
        this.amount = amount;
        this.transactionType = transactionType;
        this.paymentType = paymentType;
        this.customerDetails = customerDetails;
        this.merchantRefNo = merchantRefNo;
        this.cashBackAmount = cashBackAmount;
        prefs = new SharedPreferenceDataUtil(context);
        initProcess();
    }

    /**
     * Instantiates a new Qpos service listener.
     *
     * @param context           the context
     * @param bluetoothMACAddress bluetoothaddress
     * @param handler           the handler
     */
    public QPOSListener(Context context, String bluetoothMACAddress, Handler handler, String amount, String transactionType, String paymentType, CustomerDetailsVO customerDetails, String merchantRefNo, String cashBackAmount, AcquirerEmiDetailsVO emiDetailsVO) {
        // Same as the constructor above, but keeps emiDetailsVO, which sendOnlineRequest passes on
        // for EMI sales and which swiped approvals attach to their TransactionVO.
        this.context = context;
        this.bluetoothMACAddress = bluetoothMACAddress;
        this.qHandler = handler;
        this.amount = amount;
        this.transactionType = transactionType;
        this.paymentType = paymentType;
        this.customerDetails = customerDetails;
        this.merchantRefNo = merchantRefNo;
        this.cashBackAmount = cashBackAmount;
        this.emiDetailsVO = emiDetailsVO;
        prefs = new SharedPreferenceDataUtil(context);
        initProcess();
    }


    /**
     * <p>
     * Instantiates a new Qpos service listener.
     * This is for EMI transactions with payment option(EmiInquiry)
     * </p>
     *
     * @param context           the context
     * @param handler           the handler
     * @param amount            the amount
     * @param transactionType   the transaction type
     * @param paymentType       the payment type
     * @param customerDetails   the customer details
     * @param merchantRefNo     the merchant ref no
     * @param cashBackAmount    the cash back amount
     * @param paymentoptioncode the paymentoptioncode
     */

    public QPOSListener(Context context, String bluetoothMACAddress, Handler handler, String amount, String transactionType, String paymentType, CustomerDetailsVO customerDetails
            , String merchantRefNo, String cashBackAmount, String paymentoptioncode, boolean emiwithcode) {
        this.context = context;
        this.bluetoothMACAddress = bluetoothMACAddress;
        this.qHandler = handler;
        this.amount = amount;
        this.transactionType = transactionType;
        this.paymentType = paymentType;
        this.customerDetails = customerDetails;
        this.merchantRefNo = merchantRefNo;
        this.cashBackAmount = cashBackAmount;
        // Builds its own AcquirerEmiDetailsVO holding only the payment option code. Long.parseLong
        // throws NumberFormatException for a code such as "12A" or for null, and in that case
        // initProcess never runs.
        this.emiDetailsVO = new AcquirerEmiDetailsVO();
        this.emiDetailsVO.setPaymentOptionCode(Long.parseLong(paymentoptioncode));
        this.prefs = new SharedPreferenceDataUtil(context);
        // emiWithCode makes sendOnlineRequest use the emiSaleWithPaymentOption path when the
        // transaction type is "EMI".
        this.emiWithCode = emiwithcode;
        initProcess();
    }

    /**
     * The device communication mode (1 = Bluetooth, 2 = USB).
     */
    private int deviceCommMode = BLUETOOTHCOMMUNICATION;

    /**
     * Instantiates a new Qpos service listener.
     *
     * @param context           the context
     * @param deviceMode        the device mode
     * @param handler           the handler
     * @param bluetoothMACAddress bluetoothaddress
     */
    public QPOSListener(Context context, int deviceMode, String bluetoothMACAddress, Handler handler) {
        // Device-check mode sets no transaction fields. The deviceCheck flag makes
        // onRequestQposConnected post QPOS_DEVICE and disconnect at once, without reading any
        // card.
        this.context = context;
        this.qHandler = handler;
        deviceCommMode = deviceMode;
        this.bluetoothMACAddress = bluetoothMACAddress;
        deviceCheck = true;
        initProcess();
    }

    /**
     * Set when the listener only reads the card reader's serial number.
     */
    private boolean serialNumberCheck;

    /**
     * Instantiates a new Qpos service listener that connects, hands the reader's serial number
     * (its pos id) to the handler with what 1018, and disconnects.
     *
     * @param context           the context
     * @param deviceMode        the device mode
     * @param bluetoothMACAddress bluetoothaddress
     * @param handler           the handler
     * @param serialNumberCheck read the serial number only
     */
    public QPOSListener(Context context, int deviceMode, String bluetoothMACAddress, Handler handler, boolean serialNumberCheck) {
        // Serial-number mode still goes through onQposInfoResult, whose track and battery checks
        // must pass before getQposId is called and onQposIdResult posts the id as SUCCESS.
        this.context = context;
        this.qHandler = handler;
        deviceCommMode = deviceMode;
        this.bluetoothMACAddress = bluetoothMACAddress;
        this.serialNumberCheck = serialNumberCheck;
        initProcess();
    }

    /**
     * Instantiates a new Qpos service listener.
     *
     * @param context           the context
     * @param handler           the handler
     * @param bluetoothMACAddress bluetoothaddress
     */
    public QPOSListener(Context context, int deviceMode, String bluetoothMACAddress, Handler handler, String amount, String transactionType, String paymentType, CustomerDetailsVO customerDetails, String merchantRefNo, String cashBackAmount) {
        // Variant of the first constructor that takes the device mode, so a USB reader can be
        // used. In USB mode, initProcess uses bluetoothMACAddress as the key into USBClass's
        // device map.
        this.context = context;
        deviceCommMode = deviceMode;
        this.bluetoothMACAddress = bluetoothMACAddress;
        this.qHandler = handler;
        this.amount = amount;
        this.transactionType = transactionType;
        this.paymentType = paymentType;
        this.customerDetails = customerDetails;
        this.merchantRefNo = merchantRefNo;
        this.cashBackAmount = cashBackAmount;
        prefs = new SharedPreferenceDataUtil(context);
        initProcess();
    }

    /**
     * Instantiates a new Qpos service listener.
     *
     * @param context           the context
     * @param handler           the handler
     * @param bluetoothMACAddress bluetoothaddress
     */
    public QPOSListener(Context context, int deviceMode, String bluetoothMACAddress, Handler handler, String amount, String transactionType, String paymentType, CustomerDetailsVO customerDetails, String merchantRefNo, String cashBackAmount, AcquirerEmiDetailsVO emiDetailsVO) {
        // Device-mode variant that also keeps the EMI details for sendOnlineRequest and the swiped
        // approval message.
        this.context = context;
        deviceCommMode = deviceMode;
        this.bluetoothMACAddress = bluetoothMACAddress;
        this.qHandler = handler;
        this.amount = amount;
        this.transactionType = transactionType;
        this.paymentType = paymentType;
        this.customerDetails = customerDetails;
        this.merchantRefNo = merchantRefNo;
        this.cashBackAmount = cashBackAmount;
        this.emiDetailsVO = emiDetailsVO;
        prefs = new SharedPreferenceDataUtil(context);
        initProcess();
    }

    /**
     * <p>
     * Instantiates a new Qpos service listener.
     * This is for EMI transactions with payment option(EmiInquiry)
     * </p>
     *
     * @param context           the context
     * @param handler           the handler
     * @param amount            the amount
     * @param transactionType   the transaction type
     * @param paymentType       the payment type
     * @param customerDetails   the customer details
     * @param merchantRefNo     the merchant ref no
     * @param cashBackAmount    the cash back amount
     * @param paymentoptioncode the paymentoptioncode
     */
    public QPOSListener(Context context, int deviceMode, String bluetoothMACAddress, Handler handler, String amount, String transactionType, String paymentType, CustomerDetailsVO customerDetails
            , String merchantRefNo, String cashBackAmount, String paymentoptioncode, boolean emiwithcode) {
        this.context = context;
        deviceCommMode = deviceMode;
        this.bluetoothMACAddress = bluetoothMACAddress;
        this.qHandler = handler;
        this.amount = amount;
        this.transactionType = transactionType;
        this.paymentType = paymentType;
        this.customerDetails = customerDetails;
        this.merchantRefNo = merchantRefNo;
        this.cashBackAmount = cashBackAmount;
        // Device-mode variant of the payment-option constructor; the same parseLong rule applies
        // to paymentoptioncode.
        this.emiDetailsVO = new AcquirerEmiDetailsVO();
        this.emiDetailsVO.setPaymentOptionCode(Long.parseLong(paymentoptioncode));
        this.prefs = new SharedPreferenceDataUtil(context);
        this.emiWithCode = emiwithcode;
        initProcess();
    }


    /**
     * The updated ICC data received from the card reader.
     */
    private String updatedIccData;

    /**
     * The last transaction result reported by the card reader.
     */
    private String responseStatus;

    /**
     * The request sent to the host.
     */
    private HostRequest hostRequest = new HostRequest();

    /**
     * Used to store host response data.
     */
    private HostResponse hostResponse;


    /**
     * The bluetoothaddress .
     */
    private String bluetoothMACAddress;

    /**
     * this flag is used for bluetooth connection status.
     */
    private boolean bluetoothConnectFlag;

    /**
     * this method used to initiate process.
     */
    private void initProcess() {
        // Picks a QPOSService instance by mode, registers this listener together with a Handler
        // bound to the calling thread's Looper, then opens the link. On a thread without a Looper,
        // the Handler cannot be built; that exception, like every other exception here, is only
        // printed and no message reaches qHandler.
        try {

            if (deviceCommMode == BLUETOOTHCOMMUNICATION) {

                pos = QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH);
                // A null instance ends setup at once: nothing is connected and no message is sent.
                if (pos == null) {
                    return;
                }
                pos.setConext(context);
                Handler handler = new Handler(Looper.myLooper());
                pos.initListener(handler, this);
                bluetoothInit();
            } else if (deviceCommMode == USBCOMMUNICATION) {

                // The USB device is looked up by the same string that Bluetooth mode uses as its
                // address.
                UsbDevice usb = (UsbDevice) USBClass.getMdevices().get(bluetoothMACAddress);

                pos = QPOSService.getInstance(QPOSService.CommunicationMode.USB_OTG_CDC_ACM);
                if (pos != null) {
                    pos.setConext(context);
                    Handler handler = new Handler(Looper.myLooper());
                    pos.initListener(handler, this);
                    pos.openUsb(usb);
                }
            }

        } catch (Exception e) {

            if (DEBUG) e.printStackTrace();
        }
    }

    /**
     * this method used to register Bluetooth device(POS device).
     */
    private void bluetoothInit() {
        try {

            // connectBluetoothDevice is given true, 25 and the address and returns a boolean, so
            // it runs on a new thread to keep the caller free. Its result is written to
            // bluetoothConnectFlag from that thread.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    if (pos != null) {
                        bluetoothConnectFlag = pos.connectBluetoothDevice(true, 25, bluetoothMACAddress);

                    }
                }
            }).start();
        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
        }
    }

    /**
     * Bonding events are ignored; the session moves on only through the connection callbacks
     * handled further down.
     */
    @Override
    public void onBluetoothBondFailed() {

    }

    @Override
    public void onBluetoothBondTimeout() {

    }

    @Override
    public void onBluetoothBonded() {

    }

    @Override
    public void onBluetoothBonding() {
    }

    @Override
    public void onBluetoothBoardStateResult(boolean b) {

    }

    @Override
    public void onCbcMacResult(String s) {

    }

    @Override
    public void onConfirmAmountResult(boolean b) {

    }

    /**
     * This flag is set when the card does not allow cashback.
     */
    private boolean cashBackNotAllowed;

    /**
     * The method Called when doing card trade.
     *
     * @param doTradeResult the do trade result.
     * @param hashtable     the hashtable.
     */
    @Override
    public void onDoTradeResult(QPOSService.DoTradeResult doTradeResult, Hashtable<String, String> hashtable) {
        // Dispatches on how the card was read. NONE, BAD_SWIPE and NO_RESPONSE end the session
        // with a message, ICC starts EMV processing, NOT_ICC retries as a swipe, and MCR builds
        // the swipe request. Any other result does nothing.
        try {
            if (doTradeResult == QPOSService.DoTradeResult.NONE) {
                qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Please Insert/Swipe card."));
                disconnectDevice();
            } else if (doTradeResult == QPOSService.DoTradeResult.ICC) {
                // The chip flow is then picked up by the EMV callbacks below, chiefly
                // onRequestOnlineProcess and onRequestTransactionResult.
                pos.doEmvApp(QPOSService.EmvOption.START);
            } else if (doTradeResult == QPOSService.DoTradeResult.NOT_ICC) {
                // A chip read that fails this way is retried as a swipe. The fallback flag goes to
                // the host, the reader is limited to swipe, and doCheckCard reads the card again.
                // Unlike the SELECT_APP_FAIL and FALLBACK results, this path does not count
                // against improperCardInsertedOrSwiped.
                hostRequest.setIsFallbackTransaction("true");
                pos.setCardTradeMode(QPOSService.CardTradeMode.ONLY_SWIPE_CARD);
                pos.doCheckCard();
            } else if (doTradeResult == QPOSService.DoTradeResult.BAD_SWIPE) {
                qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Please Swipe the card again."));
                disconnectDevice();
            } else if (doTradeResult == QPOSService.DoTradeResult.MCR) {
                // Swipe fields are copied from the hashtable under these keys. A missing key
                // stores null in the request, and maskedPAN is also kept in a field for the PIN
                // prompt.
                maskedPAN = hashtable.get("maskedPAN");
                hostRequest.setAmount(CardReaderUtility.formAmount(amount));
                hostRequest.setKsn(hashtable.get("trackksn"));
                hostRequest.setTrack1(hashtable.get("encTrack1"));
                hostRequest.setTrack2(hashtable.get("encTrack2"));
                hostRequest.setCardHolderName(hashtable.get("cardholderName"));
                hostRequest.setEMVTransaction(false);
                // terminalId was set in onQposIdResult before doCheckCard was first called, so it
                // is present for any card read in this session.
                hostRequest.setTerminalId(terminalId);
                hostRequest.setServiceCode(hashtable.get("serviceCode"));
                hostRequest.setCardExpireDate(hashtable.get("expiryDate"));
                // On a swipe, only the cash back type carries a cashback amount here; for "Cash @
                // POS", onRequestSetAmount sets it instead.
                if ("Sale with cash back".equalsIgnoreCase(transactionType)) {
                    hostRequest.setCashbackAmount(CardReaderUtility.formAmount(cashBackAmount));
                }
                hostRequest.setMaskedPan(maskedPAN);
                /**
                 * Send the masked PAN and service code to the host to find out whether a PIN is needed.
                 * */
                new Thread(new Runnable() {
                    // The PIN decision and the authorization that follows are network calls, so
                    // they run on a new thread. Each catch block below does the same thing: it
                    // posts the exception's message as ERROR_MESSAGE and disconnects.
                    @Override
                    public void run() {
                        try {
                            // Only the masked PAN and the service code are filled here;
                            // swipePinOptionAndScheme adds the user id, token and terminal id.
                            SwipePinAndSchemeVO swipePinAndSchemeVO = new SwipePinAndSchemeVO();
                            swipePinAndSchemeVO.setMaskedPan(maskedPAN);
                            swipePinAndSchemeVO.setServiceCode(hashtable.get("serviceCode"));
                            swipePinOptionAndScheme(swipePinAndSchemeVO);

                        } catch (ServiceCallException e) {
                            // A ServiceCallException here comes from a non-200 reply to the PIN
                            // lookup that has a body, which swipePinOptionAndScheme turns into an
                            // exception carrying the server's error text.
                            e.printStackTrace();
                            qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, e.getMessage()));
                            disconnectDevice();
                        } catch (IOException e) {
                            e.printStackTrace();
                            qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, e.getMessage()));
                            disconnectDevice();
                        } catch (MiuraException e) {
                            e.printStackTrace();
                            qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, e.getMessage()));
                            disconnectDevice();
                        } catch (Exception e) {
                            e.printStackTrace();
                            qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, e.getMessage()));
                            disconnectDevice();
                        }
                    }
                }).start();
            } else if (doTradeResult == QPOSService.DoTradeResult.NO_RESPONSE) {
                // NO_RESPONSE ends the session like NONE and BAD_SWIPE, only with its own message.
                qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "No data received from card, Please try again."));
                disconnectDevice();
            }
        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
        }
    }

    @Override
    public void onEmvICCExceptionData(String iccData) {
        try {
            // The raw ICC data is stored first so that the later chip confirmation can send it;
            // the cashback check below may clear it again.
            updatedIccData = iccData;
            if (transactionType.equalsIgnoreCase("Sale with cash back")) {
                // For cash back, the ICC hex is parsed as a BER-TLV list and three tag values are
                // read as hex strings. An Application Usage Control ending in "C0" keeps the data.
                // One ending in "80" keeps it only when the terminal country code matches the
                // issuer country code, which is used as a regular expression. Any other ending,
                // such as "FF00", clears updatedIccData and sets cashBackNotAllowed, which a later
                // DECLINED result turns into the cashback-not-allowed message.
                List<BerTlv> berTlvs = BerTlv.parseList(ISOUtil.hex2byte(iccData), true);
                String terminalCountryCode = firstMatch(berTlvs, EmvTags.TERMINAL_COUNTRY_CODE);
                String cardIssuerCountryCode = firstMatch(berTlvs, EmvTags.ISSUER_COUNTRY_CODE);
                String applicationUsageControl = firstMatch(berTlvs, EmvTags.APPLICATION_USAGE_CONTROL);
                if (!(applicationUsageControl.endsWith("C0"))) {
                    if (applicationUsageControl.endsWith("80")) {
                        if (!(terminalCountryCode.matches(cardIssuerCountryCode))) {
                            updatedIccData = null;
                            cashBackNotAllowed = true;
                        }
                    } else {
                        updatedIccData = null;
                        cashBackNotAllowed = true;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while parsing or comparing the tags ends the session with a no-data
            // message.
            if (DEBUG) e.printStackTrace();
            qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "No data received from card."));
            disconnectDevice();
        }
    }

    /**
     * This flag is set when PIN entry is cancelled.
     */
    private boolean isPinCanceled = false;

    /**
     * Reports card reader errors to the handler and disconnects the device.
     *
     * @param error
     */
    @Override
    public void onError(QPOSService.Error error) {
        try {
            // Maps each reader error to a user message. Whatever the branch, the finally block
            // disconnects. That includes DEVICE_RESET, which posts nothing, and DEVICE_BUSY, which
            // posts nothing but raises the retry counter.
            if (error == QPOSService.Error.CMD_NOT_AVAILABLE) {
                qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Command not available"));
            } else if (error == QPOSService.Error.TIMEOUT) {
                qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Device no response"));
            } else if (error == QPOSService.Error.DEVICE_RESET) {
            } else if (error == QPOSService.Error.UNKNOWN) {
                qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Technical error. Please try again."));
            } else if (error == QPOSService.Error.DEVICE_BUSY) {
                // onRequestQposDisconnected retries the whole session 5000 ms later when this
                // counter is exactly 1 at that moment.
                reInitiateTrxn++;
            } else if (error == QPOSService.Error.INPUT_OUT_OF_RANGE) {
                qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Card reader is not in range."));
            } else if (error == QPOSService.Error.INPUT_INVALID_FORMAT) {
                qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Invalid amount format."));
            } else if (error == QPOSService.Error.INPUT_ZERO_VALUES) {
                qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Amount cannot be zero."));
            } else if (error == QPOSService.Error.INPUT_INVALID) {
                qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Invalid amount."));
            } else if (error == QPOSService.Error.CASHBACK_NOT_SUPPORTED) {
                qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Cashback is not supported."));
            } else if (error == QPOSService.Error.CRC_ERROR) {
                qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "CRC Error. Please contact support team."));
            } else if (error == QPOSService.Error.COMM_ERROR) {
                qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Communication Error. Please contact support team."));
            } else if (error == QPOSService.Error.MAC_ERROR) {
                qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "MAC ERROR. Please contact support team."));
            } else if (error == QPOSService.Error.CMD_TIMEOUT) {
                qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "No Card is Swiped / Inserted. Please try again."));
            }
        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
            // The finally block still disconnects after this fallback message.
            qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "No data received from card.onError"));
        } finally {
            disconnectDevice();
        }
    }

    @Override
    public void onGetCardNoResult(String cardNo) {
    }

    @Override
    public void onGetInputAmountResult(boolean b, String s) {

    }

    @Override
    public void onGetPosComm(int i, String s, String s1) {
    }

    @Override
    public void onLcdShowCustomDisplay(boolean b) {
    }

    /**
     * Whether the host reported the PIN as verified.
     */
    private boolean isPinVerified;

    @Override
    public void onPinKey_TDES_Result(String s) {
    }

    /**
     * this flag used to store terminal Id.
     */
    private String terminalId;

    /**
     * Called with the pos id; sets the terminal id and starts checking for a card.
     *
     * @param hashtable
     */
    @Override
    public void onQposIdResult(Hashtable<String, String> hashtable) {

        try {
            // Serial-number mode stops here: the posId goes to qHandler as SUCCESS and no card
            // check is started.
            if (serialNumberCheck) {
                qHandler.sendMessage(Message.obtain(qHandler, SUCCESS, hashtable.get("posId")));
                disconnectDevice();
                return;
            }
            // The reader's pos id is the terminal id. Every host request from this listener
            // carries it.
            terminalId = hashtable.get("posId");
            if (terminalId != null) {
                qHandler.sendMessage(Message.obtain(qHandler, TRANSACTION_INITIATED, "Transaction Initiated"));
                // The trade mode is set before doCheckCard. The swipe fallbacks later change it to
                // ONLY_SWIPE_CARD before calling doCheckCard again.
                pos.setCardTradeMode(QPOSService.CardTradeMode.UNALLOWED_LOW_TRADE);
                pos.doCheckCard();
            } else {
                qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Card reader is not in working condition. Please contact support team."));
                disconnectDevice();
            }
        } catch (Exception e) {
            // On an exception the session is disconnected without an error message.
            if (DEBUG) e.printStackTrace();
            disconnectDevice();
        }
    }

    /**
     * To get the pos detailed Info
     *
     * @param hashtable
     */
    @Override
    public void onQposInfoResult(Hashtable<String, String> hashtable) {
        try {
            // Missing entries become empty strings so that the comparisons below never see null.
            // All three track flags must equal "true", ignoring case, before the battery is looked
            // at; otherwise the key-injection message is sent and the reader is disconnected.
            String isSupportedTrack1 = hashtable.get("isSupportedTrack1") == null ? "" : hashtable.get("isSupportedTrack1");
            String isSupportedTrack2 = hashtable.get("isSupportedTrack2") == null ? "" : hashtable.get("isSupportedTrack2");
            String isSupportedTrack3 = hashtable.get("isSupportedTrack3") == null ? "" : hashtable.get("isSupportedTrack3");
            String batteryPercentage = hashtable.get("batteryPercentage") == null ? "" : hashtable.get("batteryPercentage");

            // The battery text is split on "%" and its first part is parsed. "45%" gives 45, which
            // is above 5, so getQposId continues the chain. "5%" gives 5, so only a low-battery
            // warning is posted and the link stays open. An empty value gives "", parseInt throws,
            // and the session ends with the no-data message.
            String[] batteryStatus = batteryPercentage.split("%");
            if (isSupportedTrack1.equalsIgnoreCase("true") && isSupportedTrack2.equalsIgnoreCase("true") && isSupportedTrack3.equalsIgnoreCase("true")) {
                if (Integer.parseInt(batteryStatus[0]) > 5) {
                    pos.getQposId();
                } else {
                    qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Warning! Card reader battery is low."));
                }
            } else {
                qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Key Injection failed. Please contact support team."));
                disconnectDevice();
            }
        } catch (NumberFormatException e) {
            if (DEBUG) e.printStackTrace();
            qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "No data received from card.onQposIdResult"));
            disconnectDevice();
        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
            qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "No data received from card.onQposIdResult"));
            disconnectDevice();
        }
    }

    @Override
    public void onReadBusinessCardResult(boolean b, String s) {
    }

    /**
     * To get the updated ICC data
     *
     * @param s
     */
    @Override
    public void onRequestBatchData(String batchData) {
        try {
            // Overwrites updatedIccData. Whichever of this method, onReturnReversalData and
            // onEmvICCExceptionData ran last decides what sendTerminalUpdatedICCData sends.
            updatedIccData = batchData;
        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
            qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "No data received from card.onRequestBatchData"));
            disconnectDevice();
        }
    }

    @Override
    public void onRequestCalculateMac(String s) {

    }

    /**
     * this method called in runtime displaying messages on the card reader screen in different scenarios.
     *
     * @param display the display object
     */
    @Override
    public void onRequestDisplay(QPOSService.Display display) {
        try {
            // Only four displays produce a message: PLEASE_WAIT, REMOVE_CARD, PROCESSING and
            // MAG_TO_ICC_TRADE. CLEAR_DISPLAY_MSG, TRY_ANOTHER_INTERFACE, INPUT_PIN_ING and any
            // other value send nothing.
            if (display == QPOSService.Display.CLEAR_DISPLAY_MSG) {

            } else if (display == QPOSService.Display.PLEASE_WAIT) {
                qHandler.sendMessage(Message.obtain(qHandler, QPOS_PLEASE_WAIT, "Please wait"));
            } else if (display == QPOSService.Display.REMOVE_CARD) {
                qHandler.sendMessage(Message.obtain(qHandler, QPOS_REMOVE_CARD, "Please Remove Card."));
            } else if (display == QPOSService.Display.TRY_ANOTHER_INTERFACE) {

            } else if (display == QPOSService.Display.PROCESSING) {
                qHandler.sendMessage(Message.obtain(qHandler, QPOS_PROCESSING, "Processing..."));
            } else if (display == QPOSService.Display.INPUT_PIN_ING) {

            } else if (display == QPOSService.Display.MAG_TO_ICC_TRADE) {
                qHandler.sendMessage(Message.obtain(qHandler, QPOS_MAG_TO_ICC_TRADE, "Please insert the card"));
            }
        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
        }
    }

    @Override
    public void onRequestFinalConfirm() {
    }

    @Override
    public void onRequestIsServerConnected() {
        try {
            // Answers true without testing any connection; the host calls themselves are made
            // later on worker threads.
            pos.isServerConnected(true);
        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
            qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "No data received from card.onRequestIsServerConnected"));
            disconnectDevice();
        }
    }

    @Override
    public void onRequestNoQposDetected() {
        try {
            // Closes the link for the current mode, destroys the service and reports
            // SOCKET_NOT_CONNECTED. Unlike disconnectDevice, the Bluetooth branch passes the
            // address, and onDestroy runs in both modes.
            if (deviceCommMode == BLUETOOTHCOMMUNICATION) {
                pos.disconnectBT(bluetoothMACAddress);
            } else if (deviceCommMode == USBCOMMUNICATION) {
                pos.closeUsb();
            }
            if (pos != null) {

                pos.onDestroy();
            }
            qHandler.sendMessage(Message.obtain(qHandler, SOCKET_NOT_CONNECTED, "Card reader bluetooth not connected or not in range/switched off."));
        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
        }
    }

    /**
     * this method Called when payment processed through server.
     *
     * @param s ICC Data
     */

    @Override
    public void onRequestOnlineProcess(final String s) {
        try {
            // The host call is a network request, so it runs on a new thread. The reader's ICC hex
            // becomes the request's ICC bytes, and the request is marked as an EMV transaction.
            new Thread(new Runnable() {

                @Override
                public void run() {

                    try {
                        hostRequest.setIccData(ISOUtil.hex2byte(s));

                        hostRequest.setTerminalId(terminalId);
                        hostRequest.setEMVTransaction(true);
                        // sendOnlineRequest stores the reply in hostResponse. On a non-200 reply
                        // it disconnects without replacing hostResponse, so if there was no
                        // earlier reply, neither branch below runs.
                        sendOnlineRequest(hostRequest);

                        // A host reply that carries ICC data is passed back to the reader as a hex
                        // string; one without it passes only its response code, as tag 8A.
                        if (hostResponse != null && hostResponse.getICCData() != null) {

                            pos.sendOnlineProcessResult(ISOUtil.hexString(hostResponse.getICCData()));
                        } else if (hostResponse != null) {
                            pos.sendOnlineProcessResult(ISOUtil.hexString(BerTlv.newInstance(new Tag("8A"), hostResponse.getResponseCode().getBytes()).toBinary()));
                        }
                    } catch (ServiceCallException e) {
                        // A ServiceCallException resets the reader and is reported as
                        // TRANSACTION_PENDING, not as ERROR_MESSAGE.
                        pos.resetPosStatus();
                        qHandler.sendMessage(Message.obtain(qHandler, TRANSACTION_PENDING, e.getMessage()));
                        disconnectDevice();
                    }
                }
            }).start();
        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
        }
    }

    /**
     * Set when the listener only checks that the card reader is reachable.
     */
    private boolean deviceCheck;

    /**
     * this method called when device is connected to host.
     */
    @Override
    public void onRequestQposConnected() {
        try {
            // In device-check mode the flag is cleared before disconnecting, so a later connection
            // through the same listener would take the transaction path.
            if (deviceCheck) {
                deviceCheck = false;
                qHandler.sendMessage(Message.obtain(qHandler, QPOS_DEVICE, "Card reader is ready"));
                disconnectDevice();

            } else {
                qHandler.sendMessage(Message.obtain(qHandler, SOCKET_CONNECTED, "Bluetooth Connected."));
                // Otherwise the chain goes on only if isQposPresent returns true. getQposInfo is
                // answered in onQposInfoResult, which calls getQposId, and that answer is handled
                // in onQposIdResult.
                boolean isQposPresent = pos.isQposPresent();
                if (isQposPresent) {
                    pos.getQposInfo();
                } else {
                    qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Card reader is not ready. Please restart the card reader and try again."));
                    disconnectDevice();
                }

            }
        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
            qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "No data received from card.onRequestQposConnected"));
            disconnectDevice();
        }

    }

    /**
     * Counts device busy errors; the transaction is re-initiated once on disconnect.
     */
    private int reInitiateTrxn;

    /**
     * this method called when POS device disconnected from host.
     */
    @Override
    public void onRequestQposDisconnected() {
        try {
            // Only a count of exactly 1, reached by the first DEVICE_BUSY error, schedules a
            // retry. After 5000 ms on qHandler, the count becomes -1 and initProcess reconnects on
            // qHandler's thread, binding the listener Handler to that Looper. From -1, the next
            // busy error gives 0 and no retry; a second one gives 1 again.
            if (reInitiateTrxn == 1) {
                qHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reInitiateTrxn = -1;
                        initProcess();
                    }
                }, 5000);
            }
        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
        }
    }

    @Override
    public void onRequestSelectEmvApp(ArrayList<String> arrayList) {
        try {
            // A non-empty list is handed to the app as QPOS_EMV_MULITPLE_APPLICATION, and the
            // chosen index comes back through executeSelectedEMVApplication. An empty list sends
            // nothing.
            if (!arrayList.isEmpty()) {
                qHandler.sendMessage(Message.obtain(qHandler, QPOS_EMV_MULITPLE_APPLICATION, arrayList));
            }
        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
        }
    }

    /**
     * this method called when set the transaction amount.
     */
    @Override
    public void onRequestSetAmount() {
        try {
            // The type string picks the reader's transaction type: "Sale" and "EMI" both use SALE,
            // "Pre Auth" uses PREAUTH, "Sale with cash back" uses CASHBACK and "Cash @ POS" uses
            // CASH. The tests are separate ifs, but the strings differ, so at most one runs; a
            // type that matches none never calls setAmount.
            if ("Sale".equalsIgnoreCase(transactionType)) {
                initTransaction(QPOSService.TransactionType.SALE);
            }
            if ("Pre Auth".equalsIgnoreCase(transactionType)) {
                initTransaction(QPOSService.TransactionType.PREAUTH);
            }
            if ("Sale with cash back".equalsIgnoreCase(transactionType)) {
                initTransaction(QPOSService.TransactionType.CASHBACK);
            }
            if ("Cash @ POS".equalsIgnoreCase(transactionType)) {
                initTransaction(QPOSService.TransactionType.CASH);
                // initTransaction has already stripped the dots from amount, so formAmount gets
                // the digits-only form, for example "10050" for "100.50".
                hostRequest.setCashbackAmount(CardReaderUtility.formAmount(amount));
            }
            if ("EMI".equalsIgnoreCase(transactionType)) {
                initTransaction(QPOSService.TransactionType.SALE);
            }
        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
        }
    }

    /**
     * Left empty; on the swipe path the PIN is requested with getPin and its result is handled in
     * onReturnGetPinResult.
     */
    @Override
    public void onRequestSetPin() {
    }

    @Override
    public void onRequestSignatureResult(byte[] bytes) {

    }

    /**
     * this method called when server time sending to the card reader.
     */
    @Override
    public void onRequestTime() {
        try {
            // The server time is fetched over the network on a new thread. serverTime stays 0 when
            // no reply body has set it, and 0 becomes a technical error. Otherwise the millisecond
            // time is formatted in the device's default time zone as yyyyMMddHHmmss, a 14-digit
            // string, and sent to the reader.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        serverTimeRequest();
                        if (serverTime != 0) {
                            Date date = new Date(serverTime);
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                            String terminalTime = sdf.format(date);
                            pos.sendTime(terminalTime);
                        } else {
                            qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Technical error. Please try again."));
                            disconnectDevice();
                        }
                    } catch (ServiceCallException sce) {
                        // A ServiceCallException comes from a non-200 reply; it resets the reader
                        // before the error is posted. Any other exception only posts its message
                        // and disconnects.
                        sce.printStackTrace();
                        pos.resetPosStatus();
                        qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, sce.getMessage()));
                        disconnectDevice();
                    }catch (Exception sce) {
                        sce.printStackTrace();
                        qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, sce.getMessage()));
                        disconnectDevice();
                    }
                }
            }).start();
        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
        }
    }

    @Override
    public void onRequestTransactionLog(String s) {
    }

    /**
     * this method called when response for payment from terminal.
     */
    @Override
    public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
        try {
            // responseStatus keeps the name of the last result. APPROVED marks the request
            // approved and sends the chip confirmation, which posts the final approved or failed
            // message. The other listed results either retry as a swipe or end the session with a
            // message, and any unlisted result does nothing.
            this.responseStatus = transactionResult.toString();
            if (transactionResult == QPOSService.TransactionResult.APPROVED) {
                hostRequest.setTransactionApproved(true);
                sendTerminalUpdatedICCData();
            } else if (transactionResult == QPOSService.TransactionResult.TERMINATED) {
                qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Transaction declined by Customer bank."));
                disconnectDevice();
            } else if (transactionResult == QPOSService.TransactionResult.DECLINED) {
                // A decline after onEmvICCExceptionData refused cashback is reported as cashback
                // not allowed, without contacting the server.
                if (transactionType.equalsIgnoreCase("Sale with cash back") && this.cashBackNotAllowed) {
                    qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Cashback transaction is not allowed"));
                    disconnectDevice();
                } else {
                    // Otherwise the decline reaches the server only when updated ICC data exists;
                    // without it the card's decline is reported as it is.
                    if (this.updatedIccData != null) {
                        this.hostRequest.setTransactionApproved(false);
                        sendTerminalUpdatedICCData();
                    } else {
                        qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Transaction declined by Customer bank."));
                        disconnectDevice();
                    }
                }
            } else if (transactionResult == QPOSService.TransactionResult.CANCEL) {
                qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Transaction cancelled by Merchant/Customer."));
                disconnectDevice();
            } else if (transactionResult == QPOSService.TransactionResult.CAPK_FAIL) {
                qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Card Reader keys not configured. Please contact support team."));
                disconnectDevice();
            } else if (transactionResult == QPOSService.TransactionResult.NOT_ICC) {
                qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Card is not a valid Chip card."));
                disconnectDevice();
            } else if (transactionResult == QPOSService.TransactionResult.SELECT_APP_FAIL) {
                // Fall back to swipe a limited number of times before declining.
                if (improperCardInsertedOrSwiped <= 3) {
                    // The counter starts at 0 and the test is <= 3, so four fallbacks are allowed
                    // (counts 0 to 3) and the fifth failure declines. FALLBACK below shares this
                    // counter.
                    improperCardInsertedOrSwiped++;
                    hostRequest.setIsFallbackTransaction("true");
                    pos.setCardTradeMode(QPOSService.CardTradeMode.ONLY_SWIPE_CARD);
                    pos.doCheckCard();
                } else {
                    qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Transaction declined by Customer bank."));
                    disconnectDevice();
                }
            } else if (transactionResult == QPOSService.TransactionResult.DEVICE_ERROR) {
                qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Device technical error!"));
                disconnectDevice();
            } else if (transactionResult == QPOSService.TransactionResult.CARD_NOT_SUPPORTED) {
                qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Card not supported. Please try with another card."));
                disconnectDevice();
            } else if (transactionResult == QPOSService.TransactionResult.MISSING_MANDATORY_DATA) {
                qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Invalid data."));
                disconnectDevice();
            } else if (transactionResult == QPOSService.TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS) {
                qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Card Application Blocked"));
                disconnectDevice();
            } else if (transactionResult == QPOSService.TransactionResult.INVALID_ICC_DATA) {
                qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Invalid ICC data."));
                disconnectDevice();
            } else if (transactionResult == QPOSService.TransactionResult.FALLBACK) {
                // Same swipe fallback as SELECT_APP_FAIL, drawing on the same counter.
                if (improperCardInsertedOrSwiped <= 3) {
                    improperCardInsertedOrSwiped++;
                    hostRequest.setIsFallbackTransaction("true");
                    pos.setCardTradeMode(QPOSService.CardTradeMode.ONLY_SWIPE_CARD);
                    pos.doCheckCard();
                } else {
                    qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Transaction declined by Customer bank."));
                    disconnectDevice();
                }

            }

        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
        }
    }

    @Override
    public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult updateInformationResult) {
    }

    /**
     * this method called when the card reader waits for the card.
     */
    @Override
    public void onRequestWaitingUser() {
        try {
            // Posted as DISPLAY_STATUS, the same code that disconnectDevice uses for its
            // disconnect notice.
            qHandler.sendMessage(Message.obtain(qHandler, DISPLAY_STATUS, "Please Insert / Swipe Card"));
        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
        }
    }


    @Override
    public void onReturnApduResult(boolean b, String s, int i) {
    }

    @Override
    public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> linkedHashMap) {
    }

    @Override
    public void onReturnCustomConfigResult(boolean b, String s) {
    }

    /**
     * Counts fallbacks to swipe after chip read failures.
     */
    private int improperCardInsertedOrSwiped;

    @Override
    public void onReturnDownloadRsaPublicKey(HashMap<String, String> hashtable) {
    }

    /**
     * The method Called when doing PIN & CVM processing.
     *
     * @param hashtable the hashtable pin details.
     */
    @Override
    public void onReturnGetPinResult(Hashtable<String, String> hashtable) {
        try {
            // Used on the swipe path, where swipePinOptionAndScheme asked the reader for a PIN
            // with getPin. The PIN block and its KSN are added to the shared hostRequest, and the
            // single authorization request is sent from a new thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        hostRequest.setPinData(hashtable.get("pinBlock"));
                        hostRequest.setPinKsn(hashtable.get("pinKsn"));
                        sendOnlineRequest(hostRequest);
                        // A response code equal to R00's code is treated as approved. The app gets
                        // TXN_COMPLETED, then SWIP_TRANSACTION_APPROVED with a TransactionVO
                        // holding the request, reply, ids, EMI details and the host's PIN-verified
                        // flag.
                        if (hostResponse != null && ResponseCodeEnum.R00.getCode().equals(hostResponse.getResponseCode())) {
                            qHandler.sendMessage(Message.obtain(qHandler, TXN_COMPLETED, "Transaction Completed."));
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
                            qHandler.sendMessage(Message.obtain(qHandler, SWIP_TRANSACTION_APPROVED, transactionVO));
                            disconnectDevice();
                        } else if(hostResponse != null){
                            // Any other code is looked up as "R" plus the code, so "05" becomes
                            // R05. A code with no matching constant throws
                            // IllegalArgumentException, which the generic catch below reports as
                            // ERROR_MESSAGE after resetting the reader.
                            ResponseCodeEnum responseCodeEnum = ResponseCodeEnum
                                    .valueOf("R" + hostResponse.getResponseCode());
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
                            transactionVO.setStatus(responseCodeEnum.toString());
                            qHandler.sendMessage(Message.obtain(qHandler, TRANSACTION_FAILED, transactionVO));
                            disconnectDevice();
                        }
                    } catch (ServiceCallException sce) {
                        // A ServiceCallException is reported as TRANSACTION_PENDING and ends the
                        // session.
                        qHandler.sendMessage(Message.obtain(qHandler, TRANSACTION_PENDING, sce.getMessage()));
                        disconnectDevice();
                    } catch (Exception e) {
                        pos.resetPosStatus();
                        qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, e.getMessage()));
                    }
                }
            }).start();

        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
        }
    }

    @Override
    public void onReturnNFCApduResult(boolean b, String s, int i) {
    }

    @Override
    public void onReturnPowerOffIccResult(boolean b) {
    }

    @Override
    public void onReturnPowerOffNFCResult(boolean b) {
    }

    @Override
    public void onReturnPowerOnIccResult(boolean b, String s, String s1, int i) {
    }

    @Override
    public void onReturnPowerOnNFCResult(boolean b, String s, String s1, int i) {
    }

    /**
     * To get the updated ICC data
     *
     * @param s
     */
    @Override
    public void onReturnReversalData(String reversalData) {
        try {
            // Like onRequestBatchData, this replaces updatedIccData outright with the latest
            // value.
            updatedIccData = reversalData;
        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
        }
    }

    @Override
    public void onReturnSetMasterKeyResult(boolean b) {
    }

    @Override
    public void onReturnSetSleepTimeResult(boolean b) {
    }

    @Override
    public void onReturniccCashBack(Hashtable<String, String> hashtable) {
    }

    @Override
    public void onSetParamsResult(boolean b, Hashtable<String, Object> hashtable) {
    }

    @Override
    public void onUpdateMasterKeyResult(boolean b, Hashtable<String, String> hashtable) {
    }

    @Override
    public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult updateInformationResult) {
    }

    @Override
    public void onWriteBusinessCardResult(boolean b) {
    }

    /**
     * this method fetches the current server time.
     */
    private void serverTimeRequest() throws ServiceCallException {
        // The user id is looked up from the current login id, and the token is read under that
        // user id with "token" appended. swipePinOptionAndScheme and sendTerminalUpdatedICCData
        // build the same pair.
        BaseVO baseVO = new BaseVO();
        baseVO.setUserId(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()));
        baseVO.setToken(prefs.getToken(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()) + "token"));
        baseService = ServiceInitiation.getServerTime(context, UtilManager.getHostURL() + SERVER_TIME_SERVICE_PATH, baseVO);
        byte[] response = baseService.getResponse();
        // Only a 200 reply with a body updates serverTime; a 200 reply without a body leaves it
        // unchanged. Any other code resets the reader, disconnects and throws with the server's
        // error text, which onRequestTime catches.
        if (baseService.getResponseCode() == 200) {
            if (response != null) {
                BaseVO serverTimeVO = new BaseVO();
                serverTimeVO = (BaseVO) ObjectMapperUtil.convertJSONToObject(response, serverTimeVO);
                serverTime = serverTimeVO.getServerTime();
            }
        } else {
            pos.resetPosStatus();
            disconnectDevice();
            throw new ServiceCallException(UtilManager.errorMessage(response));
        }
    }

    /**
     * The Server time.
     */
    private long serverTime;

    /**
     * Whether the EMI sale uses a payment option code.
     */
    private boolean emiWithCode;

    /**
     * This method is used to call the scheme and PIN service.
     */
    private void swipePinOptionAndScheme(final SwipePinAndSchemeVO swipePinAndSchemeVO) throws ServiceCallException, IOException, MiuraException {
        swipePinAndSchemeVO.setUserId(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()));
        swipePinAndSchemeVO.setToken(prefs.getToken(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()) + "token"));
        // The terminal id from onQposIdResult goes with the request, next to the masked PAN and
        // service code set by the caller.
        swipePinAndSchemeVO.setTerminalId(terminalId);
        baseService = ServiceInitiation.getPinOptionAndScheme(context, swipePinAndSchemeVO, UtilManager.getHostURL() + ISPINPROMPTNEEDED_SERVICEPATH);
        byte[] response = baseService.getResponse();
        // On a 200 reply with a body, the parsed pinFlag decides the path. When it is true, getPin
        // is called with the masked PAN and authorization continues in onReturnGetPinResult. When
        // it is false, the authorization request is sent at once from another thread.
        if (baseService != null && response != null && baseService.getResponseCode() == 200) {
            schemeVO = new SwipePinAndSchemeVO();
            schemeVO = (SwipePinAndSchemeVO) ObjectMapperUtil.convertJSONToObject(response, schemeVO);
            if (schemeVO.isPinFlag()) {
                pos.getPin(1, 0, 6, "Pls Input Pin", maskedPAN, "", 30);
            } else {
                // Approval and failure are reported as in onReturnGetPinResult, except that the
                // request carries no PIN block.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sendOnlineRequest(hostRequest);
                            if (hostResponse != null && ResponseCodeEnum.R00.getCode().equals(hostResponse.getResponseCode())) {
                                qHandler.sendMessage(Message.obtain(qHandler, TXN_COMPLETED, "Transaction Completed."));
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
                                qHandler.sendMessage(Message.obtain(qHandler, SWIP_TRANSACTION_APPROVED, transactionVO));
                                disconnectDevice();
                            } else if(hostResponse != null){
                                ResponseCodeEnum responseCodeEnum = ResponseCodeEnum
                                        .valueOf("R" + hostResponse.getResponseCode());
                                TransactionVO transactionVO = new TransactionVO();
                                transactionVO.setHostResponse(hostResponse);
                                transactionVO.setPaymentId(hostResponse.getPaymentId());
                                transactionVO.setTransactionId(hostResponse.getTransactionId());
                                hostRequest.setPinVerifiedFlag(isPinVerified);
                                transactionVO.setHostRequest(hostRequest);
                                transactionVO.setMerchantRefInvoiceNo(merchantRefNo);
                                transactionVO.setApproved(false);
                                transactionVO.setPaymentType(paymentType);
                                transactionVO.setStatus(responseCodeEnum.toString());
                                qHandler.sendMessage(Message.obtain(qHandler, TRANSACTION_FAILED, transactionVO));
                                disconnectDevice();
                            }
                        } catch (ServiceCallException sce) {
                            qHandler.sendMessage(Message.obtain(qHandler, TRANSACTION_PENDING, sce.getMessage()));
                            disconnectDevice();
                        } catch (IllegalArgumentException e) {
                            // a response code with no ResponseCodeEnum constant
                            qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Technical error. Please try again."));
                            disconnectDevice();
                        }
                    }
                }).start();
            }
        } else {
            // A non-200 reply with a body throws, so the caller's thread in onDoTradeResult posts
            // the server's message; a reply without a body ends here without any message.
            if (baseService != null && response != null) {
                throw new ServiceCallException(UtilManager.errorMessage(response));
            }
        }
    }

    /**
     * The Scheme vo.
     */
    private SwipePinAndSchemeVO schemeVO;

    /**
     * this method is used to initiate the transaction.
     *
     * @param type the type
     */
    private void initTransaction(QPOSService.TransactionType type) {
        try {

            // Amounts go to the reader without a decimal point: "100.50" becomes "10050" and a
            // cash back of "20.00" becomes "2000", while a missing cash back becomes an empty
            // string. The fields themselves are rewritten, so later uses of amount see the
            // digits-only form.
            if (amount != null && !amount.isEmpty()) {
                amount = amount.replaceAll("\\.", "");
            } else {
                qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Amount is mandatory."));
                disconnectDevice();
            }
            if (cashBackAmount != null && !cashBackAmount.isEmpty()) {
                cashBackAmount = cashBackAmount.replaceAll("\\.", "");
            } else {
                cashBackAmount = "";
            }
            pos.setAmountIcon("INR");
            // The type argument is the one chosen by onRequestSetAmount for the transaction type
            // string.
            pos.setAmount(amount, cashBackAmount, "356", type);

        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
        }
    }

    /**
     * this method returns the hex value of the first tlv with the given tag.
     *
     * @param tagList the tag list
     * @param tag     the tag
     * @return tlv s
     * @throws NoTlvsFoundException if the tlvs cannot be read
     */
    private static String firstMatch(List<BerTlv> tagList, Tag tag) throws NoTlvsFoundException {
        // Scans in list order and returns the hex of the first value whose tag equals the given
        // tag, or null when none does. Each element is cast to PrimitiveBerTlv, so any other kind
        // of element, or any error during the scan, is rethrown as NoTlvsFoundException.
        String value = null;
        try {
            for (BerTlv berTlv : tagList) {
                PrimitiveBerTlv primitiveBerTlv = (PrimitiveBerTlv) berTlv;
                if (primitiveBerTlv.getTag().equals(tag)) {
                    return ISOUtil.hexString(primitiveBerTlv.getValue());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new NoTlvsFoundException();
        }
        return value;
    }

    /**
     * this method used to communicate with host through Online authorization transactions.
     */
    private void sendOnlineRequest(HostRequest hostRequest) throws ServiceCallException {
        // The path depends on the transaction type. "Pre Auth" uses preAuth, and "EMI" uses
        // emiSale or emiSaleWithPaymentOption depending on emiWithCode. Every other type,
        // including sale, cash back and Cash @ POS, uses onlineSale, and only the EMI calls pass
        // emiDetailsVO.
        if ("Pre Auth".equalsIgnoreCase(transactionType)) {
            baseService = ServiceInitiation.getOnlineAuthorizationResponse(context, hostRequest, UtilManager.getHostURL() + PRE_AUTH_SERVICEPATH, transactionType, customerDetails, merchantRefNo);
        } else if ("EMI".equalsIgnoreCase(transactionType)) {
            if (emiWithCode) {
                baseService = ServiceInitiation.getEMIOnlineAuthorizationResponse(context, hostRequest, UtilManager.getHostURL() + EMI_SALE_SERVICEPATH_WITH_PAYMENT_OPTION, transactionType, customerDetails, merchantRefNo, emiDetailsVO);
            } else {
                baseService = ServiceInitiation.getEMIOnlineAuthorizationResponse(context, hostRequest, UtilManager.getHostURL() + EMI_SALE_SERVICEPATH, transactionType, customerDetails, merchantRefNo, emiDetailsVO);
            }
        } else {
            baseService = ServiceInitiation.getOnlineAuthorizationResponse(context, hostRequest, UtilManager.getHostURL() + ONLINESALE_SERVICEPATH, transactionType, customerDetails, merchantRefNo);
        }
        byte[] response = baseService.getResponse();
        // A 200 reply replaces hostResponse and isPinVerified, and PIN_ENTERED is posted only when
        // the host reports the PIN verified. Any other code resets the reader, posts the server's
        // error and disconnects without throwing; hostResponse is left as it was, so callers check
        // it before use.
        if (baseService.getResponseCode() == 200) {
            hostResponse = new HostResponse();
            hostResponse = (HostResponse) ObjectMapperUtil.convertJSONToObject(response, hostResponse);
            isPinVerified = hostResponse.isPinVerifiedFlag();
            if (isPinVerified) {
                qHandler.sendMessage(Message.obtain(qHandler, PIN_ENTERED, "PIN Received"));
            }
        } else {
            pos.resetPosStatus();
            qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, UtilManager.errorMessage(response)));
            disconnectDevice();
        }
    }

    /**
     * The Base service.
     */
    private BaseService baseService;

    /**
     * this method sends the terminal transaction status to the server in chip card transactions.
     */
    private void sendTerminalUpdatedICCData() {
        try {
            // Runs on a new thread because it makes a network call. It reports the reader's final
            // chip result to the chipResponse path, reusing the payment and transaction ids from
            // the earlier host reply. Without a stored hostResponse those reads throw, and the
            // generic catch reports a technical error.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // This local prefs shadows the field for the rest of the method.
                        SharedPreferenceDataUtil prefs = new SharedPreferenceDataUtil(context);
                        TransactionVO transactionVO = new TransactionVO();
                        // Updated ICC data, when present, replaces the ICC bytes from the
                        // authorization request; otherwise the original bytes are sent again.
                        if (updatedIccData != null) {
                            hostRequest.setIccData(ISOUtil.hex2byte(updatedIccData));
                        }
                        transactionVO.setHostRequest(hostRequest);
                        transactionVO.setPaymentId(hostResponse.getPaymentId());
                        transactionVO.setTransactionId(hostResponse.getTransactionId());
                        transactionVO.setUserId(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()));
                        transactionVO.setToken(prefs.getToken(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()) + "token"));
                        transactionVO.setMerchantId(prefs.getMerchantId());
                        baseService = ServiceInitiation.sendTerminalTransactionStatus(context, transactionVO, UtilManager.getHostURL() + CHIPRESPONSE_SERVICEPATH);
                        byte[] response = baseService.getResponse();
                        if (baseService != null && response != null && baseService.getResponseCode() == 200) {
                            // The approval flag was set by onRequestTransactionResult: true for
                            // APPROVED, and false for a DECLINED result that had updated ICC data.
                            if (hostRequest.isTransactionApproved()) {
                                TransactionVO approvedTransactionVO = new TransactionVO();
                                approvedTransactionVO.setPaymentId(hostResponse.getPaymentId());
                                approvedTransactionVO.setTransactionId(hostResponse.getTransactionId());
                                hostRequest.setPinVerifiedFlag(isPinVerified);
                                approvedTransactionVO.setHostRequest(hostRequest);
                                approvedTransactionVO.setApproved(true);
                                approvedTransactionVO.setHostResponse(hostResponse);
                                approvedTransactionVO.setPaymentType(paymentType);
                                approvedTransactionVO.setMerchantRefInvoiceNo(merchantRefNo);
                                qHandler.sendMessage(Message.obtain(qHandler, TXN_COMPLETED));
                                qHandler.sendMessage(Message.obtain(qHandler, CHIP_TRANSACTION_APPROVED, approvedTransactionVO));
                                disconnectDevice();
                            } else if (baseService != null && response != null) {
                                // The enum lookup runs before the R00 test, so a response code
                                // with no constant ends in the generic catch.
                                ResponseCodeEnum responseCodeEnum = ResponseCodeEnum.
                                        valueOf("R" + hostResponse.getResponseCode());
                                TransactionVO declinedTransactionVO = new TransactionVO();
                                declinedTransactionVO.setPaymentId(hostResponse.getPaymentId());
                                declinedTransactionVO.setTransactionId(hostResponse.getTransactionId());
                                hostRequest.setPinVerifiedFlag(isPinVerified);
                                declinedTransactionVO.setHostRequest(hostRequest);
                                declinedTransactionVO.setApproved(false);
                                declinedTransactionVO.setMerchantRefInvoiceNo(merchantRefNo);
                                declinedTransactionVO.setHostResponse(hostResponse);
                                declinedTransactionVO.setPaymentType(paymentType);
                                // R00 on this branch means the host approved but the card then
                                // declined, so the status gets the bank-decline text. Any other
                                // code uses the enum name, such as R05.
                                if (ResponseCodeEnum.R00.getCode().equals(hostResponse.getResponseCode())) {
                                    declinedTransactionVO.setStatus("Transaction declined by Customer bank.");
                                    disconnectDevice();
                                } else {
                                    declinedTransactionVO.setStatus(responseCodeEnum.toString());
                                    disconnectDevice();
                                }
                                qHandler.sendMessage(Message.obtain(qHandler, TRANSACTION_FAILED, declinedTransactionVO));
                            }
                        } else if (baseService != null && response != null) {
                            qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, UtilManager.errorMessage(response)));
                            disconnectDevice();
                        }
                    } catch (ServiceCallException sce) {
                        // Disconnects before posting TRANSACTION_PENDING, the reverse of the order
                        // used in the other handlers.
                        disconnectDevice();
                        qHandler.sendMessage(Message.obtain(qHandler, TRANSACTION_PENDING, sce.getMessage()));
                    } catch (Exception e) {
                        if(DEBUG) e.printStackTrace();
                        qHandler.sendMessage(Message.obtain(qHandler, ERROR_MESSAGE, "Technical error. Please try again."));
                        disconnectDevice();
                    }
                }
            }).start();
        } catch (Exception e) {
          if(DEBUG)  e.printStackTrace();
        }
    }

    /**
     * The Customer details.
     */
    private CustomerDetailsVO customerDetails;

    /**
     * The Emiinquiry vo.
     */
    private AcquirerEmiDetailsVO emiDetailsVO;

    /**
     * Selects the EMV application chosen by the user.
     *
     * @param position
     */
    public void executeSelectedEMVApplication(int position) {
        try {
            // position is an index into the list that onRequestSelectEmvApp posted with
            // QPOS_EMV_MULITPLE_APPLICATION.
            pos.selectEmvApp(position);
        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
        }

    }

    @Override
    public void onSetBuzzerResult(boolean b) {
    }

    @Override
    public void onSetManagementKey(boolean b) {
    }

    @Override
    public void onReturnUpdateIPEKResult(boolean b) {
    }

    @Override
    public void onSearchMifareCardResult(Hashtable<String, String> hashtable) {
    }

    @Override
    public void onQposIsCardExist(boolean b) {
    }

    /**
     * This method used to disconnect the card reader
     *
     */
    private void disconnectDevice() {

        try {
            // Bluetooth calls disconnectBT without the address and keeps the service instance,
            // while USB closes the port and destroys the instance. Both modes post DISPLAY_STATUS
            // with the Bluetooth text, and failures are only printed.
            if (deviceCommMode == BLUETOOTHCOMMUNICATION) {
                pos.disconnectBT();
            } else if (deviceCommMode == USBCOMMUNICATION) {
                pos.closeUsb();
                if (pos != null) {
                    pos.onDestroy();
                }
            }
            qHandler.sendMessage(Message.obtain(qHandler, DISPLAY_STATUS, "Bluetooth disconnected."));
        } catch (Exception e) {
            if (DEBUG) e.printStackTrace();
        }
    }

    /**
     * The remaining callbacks have empty bodies; these reader events do not change the session.
     */
    @Override
    public void onAddKey(boolean b) {

    }

    @Override
    public void onDeviceFound(BluetoothDevice bluetoothDevice) {
    }

    @Override
    public void onEncryptData(String s) {

    }

    @Override
    public void onQposDoGetTradeLog(String s) {

    }

    @Override
    public void onQposDoGetTradeLogNum(String s) {

    }

    @Override
    public void onQposDoTradeLog(boolean b) {

    }

    @Override
    public void onQposKsnResult(Hashtable<String, String> hashtable) {

    }

    @Override
    public void onRequestDeviceScanFinished() {

    }

    @Override
    public void onRequestUpdateKey(String s) {

    }

    @Override
    public void onReturnGetEMVListResult(String s) {

    }

    @Override
    public void onReturnGetQuickEmvResult(boolean b) {

    }

    @Override
    public void onReturnUpdateEMVRIDResult(boolean b) {

    }

    @Override
    public void onReturnUpdateEMVResult(boolean b) {

    }

    @Override
    public void onSetSleepModeTime(boolean b) {

    }

    @Override
    public void onWaitingforData(String s) {

    }
}

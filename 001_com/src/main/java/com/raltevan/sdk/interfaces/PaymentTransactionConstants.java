/*
 * Shared constants for the payment SDK: integer status codes, string key names, payment-type
 * labels and message texts for the user. Fields of an interface are implicitly public, static and
 * final, and each one here is a compile-time constant. Classes that read them therefore get the
 * value built in when they are compiled, and must be recompiled after a value changes. No two
 * integer constants share a value, so one switch can take codes from different groups without a
 * clash.
 */
package com.raltevan.sdk.interfaces;

/**
 * this interface used for  Payment transaction constants
 */

public interface PaymentTransactionConstants {

    /**
     * The status codes form an unbroken run from 1001 to 1034 that mixes card results, socket and
     * device state, file transfer and update progress, so a code's group cannot be told from its
     * number alone.
     */
    int CHIP_TRANSACTION_APPROVED = 1001;
    int CHIP_TRANSACTION_DECLINED = 1002;
    int SWIP_TRANSACTION_APPROVED = 1003;
    int SWIP_TRANSACTION_DECLINED = 1004;
    int TRANSACTION_NOT_STARTED = 1005;
    int TIP = 1006;
    int TRANSACTION_ABORTED = 1007;
    int SOCKET_NOT_CONNECTED = 1008;
    int SOCKET_CONNECTED = 1009;
    int NO_CARD_IN_SLOT = 1010;
    int CASHBACK = 1011;
    int TRANSACTION_INITIATED = 1012;
    int P2PE_STATUS_INITIALISED = 1013;
    int PED_STATUS = 1014;
    int FILE_READING_ERROR = 1015;
    int FILE_SENDING_ERROR = 1016;
    int FILE_STATUS = 1017;
    int SUCCESS = 1018;
    int FAIL =1019;
    int NETWORK_ERROR =1020;
    int PIN_ENTERED = 1021;
    int TXN_PROCESSING = 1022;
    int TXN_COMPLETED = 1023;
    int PROGRESS_UPDATE = 1024;
    int INSTALL = 1025;
    int DOWNLOAD_COMPLETED =1026;
    int NO_UPDATES = 1027;
    int DOWNLOAD_STARTED = 1028;
    int DEVICE_REBOOT = 1029;
    int INSTALL_COMPLETED =1030;
    int UPLOAD =1031;
    int TRANSACTION_FAILED =1032;
    int QPOS_DEVICE = 1033;
    int TRANSACTION_PENDING = 1034;
     /**
      * REQUEST_ENABLE_BT is 1, far below both the 1001 run and the 2005 block, so it never equals
      * a status code.
      */
     int REQUEST_ENABLE_BT =1;


    /**
     * Apart from STATUS_VO, whose value keeps VO in capitals, each value here is its constant name
     * in lower camel case, so a key rebuilt from the name by that rule would miss statusVO.
     */
    String TRANSACTION_TYPE = "transactionType";
    String PAYMENT_TYPE = "paymentType";
    String ACTIVITY_TYPE = "activityType";
    String DIRECT_PAYMENT_ACTIVITY = "directPaymentActivity";
    String ORDER_PAYMENT_ACTIVITY = "orderPaymentActivity";
    String CASH_BACK_AMOUNT = "cashBackAmount";
    String AMOUNT = "amount";
    String STATUS_VO = "statusVO";
    String MERCHANT_REF_NO = "merchantRefNo";
    String IMAGE_PATH= "imagePath";

    /* Payment Type Constants */
     String DEBIT = "Debit";
     /**
      * The labels from DEBIT to EMI hold display wording with spaces, mixed case and symbols such
      * as the @ in Cash @ POS, so a comparison with them must match that text exactly.
      */
     String CREDIT = "Credit";
     String CASH = "Cash";
     String CHEQUE = "Cheque";
     String SALE = "Sale";
     String PRE_AUTH = "Pre Auth";
     String SALE_WITH_CASH_BACK = "Sale with cash back";
     String CASH_AT_POS = "Cash @ POS";
     String EMI = "EMI";
     /**
      * From here the values are key names in lower camel case again, except DEVICE_STATUS, whose
      * value is all lower case.
      */
     String DEVICE_STATUS = "devicestatus";
     String CUSTOMER_VO = "customerVo";
     String TOKEN = "token";
     String USER_ID = "userId";
     String MERCHANT_ID = "merchantId";
     String OUTLET_ID = "outletId";
     String APP_PIN = "appPin";
     String MERCHANT_NAME = "merchantName";
     String USER_LOGIN_ID = "userLoginId";
     String ACCOUNT_BLOCKED = "accountBlocked";
     String LOGIN_ATTEMPT_COUNT = "loginAttemptCount";

    /* QPOS */
    int QPOS_PLEASE_WAIT = 2005;
    /**
     * The QPOS codes start at 2005 but skip 2007 and everything from 2011 to 2047, so they must be
     * tested one by one rather than as a range.
     */
    int QPOS_REMOVE_CARD = 2006;
    int QPOS_PROCESSING = 2008;
    int QPOS_INPUT_PIN_ING = 2009;
    int QPOS_MAG_TO_ICC_TRADE= 2010;
    int QPOS_EMV_MULITPLE_APPLICATION = 2048;
    int QPOS_INSERT_CARD =2049;
     boolean QPOS= true;
     String QPOS_CURRENCE_CODE= "356";
     /**
      * ERROR_MESSAGE and DISPLAY_STATUS are the only negative codes, which keeps them apart from
      * every status code above.
      */
     int ERROR_MESSAGE =-1;
     int DISPLAY_STATUS =-2;

     String QPOS_NO_CARD_DETECTED = "Please Insert/Swipe card.";
     String QPOS_BAD_SWIPE = "Please Swipe the card again.";
     String QPOS_CARD_NO_RESPONSE = "No data received from card, Please try again.";
     String QPOS_NULLPOINTER_EXCEPTION = "No data received from card.";
     String QPOS_TERMINAL_NOT_FOUND = "Card reader is not in working condition. Please contact support team.";
     String QPOS_EMV_TRANSACTION_TERMINATED = "Transaction declined by Customer bank.";
     String QPOS_EMV_TRANSACTION_CANCEL = "Transaction cancelled by Merchant/Customer.";
     String QPOS_EMV_TRANSACTION_CAPK_FAIL = "Card Reader keys not configured. Please contact support team.";
     String QPOS_EMV_TRANSACTION_NOT_ICC = "Card is not a valid Chip card.";
     String QPOS_EMV_TRANSACTION_DEVICE_ERROR = "Device technical error!";
     String QPOS_EMV_TRANSACTION_CARD_NOT_SUPPORTED = "Card not supported. Please try with another card.";
     String QPOS_EMV_TRANSACTION_MISSING_MANDATORY_DATA = "Invalid data.";
     String QPOS_EMV_TRANSACTION_CARD_BLOCKED_OR_NO_EMV_APPS = "Card Application Blocked";
     String QPOS_EMV_TRANSACTION_INVALID_ICC_DATA = "Invalid ICC data.";
     /**
      * This prompt and QPOS_NO_CARD_DETECTED are nearly the same text but differ in spacing,
      * capitals and the final full stop, so an equality test between them is false.
      */
     String INSERT_OR_SWIPE_CARD= "Please Insert / Swipe Card";
     String TRANSACTION_COMPLETED="Transaction Completed.";
     String AMOUNT_INVALID="Amount is mandatory.";
     String CASHBACK_TRANSACTION_NOT_ALLOWED ="Cashback transaction is not allowed";
     String BLUETOOTH_CONNECTED ="Bluetooth Connected.";
     String BLUETOOTH_DISCONNECTED ="Bluetooth disconnected.";
     String USB_DISCONNECTED ="USB disconnected.";
     String TRANSACTION_INITIATED_MSG ="Transaction Initiated";
     String PIN_RECEIVED ="PIN Received";
     String PLEASE_WAIT_TEXT ="Please wait";
     String PLEASE_REMOVE_CARD_TEXT ="Please Remove Card.";
     String PROCESSING_TEXT ="Processing...";
     String QPOS_MAG_TO_ICC_TRADE_TEXT ="Please insert the card";
     String QPOS_CMD_NOT_AVAILABLE = "Command not available";
     String QPOS_DEVICE_NO_RESPONSE = "Device no response";
     String QPOS_UNKNOWN_ERROR = "Technical error. Please try again.";
     String QPOS_INPUT_OUT_OF_RANGE = "Card reader is not in range.";
     String QPOS_INPUT_INVALID_FORMAT = "Invalid amount format.";
     String QPOS_INPUT_ZERO_VALUES = "Amount cannot be zero.";
     String QPOS_INPUT_INVALID = "Invalid amount.";
     String QPOS_CASHBACK_NOT_SUPPORTED = "Cashback is not supported.";
     String QPOS_CRC_ERROR = "CRC Error. Please contact support team.";
     String QPOS_COMM_ERROR = "Communication Error. Please contact support team.";
     String QPOS_MAC_ERROR = "MAC ERROR. Please contact support team.";
     String QPOS_TIME_OUT = "No Card is Swiped / Inserted. Please try again.";
     String QPOS_NOT_DETECTED = "Card reader bluetooth not connected or not in range/switched off.";
     String QPOS_DEVICE_READY = "Card reader is ready";
     String QPOS_BATTERY_LOW = "Warning! Card reader battery is low.";
     String QPOS_KEY_INJECTION_FAILED = "Key Injection failed. Please contact support team.";
     String QPOS_DEVICE_NOT_READY="Card reader is not ready. Please restart the card reader and try again.";
     String AUTH_SUCCESS= "Registration success";

    String NO_DATA_RECEIVED = "No Data received";
    String NO_RECORD_FOUND = "No record found";
    String UP_LOADING = "uploading...";
    String BLUETOOTH_CONNECTION_FAILED ="Bluetooth Connection Failed";



     /**
      * MIURA_THREAD and MIURA_RUN hold identifier-style names rather than sentences, and
      * BLUETOOTH_SOCKET_CONNECTION_EXCEPTION holds its own constant name as its value.
      */
     String MIURA_THREAD = "MiuraUpdatesThread";
     String MIURA_RUN = "run";
     String BLUETOOTH_SOCKET_CONNECTION_EXCEPTION = "BLUETOOTH_SOCKET_CONNECTION_EXCEPTION";
     String MIURA_TRANSACTION_DECLINE_BY_TERMINAL = "Transaction declined by terminal";
     String REFUND_SUCCESSFULLY_INITIATED = "Refund successfully initiated.";
     String CHARGE_SLIP_SUCCESSFULLY_SENT = "Charge slip successfully sent.";
     String INVALID_SIGNATURE = "Invalid Signature";
     String NO_TRANSACTION_RECORD_FOUND = "No transaction record found";
     /**
      * The value ends with a space, so anything appended to it is separated by exactly one space.
      */
     String USB_GENERATE_DEVICE_PERMISSION = "usb permission granted for device ";
     String USB_CANCEL = "usb cancel";
     String QPOS_DEVICE_EMV_KEYS_UPDATE = "Please wait software updating..";
     String QPOS_DEVICE_EMV_KEYS_UPDATE_FAILED = "Software update failed. please contact support team.";
     String QPOS_DEVICE_EMV_KEYS_UPDATE_SUCCESS = "Software update successfully done.";
     String SOMETHING_WENT_WRONG = "Oops! Something went wrong. Please try again.";
     String QPOS_UNBOUNDED = "Card reader unpaired with device. Please pair device and try again.";


}

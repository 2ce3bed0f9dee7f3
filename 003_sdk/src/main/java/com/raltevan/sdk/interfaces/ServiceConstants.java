/*
 * Gathers shared constants in one interface: the name of a properties resource, the keys whose
 * values give each service path, a connection timeout, two numeric error codes, a header name and
 * value for JSON, and an application type marker. Code gets these values by implementing the
 * interface or naming it directly. It declares no methods, so it holds no behaviour or state.
 */
package com.raltevan.sdk.interfaces;

/**
 * Fields of an interface are implicitly public, static and final. Each value here is a
 * compile-time constant that gets inlined into the code that uses it, so changing a value means
 * recompiling those callers.
 */
public interface ServiceConstants {

/**
 * Name of the properties resource that the key strings below refer to; renaming it means renaming
 * that resource too.
 */
public static final String PROPERTY_FILE = "host.properties";

//------------------properties file constants starts-------------------------------

public static final String LOGIN_SERVICEPATH = "login.servicePath";

/**
 * Each key must match its entry in the properties file exactly, mixed-case segments included.
 */
public static final String ONLINESALE_SERVICEPATH = "onlineSale.servicePath";

public static final String SERVERTIME_SERVICEPATH = "serverTime.servicePath";

public static final String FILES_TRANSFER_SERVICEPATH = "files.transfer.servicePath";

public static final String SIGNATURECAPTURE_SERVICEPATH = "signatureCapture.servicePath";

public static final String CASH_SERVICEPATH= "cash.servicepath";

public static final String MERCHANT_INFO_SERVICEPATH= "merchant.info.servicePath";

public static final String REFUND_CONFIRM_SERVICEPATH= "refund.confirm.servicePath";

public static final String VOID_CONFIRM_SERVICEPATH= "void.confirm.servicePath";

public static final String ONLINESALE_REVERSAL = "reversal.servicePath";

public static final String IS_ADMIN_SERVICEPATH = "is.admin.servicePath";

public static final String ISPINPROMPTNEEDED_SERVICEPATH = "isPinPromptNeeded.servicePath";

/**
 * Unlike the keys around it, this one has no servicePath suffix.
 */
public static final String MERCHANT_PROFILE = "merchant.profile";

public static final String CUSTOMER_LIST_SERVICEPATH = "customer.list.servicePath";

public static final String TRANSACTIONSUMMARY_SERVICEPATH = "transactionSummary.servicePath";

public static final String SETTLEMENTSUMMARY_SERVICEPATH = "settlementsummary.servicePath";

public static final String TRANSACTIONS_SERVICEPATH = "transactions.servicePath";

public static final String PAYMENTMODES_SERVICEPATH = "paymentModes.servicePath";

public static final String NOTIFICATION_SERVICEPATH = "notification.servicePath";

public static final String CHEQUE_SERVICEPATH = "cheque.servicePath";

public static final String BANKDETAILS_SERVICEPATH = "bankDetails.servicePath";

public static final String CHANGE_PASSWORD_SERVICEPATH = "change.password.servicePath";

public static final String SUBSCRIPTIONS_SERVICEPATH = "subscriptions.servicePath";

public static final String INVOICES_SERVICEPATH = "invoices.servicePath";

public static final String TERMINALS_SERVICEPATH = "terminals.servicePath";
/**
 * A new service path key belongs in this block and follows the same dotted-name-plus-servicePath
 * pattern.
 */
public static final String CHIPRESPONSE_SERVICEPATH = "chipResponse.servicePath";
//------------------properties file constants ends-----------------------------

public static final int SERVICE_CONNECTION_TIMEOUT = 3600000;//1 HOUR

//---------------------error constants starts-------------------------------------

public static final int NETWORK_ERROR = 1020;

/**
 * The two error codes are distinct consecutive values, 1020 and 1021, so callers can tell them
 * apart by value alone.
 */
public static final int NO_RESPONSE_DATA = 1021;

//-----------------------error constants ends-------------------------------------

//---------------------network information constants starts--------------------------
public static final String CONTENT_TYPE = "Content-Type";

/**
 * Paired with the header name above, this gives the header Content-Type: application/json.
 */
public static final String APPLICATION_TYPE_JSON = "application/json";
//---------------------network information constants end-----------------------------

//------------------------test setup constants starts-------------------------------

 public static final String TYPE_OF_APP = "test";
//------------------------test set up ends------------------------------------------

}

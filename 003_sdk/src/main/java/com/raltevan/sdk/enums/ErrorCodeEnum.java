/*
 * Lists the SDK's error codes, each pairing a title string, a numeric code and a user-facing
 * message. Callers turn a constant into text with toString(), for example as the message of a
 * DeviceException or as the obj of a Handler FAIL message. Host service and JSON failures use
 * 300001 to 300014. Application, Bluetooth, key-process, device and other errors use 310001 to
 * 310048. Both ranges are consecutive with no gaps or duplicates, so the next free code in the
 * second range is 310049. Every constant passes the same title string.
 */
package com.raltevan.sdk.enums;

/**
 * ErrorCodeEnum is ENUM class which contains the all the exceptions thrown in
 * the Application
 */
public enum ErrorCodeEnum {

	/* HOST SERVICES ERROR CODES */

	URL_IS_INVALID("MPAY", 300001, "Invalid URL"), SERVER_CONNECTION_TIMEOUT_EXCEPTION(
			"MPAY", 300002, "Oops! Something went wrong. Please try again."), CLIENT_PROTOCOL_EXCEPTION(
			"MPAY", 300003, "Oops! Something went wrong. Please try again."), INTERRUPTED_IO_EXCEPTION(
			"MPAY", 300004, "Oops! Something went wrong. Please try again."), SERVICE_IO_EXCEPTION(
			"MPAY", 300005, "No Internet connection."), SERVICE_UNKNOWN_EXCEPTION(
			"MPAY", 300006, "Oops! Something went wrong. Please try again."),

	/* HOST JSON SERVICE ERROR CODES */
	JSON_GENERATION_EXCEPTION("MPAY", 300007,
			"Oops! Something went wrong. Please try again."), JSON_MAPPING_EXCEPTION(
			"MPAY", 300008, "Oops! Something went wrong. Please try again."), JSON_IO_EXCEPTION(
			"MPAY", 300009, "Oops! Something went wrong. Please try again."), JSON_NULL_POINTER_EXCEPTION(
			"MPAY", 300010, "Oops! Something went wrong. Please try again."), JSON_UNKNOWN_EXCEPTION(
			"MPAY", 300011, "Oops! Something went wrong. Please try again."), JSON_PARSE_EXCEPTION(
			"MPAY", 300012, "Oops! Something went wrong. Please try again."), SDK_RUN_TIME_EXCEPTION(
					"MPAY",300013,"Oops! Something went wrong. Please try again."), HOST_RUNTIME_EXCEPTION(
							"MPAY",300014,"Oops! Something went wrong. Please try again."),
	/* APPLICATION SPECIFIC ERROR CODES */

	APPLICATION_UNIQUE_ID_FILE_NOT_FOUND_EXCEPTION(
			"MPAY",
			310001,
			"Oops! Something went wrong. Please try again."), APPLICATION_UNIQUE_ID_IO_EXCEPTION(
			"MPAY",
			310002,
			"Oops! Something went wrong. Please try again."), APPLICATION_UNIQUE_ID_NULL_POINTER_EXCEPTION(
			"MPAY",
			310003,
			"Oops! Something went wrong. Please try again."), TIP_CALCULATION_NUMBER_FORMAT_EXCEPTION(
			"MPAY", 310004, "Invalid Tip Amount"), TIP_CALCULATION_NULL_POINTER_EXCEPTION(
			"MPAY", 310005, "Tip Amount not received from PED"),

	/* BLUETOOTH SPECIFIC ERROR CODES */
	BLUETOOTH_MAC_ADDRESS_INVALID_EXCEPTION("MPAY", 310006,
			"Invalid Bluetooth MAC address."), BLUETOOTH_DOES_NOT_SUPPORT_EXCEPTION(
			"MPAY", 310007, "Android device does n't have bluetooth feature"), CARD_READER_STATE_BOND_BONDING_EXCEPTION(
			"MPAY", 310008,
			"Card Reader was paired with another Mobile. Please Unpair and Pair with Current Mobile."), CARD_READER_STATE_BOND_NONE_EXCEPTION(
			"MPAY", 310009, "Card Reader pairing was removed."), BLUETOOTH_IO_EXCEPTION(
			"MPAY",
			310010,
			"1. Please check if the Card Reader is Powered ON? If not Power ON the Card Reader and wait for 10 seconds and try Again\n \n 2. Please verify if the Card Reader is Available. If not try with an Available Card Reader. Go --> Settings"), BLUETOOTH_IO_EXCEPTION_AFTER_APPLICATION_SLEEP_INTERRUPTED_EXCEPTION(
			"MPAY", 310011, "Bluetooth is not connected. Please try again"), BLUETOOTH_ILLEGAL_STATE_EXCEPTION(
			"MPAY", 310012, "Bluetooth connection failed. Please try again."),

	/**
	 * KEY PROCESS ERROR CODES
	 */
	P2PE_STATUS_INITIALISED("MPAY", 310013, "Card Reader is Registered."), KEY_INJECT_FAILED(
			"MPAY", 310014, "Card Reader Registration failed. Please try again."), KBPK_0001_RSA_SIG_FILE_SENDING_EXCEPTION(
			"MPAY", 310015,
			"Process Failed. Please connect to the Internet and try again."), KBPK_0001_RSA_FILE_SENDING_EXCEPTION(
			"MPAY", 310016,
			"Process Failed. Please connect to the Internet and try again."), HSM_CRT_FILE_SENDING_EXCEPTION(
			"MPAY", 310017,
			"Process Failed. Please connect to the Internet and try again."), DUKPT_SRED_IKSN_0001_TXT_EXCEPTION(
			"MPAY", 310018,
			"Process Failed. Please connect to the Internet and try again."), DUKPT_SRED_0001_TR31_EXCEPTION(
			"MPAY", 310019,
			"Process Failed. Please connect to the Internet and try again."), DUKPT_PIN_IKSN_0001_TXT_EXCEPTION(
			"MPAY", 310020,
			"Process Failed. Please connect to the Internet and try again."), DUKPT_PIN_0001_TR31_EXCEPTION(
			"MPAY", 310021,
			"Process Failed. Please connect to the Internet and try again."), TERMINAL_CRT_EXCEPTION(
			"MPAY", 310022,
			"Process Failed. Please connect to the Internet and try again."), TEMP_KEYLOAD_CRT_EXCEPTION(
			"MPAY", 310023,
			"Process Failed. Please connect to the Internet and try again."), SUGGESTED_IKSN_TXT_EXCEPTION(
			"MPAY", 310024,
			"Process Failed. Please connect to the Internet and try again."), PROD_SIGN_CRT_EXCEPTION(
			"MPAY", 310025,
			"Process Failed. Please connect to the Internet and try again."), CARD_READER_RESET_DEVICE_COMMAND_EXCEPTION(
			"MPAY", 310026,
			"Card Reader is not Ready! Please Restart the Card Reader and try again"), CARD_READER_BATTERY_STATUS_EXCEPTION(
			"MPAY", 310027, "Card Reader Battery Low! Please charge your Card Reader"),

	/**
	 * SPECIFIC ERROR CODES
	 */
	PRINTER_NOT_CONNECTED_EXCEPTION("MPAY", 310028,
			"Printer Bluetooth connection Failed."), TRANSACTION_DECLINED_BY_TERMINAL_EXCEPTION(
			"MPAY", 310029, "Transaction Declined by Terminal"), CARD_READER_DATE_AND_TIME_SETTINGS_FAILED_EXCEPTION(
			"MPAY", 310030, "Oops! Something went wrong. Please try again."), CARD_READER_RKI_EXCEPTION(
			"MPAY",
			310031,
			"Card Reader is not configured. please complete the key update process."), BLUETOOTH_SOCKET_CONNECTION_EXCEPTION(
			"MPAY", 310032, "Bluetooth connection failed."), CARD_READER_TRANSACTION_ABORTED(
			"MPAY", 310033, "Sorry Transaction was Aborted!"),

	/**
	 * These are the two codes for failures in the hash helper. Their messages differ only by a
	 * trailing period, so the numeric code is what tells them apart.
	 */
	SHAH_512_HASH_NULL_POINTER_EXCEPTION("MPAY", 310034,
			"No data found."), SHAH_512_HASH_NO_SUCH_ALGORITHM_EXCEPTION(
			"MPAY", 310035, "No data found"),

	/**
	 * One code per device detail or SIM state that can be missing or unusable. The list ends with
	 * the signature code 310048, whose semicolon closes the constant list before the fields.
	 */
	ANDROID_DEVICE_IMEI_NO_NOT_FOUND("MPAY", 310036,
			"IMEI Number is not available"), ANDROID_DEVICE_SIM_NO_NOT_FOUND(
			"MPAY", 310037, "SIM Serial Number is not available"), ANDROID_DEVICE_SIM_STATE_ABSENT(
			"MPAY", 310038, "SIM card is not available"), ANDROID_DEVICE_SIM_STATE_NETWORK_LOCKED(
			"MPAY", 310039, "Requires a Network PIN to unlock"), ANDROID_DEVICE_SIM_STATE_PIN_REQUIRED(
			"MPAY", 310040, "Requires the User's SIM PIN to unlock"), ANDROID_DEVICE_SIM_STATE_PUK_REQUIRED(
			"MPAY", 310041, "Requires the User's SIM PUK to unlock"), ANDROID_DEVICE_SIM_STATE_UNKNOWN(
			"MPAY", 310042, "SIM is in transition"), ANDROID_DEVICE_ID_NOT_FOUND(
			"MPAY", 310043, "Android ID is not available"), ANDROID_DEVICE_OS_VERSION_NOT_FOUND(
			"MPAY", 310044, "Android OS Version Number is not available"), ANDROID_DEVICE_OS_NAME_NOT_FOUND(
			"MPAY", 310045, "Android OS Version Name is not available"), ANDROID_DEVICE_TIME_STAMP_EXCEPTION(
			"MPAY", 310046, "Android device date and time not configured."), ANDROID_DEVICE_MOBILE_NO_NOT_FOUND(
			"MPAY", 310047, "Android device network Number is not available"), INCORRECT_SIGNATURE("MPAY", 310048,"Invalid Signature format");

	/** Error Code */
	private final int mPayErrorcode;

	/** Message */
	private final String message;

	/** App Name */
	private final String appName;

	/**
	 * Error Code Enum Constructor set the ENUM enum String values constructor
	 * for Enum Call
	 * 
	 * @param title
	 *            the App Name
	 * @param mPayErrorcode
	 *            the Error Code
	 * @param message
	 *            the Error Message
	 */
	private ErrorCodeEnum(String title, int mPayErrorcode, String message) {
		// The constructor's parameter order is title, code, message, but the title is stored last
		// as appName. Keep the argument order in the constants above aligned with the parameters,
		// not with this assignment order.
		this.mPayErrorcode = mPayErrorcode;
		this.message = message;
		this.appName = title;
	}

	/**
	 * Returns App Name
	 * 
	 * @return appName the App Name
	 */
	public String getTitle() {
		// Returns the title passed as the first constructor argument, which is the same for every
		// constant.
		return appName;
	}

	/**
	 * returns m pay error code
	 * 
	 * @return mPayErrorcode the m PAY error code
	 */
	public int getCode() {
		// Returns the explicit numeric code, not ordinal(). Reordering or inserting constants
		// changes ordinals, but it leaves these codes untouched.
		return mPayErrorcode;
	}

	/**
	 * Returns Error Message
	 * 
	 * @return message the Error Message
	 */
	public String getMessage() {
		// Returns only the user-facing text, without the title or code that toString() adds.
		return message;
	}

	/**
	 * Pass Enum value as a String Object
	 */
	@Override
	public String toString() {
		// BLUETOOTH_MAC_ADDRESS_INVALID_EXCEPTION gives the title, a hyphen, 310006, a newline,
		// and then "Invalid Bluetooth MAC address.". A screen showing the whole string therefore
		// shows two lines. Because this text differs from name(), ErrorCodeEnum.valueOf cannot map
		// a toString() result back to its constant.
		return this.appName + "-" + mPayErrorcode + "\n" + message;

	}

}

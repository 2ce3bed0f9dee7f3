/*
 * Shared Tag constants that parsing and building code uses to look tags up. Tag compares bytes, so
 * a tag read from reader data finds the constant with the same bytes through Tag.equals,
 * BerTlv.findTlv or ConstructedBerTlv's searches. Each constant is one shared instance, and its
 * getBytes hands out that instance's own byte array.
 */
package com.raltevan.sdk.miura.emv;

import com.raltevan.sdk.miura.emv.tlv.Tag;

/**
 * Tags of the card reader's data. The EMV data elements carry their EMV tag numbers; the
 * reader's own templates and data objects (command and response templates, transaction outcome
 * templates, card and keyboard status, battery, P2PE, streaming and prompt objects) carry the
 * numbers of the reader's protocol.
 */
public class EmvTags {

	// EMV data elements
	public static final Tag APPLICATION_LABEL = new Tag("50");
	/**
	 * The first byte 5F has its low five bits set, so Tag.parse reads a second byte. That byte,
	 * 20, has no high bit, so the tag ends there and is two bytes long. The 9F tags below are
	 * built the same way.
	 */
	public static final Tag CARD_HOLDER_NAME = new Tag("5F20");
	public static final Tag ISSUER_COUNTRY_CODE = new Tag("5F28");
	public static final Tag TRANSACTION_CURRENCY_CODE = new Tag("5F2A");
	public static final Tag APPLICATION_PRIMARY_ACCOUNT_NUMBER_SEQUENCE_NUMBER = new Tag("5F34");
	public static final Tag TRANSACTION_CURRENCY_EXPONENT = new Tag("5F36");
	/**
	 * 6F and 80 differ in bit 0x20. 6F is constructed, so BerTlv.parseBuffer can expand it into
	 * children, while 80 always stays primitive.
	 */
	public static final Tag FCI_TEMPLATE = new Tag("6F");
	public static final Tag RESPONSE_MESSAGE_TEMPLATE_FORMAT_1 = new Tag("80");
	public static final Tag APPLICATION_INTERCHANGE_PROFILE = new Tag("82");
	public static final Tag TERMINAL_VERIFICATION_RESULTS = new Tag("95");
	public static final Tag TRANSACTION_DATE = new Tag("9A");
	public static final Tag TRANSACTION_STATUS_INFORMATION = new Tag("9B");
	public static final Tag TRANSACTION_TYPE = new Tag("9C");
	public static final Tag AMOUNT_AUTHORISED_NUMERIC = new Tag("9F02");
	public static final Tag AMOUNT_OTHER_NUMERIC = new Tag("9F03");
	public static final Tag APPLICATION_IDENTIFIER_TERMINAL = new Tag("9F06");
	public static final Tag APPLICATION_USAGE_CONTROL = new Tag("9F07");
	public static final Tag ISSUER_APPLICATION_DATA = new Tag("9F10");
	public static final Tag TERMINAL_COUNTRY_CODE = new Tag("9F1A");
	public static final Tag INTERFACE_DEVICE_SERIAL_NUMBER = new Tag("9F1E");
	public static final Tag TRANSACTION_TIME = new Tag("9F21");
	public static final Tag APPLICATION_CRYPTOGRAM = new Tag("9F26");
	public static final Tag CRYPTOGRAM_INFORMATION_DATA = new Tag("9F27");
	public static final Tag TERMINAL_CAPABILITIES = new Tag("9F33");
	public static final Tag CARDHOLDER_VERIFICATION_METHOD_RESULTS = new Tag("9F34");
	public static final Tag APPLICATION_TRANSACTION_COUNTER = new Tag("9F36");
	public static final Tag UNPREDICTABLE_NUMBER = new Tag("9F37");
	public static final Tag ISSUER_SCRIPT_RESULTS = new Tag("9F5B");

	// Reader templates
	public static final Tag COMMAND_DATA = new Tag("E0");
	/**
	 * Every template from E0 to E6, and EF too, has bit 0x20 set, so parsing with expansion turns
	 * its value into child TLVs.
	 */
	public static final Tag RESPONSE_DATA = new Tag("E1");
	public static final Tag DECISION_REQUIRED = new Tag("E2");
	public static final Tag TRANSACTION_APPROVED = new Tag("E3");
	public static final Tag TRANSACTION_DECLINED = new Tag("E4");
	public static final Tag ONLINE_AUTHORISATION_REQUIRED = new Tag("E5");
	public static final Tag TERMINAL_STATUS_CHANGED = new Tag("E6");
	public static final Tag SOFTWARE_INFORMATION = new Tag("EF");

	// Reader data objects
	public static final Tag CARD_STATUS = new Tag("48");
	/**
	 * DF0D through DF68 are two-byte tags like the 5F and 9F ones. DF has bit 0x20 clear, so they
	 * are primitive.
	 */
	public static final Tag IDENTIFIER = new Tag("DF0D");
	public static final Tag VERSION = new Tag("DF0E");
	public static final Tag STREAM_SIZE = new Tag("DF65");
	public static final Tag STREAM_OFFSET = new Tag("DF66");
	public static final Tag STREAM_TIMEOUT = new Tag("DF67");
	public static final Tag FILE_MD5SUM = new Tag("DF68");
	/**
	 * DFA201 and the other DFA2, DFAE and DFED tags are three bytes long. A2, AE and ED all have
	 * the high bit set, so Tag.parse reads one more byte after each of them.
	 */
	public static final Tag PIN_ENTRY_STATUS = new Tag("DFA201");
	public static final Tag CONFIGURE_TRM_STAGE = new Tag("DFA202");
	public static final Tag CONFIGURE_APPLICATION_SELECTION = new Tag("DFA203");
	public static final Tag KEYBOARD_DATA = new Tag("DFA205");
	public static final Tag NUMBER_FORMAT = new Tag("DFA206");
	public static final Tag NUMERIC_DATA = new Tag("DFA207");
	public static final Tag SECURE_PROMPT = new Tag("DFA208");
	public static final Tag BATTERY_STATUS = new Tag("DFA20A");
	public static final Tag P2PE_STATUS = new Tag("DFAE01");
	public static final Tag SRED_DATA = new Tag("DFAE02");
	public static final Tag SRED_KSN = new Tag("DFAE03");
	public static final Tag MASKED_TRACK_2 = new Tag("DFAE22");
	public static final Tag ICC_MASKED_TRACK_2 = new Tag("DFAE57");
	public static final Tag ONLINE_PIN_KSN = new Tag("DFED0D");
	public static final Tag ONLINE_PIN_DATA = new Tag("DFED6C");
}

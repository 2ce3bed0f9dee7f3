/*
 * Holds constants for a Newland payment SDK layer: algorithm settings, transaction type codes, EMV
 * tag strings, key slot indexes, card types, the displayed currency and user prompt texts.
 */
package com.raltevan.sdk.newland.interfaces;

import com.newland.mtype.module.common.pin.PinManageType;

public class NewlandPaymentConst {

	/**
	 * Interface fields are implicitly public, static and final, so these act as fixed settings;
	 * PIN_MANAGE_TYPE picks DUKPT from the PinManageType enum.
	 */
	public interface NewlandAlgorithums {
		String TRACK_ENCRYPT_TYPE = "BY_MCP_MODEL";
		boolean IS_UNIONPAY = false;
		PinManageType PIN_MANAGE_TYPE = PinManageType.DUKPT;
	}

	public static class TransactionType {
		public static final int SALE = 1;
		public static final int CASH_AT_POS = 3;
		public static final int PURCHES_WITH_CASH_BACK = 4;
		public static final int PRE_AUTH = 12;
	}

	public static class IccData {
		/**
		 * CipherTag begins with the same characters as PlainTag and then appends more, so a change
		 * to the shared part must be made in both strings.
		 */
		public static final String PlainTag = "5F204f5F249F169F219A9F029F039F349F129F065F309F4E5A";
		public static final String CipherTag = "5F204f5F249F169F219A9F029F039F349F129F065F309F4E5A579F10828E5F259F079F0D9F0E9F0F9F269F279F369C9F339F379F399F40959B845F2A5F349F099F1A9F1E9F355F28509F088A9F4CDF31DF75DF76DF36";
		/**
		 * These values equal KeyIndex.DEFAULT_PIN_WK_INDEX and KeyIndex.DEFAULT_EMV_INDEX, but
		 * neither class refers to the other, so editing one copy leaves them out of step.
		 */
		public static final int DEFAULT_PIN_WK_INDEX = 3;
		public static final int DEFAULT_EMV_INDEX = 2;
	}

	public static class KeyIndex {
		public static final int DEFAULT_TRACK_WK_INDEX = 1;
		public static final int DEFAULT_TRACK_EMV_INDEX = 2;
		public static final int DEFAULT_PIN_WK_INDEX = 3;
		public static final int DEFAULT_EMV_INDEX = 2;
	}

	public static class CardType {
		public static final int COMMON = 0;
		public static final int ICCARD = 1;
	}

	public static final String POS_CURRENCE_DISPLAY = "INR";

	/**
	 * Fixed English texts shown to the cardholder as prompts or failure messages.
	 */
	public static final String PLZ_INSERT_OR_SWIPE = "Please Insert/Swipe";
	public static final String PLZ_SWIPE = "Please Swipe the card";
	public static final String INPUT_PIN = "Please enter the PIN";
	public static final String EXPIRES_CARD = "Expired Card";
	public static final String INCORRECT_PIN = "Incorrect PIN";
	public static final String APPLICATION_BLOCK = "Application Blocked";
	public static final String CARD_BLOCK = "Card Blocked";
	public static final String TRANSACTION_DENIAL = "The transaction is denial.";

}

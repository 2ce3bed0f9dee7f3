package unnamed;

import com.newland.mtype.module.common.pin.PinManageType;

/**
 * Payment constants.
 */
public final class PaymentConstants {

	/** Transaction currency code. */
	public static final String currencyCode = "INR";
	
	public static final String msgInsertOrSwipe = "Please Insert/Swipe";
	public static final String msgSwipeCard = "Please Swipe the card";
	public static final String msgEnterPin = "Please enter the PIN";
	public static final String msgExpiredCard = "Expired Card";
	public static final String msgIncorrectPin = "Incorrect PIN";
	public static final String msgApplicationBlocked = "Application Blocked";
	public static final String msgCardBlocked = "Card Blocked";
	public static final String msgTransactionDenied = "The transaction is denial.";

	/** Transaction resultCodes. */
	public static final class ResultCodes {

		public static final int zeroValue = 0;
		
		public static final int oneValue = 1;
	}
	
	/** Flags for PIN handling. */
	public static final class PinFlags {
		
		public static final int pinManageTypeFlag = 1;
		
		public static final int pinBypassFlag = 2;
		
		public static final int processPinBeforeFlag = 3;
		
		/**
		 * Has the same value as pinBypassFlag, so the two cannot be told apart by value.
		 */
		public static final int cancelEntryFlag = 2;
	}

	/** Predefined EMV tag lists. */
	public static final class TagLists {

		/** PDOL Tag list in hex string. */
		public static final String pdolTagList = "5F204f5F249F169F219A9F029F039F349F129F065F309F4E5A579F10828E5F259F079F0D9F0E9F0F9F269F279F369C9F339F379F399F40959B845F2A5F349F099F1A9F1E9F355F28509F088A9F4CDF31DF75DF76DF36";

		/** CDOL Tag list in hex string. */
		public static final String cdolTagList = "5F204f5F249F169F219A9F029F039F349F129F065F309F4E5A";

		/**
		 * The two lists above join one- and two-byte tags with no separator and mix letter case.
		 * cdolTagList is a prefix of pdolTagList.
		 */
		public static final int tagListLength = 3;

		public static final int tagListCount = 2;
	}

	/** Reader modes for reading the card through the device. */
	public static final class ReadModes {
		/**
		 * The mode values are not contiguous; none of them is 2.
		 */
		public static final int contactMode = 4;

		public static final int msrMode = 3;

		public static final int contactlessMode = 1;

		public static final int readLength = 12;
	}

	/** PIN settings. */
	public interface PinSettings {
		/**
		 * Interface fields are implicitly public static final, so these are constants.
		 */
		String mcpModelKey = "BY_MCP_MODEL";

		/** PIN bypass enabled. */
		boolean pinBypassEnabled = false;

		/** PIN manage type. */
		PinManageType pinManageType = PinManageType.DUKPT;
	}
}

/*
 * Converts payment amounts between decimal strings, doubles and a 12-character zero-padded field.
 * formatAmountField strips separators and left-pads the result, addAmounts sums two decimal
 * strings and renders them with two decimals, and parseCents reverses the padded form by reading
 * its last two characters as cents. The instance holds only error and log lists, which logErrors
 * reads; the amount helpers are static and share no state.
 */
package unnamed;

import android.util.Log;

import com.raltevan.sdk.enums.ErrorCodeEnum;
import com.raltevan.sdk.exception.DeviceException;
import com.raltevan.sdk.exception.MiuraException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.miura.errorHandling.Errors;
import com.raltevan.sdk.miura.logging.LogEntry;

import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class AmountFormatter implements PaymentTransactionConstants {
		
		private List<Errors> errors;
		private List<LogEntry> logs;
		private static final String LOG_TAG = AmountFormatter.class.getName();
		private List<Errors> getErrors() {
			return errors;
		}
		private void setErrors(List<Errors> errors) {
			this.errors = errors;
		}
		
		private List<LogEntry> getLogs() {
			return logs;
		}
		private void setLogs(List<LogEntry> logs) {
			this.logs = logs;
		}
		/**
		 * Yields a value from 100000 to 999999, since nextInt(900000) returns 0 to 899999.
		 */
		private static int generateRandomSixDigits(){
			Random rnd = new Random();
			int randomSixDigits=100000 + rnd.nextInt(900000);
			return randomSixDigits;
		}
		/**
		 * setErrors must have run first, because a null list throws NullPointerException here.
		 */
		private void logErrors(){
			for(Errors error : errors) {
				Log.d(LOG_TAG, "Cause:"+error.getCause()+"Class:"+error.getClass()+"Message:"+error.getError().getMessage());
			}
		}
		
		/**
		 * A non-numeric or null amount is reported as a MiuraException carrying the matching
		 * tip-calculation error code, not as the raw runtime exception.
		 */
		private static String calculateTipAmount(String amount, String tipAmount) throws MiuraException{
			String totalTipAmount="0.00";
			try{
				double totalAmount = Double.parseDouble(amount) + Double.parseDouble(tipAmount);
				totalTipAmount = formatAmountField(String.valueOf(totalAmount));
			}catch(NumberFormatException e){
				throw new MiuraException(LOG_TAG, "tipCalculation", ErrorCodeEnum.TIP_CALCULATION_NUMBER_FORMAT_EXCEPTION.toString());
			}catch(NullPointerException e){
				throw new MiuraException(LOG_TAG, "tipCalculation", ErrorCodeEnum.TIP_CALCULATION_NULL_POINTER_EXCEPTION.toString());
			}
			
			return totalTipAmount;
		}
		
		/**
		 * Example: "12.50" loses its period to give "1250", then gains eight leading zeros to give
		 * "000000001250". Input of 12 or more characters comes back unpadded, and null input
		 * yields null.
		 */
		public static String formatAmountField(String amount){
			String amt = null;
				try{
					amt = amount.replaceAll("[^a-zA-Z0-9]", "");
					for(int i = amt.length(); i < 12; i++){
						amt = zeroString(12 - amt.length()) + amt;
					}
				}catch(Exception e){
					e.printStackTrace();
					return null;
				}
			return amt;
		}
		
		/**
		 * Example: "100" and "20.5" sum to 120.5 and return as "120.50". Unparsable input returns
		 * null rather than throwing.
		 */
		public static String addAmounts(String amount, String cashBackAmount){
			try{
				double totalAmount = Double.parseDouble(amount) + Double.parseDouble(cashBackAmount);
				amount = formatAmount(totalAmount);
			}catch(NumberFormatException e){
				e.printStackTrace();
				return null;
			}
			return amount;
		}
		
		private static String zeroString(int size){
			String temp = "";
			for(int i = 0; i < size; i++){
				temp += "0";
			}
			return temp;
		}

		/**
		 * The decimal separator follows the device's default locale; "0.0" is returned only when
		 * formatting throws.
		 */
		private static String formatAmount(double amount) {
			try{
				return String.format(Locale.getDefault(), "%.02f", Double.valueOf(amount));
			} catch(NullPointerException e){
				e.printStackTrace();
			}catch(IllegalFormatException e){
				e.printStackTrace();
			}
			return "0.0";
		}

		/**
		 * Example: "000000001250" becomes "0000000012.50", which parses to 12.5. The input needs
		 * at least two characters.
		 */
		private  static double parseCents(String amount) throws DeviceException{
			try {
				amount = amount.substring(0, amount.length() - 2)+"."+amount.substring(amount.length() - 2);
				return Double.parseDouble(amount);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				throw new DeviceException("Invalid amount."+amount);
			}
		}
}

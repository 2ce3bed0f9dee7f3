/*
 * Static helpers turn amount strings into a twelve-character zero-padded form and back, add two
 * amounts and draw six-digit session ids, while instance fields hold error and log lists.
 * tipCalculation parses and sums both amounts, then passes the sum through convertDoubleToString
 * and formAmount; formatAmount undoes that padding. getError reads the list given to
 * setErrorsList, so that setter must run first.
 */
package com.raltevan.sdk.util;

import com.raltevan.sdk.enums.ErrorCodeEnum;
import com.raltevan.sdk.exception.DeviceException;
import com.raltevan.sdk.exception.MiuraException;
import com.raltevan.sdk.miura.errorHandling.Errors;
import com.raltevan.sdk.miura.logging.Log;

import java.security.SecureRandom;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;


public class CardReaderUtility 
{
	private List <Errors> errorsList;
	
	private List <Log> logs;
	 
	private final static String TAG = CardReaderUtility.class.getName();
	/**
	 * @return the errorsList
	 */
	public List<Errors> getErrorsList() {
		return errorsList;
	}
	/**
	 * @param errorsList the errorsList to set
	 */
	public void setErrorsList(List<Errors> errorsList) {
		this.errorsList = errorsList;
	}
	public List<Log> getLogs() {
		return logs;
	}
	public void setLogs(List<Log> logs) {
		this.logs = logs;
	}
	
	/**
     * This random number used as session id
     * @return
     */
    public static int generateSessionId()
	{ 
		SecureRandom rnd = new SecureRandom(); 
		// nextInt(900000) gives 0 to 899999, so the id always lies between 100000 and 999999 and
		// has exactly six digits.
		int sessionId =100000 + rnd.nextInt(900000);	
		return sessionId;
	}
	
	public void getError()
	{
		// errorsList is set only by setErrorsList; if that was never called the list is null and
		// this line throws.
		Iterator iterator = errorsList.iterator();
		
		Errors errors = null;
		
		while(iterator.hasNext()) 
		{
			errors = (Errors) iterator.next();		
			android.util.Log.d(TAG,"Cause:"+errors.getCause()+"Class:"+errors.getClass()+"Message:"+errors.getError().getMessage());

		}
	}
	
	
    public static String tipCalculation(String amount,String tipAmount) throws MiuraException
    {
        try
        {
            double cashBackAmt = Double.parseDouble(amount);
            double tipAmt = Double.parseDouble(tipAmount);
            
            // Example: "10.25" + "2.50" gives 12.75, then "12.75", which formAmount turns into
            // "000000001275". The sum is written with two decimals, so "10" + "2" gives "12.00".
            amount = convertDoubleToString(cashBackAmt+tipAmt);
            amount = formAmount(amount);
            return amount;
        }
        catch ( NumberFormatException e) 
        {
        	// A non-numeric amount such as "12a" ends here; a null amount makes parseDouble throw
        	// NullPointerException, which the next catch turns into its own error code.
        	throw new MiuraException(TAG,"tipCalculation",ErrorCodeEnum.TIP_CALCULATION_NUMBER_FORMAT_EXCEPTION.toString());
        }
        catch(NullPointerException e)
        {
        	throw new MiuraException(TAG,"tipCalculation",ErrorCodeEnum.TIP_CALCULATION_NULL_POINTER_EXCEPTION.toString());
        }
    }
    public static String formAmount(String amount)
    {
        try
        {
            // Drops every character that is not a letter or digit, so the decimal separator goes
            // whether it is a dot or a comma: "12.75" becomes "1275".
            amount=amount.replaceAll("[^a-zA-Z0-9]", "");
            
            int amtLength=amount.length();
            // Pads on the left to 12 characters, so "1275" gets 8 zeros. A string already 12 or
            // more long gets none, because formZeroString returns an empty string for zero or
            // negative lengths.
            String zeroString = formZeroString(12-amtLength);
            amount = zeroString+amount;
            
            return amount;
        }
        catch (Exception e)
        {
            // Any failure, such as a null amount, is printed and the method returns null instead
            // of throwing.
            e.printStackTrace();
        }
        return null;
    }
    /**
     * This method formats the amount with cash back
     * @param amount
     * @param cashBackAmt
     * @return
     */

    public static String totalAmountWithCashBack(String amount, String cashBackAmt)
    {
        double amt = 0;
        try 
        { 
            amt = Double.parseDouble(amount); 
            // A null in either argument throws NullPointerException, which is not caught here and
            // reaches the caller; non-numeric text returns null. Example: "100" and "20.5" give
            // "120.50".
            double cashValue = Double.parseDouble(cashBackAmt);
            
            double totalAmnt = amt+cashValue;
            
            return convertDoubleToString(totalAmnt);
        }
        catch ( NumberFormatException e) 
        {
            e.printStackTrace();
        }
        return null;
    }
    private static String formZeroString(int length)
    {
        String zerostring = "";
        for (int j = 0; j < length; j++)
        {
            zerostring=zerostring+"0";
        }
        return zerostring;
    }
    
    /**
     * This method is used to convert double to String
     * @param doubleValue
     * @return
     */

    public static String convertDoubleToString(double doubleValue)
    {
        String amountStr = "0.0";
        try
        {
            // Rounds to two decimals in the default locale, so the separator may be a comma; if
            // formatting fails the method returns "0.0".
            amountStr = String.format(Locale.getDefault(), "%.02f",doubleValue);
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        catch (IllegalFormatException e)
        {
            e.printStackTrace();
        }
        return amountStr;
    }
    
    /**
     * This method inserts a decimal point before the last two digits and parses the result as double
     * @param tipAmtStr
     * @return
     */

    public static double formatAmount(String tipAmtStr) throws DeviceException
    {
        double amount = 0;
        try
        {
        	// Example: "000000001275" becomes "0000000012.75", parsed as 12.75. Input shorter than
        	// two characters makes substring throw StringIndexOutOfBoundsException, which is not
        	// caught.
        	tipAmtStr=tipAmtStr.substring(0,tipAmtStr.length()-2)+"."+tipAmtStr.substring(tipAmtStr.length()-2);
            amount = Double.parseDouble(tipAmtStr);
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
            throw new DeviceException("Amount invalid"+tipAmtStr);
        }
        return amount;
    }
}

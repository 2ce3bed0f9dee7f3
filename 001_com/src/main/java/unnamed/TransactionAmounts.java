/*
 * Converts and combines transaction amounts held as strings. It sums two amounts into a
 * 12-character zero-padded field or into a two-decimal string, and turns a minor-unit digit string
 * into a double. Padding runs through padAmount and zeroString, and decimal formatting through
 * formatAmount. Instances also hold error and log lists behind private accessors, and a helper
 * draws a random six-digit number.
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

public class TransactionAmounts implements PaymentTransactionConstants
{
    private List<Errors> errors;
    private List<LogEntry> logs;
    /**
     * The class's full name, used as the Android log tag and as the source argument of
     * MiuraException.
     */
    private final static String logTag = TransactionAmounts.class.getName();

    private List<Errors> getErrors()
    {
        return errors;
    }

    private void setErrors(List<Errors> errors)
    {
        this.errors = errors;
    }

    private List<LogEntry> getLogs()
    {
        return logs;
    }

    private void setLogs(List<LogEntry> logs)
    {
        this.logs = logs;
    }

    private static int randomSixDigits()
    {
        Random rnd = new Random();
        // nextInt(900000) gives 0 to 899999, so n runs from 100000 to 999999 and always has six
        // digits.
        int n = 100000 + rnd.nextInt(900000);
        return n;
    }

    private void logErrors()
    {
        Iterator<Errors> errorInfo = errors.iterator();
        while (errorInfo.hasNext())
        {
            Errors errors = errorInfo.next();
            Log.d(logTag, "Cause:" + errors.getCause() + "Class:" + errors.getClass() + "Message:" + errors.getError().getMessage());
        }
    }

    private static String calculateTotalWithTip(String amount, String tipAmount) throws MiuraException
    {
        try
        {
            // For example 10.5 and 2.25 sum to 12.75, String.valueOf gives "12.75", and padAmount
            // turns it into "000000001275".
            double totalAmount = Double.parseDouble(amount) + Double.parseDouble(tipAmount);
            return padAmount(String.valueOf(totalAmount));
        }
        catch (NumberFormatException e)
        {
            throw new MiuraException(logTag, "tipCalculation", ErrorCodeEnum.TIP_CALCULATION_NUMBER_FORMAT_EXCEPTION.toString());
        }
        catch (NullPointerException e)
        {
            throw new MiuraException(logTag, "tipCalculation", ErrorCodeEnum.TIP_CALCULATION_NULL_POINTER_EXCEPTION.toString());
        }
    }


    public static String padAmount(String amount)
    {

        String amt = null;
        try
        {
            // Strips every character but letters and digits, then pads on the left to 12:
            // "1,234.56" becomes "123456" and then "000000123456". Input of 12 or more characters
            // comes back unpadded, since zeroString of zero or less is empty, and null input
            // returns null.
            amt = amount.replaceAll("[^a-zA-Z0-9]", "");
            amt = zeroString(12 - amt.length()) + amt;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        return amt;
    }

    public static String addAmounts(String amount, String cashBackAmount)
    {
        try
        {
            double totalAmount = Double.parseDouble(amount) + Double.parseDouble(cashBackAmount);
            return formatAmount(totalAmount);
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }
        // Non-numeric input ends here and gives null instead of a sum.
        return null;
    }

    private static String zeroString(int length)
    {
        String zeroString = "";
        for (int i = 0; i < length; i++)
        {
            zeroString = zeroString + "0";
        }
        return zeroString;
    }

    private static String formatAmount(double amount)
    {
        try
        {
            // Rounds to two decimals with the device locale's decimal separator: 10.00 plus 2.50
            // gives "12.50", or "12,50" where the locale uses a comma.
            return String.format(Locale.getDefault(), "%.02f", amount);
        }
        catch (NullPointerException npe)
        {
            npe.printStackTrace();
        }
        catch (IllegalFormatException ife)
        {
            ife.printStackTrace();

        }

        return "0.0";
    }

    private static double toDecimalAmount(String amount) throws DeviceException
    {
        double dAmount = 0;
        // Puts a point before the last two characters, so "001275" becomes "0012.75" and parses as
        // 12.75; the amount needs at least two characters, or substring throws.
        String decimalAmount = amount.substring(0, amount.length() - 2) + "." + amount.substring(amount.length() - 2);
        try
        {
            dAmount = Double.parseDouble(decimalAmount);
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
            throw new DeviceException("Invalid amount." + decimalAmount);
        }
        return dAmount;
    }

}

/*
 * Static helpers for the SDK: checks for email, password and mobile-number input, date and time
 * formatting, number parsing that falls back to zero, bitmap and PNG byte handling, string
 * masking, host error decoding and the host base URL. Every date helper creates its own
 * SimpleDateFormat per call, so no formatter is shared between threads. Masking runs through
 * getMaskedPAN, which clamps its indexes and then builds the result with repeatChar and
 * overlayString. errorMessage turns a host error body into one colon-separated string, or into a
 * fixed error code when no code can be read.
 */
package com.raltevan.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Patterns;

import com.raltevan.sdk.enums.ErrorCodeEnum;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.vo.ErrorVO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;

/**
 * Holds no state; every member is static.
 */
public final class UtilManager {

	/**
	 * A null address is treated as invalid instead of reaching the matcher.
	 */
	private static boolean isValidEmail(CharSequence target) {
		if (target == null) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

	private static boolean isValidPassword(String pwd) {
		if (pwd == null) {
			return false;
		}
		// The password needs at least 8 characters, with at least one digit, one lower-case
		// letter, one upper-case letter and one of @#$%^&+=, and no whitespace anywhere.
		String pattern = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[@#$%^&+=])(?=\\S+$).{8,}$";
		if (pwd.matches(pattern)) {
			return true;
		}
		return false;
	}

	private static boolean isMobileNumber(String str) {

		// The pattern is compiled again on every call.
		Pattern mobileNo = Pattern.compile("\\d{10}");
		Matcher matcher = mobileNo.matcher(str);

		// find() accepts any run of 10 digits anywhere in the text, so longer strings containing
		// one also pass. A null input throws.
		if (matcher.find()) {
			return true;
		}
		return false;
	}

	private static byte[] bitmapToPngBytes(Bitmap bitmap) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 25 is ignored.
		bitmap.compress(Bitmap.CompressFormat.PNG, 25, bos);
		byte[] bitmapData = bos.toByteArray();
		return bitmapData;

	}

	private static long generateRandomId() {
		Random rnd = new Random();
		// nextInt(9999) yields 0 to 9998, so the result lies in 1000 to 10998.
		int invoiceId = 1000 + rnd.nextInt(9999);

		return invoiceId;
	}

	private static String formatDate(long date) throws NullPointerException {
		Date date1 = new Date(date);
		// Formats in the device's default time zone, so the same millisecond value can print as
		// different days on devices in different zones.
		SimpleDateFormat df2 = new SimpleDateFormat("dd/MM/yyyy");
		return df2.format(date1);

	}

	private static Date parseIsoDate(String date) throws NullPointerException, ParseException {

		SimpleDateFormat mDf = new SimpleDateFormat("yyyy-MM-dd");
		// parse reads from the start of the text and may ignore trailing characters. Its default
		// lenient mode rolls an out-of-range day or month forward instead of failing.
		Date parse = mDf.parse(date);

		return parse;

	}

	/**
	 * A null date throws from format.
	 */
	private static String formatDate(Date date) throws NullPointerException {
		SimpleDateFormat mDf = new SimpleDateFormat("dd/MM/yyyy");
		return mDf.format(date);
	}

	public static String formatTime(long date) {
		Date date1 = new Date(date);
		// "hh" is a 12-hour clock with no AM/PM marker, so 13:05:00 prints as 01:05:00.
		SimpleDateFormat df2 = new SimpleDateFormat("hh:mm:ss");
		return df2.format(date1);

	}

	private static double parseDoubleOrZero(String data) {

		double result = 0;
		// A null or unparsable input yields 0.
		try {
			result = Double.parseDouble(data);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return result;
	}

	private static int parseIntOrZero(String data) {

		int result = 0;

		try {
			// Integer.parseInt(null) also throws NumberFormatException, so a null input yields 0
			// as well.
			result = Integer.parseInt(data);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return result;

	}

	private static float fileSizeKb(String path) throws Exception {
		File file = new File(path);
		// A missing file has length 0 and yields 0. For example, 1536 bytes gives 1.5.
		return file.length() / 1024.0F;

	}

	/**
	 * Emits length - 4 stars with a space after every fourth one. For example, 16 gives "**** ****
	 * **** " (note the trailing space), and 4 or less gives "".
	 */
	private static String asteriskMask(int length) {
		String asterix = "";
		int value = 4;
		for (int i = 1; i <= length - 4; i++) {
			// The space is added right after each fourth star, so the mask ends in a space
			// whenever length - 4 is a multiple of 4; for example, length 12 gives "**** **** ".
			asterix = asterix + "*";
			if (i == value) {
				value = value + 4;
				asterix = asterix + " ";
			}
		}
		return asterix;
	}

	private static boolean isPngFile(String filePath) {

		// Only the part after the last '/' is checked. It must contain no whitespace and end in
		// ".png" in any case.
		String image = filePath.substring(filePath.lastIndexOf("/") + 1);
		Pattern r = Pattern.compile("([^\\s]+(\\.(?i)(png))$)");
		Matcher m = r.matcher(image);
		return m.matches();
	}

	private static boolean isSupportedFile(String fileName) {

		// The whole string is matched without stripping a path, so any whitespace fails the match.
		Pattern r = Pattern.compile("([^\\s]+(\\.(?i)(png|tr31|txt|crt|rsa|sig|))$)");
		Matcher m = r.matcher(fileName);
		return m.matches();
	}

	private static byte[] resourceToPngBytes(Resources res, int imageId) {
		// decodeResource returns null when the resource cannot be decoded as an image, and the
		// compress call then throws.
		Bitmap bmp = BitmapFactory.decodeResource(res, imageId);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	private static Bitmap decodeBitmap(byte[] byteArray) {
		// A null array throws here.
		Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
		return bmp;

	}

	private static String getAppVersionName(Context context) {
		String versionName = null;
		try {
			// Flags 0 request only the basic package information, which includes versionName.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// This stays null when the package lookup fails.
		return versionName;
	}

	private static String getMonthName(String dateStr) {

		// The month is printed as a short name in the default locale, and the result is null when
		// the text is not yyyy-MM-dd.
		String monthName = null;

		try {

			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			// A null dateStr throws NullPointerException here, which the first catch absorbs.
			Date date = simpleDateFormat.parse(dateStr);
			SimpleDateFormat formatter = new SimpleDateFormat("MMM");

			monthName = formatter.format(date);

		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return monthName;
	}

	private static boolean isPngData(byte[] data) {
		// The length check is strict, so an 8-byte array holding exactly the signature returns
		// false, and a null array throws.
		if (data.length > 8) {
			// These are the standard 8-byte PNG file signature.
			final byte[] PNG_SIGNATURE = { (byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47, (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A };
			// subarray copies indexes 0 to 7 into a new array.
			byte[] first8bytes = ArrayUtils.subarray(data, 0, 8);
			return Arrays.equals(first8bytes, PNG_SIGNATURE);
		}
		return false;
	}

	public static String errorMessage(byte[] response) throws ServiceCallException {

		ErrorVO errorVO = new ErrorVO();
		try {
			// If parsing fails, errorVO stays the empty instance, which falls through to the
			// generic code below.
			errorVO = (ErrorVO) ObjectMapperUtil.convertJSONToObject(response, errorVO);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only errorCode decides the branch, and a null message or developerMessage prints as
		// "null"; for example, message Bad, no developer message and code E1 give Bad:null:E1.
		if (errorVO.getErrorCode() != null) {
			// The message has the form message:developerMessage:errorCode.
			return errorVO.getMessage() + ":" + errorVO.getDeveloperMessage() + ":" + errorVO.getErrorCode();
		} else {
			return ErrorCodeEnum.HOST_RUNTIME_EXCEPTION.toString();
		}
	}

	private static String trimOrEmpty(String value) {
		String trimmed = "";

		try {
			// Null, the literal "null" in any case, and "" all map to "". Whitespace-only input
			// trims to "".
			if (value != null && !value.equalsIgnoreCase(null) && !value.equalsIgnoreCase("null")
					&& !value.equalsIgnoreCase("")) {
				// Inner whitespace is kept; only leading and trailing whitespace is removed.
				trimmed = value.trim();
			}
		} catch (Exception e) {
			trimmed = "";
		}
		return trimmed;

	}

	public static String getMaskedPAN(String strText, int start, int end, char maskChar) throws Exception {

		String strMaskString = "";

		// A null or empty input returns "" before any index is checked.
		if (strText == null || strText.equals("")) {
			return "";
		}

		// Out-of-range indexes are clamped into the string instead of failing.
		if (start < 0) {
			start = 0;
		}

		if (end > strText.length()) {
			end = strText.length();
		}

		// sanity check
		if (start > end) {
			// Reached when start still exceeds end after clamping; for example, text "abc" with
			// start 5 and end 10 clamps end to 3, which leaves 5 > 3.
			throw new Exception("End index cannot be greater than start index");
		}

		// For example, "1234567890" with start 2, end 6 and maskChar F gives "12FFFF7890".
		int maskLength = end - start;

		// A zero-width range returns the input unchanged.
		if (maskLength == 0) {
			return strText;
		}

		// the masked range is filled with maskChar
		strMaskString = repeatChar(maskChar, maskLength);

		// The indexes are already valid here, so the clamping inside overlayString changes nothing
		// for this caller.
		return overlayString(strText, strMaskString, start, end);

	}

	public static String repeatChar(char ch, int repeat) {
		// A zero or negative count yields an empty string instead of a negative array size.
		if (repeat <= 0) {
			return "";
		}
		char[] buf = new char[repeat];
		for (int i = repeat - 1; i >= 0; i--) {
			buf[i] = ch;
		}
		return new String(buf);
	}

	private static String overlayString(String str, String overlay, int start, int end) {

		if (str == null) {
			return null;
		}

		if (overlay == null) {
			overlay = "";
		}

		// Both indexes are clamped to 0..len and swapped if reversed. The overlay replaces
		// str[start, end), so its length may differ from the replaced span.
		int len = str.length();

		if (start < 0) {
			start = 0;
		}

		if (start > len) {
			start = len;
		}

		if (end < 0) {
			end = 0;
		}

		if (end > len) {
			end = len;
		}

		if (start > end) {
			int temp = start;
			start = end;
			end = temp;
		}

		// The capacity equals the final length plus one; for "1234567890" with start 2, end 6 and
		// a four-character overlay, it is 10 + 2 - 6 + 4 + 1 = 11.
		return new StringBuilder(len + start - end + overlay.length() + 1).append(str.substring(0, start))
				.append(overlay).append(str.substring(end)).toString();
	}

	/**
	 * The property is read on every call, so setting it later affects URLs built afterwards.
	 */
	public static String getHostURL() {
		// Endpoint paths are appended to this value directly, so each path must start with "/".
		// The "sdk.hostUrl" system property points the SDK at another host.
		return System.getProperty("sdk.hostUrl", "https://secure.gateway.example/mpaysdk/V1.2");
	}

}

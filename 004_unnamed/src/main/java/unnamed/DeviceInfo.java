package unnamed;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.raltevan.sdk.enums.ErrorCodeEnum;
import com.raltevan.sdk.exception.DeviceException;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The Class sets and provides with device specific information.
 * 
 */
public final class DeviceInfo{
	
	/** The context. */
	private Context context;

	/**
	 * Sets the context.
	 *
	 * @param context the new context
	 */
	public DeviceInfo(Context context){
		// All instance methods read system services through this context, so it must not be null.
		this.context=context;
	}
	
	/**
	 * Gets the IMEI.
	 *
	 * @return the IMEI
	 */
	public final String getImei() throws DeviceException {
		String IMEI = "";
		try{
			// A null service on a device without telephony surfaces as the NullPointerException
			// caught below. A null IMEI from the service is returned as is.
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			IMEI = telephonyManager.getDeviceId();
		} catch(NullPointerException npe){
			throw new DeviceException(ErrorCodeEnum.ANDROID_DEVICE_IMEI_NO_NOT_FOUND.toString());
		}
		return IMEI;
	}
	
	/**
	 * Gets the SIM serial number.
	 *
	 * @return the SIM serial
	 */
	public final String getSimSerial() throws DeviceException {
		String simSerialNumber="";
		try{
			// Same null handling as getImei; a null serial is returned, not thrown.
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			simSerialNumber = telephonyManager.getSimSerialNumber();
		} catch(NullPointerException npe){
			throw new DeviceException(ErrorCodeEnum.ANDROID_DEVICE_SIM_NO_NOT_FOUND.toString());
		}
		return simSerialNumber;
	}
	
	/**
	 * Checks the SIM state and throws if the SIM is not ready.
	 *
	 * @return null
	 */
	private String checkSimState() throws DeviceException {
		// Always returns null. Callers use it only for the exception thrown on an absent, locked,
		// PIN/PUK-required or unknown SIM; any other state, including ready, passes.
		String simSerialNumber = null;
		TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		int simState = telMgr.getSimState();
		switch (simState) {
		    case TelephonyManager.SIM_STATE_ABSENT: 
		        throw new DeviceException(ErrorCodeEnum.ANDROID_DEVICE_SIM_STATE_ABSENT.toString());
	
		    case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
		    	throw new DeviceException(ErrorCodeEnum.ANDROID_DEVICE_SIM_STATE_NETWORK_LOCKED.toString());
		    	
		    case TelephonyManager.SIM_STATE_PIN_REQUIRED: 
			    throw new DeviceException(ErrorCodeEnum.ANDROID_DEVICE_SIM_STATE_PIN_REQUIRED.toString());
			    
		    case TelephonyManager.SIM_STATE_PUK_REQUIRED: 
			    throw new DeviceException(ErrorCodeEnum.ANDROID_DEVICE_SIM_STATE_PUK_REQUIRED.toString());
			    
		    case TelephonyManager.SIM_STATE_UNKNOWN:
			    throw new DeviceException(ErrorCodeEnum.ANDROID_DEVICE_SIM_STATE_UNKNOWN.toString());
	
		}
		return simSerialNumber;
	}
	
	
	/**
	 * Gets the android id.
	 *
	 * @return the android id
	 */
	public final String getAndroidId() throws DeviceException {
		String androidId=Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if(androidId==null){
			throw new DeviceException(ErrorCodeEnum.ANDROID_DEVICE_ID_NOT_FOUND.toString());
		}
		return androidId;
	}
	
	/**
	 * Gets the OSVersion.
	 *
	 * @return the OS version
	 */
	public static String getOsVersion() throws DeviceException{
		String OSVersionNo= Build.VERSION.RELEASE.toString();
		if(OSVersionNo==null){
			throw new DeviceException(ErrorCodeEnum.ANDROID_DEVICE_OS_VERSION_NOT_FOUND.toString());
		}
		return OSVersionNo;
	}
	
	/**
	 * Gets the OS name.
	 *
	 * @return the OS name
	 */
	public static String getOsName() throws DeviceException{
		String OSVersion=null;
		 // Finds the VERSION_CODES constant whose value equals SDK_INT, for example 28 gives "P".
		 // If several constants share the value, the last one in getFields order wins.
		 Field[] fields = Build.VERSION_CODES.class.getFields();
		 for(Field field : fields){
		        String fieldName = field.getName();
		        // -1 matches no SDK level, so a field that cannot be read is skipped.
		        int fieldValue = -1;
		        try {
		            // The fields are static, so the receiver object passed here is ignored.
		            fieldValue = field .getInt(new Object());
		        } 
		        catch (IllegalArgumentException e){
		        	e.printStackTrace();
		        } catch (IllegalAccessException e) {
		        	e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (ExceptionInInitializerError e) {
					e.printStackTrace();
				}

		        if (fieldValue == Build.VERSION.SDK_INT){
		        	OSVersion = fieldName;
		        }
		 }
		 
		if(OSVersion!=null){
			return OSVersion;
		} 
		else{
			throw new DeviceException(ErrorCodeEnum.ANDROID_DEVICE_OS_NAME_NOT_FOUND.toString());
		}
	}
	
	/**
	 * Gets the time stamp.
	 *
	 * @return the current time
	 */
	public static String getTimestamp() throws DeviceException{
		String currentTime="";
		SimpleDateFormat formatter=null;
		try{
			// Produces 14 digits: day, month, year, then hour, minute, second, on the 24-hour
			// clock.
			formatter=new SimpleDateFormat("ddMMyyyyHHmmss", Locale.ENGLISH);
			currentTime = formatter.format(new Date());
		} catch(NullPointerException npe){
			throw new DeviceException(ErrorCodeEnum.ANDROID_DEVICE_TIME_STAMP_EXCEPTION.toString());
		} catch(IllegalArgumentException iae){
			throw new DeviceException(ErrorCodeEnum.ANDROID_DEVICE_TIME_STAMP_EXCEPTION.toString());
		}
		return currentTime;
	}
	
	/**
	 * Gets the mobile number.
	 *
	 * @return the mobile number
	 */
	private String getMobileNumber() throws DeviceException {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String number = tm.getLine1Number();
		
		// Only null throws; an empty number string is returned.
		if(number!=null){
			return number;
		} else {
			throw new DeviceException(ErrorCodeEnum.ANDROID_DEVICE_MOBILE_NO_NOT_FOUND.toString());
		}
	}
/**
 * Counts as rooted if the Superuser APK exists or any of the "which su" commands starts.
 */
private static boolean isRooted() {
        
        // check if /system/app/Superuser.apk is present
        try {
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                return true;
            }
        } catch (Exception e1) {
            // ignore
        }
        
        // try executing commands
        return canExecuteCommand("/system/xbin/which su")
            || canExecuteCommand("/system/bin/which su") || canExecuteCommand("which su");
    }
 
	/**
	 * Success means that the command exited with 0, as "which su" does only when it finds su.
	 * Waiting for it also reaps the process.
	 */
	private static boolean canExecuteCommand(String command) {
    	boolean executedSuccesfully;
        try {
            executedSuccesfully = Runtime.getRuntime().exec(command).waitFor() == 0;
        } catch (Exception e) {
            executedSuccesfully = false;
        }
 
        return executedSuccesfully;
    }
}

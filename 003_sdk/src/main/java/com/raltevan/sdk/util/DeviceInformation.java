package com.raltevan.sdk.util;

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
 * This Class is to Get the Device Information From Android Mobile 
 *
 */
public class DeviceInformation{
	
    private Context context;

    /**
     * Parameterised Constructor that takes context as a parameter to get Device Information 
     * @param context
     */

    public DeviceInformation(Context context)
    {
        this.context = context;
    }

    /**
     * Returns the IMEI Number of the device
     * 
     * @return IMEI Number
     * @throws DeviceException 
     */

    public String getIMEINo() throws DeviceException
    {
        try
        {
            // A NullPointerException here or on the next line becomes a DeviceException. A null id
            // returned by the system is passed back as is.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imeiNo = tm.getDeviceId();
            
            return imeiNo;
        }
        catch(NullPointerException e)
        {
        	throw new DeviceException(ErrorCodeEnum.ANDROID_DEVICE_IMEI_NO_NOT_FOUND.toString());
        }
    }

    /**
     * Returns the SIM serial number
     * @return
     * @throws DeviceException 
     */

    public String getSIMSerialNo() throws DeviceException
    {
        try
        {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String simSerialNo = tm.getSimSerialNumber();
            return simSerialNo;
        }
        catch(NullPointerException e)
        {
        	throw new DeviceException(ErrorCodeEnum.ANDROID_DEVICE_SIM_NO_NOT_FOUND.toString());
        }
    }
    
    /**
     * This method is used to get SIM State of the Android Device.
     * @return
     * @throws DeviceException 
     */

    public String getSIMState() throws DeviceException
    {
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telMgr.getSimState();
        // This works as a check, not a getter. It throws for each state listed here, and any other
        // state, including ready, returns null.
        switch (simState) 
        {
        case TelephonyManager.SIM_STATE_ABSENT :
        	throw new DeviceException(ErrorCodeEnum.ANDROID_DEVICE_SIM_STATE_ABSENT.toString());
        case TelephonyManager.SIM_STATE_NETWORK_LOCKED :
        	throw new DeviceException(ErrorCodeEnum.ANDROID_DEVICE_SIM_STATE_NETWORK_LOCKED.toString());
        case TelephonyManager.SIM_STATE_PIN_REQUIRED :
        	throw new DeviceException(ErrorCodeEnum.ANDROID_DEVICE_SIM_STATE_PIN_REQUIRED.toString());
        case TelephonyManager.SIM_STATE_PUK_REQUIRED :
        	throw new DeviceException(ErrorCodeEnum.ANDROID_DEVICE_SIM_STATE_PUK_REQUIRED.toString());
        case TelephonyManager.SIM_STATE_UNKNOWN :
        	throw new DeviceException(ErrorCodeEnum.ANDROID_DEVICE_SIM_STATE_UNKNOWN.toString());	
        }
        return null;
    }
    
    /**
     * This method is used to get Android Id of the Android Device.
     * @return
     * @throws DeviceException
     */

    public String getAndroidId() throws DeviceException
    {
        String androidId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        if(androidId!=null)
        {
            return androidId;
        }
        else
        {
            throw new DeviceException(ErrorCodeEnum.ANDROID_DEVICE_ID_NOT_FOUND.toString());
        }
    }
    
    /**
     * This method is used to get the version no of the operating system
     * @return
     * @throws DeviceException 
     */

    public String getOSVersionNo() throws DeviceException
    {
        String OSVersionNo = Build.VERSION.RELEASE.toString();
        if(OSVersionNo!=null)
        {
            return OSVersionNo;
        }
        else
        {
            throw new DeviceException(ErrorCodeEnum.ANDROID_DEVICE_OS_VERSION_NOT_FOUND.toString());
        }
    }
    /**
     * This method is used to get the version name of the operating 
     * system on which the Application is running.
     * @return
     * @throws DeviceException
     */

    public String getOSVersionName() throws DeviceException
    {
        String versionName = null;

        // Reads every public constant of VERSION_CODES, looking for the one whose value equals the
        // running SDK level.
        Field[] fields = Build.VERSION_CODES.class.getFields();
        for (Field field : fields) 
        {
            String fieldName = field.getName();
            int fieldValue = -1;

            try 
            {
                // For a static field the object argument is ignored. Fields that are not ints
                // throw, and their value stays -1, so they never match.
                fieldValue = field.getInt(new Object());
            } 
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            } 
            catch (IllegalAccessException e) 
            {
                e.printStackTrace();
            } 
            catch (NullPointerException e) 
            {
                e.printStackTrace();
            } 
            catch (ExceptionInInitializerError e) 
            {
                e.printStackTrace();
            } 
            // getFields has no defined order. If several constants share this value, the one seen
            // last wins, so the name returned is not fixed.
            if (fieldValue == Build.VERSION.SDK_INT) 
            {
                versionName = fieldName;
            }
        }
        if(versionName!=null)
        {
            return versionName;
        }
        else
        {
            throw new DeviceException(ErrorCodeEnum.ANDROID_DEVICE_OS_NAME_NOT_FOUND.toString());
        }
    }

    /**
     * This method is used to get Date Time Stamp.
     * @return
     */

    public String getDateTimeStamp() throws DeviceException
    {
        try 
        {
            // Gives 14 characters, on the 24-hour clock. Uses the device's default time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmmss", Locale.ENGLISH);
            Date date = new Date();
            String dateVal = dateFormat.format(date);
            return dateVal;
        }
        catch (NullPointerException e) 
        {
        	throw new DeviceException(ErrorCodeEnum.ANDROID_DEVICE_TIME_STAMP_EXCEPTION.toString());
        } 
        catch (IllegalArgumentException e) 
        {
        	throw new DeviceException(ErrorCodeEnum.ANDROID_DEVICE_TIME_STAMP_EXCEPTION.toString());
        }
    }
    /*
     * Get Phone Number
     */
    public String getMyPhoneNumber() throws DeviceException
    {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String number = tm.getLine1Number();
        // Only null is rejected. An empty number is returned as is.
        if(number!=null)
        return number;
        else
        {
            throw new DeviceException(ErrorCodeEnum.ANDROID_DEVICE_MOBILE_NO_NOT_FOUND.toString());
        }
    }
    
    /**
     * This method is used to check the mobile is Rooted or Not
     * @return
     */
    
    public static boolean isRooted()
    {
		// Any exception from the file check is ignored, and the command checks still run.
		try{
			File f= new File("/system/app/Superuser.apk");
			if(f.exists()) {
				return true;
			}
		}catch(Exception e) {

		}
		// Tries the known su locations in turn and stops at the first command that finds su.
		return canExecuteCommand("/system/xbin/which su")
				|| canExecuteCommand("/system/bin/which su") || canExecuteCommand("which su");
	}

    /**
     * Returns whether the given command ran and succeeded
     * @param command
     * @return
     */
    
	private static boolean canExecuteCommand(String command) {
		boolean executedSuccesfully;
		try {
			// The command must exit with 0: "which su" does so only when it finds su. Waiting for
			// it also reaps the process.
			executedSuccesfully = Runtime.getRuntime().exec(command).waitFor() == 0;
		} catch (Exception e) {
			executedSuccesfully = false;
		}

		return executedSuccesfully;
	}
	
}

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
 * The Class DeviceInfo.
 */
public final class DeviceInfo
{

    /**
     * The context.
     */
    private Context context;

    /**
     * Instantiates a new device info.
     *
     * @param context the context
     */
    public DeviceInfo(Context context)
    {
        this.context = context;
    }

    /**
     * Gets the imei.
     *
     * @return the imei
     * @throws DeviceException the device exception
     */
    public final String getImei() throws DeviceException
    {
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The NullPointerException catch covers a missing telephony service. A
            // SecurityException from a missing phone-state permission is not caught.
            return telephonyManager.getDeviceId();
        }
        catch (NullPointerException e)
        {
            throw new DeviceException(ErrorCodeEnum.ANDROID_DEVICE_IMEI_NO_NOT_FOUND.toString());
        }
    }

    /**
     * Gets the sim serial number.
     *
     * @return the sim serial number
     * @throws DeviceException the device exception
     */
    public final String getSimSerialNumber() throws DeviceException
    {
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getSimSerialNumber();

        }
        catch (NullPointerException e)
        {
            throw new DeviceException(ErrorCodeEnum.ANDROID_DEVICE_SIM_NO_NOT_FOUND.toString());
        }
    }

    /**
     * Check sim state.
     *
     * @return the string
     * @throws DeviceException the device exception
     */
    private String checkSimState() throws DeviceException
    {

        TelephonyManager telMgr = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);

        // Only the five listed states throw. Ready and any other state fall through to return
        // null.
        int simState = telMgr.getSimState();
        switch (simState)
        {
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

            case TelephonyManager.SIM_STATE_READY:
                break;
        }
        return null;
    }

    /**
     * Gets the android id.
     *
     * @return the android id
     * @throws DeviceException the device exception
     */
    public final String getAndroidId() throws DeviceException
    {
        String androidId;
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (androidId != null)
            return androidId;
        else
            throw new DeviceException(ErrorCodeEnum.ANDROID_DEVICE_ID_NOT_FOUND.toString());
    }

    /**
     * Gets the os version.
     *
     * @return the os version
     * @throws DeviceException the device exception
     * Gets the OS Version number
     */
    public static String getOsVersion() throws DeviceException
    {
        String OSVersionNo = Build.VERSION.RELEASE.toString();
        if (OSVersionNo != null)
        {
            return OSVersionNo;
        }
        else
        {
            throw new DeviceException(ErrorCodeEnum.ANDROID_DEVICE_OS_VERSION_NOT_FOUND.toString());
        }
    }


    /**
     * Gets the os version name.
     *
     * @return the os version name
     * @throws DeviceException the device exception
     */
    public static String getOsVersionName() throws DeviceException
    {
        String versionName = null;
        // Scans the constant names in VERSION_CODES for one whose value equals SDK_INT. The loop
        // does not stop at a match, so when several names share a value, the last one in getFields
        // order wins. A field that cannot be read as an int leaves fieldValue at -1, which never
        // matches.
        Field[] fields = Build.VERSION_CODES.class.getFields();
        for (Field field : fields)
        {
            String fieldName = field.getName();
            int fieldValue = -1;

            try
            {
                // For a static field the instance argument is ignored, so any object works here.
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


            if (fieldValue == Build.VERSION.SDK_INT)
            {
                versionName = fieldName;
            }
        }
        if (versionName != null)
            return versionName;
        else
            throw new DeviceException(ErrorCodeEnum.ANDROID_DEVICE_OS_NAME_NOT_FOUND.toString());
    }

    /**
     * Gets the time stamp.
     *
     * @return the time stamp
     * @throws DeviceException the device exception
     */
    public static String getTimestamp() throws DeviceException
    {
        SimpleDateFormat s;
        try
        {
            // Day, month, four-digit year, then hour, minute and second: 14 digits in device local
            // time, on the 24-hour clock, so 15:04:05 formats as "150405".
            s = new SimpleDateFormat("ddMMyyyyHHmmss", Locale.ENGLISH);
            return s.format(new Date());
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

    /**
     * Gets the phone number.
     *
     * @return the phone number
     * @throws DeviceException the device exception
     */
    private String getPhoneNumber() throws DeviceException
    {
        String number;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only null counts as missing. An empty string is returned as is.
        number = tm.getLine1Number();
        if (number != null)
        {
            return number;
        }
        else
        {
            throw new DeviceException(ErrorCodeEnum.ANDROID_DEVICE_MOBILE_NO_NOT_FOUND.toString());
        }
    }


    /**
     * Checks if is rooted.
     *
     * @return true, if is rooted
     */
    private static boolean isRooted()
    {
        // Any exception from the file check is swallowed so that the command checks still run.
        try
        {
            File file = new File("/system/app/Superuser.apk");
            if (file.exists())
            {
                return true;
            }
        }
        catch (Exception ex)
        {

        }

        // Checks first for a superuser package file, then runs "which su" by two absolute paths
        // and then through the PATH, until one finds su.
        return canExecuteCommand("/system/xbin/which su")
                || canExecuteCommand("/system/bin/which su")
                || canExecuteCommand("which su");
    }

    /**
     * Can execute command.
     *
     * @param command the command
     * @return true, if successful
     */
    private static boolean canExecuteCommand(String command)
    {

        boolean executedSuccesfully;
        try
        {
            // The command must exit with 0: "which su" does so only when it finds su. Waiting for
            // it also reaps the process.
            executedSuccesfully = Runtime.getRuntime().exec(command).waitFor() == 0;
        }
        catch (Exception e)
        {
            executedSuccesfully = false;
        }

        return executedSuccesfully;
    }

}

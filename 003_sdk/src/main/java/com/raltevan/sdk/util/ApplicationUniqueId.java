package com.raltevan.sdk.util;

import android.content.Context;

import com.raltevan.sdk.enums.ErrorCodeEnum;
import com.raltevan.sdk.exception.DeviceException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Hands out one id per app install, kept in the file INSTALLATION in the app's private files
 * directory.
 */
public class ApplicationUniqueId
{
    /**
     * Cached for the life of the process, so the file is read at most once after a successful
     * call.
     */
    private static String appUniqueId = null;
    private static File appUniqueIdFile;
    private static final String INSTALLATION = "INSTALLATION";

    /**
     * This method is used to get unique id for the application
     * @param context
     * @return String
     * @throws DeviceException 
     */

    public synchronized static String id(Context context) throws DeviceException
    {
        // This path is rebuilt on every call, even when the cached id is returned.
        appUniqueIdFile = new File(context.getFilesDir(), INSTALLATION);
        // The method is synchronized, so two threads cannot both find the file missing and each
        // write a different UUID.
        if (appUniqueId == null)
        {
            try 
            { 
                // An existing file is reused, so the id stays the same across launches until the
                // file is removed.
                if (!appUniqueIdFile.exists())
                {
                    writeInstallationFile(appUniqueIdFile);
                }
                appUniqueId = readInstallationFile(appUniqueIdFile);
            } 
            catch (FileNotFoundException e)
            {
                // The file is deleted on any failure so the next call writes a fresh UUID instead
                // of rereading a partial file.
                appUniqueIdFile.delete();
                throw new DeviceException(ErrorCodeEnum.APPLICATION_UNIQUE_ID_FILE_NOT_FOUND_EXCEPTION.toString());
            } 
            catch (IOException e) 
            {
                appUniqueIdFile.delete();
                throw new DeviceException(ErrorCodeEnum.APPLICATION_UNIQUE_ID_IO_EXCEPTION.toString());
            }
            catch (NullPointerException e)
            {
                appUniqueIdFile.delete();
                throw new DeviceException(ErrorCodeEnum.APPLICATION_UNIQUE_ID_NULL_POINTER_EXCEPTION.toString());
            }
        }
        return appUniqueId;
    }

    /**
     * Reads the whole content of the installation file as the id
     * @param installationFile
     * @return
     * @throws FileNotFoundException
     * @throws IOException
     * @throws NullPointerException
     */

    private static String readInstallationFile(File installationFile) throws FileNotFoundException, IOException, NullPointerException
    {
        RandomAccessFile file = new RandomAccessFile(installationFile, "r");
        // The whole file becomes the id, so the length must fit in an int.
        byte[] bytes = new byte[(int) file.length()];
        file.readFully(bytes);
        file.close();
        // Decoded with the platform default charset. A UUID string is ASCII, so the text matches
        // what was written.
        return new String(bytes);
    }

    /**
     * Writes a new random UUID into the installation file
     * @param installation
     * @throws FileNotFoundException
     * @throws IOException
     * @throws NullPointerException
     */

    private static void writeInstallationFile(File installation) throws FileNotFoundException, IOException, NullPointerException 
    {
        FileOutputStream out = new FileOutputStream(installation);
        // A 36-character string, for example "xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx".
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

}

/*
 * Gives the app installation a stable random identifier. The first call creates a UUID file in the
 * app's files directory if none exists, reads it back and keeps it in a static cache, which later
 * calls return without touching the file. The method is synchronized, so concurrent first calls
 * can't both create and read the file. Any read or write failure deletes the file, so the next
 * call writes a fresh UUID.
 */
package unnamed;

import android.content.Context;

import com.raltevan.sdk.enums.ErrorCodeEnum;
import com.raltevan.sdk.exception.DeviceException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public final class InstallationId
{
    /**
     * Null until the first successful read, and shared by all callers whatever Context they pass.
     */
    private static String cachedId = null;
    private static File idFile;

    private final static String fileName = "INSTALLATION";

    public synchronized static String getInstallationId(Context context) throws DeviceException
    {
        idFile = new File(context.getFilesDir(), fileName);

        if (cachedId == null)
        {
            try
            {

                if (!idFile.exists())
                {
                    writeNewId(idFile);
                }

                // The value is read from the file even right after writing it, so a new file and
                // an existing one take the same path.
                cachedId = readIdFile(idFile);
            }
            catch (FileNotFoundException e)
            {
                idFile.delete();
                throw new DeviceException(ErrorCodeEnum.APPLICATION_UNIQUE_ID_FILE_NOT_FOUND_EXCEPTION.toString());
            }
            catch (IOException e)
            {
                idFile.delete();
                throw new DeviceException(ErrorCodeEnum.APPLICATION_UNIQUE_ID_IO_EXCEPTION.toString());
            }
            catch (NullPointerException e)
            {
                idFile.delete();
                throw new DeviceException(ErrorCodeEnum.APPLICATION_UNIQUE_ID_NULL_POINTER_EXCEPTION.toString());
            }
        }

        return cachedId;
    }

    private static String readIdFile(File file)throws FileNotFoundException, IOException, NullPointerException
    {
        // The file is closed on every path, a failed read included.
        try (RandomAccessFile readHandle = new RandomAccessFile(file, "r")) {
            // Reads the whole file; a freshly written UUID string is 36 bytes.
            byte[] newData = new byte[(int) readHandle.length()];
            readHandle.readFully(newData);

            return new String(newData);
        }
    }

    private static void writeNewId(File installation)throws FileNotFoundException, IOException, NullPointerException
    {
        // The stream is closed on every path, a failed write included.
        try (FileOutputStream out = new FileOutputStream(installation)) {
            String id = UUID.randomUUID().toString();
            out.write(id.getBytes());
        }
    }
}

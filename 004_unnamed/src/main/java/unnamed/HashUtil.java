/*
 * Computes the SHA-512 digest of a string and returns it as hex text through ISOUtil.hexString.
 * The two failure cases become DeviceException carrying an ErrorCodeEnum name.
 */
package unnamed;

import com.raltevan.sdk.enums.ErrorCodeEnum;
import com.raltevan.sdk.exception.DeviceException;
import com.raltevan.sdk.miura.emv.tlv.ISOUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtil {

    public static String hashSha512(String data) throws DeviceException {
        byte[] byteData;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            // getBytes uses the platform's default charset, so the same text gives the same hash
            // only where that charset matches.
            md.update(data.getBytes());
            byteData = md.digest();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            throw new DeviceException(ErrorCodeEnum.SHAH_512_HASH_NULL_POINTER_EXCEPTION.toString());
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
            throw new DeviceException(ErrorCodeEnum.SHAH_512_HASH_NO_SUCH_ALGORITHM_EXCEPTION.toString());
        }
        // The 64-byte digest is returned as hex text.
        return ISOUtil.hexString(byteData);
    }
}

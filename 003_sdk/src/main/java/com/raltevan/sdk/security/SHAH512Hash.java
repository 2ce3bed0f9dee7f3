/*
 * Turns a text into the upper-case hex of its SHA-512 digest, 128 characters for the 64-byte hash.
 * It maps the two failures it expects onto DeviceException with an ErrorCodeEnum message.
 */
package com.raltevan.sdk.security;

import com.raltevan.sdk.enums.ErrorCodeEnum;
import com.raltevan.sdk.exception.DeviceException;
import com.raltevan.sdk.miura.emv.tlv.ISOUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SHAH512Hash {
	/**
	 * Returns the hex form of the SHA-512 digest of the string's bytes in the platform default
	 * charset. A null input surfaces as DeviceException rather than NullPointerException.
	 */
	public static String getSHAEncryptedString(String text) throws DeviceException {

		byte[] hashedByteArr = null;
		String hashedHexStr = null;
		try {
			// A new MessageDigest per call, so concurrent callers share no digest state.
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-512");
			messageDigest.update(text.getBytes());
			hashedByteArr = messageDigest.digest();

		} 
		catch (NullPointerException nullPointerException) {
			nullPointerException.printStackTrace();
			throw new DeviceException(ErrorCodeEnum.SHAH_512_HASH_NULL_POINTER_EXCEPTION.toString());
		}catch (NoSuchAlgorithmException noSuchAlgorithmException) {
			noSuchAlgorithmException.printStackTrace();
			throw new DeviceException(ErrorCodeEnum.SHAH_512_HASH_NO_SUCH_ALGORITHM_EXCEPTION.toString());
		}
		// Reached only when the digest succeeded, so hashedByteArr is never null here.
		hashedHexStr = ISOUtil.hexString(hashedByteArr);

		return hashedHexStr;
	}
}

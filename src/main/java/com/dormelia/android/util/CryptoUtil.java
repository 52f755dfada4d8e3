package com.dormelia.android.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests as lowercase hex of the UTF-8 bytes.
 */
public class CryptoUtil {

	/**
	 * A null (a preference that was never saved) is hashed as the empty string.
	 */
	public static String md5(String str) {
		// MD5 and SHA1 give the same result for null and for "", e.g. md5(null) equals md5("").
		return digest("MD5", str);
	}

	public static String SHA1(String str) {
		return digest("SHA-1", str);
	}

	private static String digest(String algorithm, String str) {
		if (str == null) {
			str = "";
		}
		try {
			byte[] hash = MessageDigest.getInstance(algorithm).digest(str.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				// High nibble first. Masking with 0xf drops the sign bits of a negative byte, so
				// every byte gives exactly two lowercase digits, e.g. (byte) 0xA5 gives "a5".
				hex.append(Character.forDigit((b >> 4) & 0xf, 16));
				hex.append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, SHA-1 and UTF-8, so neither catch is expected
			// to run. They are rethrown unchecked so callers need no try.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}

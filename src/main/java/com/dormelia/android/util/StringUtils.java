package com.dormelia.android.util;

public class StringUtils {

	/**
	 * True for null and for the empty string.
	 */
	public static boolean isEmpty(String str) {
		// Whitespace-only text such as " " is not empty.
		return str == null || str.length() == 0;
	}
}

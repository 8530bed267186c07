package com.peldedex.jsign.util;

/**
 * String helpers.
 */
public class StringUtils {

	/**
	 * True for null and for the empty string.
	 */
	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}
}

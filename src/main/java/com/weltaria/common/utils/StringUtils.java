package com.weltaria.common.utils;

public class StringUtils {

	public static String toStr(Object o) {
		return o == null ? "" : o.toString();
	}

	public static String asString(Object o) {
		return o == null ? null : o.toString();
	}

	/**
	 * 0 for null or empty text; other text that is not a number throws NumberFormatException.
	 */
	public static int toInt(Object o) {
		String s = toStr(o).trim();
		return s.length() == 0 ? 0 : Integer.parseInt(s);
	}

	public static long toLong(String s) {
		s = toStr(s).trim();
		return s.length() == 0 ? 0 : Long.parseLong(s);
	}

	public static long toLong(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Throws NumberFormatException for text that is not a number, the empty text included.
	 */
	public static double toDouble(String s) {
		return Double.parseDouble(s.trim());
	}
}

/*
 * Formats millisecond times and dates with fixed patterns in the China locale, and shortens full
 * timestamp strings for display. A new SimpleDateFormat is built on every call, so no formatter is
 * shared between threads.
 */
package com.minonix.iportal.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	private static final String FULL = "yyyy-MM-dd HH:mm:ss";

	/** 两个毫秒时间相差不到 seconds 秒 */
	public static boolean isInSeconds(long from, long to, int seconds) {
		// Multiplying by 1000L makes the product a long, so large second counts do not overflow
		// int; the order of from and to does not matter.
		return Math.abs(to - from) < seconds * 1000L;
	}

	public static String convertDateToString(Date date) {
		return format(FULL, date);
	}

	/** 把 convertDateToString 的结果显示为 "MM-dd HH:mm", 不能解析时原样返回 */
	public static String getDateStr(String dateStr) {
		try {
			// The full yyyy-MM-dd HH:mm:ss form loses its year and seconds.
			return format("MM-dd HH:mm", new SimpleDateFormat(FULL, Locale.CHINA).parse(dateStr));
		} catch (ParseException e) {
			return dateStr;
		}
	}

	public static String getDateSimpleStr(long time) {
		return format("yyyy-MM-dd", new Date(time));
	}

	public static String getDateMinuteStr(long time) {
		return format("HH:mm", new Date(time));
	}

	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}
}

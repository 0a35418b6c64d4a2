/*
 * Formats dates and durations for display, using the locale and texts from ResourceBundleUtil. The
 * date format is built once when the class loads, so a later locale change does not reach it,
 * while the duration unit words are looked up on each call.
 */
package com.velnoren.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DisplayUtil {
	
	private static final char DEGREE = '\u00b0';
	private static final char CENTIGRADE = 'C';
	private static final char FAHRENHEIT = 'F';
	
	public static final String PRECISION = "%.1f";
	
	public static final String DEGREES_CENTIGRADE = DEGREE + String.valueOf(CENTIGRADE);
	public static final String DEGREES_FAHRENHEIT = DEGREE + String.valueOf(FAHRENHEIT);
	
	/**
	 * 12-hour clock with an AM/PM marker, in the locale that was current when the class loaded.
	 */
	private static final DateFormat requiredFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm a", ResourceBundleUtil.getDefaultLocale());
	
	// never used
	private DisplayUtil() {
		
	}
	
	public static String convertToFormattedDate(Date input) {
		return requiredFormat.format(input);
	}
	
	public static String convertToFormattedDate(long ms) {
		return convertToFormattedDate(new Date(ms));
	}
	
	public static String buildDurationMessage(long ms) {
		return(buildMessageFromMs(ms));
	}
	
	/**
	 * Example: 90,061,000 ms is 1 day, 1 hour and 1 minute, so each unit gets its singular word; 0
	 * ms gives zeros with plural words.
	 */
	private static String buildMessageFromMs(long ms) {
		long diffDays = getDaysFromMs(ms);
		long diffHours = getHoursFromMs(ms);
		long diffMinutes = getMinutesFromMs(ms);
		
		StringBuilder result = new StringBuilder();
		result.append(diffDays).append(' ');
		if (diffDays == 1) {
			result.append(ResourceBundleUtil.getValue("day"));
		} else {
			result.append(ResourceBundleUtil.getValue("days"));
		}
		result.append(' ').append(diffHours).append(' ');
		if (diffHours == 1) {
			result.append(ResourceBundleUtil.getValue("hour"));
		} else {
			result.append(ResourceBundleUtil.getValue("hours"));
		}
		result.append(' ').append(diffMinutes).append(' ');
		if (diffMinutes == 1) {
			result.append(ResourceBundleUtil.getValue("minute"));
		} else {
			result.append(ResourceBundleUtil.getValue("minutes"));
		}
		
		return(result.toString());
	}
	
	private static long getDaysFromMs(long input) {
		return(input / 86400000L);
	}
	
	private static long getHoursFromMs(long input) {
		// Wraps at 24 because whole days are counted separately.
		return((input / 3600000L) % 24);
	}
	
	private static long getMinutesFromMs(long input) {
		// Minutes are the remainder within the current hour and seconds are dropped, so 59,999 ms
		// shows 0 minutes.
		return((input % 3600000L)/60000L);
	}
}

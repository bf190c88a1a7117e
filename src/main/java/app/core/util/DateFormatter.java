/*
 * Formats dates and durations for display. Each Date formatter builds a new java.text.DateFormat
 * in the device locale per call, so no instance is shared between threads, sets it to the given
 * zone or the device's, and formats. isSameDay compares calendar days in the device's default
 * zone.
 */
package app.core.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter {

	/**
	 * Both dates are read in the device's default time zone, not any zone passed to the
	 * formatters.
	 */
	public static boolean isSameDay(Date first, Date second) {
		Calendar a = Calendar.getInstance();
		a.setTime(first);
		Calendar b = Calendar.getInstance();
		b.setTime(second);
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	public static String formatTime(Context context, Date date, TimeZone timeZone) {
		return format(DateFormat.getTimeInstance(DateFormat.SHORT), date, timeZone);
	}

	public static String formatDate(Context context, Date date, TimeZone timeZone) {
		return format(DateFormat.getDateInstance(DateFormat.MEDIUM), date, timeZone);
	}

	/**
	 * Date and time; a null time zone means the device's.
	 */
	public static String format(Context context, Date date, TimeZone timeZone) {
		return format(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT), date, timeZone);
	}

	private static String format(DateFormat format, Date date, TimeZone timeZone) {
		format.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
		return format.format(date);
	}

	/**
	 * A duration in milliseconds as m:ss, or h:mm:ss from an hour up.
	 */
	public static String formatDuration(long millis) {
		// Sub-second remainders are truncated: 3,725,999 ms is 3725 s, one hour, so "1:02:05";
		// 65,000 ms gives "1:05".
		long seconds = millis / 1000;
		long hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds % 3600) / 60, seconds % 60);
		}
		// Below an hour the minutes run up to 59, as in "59:59".
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}

/*
 * Converts between the stored text form yyyy-MM-dd HH:mm, a Date, and a short display form, using
 * a new SimpleDateFormat on each call in the default locale and time zone.
 */
package com.torbevio.blog.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {

	/**
	 * Returns an empty string when the text does not match the stored pattern.
	 */
	public static String getFormattedDate(String date) {
		String value = "";
		SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		SimpleDateFormat oFormat = new SimpleDateFormat("EEE, MMM d, yy");
		try {
			value = oFormat.format(sFormat.parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Returns null when parsing fails; parse reads from the start, so text after a matching prefix
	 * is ignored.
	 */
	public static Date getDate(String date) {
		Date value = null;
		SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			value = sFormat.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return value;
	}

	public static String getCurrentDateString() {
		SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date date = new Date();
		return sFormat.format(date);
	}
}

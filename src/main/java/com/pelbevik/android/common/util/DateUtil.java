package com.pelbevik.android.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	public static String dateFormat;
	
	public DateUtil() {
	}
	
	/**
	 * Return a Date instance from a date String to a specific Date Format.
	 * @param dateString - the date text.
	 * @return a Date instance. If it can't parse the date, it returns null.
	 */
	public static Date dateFromString(String dateString) {
		// The pattern comes from the static dateFormat field, so it must be set before this is
		// called; each call builds its own formatter.
		SimpleDateFormat dateFormat = new SimpleDateFormat(DateUtil.dateFormat);
		Date date = null;
		try {	
			date = dateFormat.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
}

/*
 * Converts between "dd/MM/yyyy" display strings in the default locale and "yyyy-MM-dd" ISO
 * strings. It also builds ISO strings for the start and end of the current month and of the
 * current or previous year, read from the device clock. Parse failures yield null or "" instead of
 * exceptions. Each method builds its own SimpleDateFormat, because that class is not thread-safe.
 */
package com.soltavia.apiarybook.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils2 {

	/**
	 * A null argument throws NullPointerException at equals; "" or text that does not parse
	 * returns null. Parsing is lenient by default, so a day of 32 rolls over into the next month
	 * instead of failing.
	 */
	public static Date parseDate(String date){
		Date receivedDate = null;
		if(!date.equals("")) {
			SimpleDateFormat format1 = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

			try {
				receivedDate = format1.parse(date);
			} catch (ParseException e) {}
		}

		return receivedDate;
	}

	/**
	 * Turns ISO text into display order; empty or unparsable text returns "". Only ParseException
	 * is caught, so null input throws NullPointerException from parse.
	 */
	public static String toDisplayDate(String date) {
		SimpleDateFormat format1 = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
		SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		String tmp = "";

		try {
			Date receivedDate = format2.parse(date);
			tmp = format1.format(receivedDate);

		} catch (ParseException e) {}

		return tmp;
	}

	/**
	 * A null date makes format throw, which is caught, so the result is null.
	 */
	public static String formatDisplayDate(Date date) {
		SimpleDateFormat format1 = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
		String displayDate = null;

		try {
			displayDate = format1.format(date);
		} catch (Exception e) { }

		return displayDate;
	}

	public static String getTodayIso() {
		// Locale.US keeps the digits ASCII whatever the device locale is.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		return sdf.format(Calendar.getInstance().getTime());
	}

	public static String getFirstDayOfMonth() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Calendar c  = Calendar.getInstance();
		// Only the day changes; the time of day stays, but just the date part is formatted.
		c.set(Calendar.DAY_OF_MONTH, 1);
		return sdf.format(c.getTime());
	}

	public static String getFirstDayOfPreviousYear() {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat formattedDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		// The year moves back first, and month and day are then pinned, which gives the first day
		// of January of the previous year.
		c.add(Calendar.YEAR, -1);
		c.set(Calendar.MONTH, Calendar.JANUARY);
		c.set(Calendar.DAY_OF_MONTH, 1);

		return formattedDate.format(c.getTime());
	}

	public static String getFirstDayOfYear() {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat formattedDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		c.set(Calendar.MONTH, Calendar.JANUARY);
		c.set(Calendar.DAY_OF_MONTH, 1);

		return formattedDate.format(c.getTime());
	}

	public static String getEndOfMonth() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Calendar c  = Calendar.getInstance();
		// getActualMaximum follows the month's real length: 28 or 29 for February, 30 or 31 for
		// the other months.
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));

		return sdf.format(c.getTime());
	}

	public static String getLastDayOfPreviousYear() {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat formattedDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		c.add(Calendar.YEAR, -1);
		c.set(Calendar.MONTH, Calendar.DECEMBER);
		// December always has 31 days, so a fixed 31 is always valid here.
		c.set(Calendar.DAY_OF_MONTH, 31);

		return formattedDate.format(c.getTime());
	}

	public static String getLastDayOfYear() {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat formattedDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		c.set(Calendar.MONTH, Calendar.DECEMBER);
		c.set(Calendar.DAY_OF_MONTH, 31);

		return formattedDate.format(c.getTime());
	}
}

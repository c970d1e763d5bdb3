/*
 * Computes day-boundary instants for date ranges, optionally relative to a named time zone, and
 * reads the weekday and hour of a stored date. getStartDate and getEndDate give the first and last
 * instant of a range that ends today, and getYesterday gives an instant one day back. getDay and
 * getHour remove the local zone offset before reading calendar fields. The calendar methods each
 * build a fresh GregorianCalendar in the device zone, so results depend on the current clock and
 * default zone.
 */
package com.selvavex.android;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateHelper {

	static final SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");

	/**
	 * Returns 00:00:01 on the day days-1 days before today, in the device zone, shifted by the
	 * chosen offset; a days value below 1 becomes 730. For example, days = 7 moves back 6 days, so
	 * the range covers 7 calendar days including today.
	 */
	public static final Date getStartDate(int days, String tzString) {

		if (days < 1) {
			days = 730;
		}

		// start date is today 00:00 minus "days"
		Date endDate = DateHelper.getEndDate(tzString); // end date
																	// is next
																	// day 00:00
																	// minus 1
																	// second

		GregorianCalendar gcT = new GregorianCalendar();
		TimeZone tz = gcT.getTimeZone();

		long tzOffset = 0;
		if (tzString != null) {
			try {
				tzOffset = TimeZone.getTimeZone(tzString).getRawOffset();
			} catch (Exception e) {

			}

		} else {
			// Without a zone name the local offset in effect now is used; with a name only the raw
			// offset is used.
			tzOffset = tz.getOffset(gcT.getTimeInMillis());
		}

		gcT.set(Calendar.HOUR_OF_DAY, 0);
		gcT.set(Calendar.MINUTE, 0);
		gcT.set(Calendar.SECOND, 1);
		// Calendars are lenient by default, so a day-of-year below 1 rolls into the previous year
		// instead of failing.
		gcT.set(Calendar.DAY_OF_YEAR, gcT.get(gcT.DAY_OF_YEAR) - (days == 0 ? 1826 : days - 1));
		return new Date(gcT.getTimeInMillis() + tzOffset);
	}

	/**
	 * Returns 23:59:59 today in the named zone, or in the device zone when no name is given, then
	 * moves it by the device offset minus the named offset. For example, a device at +1h and a
	 * zone at -5h adds 6 hours. With a null name, the device offset itself is added.
	 */
	public static final Date getEndDate(String tzString) {
		GregorianCalendar gc = new GregorianCalendar();
		TimeZone timezone = gc.getTimeZone();
		int tzOffset1 = 0;
		int tzOffset2 = 0;
		if (tzString != null) {
			try {
				tzOffset1 = timezone.getOffset(gc.getTimeInMillis());
				timezone = TimeZone.getTimeZone(tzString);
				tzOffset2 = timezone.getOffset(gc.getTimeInMillis());
				gc.setTimeZone(timezone);
			} catch (Exception e) {
			}

		} else {
			tzOffset1 = timezone.getOffset(gc.getTimeInMillis());
		}

		gc.set(Calendar.HOUR_OF_DAY, 23);
		gc.set(Calendar.MINUTE, 59);
		gc.set(Calendar.SECOND, 59);
		gc.add(Calendar.MILLISECOND, tzOffset1 - tzOffset2);
		return gc.getTime();
	}

	/**
	 * Takes the current instant, moves it back 24 hours, and adds the device-minus-zone offset
	 * difference in the same way as getEndDate.
	 */
	public static final Date getYesterday(String tzString) {
		GregorianCalendar gc = new GregorianCalendar();
		TimeZone timezone = gc.getTimeZone();
		int tzOffset1 = 0;
		int tzOffset2 = 0;
		if (tzString != null) {
			try {
				tzOffset1 = timezone.getOffset(gc.getTimeInMillis());
				timezone = TimeZone.getTimeZone(tzString);
				tzOffset2 = timezone.getOffset(gc.getTimeInMillis());
				gc.setTimeZone(timezone);
			} catch (Exception e) {
			}

		} else {
			tzOffset1 = timezone.getOffset(gc.getTimeInMillis());
		}

		gc.add(Calendar.MILLISECOND, tzOffset1 - tzOffset2 - (24 * 60 * 60 * 1000));
		return new Date(gc.getTimeInMillis());
	}

	public static final String getTzString(int currentUserId) {
		return null;
	}

	/**
	 * Reads the weekday after subtracting the local offset and maps Sunday to 0 through Saturday
	 * to 6; for example, Calendar.MONDAY (2) gives 1.
	 */
	public static final int getDay(Date d) {
		GregorianCalendar gc = new GregorianCalendar();
		TimeZone timezone = gc.getTimeZone();
		int tzOffset1 = 0;
		// The offset in effect at the wall-clock time that d holds
		tzOffset1 = timezone.getOffset(d.getTime() - timezone.getRawOffset());
		gc.setTimeInMillis(d.getTime() - tzOffset1);
		return gc.get(Calendar.DAY_OF_WEEK) == 0 ? 6 : gc.get(Calendar.DAY_OF_WEEK) - 1;
	}

	/**
	 * Removes the offset in the same way as getDay, then returns an hour from 0 to 23.
	 */
	public static final int getHour(Date d) {
		GregorianCalendar gc = new GregorianCalendar();
		TimeZone timezone = gc.getTimeZone();
		int tzOffset1 = 0;
		tzOffset1 = timezone.getOffset(d.getTime() - timezone.getRawOffset());
		gc.setTimeInMillis(d.getTime() - tzOffset1);
		return gc.get(Calendar.HOUR_OF_DAY);
	}

}

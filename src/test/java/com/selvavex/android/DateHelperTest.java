package com.selvavex.android;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Logs store their wall-clock time as if it were UTC; the statistics queries bound that time with
 * getStartDate(days, null) and getEndDate(null), and LogEntry files each log under getDay/getHour.
 */
public class DateHelperTest {

	private static final String ZONE = "Asia/Tokyo"; // UTC+9, no daylight saving
	private TimeZone saved;

	@Before
	public void useZone() {
		saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone(ZONE));
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(saved);
	}

	/** Seconds since the epoch of the given local date at 00:00, read as UTC. */
	private static long wallSeconds(LocalDate day) {
		return day.atStartOfDay().toEpochSecond(ZoneOffset.UTC);
	}

	private static long seconds(Date d) {
		return Math.floorDiv(d.getTime(), 1000L);
	}

	@Test
	public void rangeRunsFromTheFirstOfTheDaysToTheEndOfToday() {
		LocalDate today = LocalDate.now(ZoneId.of(ZONE));

		assertEquals(wallSeconds(today.minusDays(6)) + 1, seconds(DateHelper.getStartDate(7, null)));
		assertEquals(wallSeconds(today) + 1, seconds(DateHelper.getStartDate(1, null)));
		assertEquals(wallSeconds(today.plusDays(1)) - 1, seconds(DateHelper.getEndDate(null)));
	}

	@Test
	public void noDaysFallsBackToTwoYears() {
		LocalDate today = LocalDate.now(ZoneId.of(ZONE));

		assertEquals(wallSeconds(today.minusDays(729)) + 1, seconds(DateHelper.getStartDate(0, null)));
	}

	@Test
	public void dayRunsFromSundayAndHourIsTheWallClockHour() {
		// 2024-03-03 was a Sunday, 2024-03-09 a Saturday
		Date sundayMorning = new Date((wallSeconds(LocalDate.of(2024, 3, 3)) + 10 * 3600 + 30 * 60) * 1000L);
		Date saturdayNight = new Date((wallSeconds(LocalDate.of(2024, 3, 9)) + 23 * 3600 + 15 * 60) * 1000L);

		assertEquals(0, DateHelper.getDay(sundayMorning));
		assertEquals(10, DateHelper.getHour(sundayMorning));
		assertEquals(6, DateHelper.getDay(saturdayNight));
		assertEquals(23, DateHelper.getHour(saturdayNight));
	}

	@Test
	public void inWinterAZoneWithDaylightSavingCountsNoSavings() {
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		// 2024-01-14 was a Sunday, in New York's standard time
		Date sundayAfterMidnight = new Date((wallSeconds(LocalDate.of(2024, 1, 14)) + 30 * 60) * 1000L);

		assertEquals(0, DateHelper.getDay(sundayAfterMidnight));
		assertEquals(0, DateHelper.getHour(sundayAfterMidnight));
	}
}

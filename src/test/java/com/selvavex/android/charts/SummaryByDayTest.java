/*
 * Robolectric tests of the per-weekday statistics. Glucose logs are inserted through the content
 * resolver and summarised for user 7, and each weekday's average, minimum, maximum and standard
 * deviation are checked. The default time zone is set to UTC before each test and restored after,
 * so the logs' UTC times and the LocalDate arithmetic name the same weekdays.
 */
package com.selvavex.android.charts;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.selvavex.android.dao.SelvavexContentProvider;
import com.selvavex.android.dao.SelvavexContract;
import com.selvavex.android.dao.logs.LogEntry;
import com.selvavex.android.util.SelvavexUtilities;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SummaryByDayTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private TimeZone saved;

	@Before
	public void logInInUtc() {
		saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// Stores an access token and a profile for user 7, the user whose logs addGlucose inserts
		// and getByDaySummary reads.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("access_token", "t").commit();
		Map<String, Object> profile = new HashMap<>();
		profile.put("USER_ID", 7);
		SelvavexUtilities.saveProfile(context, profile);
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(saved);
	}

	/** Adds an in-range glucose log at 10:00 on the day, as AddLogActivity saves one. */
	private void addGlucose(LocalDate day, float value) {
		LogEntry e = new LogEntry();
		e.setUserID(7);
		e.setDeviceType(4);
		e.setReadingType(1);
		e.setRange(2);
		e.setDate(new Date(day.atTime(10, 0).toInstant(ZoneOffset.UTC).toEpochMilli()));
		e.setMeasurement(0, value);
		context.getContentResolver().insert(SelvavexContract.Logs.URI, e.toContentValues());
	}

	private static int weekday(LocalDate day) {
		// getValue runs from Monday 1 to Sunday 7, so the remainder maps Sunday to 0 and leaves
		// Monday to Saturday as 1 to 6.
		return day.getDayOfWeek().getValue() % 7; // Sunday 0 to Saturday 6
	}

	@Test
	public void statisticsTableGetsRoundedFiguresPerWeekday() {
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		LocalDate yesterday = today.minusDays(1);
		addGlucose(today, 100);
		addGlucose(today, 101);
		addGlucose(today, 101);
		addGlucose(yesterday, 150);

		SummaryByDay sbd = SelvavexContentProvider.getByDaySummary(7, context);

		SummaryByDay.DayData t = sbd.getDataForDay(weekday(today));
		// Today's 100, 101 and 101 average 302 / 3 = 100.666..., expected rounded to one decimal,
		// and their population standard deviation is sqrt(2 / 9) = 0.471..., expected as 0.5.
		assertEquals(100.7f, t.getAvg(), 0f); // 100.666...
		assertEquals(100, t.getMin());
		assertEquals(101, t.getMax());
		assertEquals(0.5f, t.getStdDev(), 0f); // 0.471...
		SummaryByDay.DayData y = sbd.getDataForDay(weekday(yesterday));
		assertEquals(150f, y.getAvg(), 0f);
		assertEquals(0f, y.getStdDev(), 0f);
		// Tomorrow's weekday has no logs, so its figures stay at zero.
		assertEquals(0f, sbd.getDataForDay(weekday(today.plusDays(1))).getAvg(), 0f);
	}

	@Test
	public void aDayOutsideTheWeekIsIgnored() {
		SummaryByDay sbd = new SummaryByDay();
		sbd.setDataForDay(7, 120f, 100, 140, 3f);
		sbd.setDataForDay(-1, 120f, 100, 140, 3f);

		for (int i = 0; i < 7; i++) {
			assertEquals(0f, sbd.getDataForDay(i).getAvg(), 0f);
			assertEquals(0, sbd.getDataForDay(i).getMax());
		}
	}
}

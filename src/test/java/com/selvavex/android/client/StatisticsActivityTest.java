/*
 * Checks the statistics screen's numbers and charts for signed-in user 7 with known glucose
 * readings. open stores the profile, with or without uses_mmol, and inserts six readings through
 * addReading: four glucose readings count, while an error reading and a weight reading are left
 * out. The tests then read the text views, the first series of each of the three charts and
 * today's column of the weekday table, whose cells cell finds by resource name. Changing the day
 * range, recreating the activity, a sync-end broadcast and a user with no readings each rebuild
 * the same views.
 */
package com.selvavex.android.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.selvavex.android.dao.SelvavexContract;
import com.selvavex.android.dao.logs.LogEntry;
import com.selvavex.android.util.SelvavexUtilities;
import com.soldario.aiCharts.Base.ChartPointCollection;
import com.soldario.aiCharts.ChartView;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StatisticsActivityTest {

	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus 1, since Sunday is 1.
	 */
	private static final String[] DAYS = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * A signed-in user (uses_mmol null: not in the profile) with four glucose readings in range,
	 * one error reading and one weight; the screen opened on them.
	 */
	private ActivityController<StatisticsActivity_> open(String mmol) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("access_token", "t").commit();
		Map<String, Object> profile = new HashMap<>();
		profile.put("USER_ID", 7);
		if (mmol != null) {
			profile.put("uses_mmol", mmol);
		}
		SelvavexUtilities.saveProfile(context, profile);
		// Today at 8:00 (100 and 140), today at 20:00 (250) and ten days ago at 9:00 (60); the
		// last two arguments are range and tag, e.g. range 1 and tag 1 for both 8:00 readings.
		addReading(1, 0, 8, 100, 1, 1);
		addReading(1, 0, 8, 140, 1, 1);
		addReading(1, 0, 20, 250, 2, 6);
		addReading(1, 10, 9, 60, 0, 7);
		addReading(1, 0, 9, 700, 5, 1);	// error high: left out
		addReading(2, 0, 9, 180, 1, 1);	// weight: left out
		ActivityController<StatisticsActivity_> controller = Robolectric.buildActivity(StatisticsActivity_.class).setup();
		// Lets work posted during setup fill the views before the tests read them.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Stores a reading as AddLogActivity does: local wall-clock time kept as if it were UTC. */
	private void addReading(int type, int daysAgo, int hour, float value, int range, int tag) {
		GregorianCalendar gc = new GregorianCalendar();
		// Days are counted back from now, so daysAgo 10 lies inside the default 14 days but
		// outside a 1-day range.
		gc.add(Calendar.DAY_OF_YEAR, -daysAgo);
		gc.set(Calendar.HOUR_OF_DAY, hour);
		gc.set(Calendar.MINUTE, 0);
		long local = gc.getTimeInMillis();
		LogEntry e = new LogEntry();
		e.setUserID(7);
		e.setReadingType(type);
		e.setRange(range);
		e.setTag(tag);
		e.setMeasurement(value);
		// Adds the zone's offset at that instant: 8:00 local in a UTC−5 zone is 13:00 UTC, and
		// adding −5 hours stores 08:00 UTC, the wall-clock time.
		e.setDate(new Date(local + TimeZone.getDefault().getOffset(local)));
		context.getContentResolver().insert(SelvavexContract.Logs.URI, e.toContentValues());
	}

	private static String text(StatisticsActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String cell(StatisticsActivity activity, String column) {
		// Today's weekday picks the column; on a Tuesday the ids looked up are AvgTue, MaxTue and
		// so on.
		String day = DAYS[new GregorianCalendar().get(Calendar.DAY_OF_WEEK) - 1];
		int id = activity.getResources().getIdentifier(column + day, "id", activity.getPackageName());
		return text(activity, id);
	}

	private static ChartPointCollection points(StatisticsActivity activity, int chartId) {
		return ((ChartView) activity.findViewById(chartId)).getSeries().get(0).getPoints();
	}

	@Test
	public void showsStatisticsOfTheChosenDayRange() {
		StatisticsActivity activity = open(null).get();

		// 14 days by default
		assertEquals("Avg BG: 138", text(activity, R.id.averageBG));
		assertEquals("High BG: 250", text(activity, R.id.highestBG));
		assertEquals("Low BG: 60", text(activity, R.id.lowestBG));
		ChartPointCollection pie = points(activity, R.id.chart3View);
		// Pie point i is the percent of readings in range i: ranges 1, 1, 2 and 0 give 25 for
		// range 0, 50 for range 1, 25 for range 2 and 0 for range 3.
		assertEquals(4, pie.size());
		assertEquals(25, pie.get(0).getY(0), 0.01);
		assertEquals(50, pie.get(1).getY(0), 0.01);
		assertEquals(25, pie.get(2).getY(0), 0.01);
		assertEquals(0, pie.get(3).getY(0), 0.01);
		ChartPointCollection byHour = points(activity, R.id.chart1View);
		// One point per hour: hour 8 averages 100 and 140 to 120, and hour 9 holds only the 60.
		assertEquals(24, byHour.size());
		assertEquals(120, byHour.get(8).getY(0), 0.01);
		assertEquals(60, byHour.get(9).getY(0), 0.01);
		ChartPointCollection byTag = points(activity, R.id.chart2View);
		// Thirteen tag points: tag 1 averages 120 and tag 7 holds the 60.
		assertEquals(13, byTag.size());
		assertEquals(120, byTag.get(1).getY(0), 0.01);
		assertEquals(12, byTag.get(1).getX(), 0);
		assertEquals(60, byTag.get(7).getY(0), 0.01);
		// Today's column has only 100, 140 and 250, so the mean is 163.3; the squared deviations
		// sum to about 12067, which divided by 3 and rooted gives 63.4.
		assertEquals("163.3", cell(activity, "Avg"));
		assertEquals("250", cell(activity, "Max"));
		assertEquals("100", cell(activity, "Min"));
		assertEquals("63.4", cell(activity, "StdDev"));

		// the user picks "1 day": both pages are rebuilt for it
		activity.getSupportActionBar().setSelectedNavigationItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Avg BG: 163", text(activity, R.id.averageBG));
		assertEquals("Low BG: 100", text(activity, R.id.lowestBG));
		assertEquals(0, points(activity, R.id.chart3View).get(0).getY(0), 0.01);
		assertEquals(0, points(activity, R.id.chart2View).get(7).getY(0), 0.01);
		assertEquals("163.3", cell(activity, "Avg"));
	}

	@Test
	public void chosenRangeSurvivesRecreation() {
		ActivityController<StatisticsActivity_> controller = open(null);
		controller.get().getSupportActionBar().setSelectedNavigationItem(0);
		shadowOf(Looper.getMainLooper()).idle();

		// recreate rebuilds the activity from saved state, and both the one-day choice and its
		// average must come back.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, controller.get().getSupportActionBar().getSelectedNavigationIndex());
		assertEquals("Avg BG: 163", text(controller.get(), R.id.averageBG));
	}

	@Test
	public void mmolProfileShowsEveryValueInMmol() {
		StatisticsActivity activity = open("1").get();

		// Every value appears divided by about 18: 137.5 gives 7.6, 250 gives 13.9, 60 gives 3.3,
		// 120 gives 6.7 and 163.3 gives 9.1.
		assertEquals("Avg BG: 7.6", text(activity, R.id.averageBG));
		assertEquals("High BG: 13.9", text(activity, R.id.highestBG));
		assertEquals("Low BG: 3.3", text(activity, R.id.lowestBG));
		assertEquals(6.7, points(activity, R.id.chart1View).get(8).getY(0), 0.001);
		ChartPointCollection byTag = points(activity, R.id.chart2View);
		assertEquals(13, byTag.size());
		assertEquals(6.7, byTag.get(1).getY(0), 0.001);
		assertEquals("9.1", cell(activity, "Avg"));
		assertEquals("13.9", cell(activity, "Max"));
	}

	@Test
	public void syncEndRebuildsWithNewReadingsAndMenuOpensHelp() {
		StatisticsActivity activity = open(null).get();
		// A 400 reading added after opening shows only once the RUNNING broadcast with running
		// false has been handled.
		addReading(1, 0, 10, 400, 3, 1);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(
				new Intent("com.selvavex.android.sync.RUNNING").putExtra("running", false));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("High BG: 400", text(activity, R.id.highestBG));
		assertEquals("400", cell(activity, "Max"));

		shadowOf(activity).clickMenuItem(R.id.help_menu_stats);
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(HelpActivity_.class.getName(), help.getComponent().getClassName());
		assertEquals(R.string.help_topic_stats, help.getIntExtra(HelpActivity.ARG_HELP_ID, 0));
	}

	@Test
	public void userWithoutReadingsSeesZeros() {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("access_token", "t").commit();
		// User 8 has no readings, so every statistic reads 0 while the tag chart still has all 13
		// points.
		SelvavexUtilities.saveProfile(context, Collections.singletonMap("USER_ID", 8));
		StatisticsActivity activity = Robolectric.buildActivity(StatisticsActivity_.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Avg BG: 0", text(activity, R.id.averageBG));
		assertEquals("Low BG: 0", text(activity, R.id.lowestBG));
		assertEquals("0.0", cell(activity, "Avg"));
		assertEquals(13, points(activity, R.id.chart2View).size());
	}
}

/*
 * Robolectric tests for the today screen. Each test saves a profile holding the target tests per
 * day and a mmol flag as strings, and inserts readings through the content resolver. It then
 * builds TodayActivity and idles the main looper so queued work finishes before views are read.
 * The assertions cover the tests-done text, the by-hour chart for today, the by-weekday chart for
 * the current week, mmol conversion, the fragments kept after recreation, the menu actions, and
 * the restart on a sync broadcast.
 */
package com.selvavex.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.selvavex.android.dao.SelvavexContract;
import com.selvavex.android.dao.logs.LogEntry;
import com.selvavex.android.util.SelvavexUtilities;
import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.ChartView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TodayActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Profile values are stored as strings, so the activity's own parsing handles the target and
	 * the mmol flag ("0" or "1"). The unreadable and fractional target tests exercise that
	 * parsing.
	 */
	private void logIn(String target, String mmol) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("access_token", "t").commit();
		Map<String, Object> profile = new HashMap<>();
		profile.put("USER_ID", 7);
		profile.put("Target Tests Per Day", target);
		profile.put("uses_mmol", mmol);
		SelvavexUtilities.saveProfile(context, profile);
	}

	/** Stores a reading as AddLogActivity does: local wall-clock time kept as if it were UTC. */
	private void addReading(int type, int daysAgo, int hour, float value) {
		// The time starts from now, moves back daysAgo days and sets the hour with minute zero;
		// seconds and milliseconds are left as they are. Two readings at the same hour fall into
		// the same by-hour point.
		GregorianCalendar gc = new GregorianCalendar();
		gc.add(Calendar.DAY_OF_YEAR, -daysAgo);
		gc.set(Calendar.HOUR_OF_DAY, hour);
		gc.set(Calendar.MINUTE, 0);
		long local = gc.getTimeInMillis();
		LogEntry e = new LogEntry();
		e.setUserID(7);
		e.setReadingType(type);
		e.setRange(1);
		e.setMeasurement(value);
		// The zone offset at that instant is added so the stored millis read as the local wall
		// time in UTC. For example, 08:00 local at UTC+2 is the instant 06:00 UTC; adding two
		// hours stores 08:00 UTC.
		e.setDate(new Date(local + TimeZone.getDefault().getOffset(local)));
		context.getContentResolver().insert(SelvavexContract.Logs.URI, e.toContentValues());
	}

	private TodayActivity open() {
		TodayActivity activity = Robolectric.buildActivity(TodayActivity.class).setup().get();
		// setup() returns before posted work has run. Idling the main looper runs that queued
		// work, so the text and the charts are filled before the test reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static ChartSeries series(TodayActivity activity, int chartId) {
		// Only the first series of the chart is read.
		return ((ChartView) activity.findViewById(chartId)).getSeries().get(0);
	}

	@Test
	public void showsTestsDoneAgainstTargetAndTheDayAndWeekCharts() {
		logIn("4", "0");
		addReading(1, 0, 8, 100);
		addReading(1, 0, 8, 140);
		addReading(1, 0, 20, 90);
		addReading(2, 0, 9, 180);	// weight: not a test
		addReading(1, 1, 8, 300);	// yesterday
		TodayActivity activity = open();

		// Three type-1 readings today count against a target of 4. The type-2 reading and
		// yesterday's reading are not counted.
		assertEquals("3/4", ((TextView) activity.findViewById(R.id.testsDoneText)).getText().toString());
		ChartSeries byHour = series(activity, R.id.chart1View);
		// The two 8 o'clock readings share one point with the average (100+140)/2 = 120. The 20
		// o'clock reading gives a second point of 90.
		assertEquals(2, byHour.getPoints().size());
		assertEquals(8, byHour.getPoints().get(0).getX(), 0);
		assertEquals(120, byHour.getPoints().get(0).getY(0), 0.01);
		assertEquals(90, byHour.getPoints().get(1).getY(0), 0.01);

		// DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting one gives a 0-based column index
		// with Sunday first, matching the seven columns.
		int today = new GregorianCalendar().get(Calendar.DAY_OF_WEEK) - 1;
		ChartSeries byDay = series(activity, R.id.chartView);
		assertEquals(7, byDay.getPoints().size());
		ChartPoint todayColumn = byDay.getPoints().get(today);
		// Today's column averages all three of today's tests, (100+140+90)/3 = 110. Its label is
		// that float printed as "110.0".
		assertEquals(110, todayColumn.getY(0), 0.01);
		assertEquals("110.0", todayColumn.getLabel());
		if (today > 0) {
			// yesterday belongs to this week unless today is Sunday
			assertEquals(300, byDay.getPoints().get(today - 1).getY(0), 0.01);
		}

		// the days name the week chart's columns
		List<String> drawn = new ArrayList<>();
		ChartView week = activity.findViewById(R.id.chartView);
		// The view is laid out at a fixed size so draw has bounds. The anonymous Canvas records
		// the text of every drawText call instead of painting it.
		week.layout(0, 0, 480, 320);
		week.draw(new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
			}
		});
		// This checks only that all seven short day names were drawn, not their order or position.
		assertTrue(drawn.containsAll(List.of("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")));
	}

	@Test
	public void unreadableTargetFallsBackToFour() {
		// A target that does not parse as a number is shown as 4.
		logIn("lots", "0");
		addReading(1, 0, 8, 100);
		assertEquals("1/4", ((TextView) open().findViewById(R.id.testsDoneText)).getText().toString());
	}

	@Test
	public void fractionalTargetIsShownAsIs() {
		// A fractional target keeps its decimal in the text and is not rounded.
		logIn("3.5", "0");
		addReading(1, 0, 8, 100);
		assertEquals("1/3.5", ((TextView) open().findViewById(R.id.testsDoneText)).getText().toString());
	}

	@Test
	public void mmolProfileConvertsBothCharts() {
		logIn("4", "1");
		addReading(1, 0, 8, 126);
		TodayActivity activity = open();

		// In a mmol profile the reading of 126 shows as 7.0, which is 126/18. The week chart's
		// label carries the converted value too.
		assertEquals(7.0, series(activity, R.id.chart1View).getPoints().get(0).getY(0), 0.001);
		int today = new GregorianCalendar().get(Calendar.DAY_OF_WEEK) - 1;
		assertEquals("7.0", series(activity, R.id.chartView).getPoints().get(today).getLabel());
	}

	@Test
	public void recreationKeepsOneLogListOnEachPage() {
		logIn("4", "0");
		ActivityController<TodayActivity> controller = Robolectric.buildActivity(TodayActivity.class).setup();
		// recreate() destroys and rebuilds the activity from its saved state. Each of the two
		// pages must come back with exactly one child fragment, not a second one added on top of
		// the restored one.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		List<Fragment> pages = controller.get().getSupportFragmentManager().getFragments();
		assertEquals(2, pages.size());
		for (Fragment page : pages) {
			assertEquals(1, page.getChildFragmentManager().getFragments().size());
		}
	}

	@Test
	public void menuOpensAddLogAndHelpAndSyncEndReloads() {
		logIn("4", "0");
		TodayActivity activity = open();
		ShadowActivity shadow = shadowOf(activity);

		// clickMenuItem runs the menu handler directly. Each click here starts one activity, and
		// the started intents are read back in click order.
		shadow.clickMenuItem(R.id.add_today_log);
		assertEquals(AddLogActivity_.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		shadow.clickMenuItem(R.id.help_menu_today);
		assertEquals(R.string.help_topic_today, shadow.getNextStartedActivity().getIntExtra(HelpActivity.ARG_HELP_ID, 0));

		// A RUNNING broadcast with running=false marks the end of a sync. The activity then starts
		// itself again and finishes. The looper is idled because LocalBroadcastManager delivers
		// broadcasts through a handler rather than at once.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(
				new Intent("com.selvavex.android.sync.RUNNING").putExtra("running", false));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TodayActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}

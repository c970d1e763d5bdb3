/*
 * Robolectric tests of LogActivity over three log rows that are inserted for user 42 through the
 * content resolver before each test. The LogFragment list fills through a loader, so waitFor idles
 * the main looper until the adapter's count matches. The tests toggle a type filter, open a row in
 * AddLogActivity for editing, and check the sync and add menu items.
 */
package com.selvavex.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.selvavex.android.dao.SelvavexContract;
import com.selvavex.android.dao.logs.LogEntry;
import com.selvavex.android.fragments.LogFragment;
import com.selvavex.android.util.SelvavexUtilities;

import java.util.Collections;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void signedInWithLogs() {
		// The profile's USER_ID matches the user ID set on each inserted log.
		SelvavexUtilities.saveProfile(app, Collections.singletonMap("USER_ID", 42));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("access_token", "tok").commit();
		// Two logs of type 1, at times 1000 and 3000, and one of type 2 at time 2000.
		addLog(1, 0, 0, 120f, 1000L);
		addLog(1, 0, 0, 140f, 3000L);
		addLog(2, 11, 14, 180f, 2000L);
	}

	@Test
	public void filterBoxHidesAndShowsItsTypeAndTapOpensTheLogForEditing() {
		LogActivity_ activity = Robolectric.buildActivity(LogActivity_.class).setup().get();
		LogFragment list = (LogFragment) activity.getSupportFragmentManager().findFragmentById(R.id.logList);
		waitFor(() -> count(list) == 3);

		// Turning the weight filter off stores false under FILTER_weight and drops the count from
		// 3 to 2, so it hides the one type-2 row. A second click stores true and brings the row
		// back.
		activity.findViewById(R.id.FILTER_weight).performClick();
		assertFalse(app.getSharedPreferences("default", 0).getBoolean("FILTER_weight", true));
		waitFor(() -> count(list) == 2);
		activity.findViewById(R.id.FILTER_weight).performClick();
		assertTrue(app.getSharedPreferences("default", 0).getBoolean("FILTER_weight", false));
		waitFor(() -> count(list) == 3);

		ListView view = list.getListView();
		// Row 0 opens with measurement 140, the type-1 log at time 3000, so the list shows the
		// newest entry first.
		long newest = view.getAdapter().getItemId(0);
		view.performItemClick(null, 0, newest);
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(AddLogActivity_.class.getName(), edit.getComponent().getClassName());
		assertEquals(newest, edit.getLongExtra("id", -1));
		AddLogActivity opened = Robolectric.buildActivity(AddLogActivity_.class, edit).setup().get();
		// The stored 140f is shown without a decimal part.
		assertEquals("140", ((EditText) opened.findViewById(R.id.measurement)).getText().toString());
	}

	@Test
	public void syncMenuAsksForLogsAndAddMenuOpensANewLog() {
		LogActivity_ activity = Robolectric.buildActivity(LogActivity_.class).setup().get();

		shadowOf(activity).clickMenuItem(R.id.sync);
		shadowOf(Looper.getMainLooper()).idle();
		// The sync item sends a SYNC_LOGS broadcast, which is recorded once the main looper has
		// been idled.
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "com.selvavex.android.SYNC_LOGS".equals(i.getAction())));

		shadowOf(activity).clickMenuItem(R.id.add_log);
		Intent add = shadowOf(activity).getNextStartedActivity();
		assertEquals(AddLogActivity_.class.getName(), add.getComponent().getClassName());
		// The add item opens AddLogActivity with no id extra, unlike a tap on an existing row.
		assertFalse(add.hasExtra("id"));
	}

	private void addLog(int type, int subtype, int measurementType, float value, long time) {
		LogEntry e = new LogEntry();
		e.setUserID(42);
		// Using the time as the TelServe ID gives each row a distinct value: 1000, 3000 and 2000.
		e.setTelserveID((int) time);
		e.setDeviceType(4);
		e.setReadingType(type);
		e.setReadingSubType(subtype);
		e.setMeasurement(0, value);
		e.setMeasurementType(0, measurementType);
		e.setDate(new Date(time));
		app.getContentResolver().insert(SelvavexContract.Logs.URI, e.toContentValues());
	}

	private static int count(LogFragment list) {
		CursorAdapter adapter = (CursorAdapter) list.getListAdapter();
		// -1 means no cursor has been delivered yet, which keeps "not loaded" apart from an empty
		// list's 0.
		return adapter.getCursor() == null ? -1 : adapter.getCount();
	}

	/** The list's loader queries on a background thread and delivers on the main looper. */
	private static void waitFor(BooleanSupplier done) {
		// The loop gives up after ten seconds. idle delivers loader results posted to the main
		// looper, and yield lets the background query run.
		long end = System.currentTimeMillis() + 10_000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("list not loaded in time");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
	}
}

/*
 * Drives LogFragment inside a real LogActivity_ against the content provider. Before each test,
 * three logs for user 42 are inserted. The tests set the type filters in the "default" preferences
 * and read the list's CursorAdapter once the loader has delivered. One test checks that the
 * filters select rows and that rows come newest first with formatted values. The other checks that
 * a confirmed long press deletes a row, queues its server id in DeletedLogs and broadcasts
 * DELETE_LOGS, and that a meter reading gets no dialog.
 */
package com.selvavex.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvavex.android.client.LogActivity_;
import com.selvavex.android.client.R;
import com.selvavex.android.dao.SelvavexContract;
import com.selvavex.android.dao.logs.LogEntry;
import com.selvavex.android.util.SelvavexUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LogFragmentTest {

	private static final int USER = 42;
	private final Application app = RuntimeEnvironment.getApplication();
	private ContentResolver resolver;

	@Before
	public void signedInWithLogs() {
		// Logs in as USER, the user every inserted log belongs to.
		SelvavexUtilities.saveProfile(app, Collections.singletonMap("USER_ID", USER));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("access_token", "tok").commit();
		resolver = app.getContentResolver();
		// glucose (subtype 0, mg/dL type 0) twice, weight (subtype 11, lbs type 14) once
		addLog(1, 0, 0, 120f, 501, 1000L, 5);
		// Times of 1000, 3000 and 2000 ms make reading 502 the newest glucose log and 501 the
		// oldest.
		addLog(1, 0, 0, 95.5f, 502, 3000L, 5);
		addLog(2, 11, 14, 180f, 503, 2000L, 5);
	}

	@Test
	public void listsOnlyTheTypesSwitchedOnNewestFirst() {
		setFilters(true, false);
		LogFragment fragment = startLogList();

		// Only the two glucose rows pass the readings filter; the weight row is left out.
		assertEquals(2, adapter(fragment).getCount());
		View newest = rowView(fragment, 0);
		assertEquals("Glucose", text(newest, R.id.logRowDescription));
		// 95.5 keeps its decimal while 120f shows as "120", so whole values drop the trailing
		// ".0".
		assertEquals("95.5 mg/dL", text(newest, R.id.logRowValue));
		assertEquals("120 mg/dL", text(rowView(fragment, 1), R.id.logRowValue));

		setFilters(false, true);
		// The filters apply when the cursor is rebuilt, so after changing them the test asks for a
		// new query and waits for the loader.
		fragment.updateCursor();
		waitFor(() -> adapter(fragment).getCount() == 1);
		assertEquals("Pounds", text(rowView(fragment, 0), R.id.logRowDescription));
		assertEquals("180 lbs", text(rowView(fragment, 0), R.id.logRowValue));
	}

	@Test
	public void longPressDeletesTheLogAndAsksTheServerTooButNotForAMeterReading() {
		addLog(1, 0, 0, 88f, 504, 4000L, 1);                             // read from the meter
		setFilters(true, true);
		LogFragment fragment = startLogList();
		// All four logs pass both filters. The meter reading 504 has time 4000, so it is row 0.
		assertEquals(4, adapter(fragment).getCount());
		ListView list = fragment.getListView();
		// A long press on the meter reading returns true, consuming the press, but opens no
		// dialog, so nothing is deleted.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, rowView(fragment, 0), 0, adapter(fragment).getItemId(0)));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Row 1 is reading 502, the newest log that did not come from the meter.
		long id = adapter(fragment).getItemId(1);

		list.getOnItemLongClickListener().onItemLongClick(list, rowView(fragment, 1), 1, id);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button confirms the deletion, and the loader must then deliver a list one
		// row shorter.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> adapter(fragment).getCount() == 3);

		try (Cursor gone = resolver.query(logUri(id), null, null, null, null)) {
			assertEquals(0, gone.getCount());
		}
		List<Integer> deleted = new ArrayList<>();
		try (Cursor c = resolver.query(SelvavexContract.DeletedLogs.URI, null, null, null, null)) {
			while (c.moveToNext()) {
				deleted.add(c.getInt(c.getColumnIndex("READING_ID")));
			}
		}
		// Exactly one server id, 502, is queued for deletion on the server.
		assertEquals(List.of(502), deleted);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// getBroadcastIntents records every broadcast the app sent, so one DELETE_LOGS among them
		// is enough.
		assertTrue(sent.stream().anyMatch(i -> "com.selvavex.android.DELETE_LOGS".equals(i.getAction())));
	}

	private void addLog(int type, int subtype, int measurementType, float value, int readingId, long time, int deviceType) {
		LogEntry e = new LogEntry();
		e.setUserID(USER);
		e.setTelserveID(readingId);
		e.setDeviceType(deviceType);
		e.setReadingType(type);
		e.setReadingSubType(subtype);
		e.setMeasurement(0, value);
		e.setMeasurementType(0, measurementType);
		e.setDate(new Date(time));
		resolver.insert(SelvavexContract.Logs.URI, e.toContentValues());
	}

	private void setFilters(boolean glucose, boolean weight) {
		// The filters live in the "default" preferences file, a different file from the default
		// shared preferences that hold the token.
		SharedPreferences.Editor edit = app.getSharedPreferences("default", 0).edit();
		// Every other filter is switched off, so only the two flags passed in decide what is
		// listed.
		for (String filter : new String[] {"bp", "medicine", "food", "activity", "a1c"}) {
			edit.putBoolean("FILTER_" + filter, false);
		}
		edit.putBoolean("FILTER_readings", glucose).putBoolean("FILTER_weight", weight).commit();
	}

	private LogFragment startLogList() {
		// setup takes the activity through create, start and resume, which adds the fragment with
		// id logList and starts its loader.
		LogActivity_ activity = Robolectric.buildActivity(LogActivity_.class).setup().get();
		LogFragment fragment = (LogFragment) activity.getSupportFragmentManager().findFragmentById(R.id.logList);
		waitFor(() -> adapter(fragment).getCursor() != null);
		return fragment;
	}

	private static CursorAdapter adapter(LogFragment fragment) {
		return (CursorAdapter) fragment.getListAdapter();
	}

	private static View rowView(LogFragment fragment, int position) {
		// Binds a fresh row view with no convertView, so each call shows the cursor as it is now.
		return adapter(fragment).getView(position, null, fragment.getListView());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static Uri logUri(long id) {
		// Builds the same row URI that ContentUris.withAppendedId gives.
		return SelvavexContract.Logs.URI.buildUpon().appendPath("" + id).build();
	}

	/** The loader queries on a background thread and delivers on the main looper. */
	private static void waitFor(BooleanSupplier done) {
		// Allows the loader up to ten seconds. Idling the main looper delivers finished results,
		// and yield lets the background query run.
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

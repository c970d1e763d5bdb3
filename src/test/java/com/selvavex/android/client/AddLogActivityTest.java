/*
 * Robolectric tests of the screen that adds or edits a log. Each test signs in with a profile that
 * picks mg/dL or mmol/L, opens the activity, fills in fields, presses the save menu item and reads
 * back the rows in the logs content provider. They cover the seven reading types, range checks,
 * unit conversion, the required blood pressure fields, meal tags, and editing a row in place. open
 * and chooseType idle the main looper, so queued work finishes before anything is asserted.
 */
package com.selvavex.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvavex.android.dao.SelvavexContract;
import com.selvavex.android.dao.logs.LogEntry;
import com.selvavex.android.util.SelvavexUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AddLogActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void offersSevenTypesAndSavesAGlucoseLogAfterRefusing700() {
		AddLogActivity activity = open("0", null);
		String[] labels = {"Reading (mg/dL)", "Weight (Units)", "Blood Pressure (bars)", "Dosage (Units)",
				"Carbohydrates (Grams)", "Duration (minutes)", "A1C (%)"};
		assertEquals(7, activity.getSupportActionBar().getNavigationItemCount());
		// Types are chosen from last to first, so the loop ends on position 0, the type the save
		// below stores as reading type 1.
		for (int i = labels.length - 1; i >= 0; i--) {
			chooseType(activity, i);
			assertEquals(labels[i], text(activity, R.id.measurementLabel));
		}

		EditText value = activity.findViewById(R.id.measurement);
		value.setText("700");
		shadowOf(activity).clickMenuItem(R.id.save_log);
		// 700 is above the mg/dL range of 20 to 600, so the field shows an error, the activity
		// stays open and no row is stored.
		assertEquals("Input must be a value between 20 and 600", String.valueOf(value.getError()));
		assertFalse(activity.isFinishing());
		assertTrue(logs().isEmpty());

		value.setText("120");
		shadowOf(activity).clickMenuItem(R.id.save_log);
		List<ContentValues> saved = logs();
		assertEquals(1, saved.size());
		assertEquals(1, (int) saved.get(0).getAsInteger("READING_TYPE_ID"));
		assertEquals(120f, saved.get(0).getAsFloat("MEASUREMENT"), 0f);
		assertTrue(activity.isFinishing());
		// Idling first lets any work queued on the main looper run before the sent broadcasts are
		// searched for the push action.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "com.selvavex.android.PUSH_LOGS".equals(i.getAction())));
	}

	@Test
	public void mmolGlucoseIsCheckedAndStoredInMgPerDlAndSurvivesRotation() {
		signIn("1");
		ActivityController<AddLogActivity_> screen = Robolectric.buildActivity(AddLogActivity_.class).setup();
		AddLogActivity activity = screen.get();
		assertEquals("Reading (mmol/L)", text(activity, R.id.measurementLabel));
		EditText value = activity.findViewById(R.id.measurement);
		value.setText("40");
		shadowOf(activity).clickMenuItem(R.id.save_log);
		// With mmol/L the accepted range is 1.1 to 33.4, so 40 is refused.
		assertEquals("Input must be a value between 1.1 and 33.4", String.valueOf(value.getError()));

		value.setText("5.5");
		// recreate destroys and rebuilds the activity as a rotation does; the typed 5.5 must
		// reappear in the new instance.
		activity = screen.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("5.5", text(activity, R.id.measurement));
		shadowOf(activity).clickMenuItem(R.id.save_log);
		// The stored value is in mg/dL: 5.5 mmol/L must become 99, a factor of 18 within the 0.001
		// tolerance.
		assertEquals(99f, logs().get(0).getAsFloat("MEASUREMENT"), 0.001f);
	}

	@Test
	public void bloodPressureNeedsAllThreeNumbers() {
		AddLogActivity activity = open("0", null);
		// Position 2 is blood pressure, saved as reading type 3; the third field is left empty on
		// purpose.
		chooseType(activity, 2);
		((EditText) activity.findViewById(R.id.measurement)).setText("120");
		((EditText) activity.findViewById(R.id.measurement2)).setText("80");
		EditText heart = activity.findViewById(R.id.measurement3);
		shadowOf(activity).clickMenuItem(R.id.save_log);
		// The empty third field is refused with the greater-than-zero message, and the save stores
		// nothing.
		assertEquals("Input must be a number greater than zero.", String.valueOf(heart.getError()));
		assertTrue(logs().isEmpty());

		heart.setText("60");
		shadowOf(activity).clickMenuItem(R.id.save_log);
		ContentValues bp = logs().get(0);
		assertEquals(3, (int) bp.getAsInteger("READING_TYPE_ID"));
		assertEquals(80f, bp.getAsFloat("MEASUREMENT_2"), 0f);
		assertEquals(60f, bp.getAsFloat("MEASUREMENT_3"), 0f);
	}

	@Test
	public void foodStoresItsMealTagOffsetBy14() {
		AddLogActivity activity = open("0", null);
		chooseType(activity, 4);
		((EditText) activity.findViewById(R.id.measurement)).setText("45");
		((Spinner) activity.findViewById(R.id.tagSpinner)).setSelection(2); // Lunch
		shadowOf(activity).clickMenuItem(R.id.save_log);
		ContentValues food = logs().get(0);
		assertEquals(5, (int) food.getAsInteger("READING_TYPE_ID"));
		// Spinner position 2 is saved as TARGET_ID 16, the position plus 14.
		assertEquals(16, (int) food.getAsInteger("TARGET_ID"));
	}

	@Test
	public void a1cIsStoredAndListedAsA1C() {
		AddLogActivity activity = open("0", null);
		chooseType(activity, 6);
		((EditText) activity.findViewById(R.id.measurement)).setText("6.8");
		shadowOf(activity).clickMenuItem(R.id.save_log);
		try (Cursor c = app.getContentResolver().query(SelvavexContract.Logs.URI, new String[] {"DESCRIPTION"}, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(7, c.getInt(c.getColumnIndex("READING_TYPE_ID")));
			assertEquals("A1C", c.getString(c.getColumnIndex("DESCRIPTION")));
		}
	}

	@Test
	public void editUpdatesTheSameRowAndKeepsItsReadingId() {
		signIn("0");
		LogEntry e = new LogEntry();
		e.setUserID(42);
		// setTelserveID(777) gives the row the value later read back as READING_ID, which the edit
		// must keep.
		e.setTelserveID(777);
		e.setDeviceType(4);
		e.setReadingType(1);
		e.setMeasurement(0, 110f);
		e.setDate(new Date(86_400_000L));
		long id = Long.parseLong(app.getContentResolver()
				.insert(SelvavexContract.Logs.URI, e.toContentValues()).getLastPathSegment());

		AddLogActivity activity = open("0", id);
		EditText value = activity.findViewById(R.id.measurement);
		// Opening with the row id loads the row, and the float 110 is shown without a decimal
		// part.
		assertEquals("110", value.getText().toString());
		value.setText("130");
		shadowOf(activity).clickMenuItem(R.id.save_log);

		// A single row with the same _id shows that the save updated the row instead of inserting
		// another.
		List<ContentValues> saved = logs();
		assertEquals(1, saved.size());
		assertEquals(id, (long) saved.get(0).getAsLong("_id"));
		assertEquals(777, (int) saved.get(0).getAsInteger("READING_ID"));
		assertEquals(130f, saved.get(0).getAsFloat("MEASUREMENT"), 0f);
	}

	@Test
	public void anMmolReadingEditedUnderADecimalCommaLocaleIsSaved() {
		java.util.Locale locale = java.util.Locale.getDefault();
		// Under this locale decimals are written with a comma; the field must still show 5.5, and
		// the save must finish the activity.
		java.util.Locale.setDefault(java.util.Locale.GERMANY);
		try {
			// insert stores 99 mg/dL; with mmol/L chosen the edit screen shows it as 5.5.
			AddLogActivity activity = open("1", insert(1, 0, 0));
			assertEquals("5.5", text(activity, R.id.measurement));
			shadowOf(activity).clickMenuItem(R.id.save_log);
			assertTrue(activity.isFinishing());
			assertEquals(99f, logs().get(0).getAsFloat("MEASUREMENT"), 0.001f);
		} finally {
			java.util.Locale.setDefault(locale);
		}
	}

	@Test
	public void anEditedFoodLogKeepsItsDescription() {
		// Reading type 5 is food; its measurement type and subtype of 6 must survive an edit that
		// changes only the amount.
		AddLogActivity activity = open("0", insert(5, 6, 6));                   // Orange
		((EditText) activity.findViewById(R.id.measurement)).setText("30");
		shadowOf(activity).clickMenuItem(R.id.save_log);
		ContentValues food = logs().get(0);
		assertEquals(30f, food.getAsFloat("MEASUREMENT"), 0f);
		assertEquals(6, (int) food.getAsInteger("MEASUREMENT_TYPE_ID"));
		assertEquals(6, (int) food.getAsInteger("READING_SUBTYPE"));
	}

	/** A 99-unit log of the type, stored as user 42's, and its row id. */
	private long insert(int type, int measurementType, int subType) {
		// User 42 matches the USER_ID that signIn saves in the profile.
		LogEntry e = new LogEntry();
		e.setUserID(42);
		e.setDeviceType(4);
		e.setReadingType(type);
		e.setMeasurement(0, 99f);
		e.setMeasurementType(0, measurementType);
		e.setReadingSubType(subType);
		e.setDate(new Date(86_400_000L));
		return Long.parseLong(app.getContentResolver()
				.insert(SelvavexContract.Logs.URI, e.toContentValues()).getLastPathSegment());
	}

	/**
	 * Saves a profile for user 42 with the given uses_mmol flag, where "1" gives the mmol/L screen
	 * the tests expect, plus an access token.
	 */
	private void signIn(String usesMmol) {
		Map<String, Object> profile = new HashMap<>();
		profile.put("USER_ID", 42);
		profile.put("uses_mmol", usesMmol);
		SelvavexUtilities.saveProfile(app, profile);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("access_token", "tok").commit();
	}

	private AddLogActivity open(String usesMmol, Long id) {
		signIn(usesMmol);
		Intent intent = new Intent(app, AddLogActivity_.class);
		if (id != null) {
			intent.putExtra("id", (long) id);
		}
		// setup runs the activity up to resumed and visible; after idling, the assertion checks
		// that it started no other activity.
		AddLogActivity activity = Robolectric.buildActivity(AddLogActivity_.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		return activity;
	}

	private static void chooseType(AddLogActivity activity, int position) {
		// Selecting a navigation item switches the form's reading type; idling runs the resulting
		// updates before the caller reads labels or fields.
		activity.getSupportActionBar().setSelectedNavigationItem(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(AddLogActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private List<ContentValues> logs() {
		List<ContentValues> rows = new ArrayList<>();
		try (Cursor c = app.getContentResolver().query(SelvavexContract.Logs.URI, null, null, null, null)) {
			while (c.moveToNext()) {
				ContentValues row = new ContentValues();
				// Each row is copied into ContentValues so the cursor can be closed before the
				// values are checked.
				android.database.DatabaseUtils.cursorRowToContentValues(c, row);
				rows.add(row);
			}
		}
		return rows;
	}
}

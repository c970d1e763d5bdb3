/*
 * Checks how LogEntry moves between the content provider and the upload JSON. toContentValues
 * serves inserts and updates, the Cursor constructor reads rows back, and toJsonString builds the
 * body entries from the UNSYNCED_LOGS query. Every test runs as user 7 through logIn. Entries are
 * built with setters, mostly by bloodPressure, which fills three measurement slots and a note full
 * of characters that JSON must escape.
 */
package com.selvavex.android.dao.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.selvavex.android.DateHelper;
import com.selvavex.android.dao.SelvavexContract;
import com.selvavex.android.util.SelvavexUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogEntryTest {

	/**
	 * Holds a quote, backslash, slash, newline, tab and carriage return, which JSON text escapes
	 * or may escape. A JSON string that mishandles one fails to parse or reads back different.
	 */
	private static final String NOTE = "said \"fine\" \\ then/left\nnext\tline\r";
	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();

	@Before
	public void logIn() {
		// Sets the login state every insert and query here runs under: an access token and a
		// profile with USER_ID 7.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("access_token", "t").commit();
		Map<String, Object> profile = new HashMap<>();
		profile.put("USER_ID", 7);
		SelvavexUtilities.saveProfile(context, profile);
	}

	/** A blood pressure log as AddLogActivity builds one: systolic, diastolic and rate. */
	private static LogEntry bloodPressure() {
		LogEntry e = new LogEntry();
		e.setUserID(7);
		e.setDeviceType(4);
		e.setDeviceId("dev-1");
		e.setReadingType(3);
		e.setReadingSubType(10);
		e.setDate(new Date(1709461800000L)); // 2024-03-03 10:30 as wall clock time
		// Offset in milliseconds: -18000000 is minus five hours.
		e.setOffset(-18000000);
		e.setTimeZone("America/New_York");
		e.setTag(2);
		e.setRange(1);
		// Slots 0 to 2, with types 7, 8 and 12, come out in slot order as the Systolic, Diastolic
		// and Rate values in the JSON.
		e.setMeasurement(0, 120f);
		e.setMeasurementType(0, 7);
		e.setMeasurement(1, 80f);
		e.setMeasurementType(1, 8);
		e.setMeasurement(2, 60f);
		e.setMeasurementType(2, 12);
		e.setNote(NOTE);
		return e;
	}

	private long insert(LogEntry e) {
		// The provider returns the new row's URI, whose last segment is the row id.
		return ContentUris.parseId(resolver.insert(SelvavexContract.Logs.URI, e.toContentValues()));
	}

	/** The upload body entries as TelServeReadingUpdater.push builds them. */
	private List<JSONObject> pushedLogs() throws Exception {
		List<JSONObject> logs = new ArrayList<>();
		// Both rows inserted in the first test are unsynced, and they come back with the blood
		// pressure row first.
		Cursor c = resolver.query(SelvavexContract.Logs.UNSYNCED_LOGS, null, null, null, null);
		while (c.moveToNext()) {
			// Each row goes through the Cursor constructor and toJsonString, and the string must
			// parse as one JSON object.
			logs.add(new JSONObject(new LogEntry(c).toJsonString(context)));
		}
		c.close();
		return logs;
	}

	private static void assertValue(JSONObject value, String type, String unit, double amount) throws Exception {
		assertEquals(type, value.getString("type"));
		assertEquals(unit, value.getString("unit"));
		// Delta 0.0 means the values must round-trip exactly. The amounts used here are whole
		// numbers, which a float stores exactly.
		assertEquals(amount, value.getDouble("value"), 0.0);
	}

	@Test
	public void unsyncedLogsAreSentAsJsonWithEscapedNotesAndTheirValues() throws Exception {
		insert(bloodPressure());
		// an edited insulin log that the server already has: it carries its server id
		LogEntry insulin = new LogEntry();
		insulin.setUserID(7);
		insulin.setDeviceType(4);
		insulin.setReadingType(4);
		insulin.setReadingSubType(2);
		insulin.setDate(new Date(1709465400000L));
		// A positive server id is kept and sent as telcareId. The blood pressure log has none, so
		// that key is absent from its JSON.
		insulin.setTelserveID(55);
		insulin.setMeasurement(0, 5f);
		insulin.setMeasurementType(0, 2);
		long id = insert(insulin);
		// Changed after the insert and written back with update. The JSON must show the updated 6,
		// and the row must still be unsynced.
		insulin.setMeasurement(0, 6f);
		resolver.update(ContentUris.withAppendedId(SelvavexContract.Logs.URI, id), insulin.toContentValues(), null, null);

		List<JSONObject> logs = pushedLogs();
		assertEquals(2, logs.size());

		JSONObject bp = logs.get(0);
		assertEquals("BP", bp.getString("logType"));
		// trim allows padding around the description.
		assertEquals("Blood Pressure", bp.getString("description").trim());
		// The date goes out unchanged as epoch milliseconds.
		assertEquals(1709461800000L, bp.getLong("date"));
		assertEquals(-18000000, bp.getInt("offset"));
		assertEquals("America/New_York", bp.getString("tz"));
		assertEquals(NOTE, bp.getString("note"));
		assertEquals(2, bp.getInt("tag"));
		assertFalse(bp.has("telcareId"));
		JSONArray bpValues = bp.getJSONArray("values");
		assertEquals(3, bpValues.length());
		assertValue(bpValues.getJSONObject(0), "Systolic", "mmHg", 120);
		assertValue(bpValues.getJSONObject(1), "Diastolic", "mmHg", 80);
		assertValue(bpValues.getJSONObject(2), "Rate", "minute", 60);

		JSONObject med = logs.get(1);
		assertEquals("Medicine", med.getString("logType"));
		assertEquals(55, med.getInt("telcareId"));
		// A log without a note sends an empty string, not null and not a missing key.
		assertEquals("", med.getString("note"));
		JSONArray medValues = med.getJSONArray("values");
		assertEquals(1, medValues.length()); // the two empty slots are left out
		assertValue(medValues.getJSONObject(0), "Insulin", "Units", 6);
	}

	@Test
	public void measurementInAFourthSlotIsSent() throws Exception {
		LogEntry e = bloodPressure();
		// Slot 3 lies beyond the three blood pressure slots, yet toJsonString still adds it as a
		// fourth value.
		e.setMeasurement(3, 5f);
		JSONArray values = new JSONObject(e.toJsonString(context)).getJSONArray("values");
		assertEquals(4, values.length());
		assertEquals(5, values.getJSONObject(3).getDouble("value"), 0.0);
	}

	@Test
	public void storedRowReadsBackAsTheSameEntry() {
		LogEntry saved = bloodPressure();
		Uri row = ContentUris.withAppendedId(SelvavexContract.Logs.URI, insert(saved));

		Cursor c = resolver.query(row, null, null, null, null);
		assertTrue(c.moveToFirst());
		LogEntry read = new LogEntry(c);
		assertTrue(c.isNull(c.getColumnIndex("READING_ID"))); // no server id yet
		// READING_DAY and READING_HOUR are derived from the date when the row is written. The test
		// recomputes them through DateHelper instead of hard-coding numbers.
		assertEquals(DateHelper.getDay(saved.getDate()), c.getInt(c.getColumnIndex("READING_DAY")));
		assertEquals(DateHelper.getHour(saved.getDate()), c.getInt(c.getColumnIndex("READING_HOUR")));
		assertEquals("dev-1", c.getString(c.getColumnIndex("DEVICE_ID")));
		c.close();

		// Date, offset and zone round-trip exactly, so the stored time keeps its milliseconds.
		assertEquals(saved.getDate(), read.getDate());
		assertEquals(saved.getOffset(), read.getOffset());
		assertEquals(saved.getTimeZone(), read.getTimeZone());
		assertEquals(3, read.getReadingType());
		assertEquals(10, read.getReadingSubType());
		assertEquals(2, read.getTag());
		assertEquals(1, read.getRange());
		// A null READING_ID reads back as server id 0.
		assertEquals(0, read.getTelserveID());
		for (int i = 0; i < 3; i++) {
			assertEquals(saved.getMeasurement(i), read.getMeasurement(i), 0f);
			assertEquals(saved.getMeasurementType(i), read.getMeasurementType(i));
		}
		// The note, control characters included, is stored and read back unchanged.
		assertEquals(NOTE, read.getNote());
	}

	@Test
	public void rowWithoutZoneOrNoteReadsBackEmpty() {
		LogEntry plain = new LogEntry();
		plain.setUserID(7);
		plain.setReadingType(1);
		plain.setDate(new Date(1709461800000L));
		plain.setMeasurement(0, 99f);
		plain.setTelserveID(-3); // not a server id: stored as none
		Uri row = ContentUris.withAppendedId(SelvavexContract.Logs.URI, insert(plain));

		Cursor c = resolver.query(row, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertTrue(c.isNull(c.getColumnIndex("READING_ID")));
		LogEntry read = new LogEntry(c);
		c.close();

		// An unset zone and note read back as null, while the JSON sends an empty note.
		assertNull(read.getTimeZone());
		assertNull(read.getNote());
		assertEquals(0, read.getTelserveID());
		// The no-argument getMeasurement returns the value set in slot 0.
		assertEquals(99f, read.getMeasurement(), 0f);
	}
}

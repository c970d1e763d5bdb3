/*
 * Robolectric tests for the app's content provider, driven through the application's
 * ContentResolver and through static helpers of SelvavexContentProvider. Each test logs a user in
 * by writing an access token and a profile with USER_ID; the queries are expected to return only
 * that user's rows. The tests cover inserts from other apps at the ext path that name types by
 * text, the log list, and the unsynced, dirty and last-id queries. They also cover dirty marking
 * on edit, replacement by pulled copies, the deleted-logs record, messages, measurement types, and
 * the statistics over today's window.
 */
package com.selvavex.android.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.selvavex.android.DateHelper;
import com.selvavex.android.MessageFilter;
import com.selvavex.android.charts.SummaryByDay;
import com.selvavex.android.charts.SummaryByTag;
import com.selvavex.android.util.SelvavexEnumerations;
import com.selvavex.android.util.SelvavexUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelvavexContentProviderTest {

	/**
	 * These paths have no constant in the contract, so they are built from its authority. EXT
	 * receives readings sent by other apps, and DIRTY lists edited logs.
	 */
	private static final Uri EXT = Uri.parse("content://" + SelvavexContract.AUTHORITY + "/ext");
	private static final Uri DIRTY = Uri.parse("content://" + SelvavexContract.AUTHORITY + "/logs/dirty");
	/** One hour before the end of today's statistics window. */
	private static final long TODAY = DateHelper.getEndDate(null).getTime() - 3600000L;

	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();

	/**
	 * The description caches are static fields, and static fields persist between tests in the
	 * same JVM. Clearing them first stops type ids created by an earlier test from being returned
	 * by the lookups.
	 */
	@Before
	public void clearCaches() {
		SelvavexContentProvider.measurementDescriptionCache.clear();
		SelvavexContentProvider.readingTypeDescriptionCache.clear();
	}

	/**
	 * Calling this again with another id switches the current user, as the deleted-logs test does.
	 */
	private void logIn(int userId) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("access_token", "t").commit();
		Map<String, Object> profile = new HashMap<>();
		profile.put("USER_ID", userId);
		SelvavexUtilities.saveProfile(app, profile);
	}

	/** A row as LogEntry.toContentValues gives it; readingId 0 stands for none yet. */
	private static ContentValues log(int user, int readingId, int type, float measurement, long time) {
		// Type 1 rows get subtype and measurement type 0, and every other type gets 4. RANGE,
		// READING_DAY and READING_HOUR are fixed defaults that reading() overrides.
		ContentValues cv = new ContentValues();
		cv.put("USER_ID", user);
		// A null READING_ID means the row has no server id yet. Such rows are listed among the
		// unsynced logs.
		cv.put("READING_ID", readingId > 0 ? readingId : null);
		cv.put("DEVICE_TYPE", 4);
		cv.put("READING_TYPE_ID", type);
		cv.put("READING_SUBTYPE", type == 1 ? 0 : 4);
		cv.put("READING_TIME", time);
		cv.put("READING_OFFSET", 0);
		cv.put("MEASUREMENT", measurement);
		cv.put("MEASUREMENT_TYPE_ID", type == 1 ? 0 : 4);
		cv.put("TARGET_ID", 0);
		cv.put("RANGE", 2);
		cv.put("READING_DAY", 1);
		cv.put("READING_HOUR", 8);
		return cv;
	}

	/** A glucose reading of the user with range, weekday, hour and tag. */
	private long reading(int user, float value, int range, int day, int hour, int tag, long time) {
		// The tag is stored as TARGET_ID, which is the column the by-tag summary groups on.
		ContentValues cv = log(user, 0, 1, value, time);
		cv.put("RANGE", range);
		cv.put("READING_DAY", day);
		cv.put("READING_HOUR", hour);
		cv.put("TARGET_ID", tag);
		return insert(SelvavexContract.Logs.URI, cv);
	}

	/** An external reading as another app sends it: names instead of ids. */
	private static ContentValues external(String description, float measurement, String type, String unit) {
		// The row starts as a type-6 row of user 7 at time 1000. The numeric subtype and
		// measurement type are then removed, so the provider must derive them from DESCRIPTION,
		// MEASUREMENT_TYPE and MEASUREMENT_UNIT.
		ContentValues cv = log(7, 0, 6, measurement, 1000L);
		cv.remove("READING_SUBTYPE");
		cv.remove("MEASUREMENT_TYPE_ID");
		cv.put("DEVICE_ID", "pedometer");
		cv.put("DESCRIPTION", description);
		cv.put("MEASUREMENT_TYPE", type);
		cv.put("MEASUREMENT_UNIT", unit);
		return cv;
	}

	private long insert(Uri uri, ContentValues cv) {
		// The provider returns the new row id as the last path segment. A rejected row that still
		// yields "-1" parses to -1. A null Uri would throw here, so tests that expect null call
		// resolver.insert directly.
		return Long.parseLong(resolver.insert(uri, cv).getLastPathSegment());
	}

	/** The given column of every row, as strings. */
	private static List<String> column(Cursor c, String name) {
		List<String> values = new ArrayList<>();
		// The cursor is consumed and closed, so callers cannot read it again.
		while (c.moveToNext()) {
			values.add(c.getString(c.getColumnIndex(name)));
		}
		c.close();
		return values;
	}

	private Cursor row(long id) {
		Cursor c = resolver.query(SelvavexContract.Logs.URI.buildUpon().appendPath("" + id).build(), null, null, null, null);
		// This asserts the row exists and leaves the cursor positioned on it; the caller must
		// close the cursor.
		assertTrue(c.moveToFirst());
		return c;
	}

	private List<String> sentActions() {
		List<String> actions = new ArrayList<>();
		// Every broadcast the application has sent so far in the test is collected. This is how
		// the tests check whether a sync was requested.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			actions.add(i.getAction());
		}
		return actions;
	}

	// Another app inserts readings by description and measurement names.
	@Test
	public void externalReadingsByNameAreStoredWithTheirTypesAndAskForSync() {
		logIn(7);
		// "walk " carries a trailing space that the provider trims. Walk resolves to subtype 9,
		// and Duration resolves to an index inside SelvavexEnumerations.UNITS. Swim, Laps and Pool
		// are read back through the static lookups.
		long walk = insert(EXT, external("walk ", 30, "Duration", "minutes"));
		long swim = insert(EXT, external("Swim", 12, "Laps", "Pool"));

		Cursor c = row(walk);
		assertEquals(9, c.getInt(c.getColumnIndex("READING_SUBTYPE")));
		int duration = c.getInt(c.getColumnIndex("MEASUREMENT_TYPE_ID"));
		assertTrue(duration < SelvavexEnumerations.UNITS.length);
		assertEquals("Duration", SelvavexContentProvider.getMeasurementDescription(duration, app).getType());
		c.close();
		c = row(swim);
		// Type descriptions are stored lowercased, so "Swim" reads back as "swim".
		assertEquals("swim", SelvavexContentProvider.getReadingTypeDescription(
				c.getInt(c.getColumnIndex("READING_SUBTYPE")), app));
		assertEquals("Pool", SelvavexContentProvider.getMeasurementDescription(
				c.getInt(c.getColumnIndex("MEASUREMENT_TYPE_ID")), app).getUnits());
		c.close();
		// Both external rows appear in the user's log list, and the inserts sent a SYNC_LOGS
		// broadcast.
		assertEquals(2, column(resolver.query(SelvavexContract.Logs.URI, new String[] {"_id", "DESCRIPTION"},
				null, null, null), "_id").size());
		assertTrue(sentActions().contains("com.selvavex.android.SYNC_LOGS"));
	}

	@Test
	public void externalMeasurementsTakeGivenIdsUnitsAsNamesOrTheDefaultType() {
		logIn(7);
		// MEASUREMENT_TYPE_ID 10 is kept as given. MEASUREMENT_2_UNIT "bpm" with no type becomes a
		// measurement whose type and units are both "bpm". MEASUREMENT_3 with no unit gets the
		// default id 16, and Run maps to subtype 8.
		ContentValues cv = external("Run", 20, null, null);
		cv.remove("MEASUREMENT_TYPE");
		cv.remove("MEASUREMENT_UNIT");
		cv.put("MEASUREMENT_TYPE_ID", 10);
		cv.put("MEASUREMENT_2", 140);
		cv.put("MEASUREMENT_2_UNIT", "bpm");
		cv.put("MEASUREMENT_3", 5);

		Cursor c = row(insert(EXT, cv));
		assertEquals(8, c.getInt(c.getColumnIndex("READING_SUBTYPE")));
		assertEquals(10, c.getInt(c.getColumnIndex("MEASUREMENT_TYPE_ID")));
		assertEquals(16, c.getInt(c.getColumnIndex("MEASUREMENT_3_TYPE_ID")));
		int second = c.getInt(c.getColumnIndex("MEASUREMENT_2_TYPE_ID"));
		c.close();
		assertEquals("bpm", SelvavexContentProvider.getMeasurementDescription(second, app).getType());
		assertEquals("bpm", SelvavexContentProvider.getMeasurementDescription(second, app).getUnits());
	}

	@Test
	public void externalReadingWithoutDescriptionOrSubtypeIsRefusedAndIncompleteOneFails() {
		logIn(7);
		// Without DESCRIPTION the provider returns a null Uri. Without READING_TIME it returns a
		// row id of -1. Neither case stores a row or sends SYNC_LOGS.
		ContentValues nameless = external("x", 30, "Duration", "minutes");
		nameless.remove("DESCRIPTION");
		assertNull(resolver.insert(EXT, nameless));

		ContentValues timeless = external("Walk", 30, "Duration", "minutes");
		timeless.remove("READING_TIME");
		assertEquals(-1, insert(EXT, timeless));

		assertEquals(0, column(resolver.query(SelvavexContract.Logs.URI, null, null, null, null), "_id").size());
		assertFalse(sentActions().contains("com.selvavex.android.SYNC_LOGS"));
	}

	// The log list of one user, as LogFragment loads it.
	@Test
	public void logListShowsOnlyTheUsersLogsOfTheChosenTypesNewestFirst() {
		logIn(7);
		// User 7 gets glucose at time 1000, food (type 5) at 3000 and type 2 at 2000; user 8 gets
		// glucose at 4000. Filtering to types 1 and 5 and sorting by time descending leaves food,
		// then glucose.
		long glucose = insert(SelvavexContract.Logs.URI, log(7, 0, 1, 110, 1000L));
		long food = insert(SelvavexContract.Logs.URI, log(7, 0, 5, 45, 3000L));
		insert(SelvavexContract.Logs.URI, log(7, 0, 2, 180, 2000L));
		long other = insert(SelvavexContract.Logs.URI, log(8, 0, 1, 95, 4000L));

		Cursor c = resolver.query(SelvavexContract.Logs.URI, new String[] {"_id", "DESCRIPTION", "READING_TIME"},
				"DEVICE_READINGS.READING_TYPE_ID IN (?,?)", new String[] {"1", "5"}, "READING_TIME desc");
		List<String> descriptions = new ArrayList<>();
		List<Long> ids = new ArrayList<>();
		while (c.moveToNext()) {
			ids.add(c.getLong(c.getColumnIndex("_id")));
			descriptions.add(c.getString(c.getColumnIndex("DESCRIPTION")));
		}
		c.close();
		assertEquals(Arrays.asList(food, glucose), ids);
		assertEquals(Arrays.asList("Carbohydrates", "Glucose"), descriptions);
		// With no sort order given, the same two rows still come back food first.
		assertEquals(Arrays.asList("" + food, "" + glucose), column(resolver.query(SelvavexContract.Logs.URI,
				new String[] {"_id"}, "DEVICE_READINGS.READING_TYPE_ID IN (?,?)", new String[] {"1", "5"}, null), "_id"));
		// Queried by id, user 8's row gives an empty cursor to user 7.
		assertEquals(0, resolver.query(SelvavexContract.Logs.URI.buildUpon().appendPath("" + other).build(),
				null, null, null, null).getCount());
	}

	@Test
	public void unsyncedDirtyAndLastIdsAreTheUsersOwn() {
		logIn(7);
		// fresh has no READING_ID, so it is unsynced. The synced row 11 is neither unsynced nor
		// dirty. The edited row 12 with IS_DIRTY 1 is both. User 8's dirty row 20 must never be
		// returned.
		long fresh = insert(SelvavexContract.Logs.URI, log(7, 0, 1, 110, 1000L));
		insert(SelvavexContract.Logs.URI, log(7, 11, 1, 120, 2000L));
		ContentValues edited = log(7, 12, 5, 40, 3000L);
		edited.put("IS_DIRTY", 1);
		long dirty = insert(SelvavexContract.Logs.URI, edited);
		ContentValues foreign = log(8, 20, 5, 50, 4000L);
		foreign.put("IS_DIRTY", 1);
		insert(SelvavexContract.Logs.URI, foreign);

		assertEquals(Arrays.asList("" + fresh, "" + dirty),
				column(resolver.query(SelvavexContract.Logs.UNSYNCED_LOGS, null, null, null, null), "_id"));
		assertEquals(Arrays.asList("" + dirty), column(resolver.query(DIRTY, null, null, null, null), "_id"));
		// Both max-id queries name their column MAX(READING_ID). User 8's id 20 is excluded from
		// both, and the two queries are expected to give 11 and 12.
		assertEquals(Arrays.asList("11"),
				column(resolver.query(SelvavexContract.Logs.LAST_READING_ID_URI, null, null, null, null), "MAX(READING_ID)"));
		assertEquals(Arrays.asList("12"),
				column(resolver.query(SelvavexContract.Logs.LAST_LOG_ID_URI, null, null, null, null), "MAX(READING_ID)"));
	}

	@Test
	public void editsMarkTheLogDirtyUnlessTheCallerSaysAndPulledCopiesReplaceTheStoredOne() {
		logIn(7);
		long id = insert(SelvavexContract.Logs.URI, log(7, 11, 1, 120, 2000L));
		Uri uri = SelvavexContract.Logs.URI.buildUpon().appendPath("" + id).build();
		ContentValues note = new ContentValues();
		note.put("NOTE", "after run");

		// An update that sets no IS_DIRTY value marks the row dirty.
		assertEquals(1, resolver.update(uri, note, null, null));
		Cursor c = row(id);
		assertEquals(1, c.getInt(c.getColumnIndex("IS_DIRTY")));
		c.close();

		// Inserting a row with an existing READING_ID and IS_DIRTY 0 replaces the stored row. The
		// insert returns the same _id, the measurement becomes 135, the dirty flag is cleared, and
		// there is still only one row.
		ContentValues pulled = log(7, 11, 1, 135, 2000L);
		pulled.put("IS_DIRTY", 0);
		assertEquals(id, insert(SelvavexContract.Logs.URI, pulled));
		c = row(id);
		assertEquals(135, c.getInt(c.getColumnIndex("MEASUREMENT")));
		assertEquals(0, c.getInt(c.getColumnIndex("IS_DIRTY")));
		c.close();
		assertEquals(1, resolver.query(SelvavexContract.Logs.URI, null, null, null, null).getCount());
	}

	@Test
	public void deletedLogsAreRecordedForTheUserUntilTheServerAcknowledges() {
		logIn(7);
		long food = insert(SelvavexContract.Logs.URI, log(7, 30, 5, 40, 1000L));
		ContentValues meter = log(7, 31, 1, 99, 2000L);
		meter.put("DEVICE_TYPE", 1);
		long fromMeter = insert(SelvavexContract.Logs.URI, meter);

		// Deleting a row records its READING_ID and READING_TYPE in DeletedLogs for the current
		// user. Deleting a missing id returns 0 and records nothing.
		assertEquals(1, resolver.delete(SelvavexContract.Logs.URI.buildUpon().appendPath("" + food).build(), null, null));
		assertEquals(0, resolver.delete(SelvavexContract.Logs.URI.buildUpon().appendPath("999").build(), null, null));
		Cursor c = resolver.query(SelvavexContract.DeletedLogs.URI, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getCount());
		assertEquals(30, c.getInt(c.getColumnIndex("READING_ID")));
		assertEquals(5, c.getInt(c.getColumnIndex("READING_TYPE")));
		long deletedId = c.getLong(c.getColumnIndex("_id"));
		c.close();

		// User 8 sees none of user 7's records. User 7 clears the record by deleting it by its own
		// _id.
		logIn(8);
		assertEquals(0, resolver.query(SelvavexContract.DeletedLogs.URI, null, null, null, null).getCount());
		logIn(7);
		assertEquals(1, resolver.delete(SelvavexContract.DeletedLogs.URI.buildUpon().appendPath("" + deletedId).build(), null, null));
		assertEquals(0, resolver.query(SelvavexContract.DeletedLogs.URI, null, null, null, null).getCount());

		// The DEVICE_TYPE 1 row is not deleted, and its delete adds no record.
		assertEquals(0, resolver.delete(SelvavexContract.Logs.URI.buildUpon().appendPath("" + fromMeter).build(), null, null));
		assertEquals(1, resolver.query(SelvavexContract.Logs.URI, null, null, null, null).getCount());
		assertEquals(0, resolver.query(SelvavexContract.DeletedLogs.URI, null, null, null, null).getCount());
	}

	@Test
	public void messagesAreTheUsersNewestFirstFilteredAndMarkedReadByServerId() {
		logIn(7);
		// Messages use UID for the user and TELSERVE_ID as the server id. User 8's message 12 must
		// never be listed for user 7.
		insert(SelvavexContract.Messages.URI, message(7, 5, true, 100L));
		insert(SelvavexContract.Messages.URI, message(7, 9, false, 200L));
		insert(SelvavexContract.Messages.URI, message(8, 12, true, 300L));
		String[] projection = {"_id", "TELSERVE_ID", "TIMESTAMP", "PAYLOAD", "STATUS", "PRIORITY", "PRIORITY_HIGH"};

		// Messages come newest TIMESTAMP first: 9 (200), then 5 (100).
		assertEquals(Arrays.asList("9", "5"),
				column(resolver.query(SelvavexContract.Messages.URI, projection, null, null, null), "TELSERVE_ID"));
		assertEquals(Arrays.asList("5"), column(resolver.query(SelvavexContract.Messages.URI, projection,
				MessageFilter.IS_HIGH_PRIORITY.whereClauseFragment, null, null), "TELSERVE_ID"));
		assertEquals(Arrays.asList("9"),
				column(resolver.query(SelvavexContract.Messages.LAST_ID, null, null, null, null), "MAX(TELSERVE_ID)"));

		ContentValues read = new ContentValues();
		read.put("STATUS", 1);
		// The path segment is the TELSERVE_ID, not the _id. Updating ".../5" sets STATUS on
		// message 5, so the statuses then read 0 for message 9 and 1 for message 5.
		assertEquals(1, resolver.update(Uri.withAppendedPath(SelvavexContract.Messages.URI, "5"), read, null, null));
		assertEquals(Arrays.asList("0", "1"),
				column(resolver.query(SelvavexContract.Messages.URI, projection, null, null, null), "STATUS"));
	}

	private static ContentValues message(int user, int serverId, boolean high, long time) {
		ContentValues cv = new ContentValues();
		cv.put("UID", user);
		cv.put("TELSERVE_ID", serverId);
		cv.put("TIMESTAMP", time);
		cv.put("STATUS", 0);
		cv.put("PRIORITY", 1);
		cv.put("PRIORITY_HIGH", high);
		cv.put("PAYLOAD", "message " + serverId);
		return cv;
	}

	@Test
	public void measurementTypesAreListedByReadingTypeAddedOnceAndMatchedByName() {
		logIn(7);
		// Bread is added under reading type 5. Listing type 5 then returns it in name order with
		// Apple, Carbohydrates and Orange.
		resolver.insert(SelvavexContract.MeasurementType.URI, measurementType(5, "Bread", "Slices"));

		Uri food = SelvavexContract.MeasurementType.URI.buildUpon().appendPath("5").build();
		assertEquals(Arrays.asList("Apple", "Bread", "Carbohydrates", "Orange"),
				column(resolver.query(food, null, null, null, null), "DESCRIPTION"));
		// A second type with the same reading type and name breaks a constraint even when its unit
		// differs, and the insert throws.
		try {
			resolver.insert(SelvavexContract.MeasurementType.URI, measurementType(5, "Bread", "Loaves"));
			fail("a second Bread was added");
		} catch (SQLiteConstraintException expected) {
		}

		// Lookups trim the name, so "Humalog " finds index 3 under reading type 4. Lantus gets an
		// index on its first lookup, and the next lookup returns that same index.
		assertEquals(3, SelvavexContentProvider.getReadingTypeIndex("Humalog ", 4, app));
		long lantus = SelvavexContentProvider.getReadingTypeIndex("Lantus", 4, app);
		assertEquals(lantus, SelvavexContentProvider.getReadingTypeIndex("Lantus", 4, app));
		assertEquals(3, SelvavexContentProvider.getMeasurementTypeIndex("Humalog", "Units", 3, 4, app));
		// Measurement types are matched by name within a reading type, so a lookup with a null
		// unit finds the Dose stored with Units.
		int dose = SelvavexContentProvider.getMeasurementTypeIndex("Dose", "Units", lantus, 4, app);
		assertEquals(dose, SelvavexContentProvider.getMeasurementTypeIndex("Dose", null, lantus, 4, app));
	}

	/** As AddMeasurementDialog sends a new type: its name as DESCRIPTION, its unit as MEASUREMENT_STRING. */
	private static ContentValues measurementType(int readingType, String name, String unit) {
		ContentValues cv = new ContentValues();
		cv.put("READING_TYPE_ID", readingType);
		cv.put("MEASUREMENT_STRING", unit);
		cv.put("DESCRIPTION", name);
		return cv;
	}

	// The statistics pages' figures: only the user's glucose readings in range 0 to 4 in the period.
	private void statisticsReadings() {
		// User 7 has four in-window readings with ranges 1, 2, 2 and 3: weekday 1, hour 8, tag 1
		// (100 and 200) and weekday 3, hour 20, tag 2 (60 and 90). The range-5 reading of 700, the
		// 500 from 400 days back, user 8's 999 and the type-5 row all fall outside the figures.
		logIn(7);
		reading(7, 100, 2, 1, 8, 1, TODAY - 40000);
		reading(7, 200, 3, 1, 8, 1, TODAY - 30000);
		reading(7, 60, 1, 3, 20, 2, TODAY - 20000);
		reading(7, 90, 2, 3, 20, 2, TODAY - 10000);
		reading(7, 700, 5, 3, 20, 2, TODAY - 50000);
		reading(7, 500, 2, 3, 20, 2, TODAY - 400L * 24 * 3600000);
		reading(8, 999, 2, 3, 20, 2, TODAY);
		insert(SelvavexContract.Logs.URI, log(7, 0, 5, 45, TODAY - 60000));
	}

	@Test
	public void summariesByDayTagAndHour() {
		statisticsReadings();

		SummaryByDay byDay = SelvavexContentProvider.getByDaySummary(7, app);
		// Day 1 averages (100+200)/2 = 150 with standard deviation |200-150| = 50. Day 3 averages
		// (60+90)/2 = 75 with deviation 15. A day with no readings has an average of 0.
		assertEquals(150f, byDay.getDataForDay(1).getAvg(), 0.01);
		assertEquals(100, byDay.getDataForDay(1).getMin());
		assertEquals(200, byDay.getDataForDay(1).getMax());
		assertEquals(50f, byDay.getDataForDay(1).getStdDev(), 0.01);
		assertEquals(75f, byDay.getDataForDay(3).getAvg(), 0.01);
		assertEquals(15f, byDay.getDataForDay(3).getStdDev(), 0.01);
		assertEquals(0f, byDay.getDataForDay(2).getAvg(), 0.01);

		// The array is indexed by TARGET_ID. Tag 0 had no readings, so its entry stays null.
		SummaryByTag.Tag[] byTag = SelvavexContentProvider.getByTagSummary(7, app).getTagData();
		assertEquals(150f, byTag[1].getAvg(), 0.01);
		assertEquals(75f, byTag[2].getAvg(), 0.01);
		assertNull(byTag[0]);
		// The array is indexed by READING_HOUR, and an hour with no readings holds 0.
		float[] byHour = SelvavexContentProvider.getAveragesByHour(7, app);
		assertEquals(150f, byHour[8], 0.01);
		assertEquals(75f, byHour[20], 0.01);
		assertEquals(0f, byHour[12], 0.01);
	}

	@Test
	public void periodFiguresLatestReadingAndClearData() {
		statisticsReadings();

		// One reading of the four is in range 1, two are in range 2 and one is in range 3, giving
		// 25%, 50% and 25%.
		float[] ranges = SelvavexContentProvider.getPercentagesByRange(7, app);
		assertEquals(25f, ranges[1], 0.01);
		assertEquals(50f, ranges[2], 0.01);
		assertEquals(25f, ranges[3], 0.01);
		// All four readings average (100+200+60+90)/4 = 112.5. The filter {1} leaves the two
		// day-1, tag-1 readings, which average 150.
		assertEquals(112.5, SelvavexContentProvider.getAverageForTime(7, null, app), 0.01);
		assertEquals(150, SelvavexContentProvider.getAverageForTime(7, new int[] {1}, app), 0.01);
		assertEquals(200, SelvavexContentProvider.getMaxForTime(7, app));
		assertEquals(60, SelvavexContentProvider.getMinForTime(7, app));
		assertEquals(4, SelvavexContentProvider.readingsForTime(7, app));
		// The latest reading is "time,value" of the newest counted reading, 90 at TODAY-10000.
		// User 8's later reading is not counted.
		assertEquals((TODAY - 10000) + ",90", SelvavexContentProvider.getLatestReadings(app));

		// After clearData the count is 0, the latest reading reads "null,0", and the range
		// percentages are 0.
		SelvavexContentProvider.clearData(app);
		assertEquals(0, SelvavexContentProvider.readingsForTime(7, app));
		assertEquals("null,0", SelvavexContentProvider.getLatestReadings(app));
		assertEquals(0f, SelvavexContentProvider.getPercentagesByRange(7, app)[2], 0.01);
	}
}

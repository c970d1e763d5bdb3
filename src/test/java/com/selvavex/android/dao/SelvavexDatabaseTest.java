/*
 * Checks that SelvavexDatabase builds the version 34 schema on a fresh install and upgrades older
 * database files to it. Each upgrade test writes a database file by hand from old table
 * definitions, seeds rows, stamps an old version with setVersion and closes the handle. Opening a
 * new SelvavexDatabase, or querying the provider, then runs the upgrade. assertCurrentSchema and
 * row queries check the result. Every test uses the same file, SelvavexDatabase.NAME, in the
 * Robolectric application, so oldDatabase and the fresh-install test delete it first.
 */
package com.selvavex.android.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.selvavex.android.util.SelvavexEnumerations;
import com.selvavex.android.util.SelvavexUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelvavexDatabaseTest {

	/** DEVICE_READINGS before version 29: no IS_DIRTY, READING_OFFSET or READING_TZ. */
	private static final String READINGS_V28 = "create table DEVICE_READINGS (_id integer primary key autoincrement,"
			+ " USER_ID integer, READING_ID integer unique, DEVICE_ID text, DEVICE_TYPE integer not null,"
			+ " READING_TYPE_ID integer not null, READING_SUBTYPE integer not null, READING_TIME long not null,"
			+ " MEASUREMENT REAL not null, MEASUREMENT_TYPE_ID integer not null, MEASUREMENT_2 REAL,"
			+ " MEASUREMENT_2_TYPE_ID integer, MEASUREMENT_3 REAL, MEASUREMENT_3_TYPE_ID integer,"
			+ " TARGET_ID integer not null, RANGE integer not null, READING_DAY integer not null,"
			+ " READING_HOUR integer not null, NOTE TEXT, unique(READING_ID, READING_TYPE_ID))";
	/** DELETED_READINGS before version 34, without USER_ID. */
	private static final String DELETED_V33 = "CREATE TABLE DELETED_READINGS (_id integer primary key autoincrement,"
			+ " READING_ID integer, READING_TYPE integer)";

	/**
	 * The database file and the shared preferences the tests write both belong to this
	 * application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Writes a database file of the given version with the given tables, as an old install left it. */
	private SQLiteDatabase oldDatabase(String... tables) {
		// Deleting first means the CREATE statements below run on an empty file, not on tables an
		// earlier test left.
		app.deleteDatabase(SelvavexDatabase.NAME);
		// SQLite cannot create a file in a missing folder, so the databases directory is made
		// first.
		app.getDatabasePath(SelvavexDatabase.NAME).getParentFile().mkdirs();
		// Opened directly, not through SelvavexDatabase, so no onCreate runs and the file stays at
		// version 0 until the caller sets one.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(SelvavexDatabase.NAME), null);
		for (String table : tables) {
			db.execSQL(table);
		}
		// The caller seeds rows and sets the old version, and must close this handle before
		// SelvavexDatabase opens the same file.
		return db;
	}

	/**
	 * Inserts one row from alternating column names and values, e.g. ("_id", 0, "DESCRIPTION",
	 * "Glucose"). Each value goes in as its toString text or as SQL NULL, and SQLite column
	 * affinity turns numeric text back into numbers.
	 */
	private static void row(SQLiteDatabase db, String table, Object... pairs) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			cv.put((String) pairs[i], pairs[i + 1] == null ? null : pairs[i + 1].toString());
		}
		// insert returns -1 instead of throwing when a constraint fails, so this assert catches
		// seed rows the old schema rejects.
		assertTrue(db.insert(table, null, cv) >= 0);
	}

	/**
	 * Adds one old-format reading for user 7. Time and measurement are derived from readingId, so
	 * reading 3 gets READING_TIME 1003 and MEASUREMENT 30.
	 */
	private static void reading(SQLiteDatabase db, int readingId, int type, int subtype, int measurementType) {
		row(db, "DEVICE_READINGS", "USER_ID", 7, "READING_ID", readingId, "DEVICE_TYPE", 4, "READING_TYPE_ID", type,
				"READING_SUBTYPE", subtype, "READING_TIME", 1000 + readingId, "MEASUREMENT", 10 * readingId,
				"MEASUREMENT_TYPE_ID", measurementType, "TARGET_ID", 0, "RANGE", 2, "READING_DAY", 1, "READING_HOUR", 8);
	}

	/**
	 * Turns each result row into its columns' text joined by "|", e.g. "11|2|Pounds". A NULL
	 * column shows as "null", because StringBuilder.append prints a null String that way.
	 */
	private static List<String> strings(SQLiteDatabase db, String sql) {
		List<String> values = new ArrayList<>();
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < c.getColumnCount(); i++) {
				b.append(i > 0 ? "|" : "").append(c.getString(i));
			}
			values.add(b.toString());
		}
		c.close();
		return values;
	}

	/** The columns of a table, in order. */
	private static List<String> columns(SQLiteDatabase db, String table) {
		List<String> names = new ArrayList<>();
		for (String info : strings(db, "PRAGMA table_info(" + table + ")")) {
			names.add(info.split("\\|")[1]);
		}
		return names;
	}

	private static void assertCurrentSchema(SQLiteDatabase db) {
		// 34 is where every upgrade path must end, with the same tables a fresh onCreate makes.
		assertEquals(34, db.getVersion());
		assertTrue(columns(db, "DEVICE_READINGS").containsAll(Arrays.asList("IS_DIRTY", "READING_OFFSET", "READING_TZ")));
		// For this table the exact column order is compared. For DEVICE_READINGS only the presence
		// of the newer columns is checked.
		assertEquals(Arrays.asList("_id", "READING_ID", "READING_TYPE", "USER_ID"), columns(db, "DELETED_READINGS"));
		assertEquals(Arrays.asList("_id", "UID", "TELSERVE_ID", "READING_ID", "TIMESTAMP", "STATUS", "PRIORITY",
				"PRIORITY_HIGH", "TYPE", "SUBTYPE", "PAYLOAD"), columns(db, "MESSAGES"));
		// The index is checked by name, so any path that rebuilds DEVICE_READINGS must create it
		// again.
		assertEquals(Arrays.asList("ID_TYPE_MEAS_IDX"),
				strings(db, "SELECT name FROM sqlite_master WHERE type = 'index' AND name = 'ID_TYPE_MEAS_IDX'"));
	}

	// The provider opens a fresh database with the seeded subtypes and units.
	@Test
	public void freshDatabaseHoldsTheSchemaSubtypesAndUnits() {
		// With no file present, getReadableDatabase goes through onCreate and its seeding.
		app.deleteDatabase(SelvavexDatabase.NAME);
		SQLiteDatabase db = new SelvavexDatabase(app).getReadableDatabase();

		assertCurrentSchema(db);
		List<String> subtypes = strings(db, "SELECT _id, READING_TYPE_ID, DESCRIPTION FROM READING_SUBTYPES ORDER BY _id");
		assertEquals(SelvavexEnumerations.SUBTYPES.length, subtypes.size());
		// Position 11 of the list ordered by _id holds _id 11, so the seeded ids run from 0 to 11
		// without gaps.
		assertEquals("11|2|Pounds", subtypes.get(11));
		List<String> units = strings(db,
				"SELECT _id, READING_TYPE_ID, DESC_ID, MEASUREMENT_STRING, MEASUREMENT_UNIT FROM MEASUREMENT_TYPES ORDER BY _id");
		assertEquals(SelvavexEnumerations.UNITS.length, units.size());
		assertEquals("14|2|11|Weight|lbs", units.get(14));
		// A fresh install seeds only the lookup tables and holds no readings.
		assertEquals(0, strings(db, "SELECT * FROM DEVICE_READINGS").size());
		db.close();
	}

	@Test
	public void upgradeFrom28KeepsReadingsAndMovesUntypedOnesToTheNoTypeRows() {
		// A version 28 file: the old DEVICE_READINGS, plus the current unit and subtype tables
		// seeded with a subset of rows that includes the "No Type Selected" entries of types 4, 5
		// and 6.
		SQLiteDatabase old = oldDatabase(READINGS_V28, SelvavexDatabase.READING_VALUE_TYPE_CREATE_SQL,
				SelvavexDatabase.SUBTYPE_CREATE_SQL);
		Object[][] subtypes = {{0, 1, "Glucose"}, {1, 4, "Medicine"}, {3, 5, "Food"}, {4, 5, "Apple"},
				{13, 4, "No Type Selected"}, {14, 5, "No Type Selected"}, {15, 6, "No Type Selected"}};
		for (Object[] s : subtypes) {
			row(old, "READING_SUBTYPES", "_id", s[0], "READING_TYPE_ID", s[1], "DESCRIPTION", s[2]);
		}
		Object[][] units = {{0, 1, 0, "BG", "mg/dL"}, {1, 4, 1, "Medicine", "Units"}, {4, 5, 4, "Apple", "Grams"},
				{20, 4, 13, "No Type Selected", null}, {21, 5, 14, "No Type Selected", null}, {22, 5, 3, "Grams", null}};
		for (Object[] u : units) {
			row(old, "MEASUREMENT_TYPES", "_id", u[0], "READING_TYPE_ID", u[1], "DESC_ID", u[2],
					"MEASUREMENT_STRING", u[3], "MEASUREMENT_UNIT", u[4]);
		}
		// Each case gets one reading: type 1 with a real subtype, types 4 and 5 pointing at the
		// "No Type Selected" subtypes 13 and 14 with units 20 and 21, and a type 5 reading with
		// subtype 3 and unit 22.
		reading(old, 1, 1, 0, 0);
		reading(old, 2, 4, 13, 20);
		reading(old, 3, 5, 14, 21);
		reading(old, 4, 5, 3, 22);
		old.setVersion(28);
		old.close();

		SQLiteDatabase db = new SelvavexDatabase(app).getWritableDatabase();

		assertCurrentSchema(db);
		// Traced remapping: reading 2 (type 4, subtype 13, unit 20) becomes subtype 1 and unit 1.
		// Reading 3 (type 5, subtype 14, unit 21) becomes subtype 4 and unit 4. Readings 1 and 4
		// keep their ids. IS_DIRTY is added as 0 on every row.
		assertEquals(Arrays.asList("1|0|0|0", "2|1|1|0", "3|4|4|0", "4|3|22|0"), strings(db,
				"SELECT READING_ID, READING_SUBTYPE, MEASUREMENT_TYPE_ID, IS_DIRTY FROM DEVICE_READINGS ORDER BY READING_ID"));
		// Subtypes 13 and 14 are gone and 1 and 4 now read "No Type Selected". Subtype 15, of type
		// 6, which no reading used, stays.
		assertEquals(Arrays.asList("0|Glucose", "1|No Type Selected", "3|Food", "4|No Type Selected", "15|No Type Selected"),
				strings(db, "SELECT _id, DESCRIPTION FROM READING_SUBTYPES ORDER BY _id"));
		// Units 20 and 21 are dropped and the kept units get new labels: 1 becomes Dosage and 4
		// Carbohydrates, while 22 keeps Grams but its label turns from Grams to Food.
		assertEquals(Arrays.asList("0|BG|mg/dL", "1|Dosage|Units", "4|Carbohydrates|Grams", "22|Food|Grams"),
				strings(db, "SELECT _id, MEASUREMENT_STRING, MEASUREMENT_UNIT FROM MEASUREMENT_TYPES ORDER BY _id"));
		db.close();
	}

	@Test
	public void upgradeFromBefore28RebuildsTheTables() {
		// Only the old readings table at version 27. Below 28 the tables are recreated, so every
		// unit is seeded again.
		SQLiteDatabase old = oldDatabase(READINGS_V28);
		old.setVersion(27);
		old.close();

		SQLiteDatabase db = new SelvavexDatabase(app).getReadableDatabase();
		assertCurrentSchema(db);
		assertEquals(SelvavexEnumerations.UNITS.length, strings(db, "SELECT _id FROM MEASUREMENT_TYPES").size());
		db.close();
	}

	@Test
	public void upgradeFrom33KeepsReadingsAndRecreatesTheDeletedReadings() {
		// A version 33 file built from the current definitions, except that DELETED_READINGS still
		// lacks USER_ID.
		SQLiteDatabase old = oldDatabase(SelvavexDatabase.DEVICE_READINGS_CREATE_SQL,
				SelvavexDatabase.DEVICE_READINGS_EXTRA_INDEX, SelvavexDatabase.READING_VALUE_TYPE_CREATE_SQL,
				SelvavexDatabase.SUBTYPE_CREATE_SQL, DELETED_V33, SelvavexDatabase.MESSAGES_CREATE_SQL);
		row(old, "READING_SUBTYPES", "_id", 0, "READING_TYPE_ID", 1, "DESCRIPTION", "Glucose");
		for (int i = 1; i <= 2; i++) {
			row(old, "DEVICE_READINGS", "USER_ID", 7, "READING_ID", i, "DEVICE_TYPE", 4, "READING_TYPE_ID", 1,
					"READING_SUBTYPE", 0, "READING_TIME", 1000 + i, "READING_OFFSET", 0, "MEASUREMENT", 100 + i,
					"MEASUREMENT_TYPE_ID", 0, "TARGET_ID", 0, "RANGE", 2, "READING_DAY", 1, "READING_HOUR", 8);
		}
		// A pending deletion with no USER_ID. After the upgrade DeletedLogs returns no rows for
		// user 7.
		row(old, "DELETED_READINGS", "READING_ID", 9, "READING_TYPE", 5);
		old.setVersion(33);
		old.close();
		// Logs in as user 7, the USER_ID of the seeded readings, before the provider is first
		// queried.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("access_token", "t").commit();
		Map<String, Object> profile = new HashMap<>();
		profile.put("USER_ID", 7);
		SelvavexUtilities.saveProfile(app, profile);

		// This first provider query opens the file and so runs the upgrade from 33. Sorting by
		// READING_ID gives reading 1, then 2.
		Cursor logs = app.getContentResolver().query(SelvavexContract.Logs.URI,
				new String[] {"_id", "DESCRIPTION"}, null, null, "READING_ID");
		List<String> seen = new ArrayList<>();
		while (logs.moveToNext()) {
			// Each entry pairs the subtype's description with the measurement, e.g. "Glucose 101"
			// for reading 1.
			seen.add(logs.getString(logs.getColumnIndex("DESCRIPTION")) + " "
					+ logs.getInt(logs.getColumnIndex("MEASUREMENT")));
		}
		logs.close();
		assertEquals(Arrays.asList("Glucose 101", "Glucose 102"), seen);
		assertEquals(0, app.getContentResolver().query(SelvavexContract.DeletedLogs.URI, null, null, null, null).getCount());

		// Reopening directly confirms that the file the provider upgraded now has the current
		// schema.
		SQLiteDatabase db = new SelvavexDatabase(app).getReadableDatabase();
		assertCurrentSchema(db);
		db.close();
	}
}

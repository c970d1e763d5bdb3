/*
 * Defines the SQLite schema for device readings, the measurement-type and subtype lookup tables,
 * deleted-reading records and messages, and keeps that schema current across versions. The SQL
 * strings are class constants. The create and index statements are run by buildTables, and the
 * query strings take their ? arguments in the order written. The open helper calls onCreate for a
 * new file, which builds every table and seeds both lookup tables from SelvavexEnumerations. It
 * calls onUpgrade when the stored version is below VERSION, which either rebuilds schemas older
 * than 28 or replays the stepwise changes from 28 onward.
 */
package com.selvavex.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selvavex.android.util.Ln;
import com.selvavex.android.util.SelvavexEnumerations;

public class SelvavexDatabase extends SQLiteOpenHelper {
  /**
   * Each reading is keyed locally by _id. READING_ID is unique on its own, and its pair with
   * READING_TYPE_ID is also declared unique, so an insert repeating either key fails. IS_DIRTY is
   * 0 when no value is given.
   */
  static final String DEVICE_READINGS_CREATE_SQL =
      "create table DEVICE_READINGS ("
      + "_id integer primary key autoincrement"
      + ", USER_ID integer"
      + ", READING_ID integer unique"
      + ", DEVICE_ID text"
      + ", DEVICE_TYPE integer not null"
      + ", READING_TYPE_ID integer not null"
      + ", READING_SUBTYPE integer not null"
      + ", READING_TIME long not null"
      + ", READING_OFFSET integer not null"
      + ", READING_TZ text"
      + ", MEASUREMENT REAL not null"
      + ", MEASUREMENT_TYPE_ID integer not null"
      + ", MEASUREMENT_2 REAL"
      + ", MEASUREMENT_2_TYPE_ID integer"
      + ", MEASUREMENT_3 REAL"
      + ", MEASUREMENT_3_TYPE_ID integer"
      + ", TARGET_ID integer not null "
      + ", RANGE integer not null"
      + ", READING_DAY integer not null"
      + ", READING_HOUR integer not null"
      + ", NOTE TEXT"
      + ", IS_DIRTY integer not null default 0"
      + ", unique(READING_ID, READING_TYPE_ID)"
      + ")";

  /**
   * Unique index over reading id, type and measurement, created after the table in buildTables and
   * rebuilt by the upgrade steps from 29 to 32.
   */
  static final String DEVICE_READINGS_EXTRA_INDEX = "CREATE UNIQUE INDEX ID_TYPE_MEAS_IDX ON DEVICE_READINGS (READING_ID, READING_TYPE_ID, MEASUREMENT)";
	
  /**
   * Used only by onUpgrade to add columns to DEVICE_READINGS tables built under older schemas; new
   * databases get these columns from the create statement.
   */
  static final String DEVICE_READINGS_UPDATE_SQL_V29 = "ALTER TABLE DEVICE_READINGS add column IS_DIRTY integer not null default 0";
  static final String DEVICE_READINGS_UPDATE_OFFSET = "ALTER TABLE DEVICE_READINGS add column READING_OFFSET integer";
  static final String DEVICE_READINGS_UPDATE_TZ = "ALTER TABLE DEVICE_READINGS add column READING_TZ text ";
  
  static final String MESSAGES_CREATE_SQL =
      "CREATE TABLE MESSAGES ("
      + "_id integer primary key autoincrement, "
      + "UID integer, "
      + "TELSERVE_ID integer, "
      + "READING_ID integer, "
      + "TIMESTAMP integer, "
      + "STATUS integer, "
      + "PRIORITY integer, "
      + "PRIORITY_HIGH boolean, "
      + "TYPE integer, "
      + "SUBTYPE integer, "
      + "PAYLOAD text)";

  /**
   * The unique pair means each reading id and type combination can be recorded only once.
   */
  static final String DELETED_READINGS_CREATE_SQL =
      "CREATE TABLE DELETED_READINGS ("
          + "_id integer primary key autoincrement, "
          + "READING_ID integer, "
          + "READING_TYPE integer, "
          + "USER_ID integer, "
          + "unique(READING_ID, READING_TYPE)"
          + ")";


  public static final String[] READING_COLUMNS = {
      "_id", "MEASUREMENT", "DEVICE_TYPE", "READING_TYPE_ID", "READING_TIME", "TARGET_ID",
      "RANGE"};

  static final String READING_VALUE_TYPE_CREATE_SQL = "create table MEASUREMENT_TYPES ("
      + "_id integer primary key autoincrement, "
      + "READING_TYPE_ID integer not null, "
      + "DESC_ID integer,"
      + " MEASUREMENT_STRING TEXT,"
      + " MEASUREMENT_UNIT TEXT"
      + ")";
  public static final String[] MT_COLUMNS = {"_id", "MEASUREMENT_STRING", "MEASUREMENT_UNIT"};
  static final String INSERT_READING_VALUE_TYPE_SQL = "INSERT INTO MEASUREMENT_TYPES values (?,?,?)";

  static final String SUBTYPE_CREATE_SQL = "create table READING_SUBTYPES ("
      + "_id integer primary key autoincrement, "
      + "READING_TYPE_ID int not null, "
      + "DESCRIPTION TEXT, "
      + "unique (READING_TYPE_ID, DESCRIPTION)"
      + ")";

  /**
   * NATURAL JOIN matches on every column name the two tables share, here _id and READING_TYPE_ID.
   * A measurement type therefore pairs only with the subtype row that has the same _id and type.
   * buildTables gives row x of each table _id x, so seeded rows pair by position when their types
   * agree.
   */
  static final String GET_READING_TYPE_BY_ID = "SELECT MEASUREMENT_TYPES._id, DESC_ID, DESCRIPTION, MEASUREMENT_STRING, MEASUREMENT_UNIT"
      + " FROM MEASUREMENT_TYPES NATURAL JOIN READING_SUBTYPES" + " WHERE DESC_ID = ?";

  static final String GET_READING_TYPE_BY_LOG_TYPE_SQL =
      "SELECT MEASUREMENT_TYPES._id, DESC_ID, DESCRIPTION, MEASUREMENT_STRING, MEASUREMENT_UNIT"
          + " FROM MEASUREMENT_TYPES NATURAL JOIN READING_SUBTYPES"
          + " WHERE READING_TYPE_ID = ? ORDER BY lower(DESCRIPTION) asc";

  /**
   * The statistics queries below share one filter: reading type 1, RANGE from 1 to 4 inclusive,
   * and READING_TIME within the two bound arguments, with both ends included by BETWEEN. With no
   * matching rows, AVG returns null while count returns 0.
   */
  static final String READING_AVERAGE_BY_TIME_SQL = "SELECT AVG(MEASUREMENT) as avg"
      + " FROM DEVICE_READINGS" + " WHERE READING_TYPE_ID = 1"
      + " AND RANGE >0"
      + " AND RANGE <5"
      + " AND READING_TIME between ? AND ?";

  static final String READING_COUNT_SQL = "SELECT count(*) as count"
      + " FROM DEVICE_READINGS" + " WHERE READING_TYPE_ID = 1"
      + " AND RANGE >0"
      + " AND RANGE <5"
      + " AND READING_TIME between ? AND ?";

  /**
   * Returns one row per RANGE value present, with its count. A range that has no readings in the
   * window has no row, rather than a zero.
   */
  static final String READING_PERCENTAGE_BY_RANGE =
      "SELECT RANGE, count(*) as count FROM DEVICE_READINGS" + " WHERE READING_TYPE_ID = 1"
          + " AND RANGE >0"
          + " AND RANGE <5"
          + " AND READING_TIME between ? AND ?"
          + " group by RANGE";

  /**
   * Groups by the stored READING_DAY rather than by READING_TIME, so day boundaries are those
   * recorded with each reading.
   */
  static final String READING_SUMMARY_BY_DAY_SQL =
      "SELECT READING_DAY, AVG(MEASUREMENT) as avg, min(MEASUREMENT) as min, max(MEASUREMENT) as max FROM DEVICE_READINGS "
          + "WHERE READING_TYPE_ID = 1" + " AND RANGE >0"
          + " AND RANGE <5"
          + " AND READING_TIME between ? AND ?" + " group by READING_DAY";

  static final String READING_SUMMARY_BY_HOUR_SQL =
      "SELECT READING_HOUR, AVG(MEASUREMENT) as avg FROM DEVICE_READINGS "
          + "WHERE READING_TYPE_ID = 1" + " AND RANGE >0"
          + " AND RANGE <5"
          + " AND READING_TIME between ? AND ?" + " group by READING_HOUR";

  static final String READING_SUMMARY_BY_TAG_SQL =
      "SELECT TARGET_ID, AVG(MEASUREMENT) as avg FROM DEVICE_READINGS "
          + "WHERE READING_TYPE_ID = 1" + " AND RANGE >0"
          + " AND RANGE < 5"
          + " AND READING_TIME between ? AND ?" + " group by TARGET_ID";

  /**
   * Takes five arguments: the mean twice, then the two time bounds, then a day value. Each
   * matching row yields its squared deviation from the mean. For example, measurements 5 and 9
   * with mean 7 give 4 and 4; their average, 4, is the variance, and its square root, 2, is the
   * standard deviation.
   */
  static final String READING_SUMMARY_STD_DEV_SQL =
      "SELECT ((MEASUREMENT - ?)*(MEASUREMENT - ?)) as var FROM DEVICE_READINGS "
          + "WHERE READING_TYPE_ID = 1" + " AND RANGE >0"
          + " AND RANGE <5"
          + " AND READING_TIME between ? AND ?" + " AND READING_DAY = ?";

  /**
   * onUpgrade receives the stored version as oldVersion and handles it through the switch cases
   * there.
   */
  static int VERSION = 34;
  static String NAME = "MYTELCARE";

  private Context context;

  /**
   * Opens the file named NAME at VERSION with the default cursor factory. The file is not opened
   * until a readable or writable database is first requested.
   */
  public SelvavexDatabase(Context context) {
    super(context, NAME, null, VERSION);
  }



  /**
   * Creates every table and the extra index, then seeds the lookups. Used both for a new file and
   * for rebuilding schemas older than 28.
   */
  private void buildTables(SQLiteDatabase db) {
    db.execSQL(SelvavexDatabase.DEVICE_READINGS_CREATE_SQL);
    db.execSQL(SelvavexDatabase.DEVICE_READINGS_EXTRA_INDEX);
    db.execSQL(SelvavexDatabase.READING_VALUE_TYPE_CREATE_SQL);
    db.execSQL(SelvavexDatabase.SUBTYPE_CREATE_SQL);
    db.execSQL(SelvavexDatabase.DELETED_READINGS_CREATE_SQL);
    db.execSQL(SelvavexDatabase.MESSAGES_CREATE_SQL);

    // Each SUBTYPES entry gives a reading type id and a description, and its array position
    // becomes the _id, so entry 0 gets _id 0. A duplicate type and description pair breaks the
    // unique constraint; insert then returns -1 instead of throwing, and that row is skipped.
    for (int x = 0; x < SelvavexEnumerations.SUBTYPES.length; x++) {
      String[] subType = SelvavexEnumerations.SUBTYPES[x];
      ContentValues cv = new ContentValues();
      cv.put("_id", x);
      cv.put("READING_TYPE_ID", subType[0]);
      cv.put("DESCRIPTION", subType[1]);
      db.insert("READING_SUBTYPES", null, cv);
    }

    Ln.d("Creating measurements");

    // Each UNITS entry supplies reading type, subtype id, string and unit, in that order, again
    // with its position as _id. The join queries match these rows to subtypes by _id.
    for (int x = 0; x < SelvavexEnumerations.UNITS.length; x++) {
      String[] measurementType = SelvavexEnumerations.UNITS[x];
      ContentValues cv = new ContentValues();
      cv.put("_id", x);
      cv.put("READING_TYPE_ID", measurementType[0]);
      cv.put("DESC_ID", measurementType[1]);
      cv.put("MEASUREMENT_STRING", measurementType[2]);
      cv.put("MEASUREMENT_UNIT", measurementType[3]);
      db.insert("MEASUREMENT_TYPES", null, cv);
    }
  }

  @Override public void onCreate(SQLiteDatabase db) {
    Ln.i("Creating teldroid databases");
    buildTables(db);
  }

  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Ln.d("Upgrading db from version " + oldVersion + " to version " + newVersion);

    // Both checks only write a message; the upgrade runs either way.
    if (db.isDbLockedByOtherThreads()) {
      Ln.e("Database on upgrade is locked by another thread");;
    }
    
    if(db.isReadOnly()){
      Ln.e("Database on upgrade is read only");;
    }
    
    // A schema older than 28 has no upgrade steps: its tables are dropped and built again.
    if (oldVersion < 28) {
      db.execSQL("DROP TABLE IF EXISTS DEVICE_READINGS");
      db.execSQL("DROP TABLE IF EXISTS MEASUREMENT_TYPES");
      db.execSQL("DROP TABLE IF EXISTS READING_SUBTYPES");
      db.execSQL("DROP TABLE IF EXISTS READING_SUBTYPE_TABLE");
      db.execSQL("DROP TABLE IF EXISTS READING_VALUE_TYPE");

      buildTables(db);

      return;
    }

    // Each case falls through to apply all later upgrade steps
    switch (oldVersion) {
      // A stored version of 30 runs the index and column steps under case 32 and then the rebuild
      // under case 33, while 28 runs every step.
      case 28:
        // upgrade table
        // Remap measurement types whose subtype is "No Type Selected" and remove those rows
        Cursor c =
            db.rawQuery("SELECT _id, READING_SUBTYPES.READING_TYPE_ID "
                + " FROM READING_SUBTYPES"
                + " WHERE READING_SUBTYPES.DESCRIPTION = \"No Type Selected\"", null);
        // For each subtype described as No Type Selected, only the first measurement type pointing
        // at it through DESC_ID is handled.
        while (c.moveToNext()) {
          long rId = c.getLong(0);
          Cursor c2 =
              db.rawQuery("SELECT _ID, READING_TYPE_ID FROM MEASUREMENT_TYPES "
                  + " WHERE DESC_ID = ?", new String[] {
                rId + ""
              });
          if (c2.moveToNext()) {
            long mId = c2.getLong(0);
            long rtId = c2.getLong(1);

            long newMId = -1;
            long newRId = -1;
            // Reading type 4 maps to measurement and subtype 1, and type 5 to 4. Any other type
            // leaves both at -1, and the update then writes -1 into the matching readings.
            if (rtId == 4) {
              newMId = 1;
              newRId = 1;
            } else if (rtId == 5) {
              newMId = 4;
              newRId = 4;
            }

            // This query updates existing readings to use correct measurement ID
            db.execSQL(
                "UPDATE DEVICE_READINGS SET MEASUREMENT_TYPE_ID = ?, READING_SUBTYPE = ? WHERE MEASUREMENT_TYPE_ID = ?",
                new String[] {
                    newMId + "", newRId + "", mId + ""
                });
            // This query deletes the incorrect Measurement Type row
            db.execSQL("DELETE FROM MEASUREMENT_TYPES WHERE _id = ?", new String[] {
                mId + ""
            });
            // This query deletes the incorrect Subtype row
            db.execSQL("DELETE FROM READING_SUBTYPES WHERE _id = ?", new String[] {
                rId + ""
            });
          }
          // Cursors from rawQuery hold database resources until closed, so each inner cursor is
          // closed on every pass of the loop.
          c2.close();
        }
        c.close();
        // Reset subtypes 1 and 4 and their measurement types to the expected values.
        db.execSQL("UPDATE READING_SUBTYPES SET DESCRIPTION = \"No Type Selected\" WHERE _id = 1");
        db.execSQL("UPDATE READING_SUBTYPES SET DESCRIPTION = \"No Type Selected\" WHERE _id = 4");
        db.execSQL("UPDATE MEASUREMENT_TYPES SET MEASUREMENT_STRING = \"Dosage\", MEASUREMENT_UNIT = \"Units\" WHERE _id = 1");
        db.execSQL("UPDATE MEASUREMENT_TYPES SET MEASUREMENT_STRING = \"Carbohydrates\", MEASUREMENT_UNIT = \"Grams\" WHERE _id = 4");
        // Measurement types without a unit take their string from the subtypes table.
        db.execSQL("UPDATE MEASUREMENT_TYPES SET MEASUREMENT_STRING = (SELECT DESCRIPTION FROM READING_SUBTYPES WHERE _id = DESC_ID), MEASUREMENT_UNIT = MEASUREMENT_STRING WHERE MEASUREMENT_UNIT  is null");

      // end 28

      case 29:
        // Tables at 29 lack IS_DIRTY, DELETED_READINGS and MESSAGES, so these are added before the
        // later steps.
        db.execSQL(DEVICE_READINGS_UPDATE_SQL_V29);
        db.execSQL(DELETED_READINGS_CREATE_SQL);
        db.execSQL(MESSAGES_CREATE_SQL);
      case 30:
      case 31:
      case 32:
        // Dropping the index first lets the create statement, which has no IF NOT EXISTS, run
        // whether or not the index is already there.
        db.execSQL("DROP INDEX IF EXISTS ID_TYPE_MEAS_IDX");
        db.execSQL(DEVICE_READINGS_EXTRA_INDEX);
        // ADD COLUMN fails if the column exists, so these steps expect a table without
        // READING_OFFSET and READING_TZ. The offset column added here has no not null constraint,
        // unlike in the create statement.
        db.execSQL(DEVICE_READINGS_UPDATE_OFFSET);
        db.execSQL(DEVICE_READINGS_UPDATE_TZ);
      
      case 33:
        // Recreate the deleted readings table
        db.execSQL("DROP TABLE IF EXISTS DELETED_READINGS");
        db.execSQL(DELETED_READINGS_CREATE_SQL);
        
        // Version 34 is the current VERSION and needs no steps.
        case 34:
    }
  }
}

/*
 * Exposes the app's SQLite tables (device readings, deleted-reading records, messages, reading
 * subtypes and measurement types) through the Android ContentProvider interface. Each request's
 * URI is matched to a code, and a switch on that code picks the table and the SQL. Static helpers
 * alongside it compute chart statistics over a date window from DateHelper, and each opens its own
 * SelvavexDatabase and closes the connection when done. Two static maps cache measurement and
 * reading-subtype descriptions; they are filled lazily from the database and updated when insert
 * creates new types. Readings sent from outside the app pass through readingMatch and then
 * measurementMatcher, which find or create subtype and measurement-type ids before the row is
 * stored and a sync broadcast is sent.
 */
package com.selvavex.android.dao;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.selvavex.android.DateHelper;
import com.selvavex.android.charts.SummaryByDay;
import com.selvavex.android.charts.SummaryByTag;
import com.selvavex.android.dao.logs.MeasurementDescription;
import com.selvavex.android.util.Ln;
import com.selvavex.android.util.SelvavexEnumerations;
import com.selvavex.android.util.SelvavexUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;

/**
 * The only instance state is dbHelper, which onCreate sets; the static caches are shared by every
 * instance and by the static helpers.
 */
public class SelvavexContentProvider extends ContentProvider {

	protected static final String TAG = "LogProvider";
	/** Cache of the measurement descriptions, by measurement type id */
	protected static HashMap<Integer, MeasurementDescription> measurementDescriptionCache = new HashMap<Integer, MeasurementDescription>(134);
	/**
	 * Maps a READING_SUBTYPES _id to its DESCRIPTION. It is filled by getReadingTypeDescription
	 * and by insert on the units URI.
	 */
	protected static HashMap<Integer, String> readingTypeDescriptionCache = new HashMap<Integer, String>(134);
	/**
	 * Match codes returned by uriMatcher and switched on in every CRUD method. An unmatched URI
	 * yields UriMatcher.NO_MATCH, which no switch handles: query and insert then return null,
	 * delete and update return 0, and getType throws.
	 */
	protected static final int		LOGS 			= 100;
	protected static final int		LOGS_BY_ID 		= 101;
	protected static final int		UNSYNCED_LOGS 	= 102;
	protected static final int		LAST_LOG_ID 	= 103;
	protected static final int		LAST_READING_ID = 104;
	protected static final int		DIRTY_LOGS	 	= 105;
	protected static final int		LOGS_BY_READING_ID	= 106;
	protected static final int		MEASUREMENT_TYPES = 300;
	protected static final int		MEASUREMENT_TYPE_BY_LOG_TYPE = 301;
	protected static final int		MESSAGES 		= 200;
	protected static final int		MESSAGES_LAST_ID= 201;
	protected static final int		MESSAGES_BY_ID 	= 202;
	protected static final int 		DELETED_LOGS 	= 501;
	protected static final int 		DELETED_LOGS_BY_ID = 502;
	protected static final int      EXTERNAL        = 600;
	
	/**
	 * Built once when the class loads, so every provider instance shares the same routes.
	 */
	protected static final UriMatcher       uriMatcher = buildUriMatcher();
	/**
	 * mIDs and measure list the three slots in opposite orders. measurementMatcher walks mIDs
	 * forward while indexing measure with a counter that runs down from 2, so mIDs[0]
	 * "MEASUREMENT_3_TYPE_ID" pairs with measure[2] "MEASUREMENT_3".
	 */
	protected static final String[] mIDs = { "MEASUREMENT_3_TYPE_ID", "MEASUREMENT_2_TYPE_ID", "MEASUREMENT_TYPE_ID"};
	protected static final String[] measure = { "MEASUREMENT", "MEASUREMENT_2", "MEASUREMENT_3"};
	
	/**
	 * The statistic queries share one filter: the current user, READING_TYPE_ID 1, RANGE from 0
	 * through 4, and READING_TIME inclusively between the bound start and end. Their placeholders
	 * are bound in the order user id, start, end.
	 */
	static final String READING_COUNT_SQL = "SELECT count(*) as count FROM DEVICE_READINGS WHERE USER_ID=?"
	+ " AND READING_TYPE_ID = 1"
	+ " AND RANGE >=0"
	+ " AND RANGE <5"
	+ " AND READING_TIME between ? AND ?";
	
	/**
	 * Counts readings per RANGE value; getPercentagesByRange turns these counts into shares of
	 * 100.
	 */
	static final String READING_PERCENTAGE_BY_RANGE = "SELECT RANGE, count(*) as count FROM DEVICE_READINGS WHERE USER_ID=?"
	+ " AND READING_TYPE_ID = 1"
	+ " AND RANGE >=0"
	+ " AND RANGE <5"
	+ " AND READING_TIME between ? AND ? group by RANGE";
	
	static final String READING_AVERAGE_BY_TIME_SQL = "SELECT AVG(MEASUREMENT) as avg FROM DEVICE_READINGS WHERE USER_ID=?" + 
		" AND READING_TYPE_ID = 1" + 
		" AND RANGE >=0" + 
		" AND RANGE <5" + 
		" AND READING_TIME between ? AND ?";
	
	static final String READING_MIN_SQL = "SELECT min(MEASUREMENT) as min FROM DEVICE_READINGS WHERE USER_ID=?" + 
		" AND READING_TYPE_ID = 1" + 
		" AND RANGE >=0" + 
		" AND RANGE <5" + 
		" AND READING_TIME between ? AND ?";

	static final String READING_MAX_SQL = "SELECT max(MEASUREMENT) as max FROM DEVICE_READINGS WHERE USER_ID=?" + 
		" AND READING_TYPE_ID = 1" + 
		" AND RANGE >=0" + 
		" AND RANGE <5" + 
		" AND READING_TIME between ? AND ?";
	
	/**
	 * One row per READING_DAY with columns day, avg, min and max in that order, which
	 * getByDaySummary reads by position.
	 */
	static final String READING_SUMMARY_BY_DAY_SQL = "SELECT READING_DAY, AVG(MEASUREMENT) as avg, min(MEASUREMENT) as min, max(MEASUREMENT) as max FROM DEVICE_READINGS WHERE USER_ID=?" + 
	" AND READING_TYPE_ID = 1" + 
	" AND RANGE >=0" + 
	" AND RANGE <5" + 
	" AND READING_TIME between ? AND ? group by READING_DAY";

	/**
	 * One average per READING_HOUR; getAveragesByHour uses the hour directly as an index into a
	 * 24-slot array.
	 */
	static final String READING_SUMMARY_BY_HOUR_SQL = "SELECT READING_HOUR, AVG(MEASUREMENT) as avg FROM DEVICE_READINGS WHERE USER_ID=?" + 
		" AND READING_TYPE_ID = 1" + 
		" AND RANGE >=0" + 
		" AND RANGE <5" + 
		" AND READING_TIME between ? AND ? group by READING_HOUR";

	/**
	 * One average per TARGET_ID; getByTagSummary also uses TARGET_ID as an index into
	 * SelvavexEnumerations.TAGS.
	 */
	static final String READING_SUMMARY_BY_TAG_SQL = "SELECT TARGET_ID, AVG(MEASUREMENT) as avg FROM DEVICE_READINGS WHERE USER_ID=?"  
		+ " AND READING_TYPE_ID = 1" 
		+ " AND RANGE >=0" + " AND RANGE < 5" 
		+ " AND READING_TIME between ? AND ? group by TARGET_ID";

	/**
	 * Returns the raw measurements of a single READING_DAY, bound as a fourth placeholder, so a
	 * standard deviation can be accumulated per day.
	 */
	static final String READING_SUMMARY_STD_DEV_SQL = "SELECT MEASUREMENT as var FROM DEVICE_READINGS WHERE USER_ID=?" + 
		" AND READING_TYPE_ID = 1" + 
		" AND RANGE >=0" + 
		" AND RANGE <5" + 
		" AND READING_TIME between ? AND ?" +
		" AND READING_DAY = ?";

	
	/**
	 * An aggregate with no matching rows still returns one row, whose value is null.
	 */
	static final String MOST_RECENT_READING_TIME = "SELECT MAX(READING_TIME) as READING_TIME"
		+ " FROM DEVICE_READINGS WHERE USER_ID=? AND READING_TYPE_ID = 1";
	/**
	 * Ends with "READING_TIME=" because getLatestReadings appends the time text directly instead
	 * of binding it.
	 */
	static final String MOST_RECENT_READING = "SELECT MEASUREMENT FROM DEVICE_READINGS WHERE USER_ID=? AND READING_TIME=";
	
	/**
	 * Joins each measurement type to its subtype through DESC_ID and keeps those whose subtype
	 * belongs to the reading type bound to the one placeholder. Rows are sorted by description,
	 * ignoring case.
	 */
	static final String GET_READING_TYPE_BY_LOG_TYPE_SQL =
		"SELECT MEASUREMENT_TYPES._id, DESC_ID, DESCRIPTION, MEASUREMENT_STRING, MEASUREMENT_UNIT FROM MEASUREMENT_TYPES INNER JOIN READING_SUBTYPES ON (READING_SUBTYPES._id = DESC_ID)  WHERE READING_SUBTYPES."+ 
		 "READING_TYPE_ID = ? ORDER BY lower(DESCRIPTION) asc";

	/**
	 * Created in onCreate and used by the CRUD methods; the static helpers build their own
	 * SelvavexDatabase instead, since they have no instance.
	 */
	private SelvavexDatabase dbHelper;
	
	private static UriMatcher buildUriMatcher()
	{
		
		UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);

        // Every route below is registered under this authority, so URIs from SelvavexContract must
        // use the same one to match.
        final String authority = "com.selvavex.android.DiabetesPal.provider";

        matcher.addURI(authority, "logs", LOGS);
        matcher.addURI(authority, "logs/dirty", DIRTY_LOGS);
        matcher.addURI(authority, "logs/*", LOGS_BY_ID);
        matcher.addURI(authority, "reading_id/*", LOGS_BY_READING_ID);
        matcher.addURI(authority, "sync/logs", UNSYNCED_LOGS);
        matcher.addURI(authority, "last_id/logs", LAST_LOG_ID);
        matcher.addURI(authority, "last_id/reading", LAST_READING_ID);

        matcher.addURI(authority, "units", MEASUREMENT_TYPES);
        matcher.addURI(authority, "units/*", MEASUREMENT_TYPE_BY_LOG_TYPE);
        
        matcher.addURI(authority, "messages", MESSAGES);
        // "messages/#" matches only numeric segments, so it cannot capture "messages/last_id".
        matcher.addURI(authority, "messages/last_id", MESSAGES_LAST_ID);
        matcher.addURI(authority, "messages/#", MESSAGES_BY_ID);

        matcher.addURI(authority, "deleted", DELETED_LOGS);
        matcher.addURI(authority, "deleted/*", DELETED_LOGS_BY_ID);
        matcher.addURI(authority, "ext", EXTERNAL);
        return matcher;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		int type = uriMatcher.match(uri);
		int count = 0;
		String idStr; 
		// Only the LOGS_BY_ID branch uses the user id.
		int userId = SelvavexUtilities.getUserId(getContext());
		
		switch (type) {	
			// Matches on the READING_ID in path segment 1 alone and writes nothing to
			// DELETED_READINGS.
			case LOGS_BY_READING_ID:
			{
				idStr = uri.getPathSegments().get(1);
				String whereStatement = "READING_ID=?";
				count = db.delete("DEVICE_READINGS", whereStatement, new String[]{idStr});
			}
			break;
			case DELETED_LOGS:
			{
				// The caller's selection and selectionArgs are ignored for this route.
				count = db.delete("DELETED_READINGS", "", null);
			}
			break;
			case LOGS_BY_ID:
			{
				/* Get the id of the Reading we are deleting */
				idStr = uri.getPathSegments().get(1);
				// The same clause, limited to the current user and DEVICE_TYPE != 1, is used for
				// the lookup and for the delete. A row that the lookup cannot see is therefore
				// never removed.
				String whereStatement = "DEVICE_READINGS.USER_ID=" + userId
								+ " AND DEVICE_TYPE != 1"
								+ " AND _id = ?";
				
				/* Record the deleted reading before removing it */
				Cursor c = db.query("DEVICE_READINGS",
								new String[] {"READING_ID", "READING_TYPE_ID"},
								whereStatement,
								new String[]{idStr}, null, null, null);
				// The READING_ID and READING_TYPE_ID are copied into DELETED_READINGS before the
				// row goes, so the DELETED_LOGS query can report the removal later. Once the
				// delete has run, those values can no longer be read.
				if (c.moveToNext()) {
					int readingId = c.getInt(c.getColumnIndex("READING_ID"));
					int readingType = c.getInt(c.getColumnIndex("READING_TYPE_ID"));
					ContentValues values = new ContentValues();
					values.put("READING_ID", readingId);
					values.put("READING_TYPE", readingType);
					values.put("USER_ID", userId);
					Ln.d("MTA-86 DELETING log id: " + idStr  + " reading id: " + readingId + " readingType: " + readingType);
					db.insert("DELETED_READINGS", null, values);
					c.close();
					count = db.delete("DEVICE_READINGS", whereStatement, new String[]{idStr});
				} else {
					c.close();
					Ln.d("MTA-86 Could not find log while DELETING. log id: " + idStr);
					// A missing or filtered-out row reports 0 deleted rows and changes nothing.
					count = 0;
				}
			}
			break;
			// Removes one record from DELETED_READINGS by its own _id, taken from path segment 1.
			case DELETED_LOGS_BY_ID:
			{
				/* Get the id of the deleted Reading being acknowledged */
				idStr = uri.getPathSegments().get(1);

				/* Remove the row */
				count = db.delete("DELETED_READINGS", "_id = ?", new String[]{idStr});
			}
			break;

		}
		
		// delete sends no change notification on any route.
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Only the routes listed here have a MIME type. LOGS_BY_READING_ID, DIRTY_LOGS,
		// LAST_LOG_ID, LAST_READING_ID, MEASUREMENT_TYPES and MESSAGES_LAST_ID reach the throw
		// below.
		int type = uriMatcher.match(uri);
		switch (type) {
		case LOGS:					return "vnd.android.cursor.dir/vnd.selvavex.log";
		case LOGS_BY_ID: 			return "vnd.android.cursor.item/vnd.selvavex.log";
		case UNSYNCED_LOGS: 		return "vnd.android.cursor.dir/vnd.selvavex.log";
		case MEASUREMENT_TYPE_BY_LOG_TYPE: return "vnd.android.cursor.dir/vnd.selvavex.unit";
		case MESSAGES:				return "vnd.android.cursor.dir/vnd.selvavex.message";
		case MESSAGES_BY_ID: 		return "vnd.android.cursor.item/vnd.selvavex.message";
		case DELETED_LOGS:			return "vnd.android.cursor.dir/vnd.selvavex.deleted";
		case DELETED_LOGS_BY_ID: 		return "vnd.android.cursor.item/vnd.selvavex.deleted";
		case EXTERNAL:              return "vnd.android.cursor.item/vnd.selvavex.log";
		}
		
		throw new UnsupportedOperationException("Unknown uri: "+ uri);
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		Uri rowUri = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		int type = uriMatcher.match(uri);
		switch (type) {
			case LOGS:
                try {
                    // Concatenating with "" turns a missing key into the text "null", which is
                    // then bound into the lookup as given.
                    String time = ""+values.getAsLong("READING_TIME");
                    String userid = ""+values.getAsInteger("USER_ID");
                    String readingId = ""+values.getAsInteger("READING_ID");
                    String readingType = "" + values.getAsInteger("READING_TYPE_ID");
                    StringBuffer sqlbuf = new StringBuffer();
                    sqlbuf.append("select _id from DEVICE_READINGS where ");
                    sqlbuf.append("USER_ID = ? and ");
                    sqlbuf.append("READING_ID = ? and ");
                    sqlbuf.append("READING_TYPE_ID = ?");
                    // Acts as an upsert keyed on USER_ID, READING_ID and READING_TYPE_ID: a match
                    // is updated in place, otherwise a new row is inserted.
                    Cursor c = db.rawQuery(sqlbuf.toString(), new String[]{userid, readingId, readingType});
                    if( c.moveToNext()) {
                        int id = c.getInt(c.getColumnIndex("_id"));
                        c.close();
                        Ln.d("Found existing db record... " + id);

                        // A record with this reading id and type exists already, so update it.
                        update(SelvavexContract.Logs.URI.buildUpon().appendPath("" + id).build(),
                                values,
                                null,
                                null);

                        // This path goes through update(), which sets IS_DIRTY to 1 unless values
                        // already carry it, and sends no change notification.
                        rowUri = SelvavexContract.Logs.URI.buildUpon().appendPath("" + id).build();

                    } else {
                        c.close();
                        Ln.d("Insert new record... ");
                        // insertOrThrow raises SQLiteConstraintException on a constraint
                        // violation, which the catch below turns into a result.
                        long insertId = db.insertOrThrow("DEVICE_READINGS", null, values);
                        getContext().getContentResolver().notifyChange(uri, null);

                        rowUri = SelvavexContract.Logs.URI.buildUpon().appendPath("" + insertId).build();
                    }

                }  catch (SQLiteConstraintException sqc) {
                    Ln.d("SelvavexContentProvider LOGS failed." );
                    Ln.e(sqc);
                    // On failure the result is a URI ending in -1 rather than null, so callers can
                    // spot it by the id.
                    rowUri = SelvavexContract.Logs.URI.buildUpon().appendPath("" + -1).build();
                }
                break;
		

			
			case MESSAGES:
			{
				// There is no catch here, so a constraint failure propagates to the caller, and no
				// change notification is sent.
				long messageId = db.insertOrThrow("MESSAGES", null, values);
				rowUri = SelvavexContract.Messages.URI.buildUpon().appendPath("" + messageId).build();
			}
			break;
			// One ContentValues object feeds two tables. Example: {READING_TYPE_ID 3, DESCRIPTION
			// "Weight", MEASUREMENT_STRING "kg"} first becomes a READING_SUBTYPES row {3,
			// "Weight"} with id 7. It then becomes a MEASUREMENT_TYPES row {3, MEASUREMENT_STRING
			// "Weight", MEASUREMENT_UNIT "kg", DESC_ID 7}. DESCRIPTION and MEASUREMENT_STRING are
			// both required, since each is later dereferenced with toString.
			case MEASUREMENT_TYPES: 
			{
				// for these, we have to get the type for MEASUREMENT_TYPES
				// and then fix up the measurement type names
				Object measurement_type = values.get("MEASUREMENT_STRING");
				// MEASUREMENT_STRING is removed before the first insert so it is not written to
				// READING_SUBTYPES; it is restored below as the unit.
				values.remove("MEASUREMENT_STRING");
				long itemId;
				itemId = db.insertOrThrow("READING_SUBTYPES",
						null, values);
				// Both caches are updated as the rows are created, so later description lookups
				// need no database read.
				readingTypeDescriptionCache.put((int)itemId, values.get("DESCRIPTION").toString());
				Object description = values.get("DESCRIPTION");
				values.remove("DESCRIPTION");
				values.put("MEASUREMENT_STRING", description.toString());
				values.put("MEASUREMENT_UNIT", measurement_type.toString());
				values.put("DESC_ID", itemId);
				int measurementTypeId = (int) db.insertOrThrow("MEASUREMENT_TYPES",
						null, values);
				measurementDescriptionCache.put(measurementTypeId, new MeasurementDescription(description.toString(), measurement_type.toString()));
				getContext().getContentResolver().notifyChange(uri, null);
				// The returned URI carries the subtype id under the logs URI, not the
				// measurement-type id.
				rowUri = SelvavexContract.Logs.URI.buildUpon().appendPath("" + itemId).build();
			} 
			break;
			case EXTERNAL:
                // Inserts a reading into DEVICE_READINGS that was sent from outside the app.
                try {
                    // FROM is dropped before any lookup or write.
                    if (values.containsKey("FROM")) {
                        values.remove("FROM");
                    }
                    Ln.d("External Device ID: " +values.get("DEVICE_ID"));
                    // readingMatch must run first because measurementMatcher copies
                    // READING_SUBTYPE into DESC_ID for any measurement type it creates.
                    values = readingMatch(values, db);
                    /** READING_SUBTYPE must exist, or be made, before the next step comes. **/
                    if (values.getAsBoolean("ABORT") != null) {
                        Ln.d("SelvavexContentProvider received an external request, but is unable to resolve the Reading or Measurement Type IDs. Aborting entry.");
                        rowUri = null;
                        // Nothing has been written when ABORT is set, so leaving the switch
                        // returns a null URI.
                        break;
                    }
                    values = measurementMatcher(values, db);
                    // These keys exist only as matching input; measurementMatcher resolves them
                    // into *_TYPE_ID columns. They are stripped so they are not written into
                    // DEVICE_READINGS.
                    List<String> list = new ArrayList<>(Arrays.asList("DESCRIPTION",
                            "MEASUREMENT_TYPE", "MEASUREMENT_UNIT", "MEASUREMENT_2_TYPE",
                            "MEASUREMENT_2_UNIT", "MEASUREMENT_3_TYPE", "MEASUREMENT_3_UNIT"));
                    // Iterate over a copy, since keys are removed along the way
                    for(String key : new ArrayList<>(values.keySet())){
                        if (list.contains(key)){
                            values.remove(key);
                        }
                    }
                    // Unlike the LOGS route, no duplicate check is made, so each external request
                    // adds a new row.
                    long insertId = db.insertOrThrow("DEVICE_READINGS", null, values);
                    getContext().getContentResolver().notifyChange(uri, null);
                    // Ask for a sync of the new reading.
                    this.callSync();
                    // The URI carries the new row id, or -1 from the catch below.
                    rowUri = SelvavexContract.Logs.URI.buildUpon().appendPath("" + insertId).build();
                } catch (SQLiteConstraintException sqc) {
                    Ln.d("SelvavexContentProvider LOGS failed." );
                    Ln.e(sqc);
                    rowUri = SelvavexContract.Logs.URI.buildUpon().appendPath("" + -1).build();
                }
                break;
		}
		return rowUri;
	}

	@Override
	public boolean onCreate() {
		Context ctx = getContext();
		dbHelper = new SelvavexDatabase(ctx);
		// Warms measurementDescriptionCache. With type 0 on an empty cache, the "Glucose" entry is
		// seeded and the MEASUREMENT_TYPES rows are bulk-loaded.
		getMeasurementDescription(0, ctx);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		int type = uriMatcher.match(uri);
		Cursor c = null;
		String sortBy;
		String idStr;
		int userId = SelvavexUtilities.getUserId(getContext());
		// The trailing space lets each branch append "AND ..." directly. Example: user 5 gives
		// "DEVICE_READINGS.USER_ID=5 AND IS_DIRTY=1".
		String drUnitsWhereStatement = "DEVICE_READINGS.USER_ID=" + userId + " ";
		String drWhereStatement = drUnitsWhereStatement;
		switch (type) {
		case LOGS:
			
			// Newest readings come first unless the caller gives an order.
			sortBy = (sortOrder == null || sortOrder.length() == 0) ?
					"READING_TIME desc" : sortOrder;
			// Asking for DESCRIPTION in the projection switches this route to a join with
			// READING_SUBTYPES.
			boolean needDescription = false;
			if (projection != null) {
				for (String filter : projection) {
					if ("DESCRIPTION".equals(filter)) {
						needDescription = true;
					}		
				}
			}

			if (selection != null) {
				String condition = selection.trim();
				// A leading "AND " is stripped, ignoring case, because concatenateWhere supplies
				// its own AND. Example: " and IS_DIRTY=1" becomes "(DEVICE_READINGS.USER_ID=5 )
				// AND (IS_DIRTY=1)".
				if (condition.regionMatches(true, 0, "AND ", 0, 4)) {
					condition = condition.substring(4).trim();
				}
				drWhereStatement = DatabaseUtils.concatenateWhere(drWhereStatement, condition);
			}
			if (needDescription) {
				// This path ignores the rest of the projection and returns DESCRIPTION plus every
				// DEVICE_READINGS column. Readings whose READING_SUBTYPE has no matching subtype
				// row are left out by the join.
				String sql = "SELECT READING_SUBTYPES.DESCRIPTION AS DESCRIPTION, DEVICE_READINGS.* FROM DEVICE_READINGS, READING_SUBTYPES" + 
						" ON DEVICE_READINGS.READING_SUBTYPE = READING_SUBTYPES._ID WHERE " + drWhereStatement + " ORDER BY " + sortBy;
				// Selection arguments are bound only when a selection was given; otherwise an
				// empty array is passed.
				c = db.rawQuery(sql, selection != null && selectionArgs != null ? selectionArgs : new String[]{});
				
			} else {
				c = db.query("DEVICE_READINGS", projection,
						drWhereStatement,
						selection != null ? selectionArgs : null, null, null, sortBy);
			}
			
			break;
		case LOGS_BY_ID:
			// The id comes from path segment 1; the caller's selection and selectionArgs are
			// ignored here.
			idStr = uri.getPathSegments().get(1);
			drWhereStatement = drWhereStatement + "AND _id=?";
			c = db.query("DEVICE_READINGS", projection,
					drWhereStatement,
					new String[]{idStr}, null, null, sortOrder);

			break;
		case UNSYNCED_LOGS:
			// Picks rows that have no READING_ID yet or that update() has flagged with IS_DIRTY=1.
			drWhereStatement = drWhereStatement + "AND (READING_ID IS NULL OR IS_DIRTY=1)";
			String unitsQuery = "SELECT * FROM DEVICE_READINGS WHERE "
					+ drWhereStatement;

			c = db.rawQuery(unitsQuery, new String[]{});
			break;
		case LAST_LOG_ID:
			// The result is one row whose single column is null when the user has no matching
			// readings.
			drUnitsWhereStatement = drWhereStatement + "AND READING_TYPE_ID > 1";
			unitsQuery = "SELECT MAX(READING_ID) FROM DEVICE_READINGS WHERE "
					+ drUnitsWhereStatement;

			c = db.rawQuery(unitsQuery, new String[]{});
			break;
		case LAST_READING_ID:
			drWhereStatement = drWhereStatement + "AND READING_TYPE_ID=1";
			unitsQuery = "SELECT MAX(READING_ID) FROM DEVICE_READINGS WHERE "
					+ drWhereStatement;

			c = db.rawQuery(unitsQuery, new String[]{});
			break;
		case DIRTY_LOGS:
			drWhereStatement = drWhereStatement + "AND IS_DIRTY=1";
			String dirtyQuery = "SELECT * FROM DEVICE_READINGS WHERE "
					+ drWhereStatement;

			c = db.rawQuery(dirtyQuery, new String[]{});
			break;
		case MESSAGES_LAST_ID:
			// The messages table keys the user as UID, not USER_ID.
			drWhereStatement = "UID=" +  userId;
			unitsQuery = "SELECT MAX(TELSERVE_ID) FROM MESSAGES WHERE "
					+ drWhereStatement;

			c = db.rawQuery(unitsQuery, null);
			break;
		case MESSAGES:
			drWhereStatement = "UID=" +  userId;
			
			if (selection != null) {
				drWhereStatement = DatabaseUtils.concatenateWhere(drWhereStatement, selection);
			}
			
			// sortOrder is ignored; messages are always returned newest TIMESTAMP first.
			c = db.query("MESSAGES", projection, drWhereStatement,
					selection != null ? selectionArgs : null, null, null, "TIMESTAMP DESC", null);
			break;
		case MEASUREMENT_TYPE_BY_LOG_TYPE: 
			
			// Path segment 1 is bound as the reading-type id in GET_READING_TYPE_BY_LOG_TYPE_SQL.
			idStr = uri.getPathSegments().get(1);

			Ln.d("SQL: "+ GET_READING_TYPE_BY_LOG_TYPE_SQL); 
			c = db.rawQuery(GET_READING_TYPE_BY_LOG_TYPE_SQL,
					new String[]{""+idStr});
			break;
		case DELETED_LOGS:
			// Lists the current user's removal records, which delete on LOGS_BY_ID writes.
			drWhereStatement =  "DELETED_READINGS.USER_ID=" + userId;
			String whereStatement = drWhereStatement;

			c = db.query("DELETED_READINGS",
				new String[] {"_id", "READING_ID", "READING_TYPE"},
				whereStatement , null, null, null, null);
			
			
			break;
		case DELETED_LOGS_BY_ID:
			idStr = uri.getPathSegments().get(1);

			whereStatement =  "DELETED_READINGS.USER_ID=" + userId 
							+ " AND _id=?";

			c = db.query("DELETED_READINGS",
						new String[] {"_id", "READING_ID", "READING_TYPE"},
						whereStatement ,
						new String[]{idStr}, null, null, null);

			break;
		}
		
		// No notification URI is set on the returned cursor, and an unmatched route returns null.
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		int count = 0;
		int type = uriMatcher.match(uri);
		switch (type) {
			case LOGS_BY_ID:
				String id = uri.getPathSegments().get(1);
                // mark the log as dirty unless the caller set it
                if (!values.containsKey("IS_DIRTY"))
                {
                    // The caller's ContentValues is modified in place. Unless IS_DIRTY was set
                    // explicitly, every update marks the row so the UNSYNCED_LOGS and DIRTY_LOGS
                    // queries pick it up.
                    values.put("IS_DIRTY", 1);
                }
                Ln.d("MTA-86 - Updating record with id: " + id);


                try {
                    // Matches on _id alone. A constraint failure is logged and leaves count at 0
                    // rather than throwing.
                    count = db.update("DEVICE_READINGS", values, "_id=?", new String[]{id});
                } catch (SQLiteConstraintException e)
                {
                    Ln.e("Could not update record with id " + id);

                }

				break;
			case MESSAGES_BY_ID:
				// The last path segment is matched against TELSERVE_ID, not the local _id.
				id = uri.getLastPathSegment();
				Ln.d("[MTA-89] ContentProvider; Marking as read... (" + id + ")");
				count = db.update("MESSAGES", values,
						"TELSERVE_ID=?", new String[]{id});
				
				break;
		}
		
		return count;
	}
	
	/**
	 * Tries the cache first. On an empty cache it bulk-loads up to 100 MEASUREMENT_TYPES rows and
	 * returns early on a hit. Otherwise it queries the single _id and caches it if found. Returns
	 * null when the type exists nowhere or context is null.
	 */
	public static final MeasurementDescription getMeasurementDescription(int type, Context context) {
		MeasurementDescription mtr = null;
		if (measurementDescriptionCache.containsKey(type)) {
			mtr = measurementDescriptionCache.get(type);
		} else {
			if (context == null) {
				/* We don't have context, so there's nothing we can do.. */
				Ln.e("Context missing for getMeasurementDescription");
				return null;
			} 

			SelvavexDatabase dbHelper = new SelvavexDatabase(context);
			// Each return path after this point closes this connection itself.
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			if (measurementDescriptionCache.isEmpty()) {
				Ln.d("building measurement cache...");
				// if we've not filled up the cache already
				if (type == 0) {
					Ln.d("putting glucose in");
					// The seed is added only when type 0 is requested on an empty cache. A
					// MEASUREMENT_TYPES row with _id 0, loaded next, would replace it.
					measurementDescriptionCache.put(0, new MeasurementDescription("Glucose", "mg/dL"));
				}

				String sql = "SELECT _id, MEASUREMENT_STRING, MEASUREMENT_UNIT FROM MEASUREMENT_TYPES LIMIT 100";
				Cursor c = db.rawQuery(sql, new String[] {});
				
				boolean moreItems = c.moveToFirst();
				while (moreItems) {
					measurementDescriptionCache.put(c.getInt(0), new MeasurementDescription(c.getString(1), c.getString(2)));

					moreItems = c.moveToNext();
				}
				c.close();
				
				// Types beyond the 100-row limit fall through to the single-row query below.
				if (measurementDescriptionCache.containsKey(type)) {
					db.close();
					return measurementDescriptionCache.get(type);
				} /* else just drop through */
			} 
			
			// not in the cache, go to the DB
			String sql = "SELECT _id, MEASUREMENT_STRING, MEASUREMENT_UNIT FROM MEASUREMENT_TYPES WHERE _id = ?";
			// Also reached when the cache already holds entries but not this type.
			Cursor c = db.rawQuery(sql, new String[] {""+type});
			Ln.d("using new value ");
			if (c.moveToFirst()) {
				Ln.d("Adding type to cache " + c.getInt(0) + " *"+ c.getString(1) + "* *" + c.getString(2) +"*");
				measurementDescriptionCache.put(c.getInt(0), new MeasurementDescription(c.getString(1), c.getString(2)));
				
			}

			c.close();
			db.close();
			
			// Still null if the row was not found, and the miss is not cached, so a later call
			// queries again.
			mtr = measurementDescriptionCache.get(type);
		}
		return mtr;
	}

	/**
	 * Works like getMeasurementDescription over READING_SUBTYPES, with "BGM" seeded for type 0 and
	 * null returned on a miss or when context is null.
	 */
	public static final String getReadingTypeDescription(int type, Context context) {

		if (readingTypeDescriptionCache.containsKey(type)) {
			return readingTypeDescriptionCache.get(type);
		} else {
			if (context == null) {
				/* We don't have context, so there's nothing we can do.. */
				Ln.e("Context missing for getReadingTypeDescription ");
				return null;
			} 

			SelvavexDatabase dbHelper = new SelvavexDatabase(context);
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			
			if (readingTypeDescriptionCache.isEmpty()) {
				// if we've not filled up the cache already
				if (type == 0) {
					Ln.d("putting glucose in");
					// Seeded ahead of the bulk load, so a READING_SUBTYPES row with _id 0 would
					// replace it.
					readingTypeDescriptionCache.put(0, "BGM");
				}

				String sql = "SELECT _id, DESCRIPTION FROM READING_SUBTYPES LIMIT 100";
				Cursor c = db.rawQuery(sql, new String[] {});
				
				boolean moreItems = c.moveToFirst();
				while (moreItems) {
					readingTypeDescriptionCache.put(c.getInt(0), c.getString(1));

					moreItems = c.moveToNext();
				}
				c.close();
				
				if (readingTypeDescriptionCache.containsKey(type)) {
					db.close();
					return readingTypeDescriptionCache.get(type);
				} /* else just drop through */
			} 
			
			// not in the cache, go to the DB
			String sql = "SELECT _id, DESCRIPTION FROM READING_SUBTYPES WHERE _id = ?";
			Cursor c = db.rawQuery(sql, new String[] {"" + type});
			
			if (c.moveToFirst()) {
				Ln.d("Adding to reading cache " + c.getInt(0) + " *"+ c.getString(1) + "*");
				readingTypeDescriptionCache.put(c.getInt(0), c.getString(1));
	
			}
			
			c.close();
			db.close();
			
			return readingTypeDescriptionCache.get(type);
		}
	}

	/**
	 * Find-or-create: returns the _id of the subtype whose trimmed description and reading type
	 * match, or inserts one and returns the new row id. insertOrThrow raises on a constraint
	 * failure, and a null desc throws on trim.
	 */
	public static long getReadingTypeIndex(String desc, int deviceType, Context context) {

		SelvavexDatabase dbHelper = new SelvavexDatabase(context);
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String sql = "SELECT _id FROM READING_SUBTYPES WHERE DESCRIPTION = ? AND READING_TYPE_ID = ?";
		Cursor c = db.rawQuery(sql, new String[] {""+desc.trim(), ""+deviceType});
		Ln.d(sql);
		long returnValue;
		
		if( c.moveToFirst())
		{
			returnValue = c.getInt(0);
			
		}
		else
		{
			ContentValues values = new ContentValues();
			values.put("READING_TYPE_ID", deviceType);
			values.put("DESCRIPTION", desc.trim());
			Ln.d("values with writable?:READING_TYPE_ID "+deviceType+" DESCRIPTION "+desc);
			returnValue = db.insertOrThrow("READING_SUBTYPES",
					null, values);
		}
		c.close();
		db.close();
		return returnValue;
	}
	
	/**
	 * Find-or-create for MEASUREMENT_TYPES under subtype descIndex. A null units value, or the
	 * literal text "null", makes the lookup ignore MEASUREMENT_UNIT.
	 */
	public static int getMeasurementTypeIndex(String desc, String units, long descIndex, int deviceType, Context context) {

		SelvavexDatabase dbHelper = new SelvavexDatabase(context);
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		
		Ln.d("Units: "+units+" Type: "+desc.trim());
		Cursor c = null;
		if((units==null) || ("null".equals(units))){
			c = db.rawQuery("SELECT _id FROM MEASUREMENT_TYPES WHERE MEASUREMENT_STRING = ? AND DESC_ID = ?",
					new String[] { desc.trim(), "" + descIndex });
		}
		else{
			Ln.d("Not null Units: "+units+" Type: "+desc.trim());
			c = db.rawQuery("SELECT _id FROM MEASUREMENT_TYPES WHERE MEASUREMENT_STRING = ? AND MEASUREMENT_UNIT = ? AND DESC_ID = ?",
					new String[] { desc.trim(), units, "" + descIndex });
		}
		

		long returnValue;
		
		if( c.moveToFirst())
		{
			returnValue = c.getInt(0);
			
		}
		else
		{
			
	
			ContentValues values = new ContentValues();
			values.put("READING_TYPE_ID", deviceType);
			values.put("DESC_ID", descIndex);
			values.put("MEASUREMENT_STRING", desc);
			values.put("MEASUREMENT_UNIT", units);
			// The new row stores units exactly as passed, null included.
			returnValue = db.insertOrThrow("MEASUREMENT_TYPES",
					null, values);			
		}
		
		c.close();
		db.close();
		// The long row id is narrowed to int.
		return (int)returnValue;
	}
	
	/**
	 * Reads the cache only and never touches the database; it returns null for a type not yet
	 * loaded.
	 */
	public static final MeasurementDescription getMeasurementDescription(int type) {
		return measurementDescriptionCache.get(type);
	}
	
	/**
	 * Builds a SummaryByDay in two passes over the DateHelper window. The first pass sets avg, min
	 * and max per READING_DAY with a placeholder deviation of 0. The second queries the raw values
	 * for days 0 through 6 and sets each day's standard deviation.
	 */
	public static final SummaryByDay getByDaySummary(int days, Context context) {
		
		SelvavexDatabase dbHelper = new SelvavexDatabase(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		long endDate = DateHelper.getEndDate(null).getTime();
		
		long startDate = DateHelper.getStartDate(days, null).getTime();
		
		String userId = String.valueOf(SelvavexUtilities.getUserId(context));
		
		Ln.d("READING RANGE Summary by day (" + days + ") numbers = " + startDate + " " + endDate);
		
		Cursor c = db.rawQuery(READING_SUMMARY_BY_DAY_SQL, new String[] {userId, ""+startDate, ""+endDate});

		SummaryByDay sbd = new SummaryByDay();
		
		while (c.moveToNext()) {
			// min and max are read as ints, so fractional measurements are truncated.
			sbd.setDataForDay(c.getInt(0),
					c.getFloat(1), c.getInt(2), c.getInt(3), 0.0f);
		}
		
		c.close();
		
		for (int i = 0; i < 7; i++) {
			c = db.rawQuery(READING_SUMMARY_STD_DEV_SQL, new String[] {userId, ""+startDate, ""+endDate, ""+i});
			// false selects the population (non-bias-corrected) formula. A day with no readings
			// yields NaN, and a single reading yields 0.
			StandardDeviation dev = new StandardDeviation(false);

			while (c.moveToNext()) {
				c.getDouble(0);
				Ln.d("adding " + c.getDouble(0) + " to " + i);
				dev.increment(c.getDouble(0));
			}

			sbd.getDataForDay(i).setStdDev((float) dev.getResult());
			c.close();
		}
		Ln.d("Finished adding data for days");
		db.close();
		
		return sbd;
	}

	public static final SummaryByTag getByTagSummary(int days, Context context) {

		SelvavexDatabase dbHelper = new SelvavexDatabase(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		long currentTime = System.currentTimeMillis();
		String userId = String.valueOf(SelvavexUtilities.getUserId(context));
		Date now = new Date(currentTime);
		if (TimeZone.getDefault().inDaylightTime(now)) {
			currentTime = currentTime + (1000l * 60 * 60);
		}
		currentTime = currentTime - (1000l * 60 * 60 * 24 * days);
		
		// The query window comes from DateHelper; currentTime does not reach the query.
		long endDate = DateHelper.getEndDate(null).getTime();
		
		
		long startDate = DateHelper.getStartDate(days, null).getTime();
		Ln.d("READING RANGE (" + days + ") numbers = " + startDate + " " + endDate);
			
		Cursor c = db.rawQuery(READING_SUMMARY_BY_TAG_SQL, new String[] {userId, ""+startDate, ""+endDate});
		
		SummaryByTag sbt = new SummaryByTag();

		while (c.moveToNext()) {
			// TARGET_ID doubles as an index into TAGS, so a value outside that array throws
			// ArrayIndexOutOfBoundsException.
			sbt.addTagData(c.getInt(0), SelvavexEnumerations.TAGS[c.getInt(0)],  c.getFloat(1));
		}
		
		c.close();
		
		db.close();
		
		return sbt;
	}
	
	public static final float[] getAveragesByHour(int days, Context context) {
		SelvavexDatabase dbHelper = new SelvavexDatabase(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
    	String userId = String.valueOf(SelvavexUtilities.getUserId(context));

		long currentTime = System.currentTimeMillis();
		Date now = new Date(currentTime);
		if (TimeZone.getDefault().inDaylightTime(now)) {
			currentTime = currentTime + (1000l * 60 * 60);
		}
		currentTime = currentTime - (1000l * 60 * 60 * 24 * days);
		
		long endDate = DateHelper.getEndDate(null).getTime();

		long startDate = DateHelper.getStartDate(days, null).getTime();
		Ln.d("READING RANGE (" + days + ") numbers = " + startDate + " " + endDate);

		Cursor c = db.rawQuery(READING_SUMMARY_BY_HOUR_SQL, new String[] {userId, ""+startDate, ""+endDate});

		// Hours with no readings stay 0. READING_HOUR must lie in 0 to 23 or the write below
		// throws.
		float [] byHour = new float [24];

		while (c.moveToNext()) {
			byHour[c.getInt(0)] = c.getFloat(1);
		}

		c.close();
		db.close();
		return byHour;
	}

	public static final float[] getPercentagesByRange(int days, Context context) {
		SelvavexDatabase dbHelper = new SelvavexDatabase(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String userId = String.valueOf(SelvavexUtilities.getUserId(context));

		long currentTime = System.currentTimeMillis();
		Date now = new Date(currentTime);
		if (TimeZone.getDefault().inDaylightTime(now)) {
			currentTime = currentTime + (1000l * 60 * 60);
		}
		currentTime = currentTime - (1000l * 60 * 60 * 24 * days);
		
		long endDate = DateHelper.getEndDate(null).getTime();

		long startDate = DateHelper.getStartDate(days, null).getTime();
		Ln.d("READING RANGE (" + days + ") numbers = " + startDate + " " + endDate);

		Cursor c = db.rawQuery(READING_PERCENTAGE_BY_RANGE, new String[] {userId, ""+startDate, ""+endDate});

		float total = 0.0f;

		// One slot per RANGE value 0 to 4, matching the query's RANGE filter.
		float [] ranges = new float [5];
		
		while (c.moveToNext()) {
			int index = c.getInt(0);
			if (index < 0 && index >= 5)
				continue; 
			// Slots first hold raw counts, and total accumulates their sum.
			ranges[c.getInt(0)] = c.getFloat(1);
			total+=c.getFloat(1);
		}

		// Converts counts to percentages. Example: counts {2, 6, 2, 0, 0} with total 10 give {20,
		// 60, 20, 0, 0}. The total > 0 guard skips the division for an empty window, which returns
		// all zeros.
		for (int i = 0; total > 0 && i < ranges.length; i++) {
			ranges[i] = (100.0f * ranges[i]) / total;
		}
		c.close();
		db.close();
		return ranges;

	}
	
	public static final double getAverageForTime(long startDate, long endDate, int [] tags, Context context) {
		
		SelvavexDatabase dbHelper = new SelvavexDatabase(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
    	String userId = String.valueOf(SelvavexUtilities.getUserId(context));

		String sql = READING_AVERAGE_BY_TIME_SQL;
		if (tags != null && tags.length > 0) {
			// Tag ids are written into the SQL text. Example: {2, 5} gives " AND TARGET_ID IN ( 2,
			// 5," and, once the trailing comma is cut, " AND TARGET_ID IN ( 2, 5)". A null or
			// empty array adds no tag filter.
			sql = sql + " AND TARGET_ID IN (";
			for (int i = 0; i < tags.length; i++) {
				sql = sql + " " + tags[i] + ",";
			}
			
			/* Kill the last comma */
			sql = sql.substring(0, sql.length() - 1);
			
			sql = sql + ")";
		}
		Ln.d("Average for time sql: " + sql + " {" + startDate + ", " + endDate + "}"); 
			
		Cursor c = db.rawQuery(sql, new String[] {userId, ""+startDate, ""+endDate});

		double average = 0.0d;
		
		// The aggregate returns one row, whose value is null when nothing matches.
		if (c.moveToNext()) {
			average =  c.getDouble(0);
		}
		c.close();
		db.close();
		
		return average;
	}
	
	public static final int getMaxForTime(int days, Context context) {
		SelvavexDatabase dbHelper = new SelvavexDatabase(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
    	String userId = String.valueOf(SelvavexUtilities.getUserId(context));

		GregorianCalendar gc = new GregorianCalendar();
		int year = gc.get(GregorianCalendar.YEAR);
		int start = gc.get(GregorianCalendar.DAY_OF_YEAR);
	
		gc.clear();
		gc.set(GregorianCalendar.YEAR, year);
		gc.set(GregorianCalendar.DAY_OF_YEAR, start + 1);
		long startDate = gc.getTimeInMillis();
		
		gc.set(GregorianCalendar.DAY_OF_YEAR, start - days);
		long endDate = gc.getTimeInMillis();
		
		// These DateHelper values are the window passed to the query.
		startDate = DateHelper.getStartDate(days, null).getTime();
		endDate = DateHelper.getEndDate(null).getTime();
		
		Cursor c = db.rawQuery(READING_MAX_SQL, new String[] {userId, ""+startDate, ""+endDate});

		int maxValue = 0;

		if (c.moveToNext()) {
			// The maximum is read as an int, so a fractional measurement is truncated; 0 is the
			// default.
			maxValue = c.getInt(0);
		}
		c.close();
		db.close();
		
		return maxValue;
	}

	public static final int getMinForTime(int days, Context context) {
		SelvavexDatabase dbHelper = new SelvavexDatabase(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
    	String userId = String.valueOf(SelvavexUtilities.getUserId(context));

		GregorianCalendar gc = new GregorianCalendar();
		int year = gc.get(GregorianCalendar.YEAR);
		int start = gc.get(GregorianCalendar.DAY_OF_YEAR);
	
		gc.clear();
		gc.set(GregorianCalendar.YEAR, year);
		gc.set(GregorianCalendar.DAY_OF_YEAR, start + 1);
		long startDate = gc.getTimeInMillis();
		
		gc.set(GregorianCalendar.DAY_OF_YEAR, start - days);
		long endDate = gc.getTimeInMillis();
		
		// These DateHelper values are the window passed to the query.
		startDate = DateHelper.getStartDate(days, null).getTime();
		endDate = DateHelper.getEndDate(null).getTime();
		
		Cursor c = db.rawQuery(READING_MIN_SQL, new String[] {userId, ""+startDate, ""+endDate});

		int minValue = 0;

		if (c.moveToNext()) {
			minValue = c.getInt(0);
		}
		c.close();
		db.close();
		
		return minValue;
	}

	/**
	 * Resolves the window for the last days through DateHelper and delegates to the long-based
	 * overload.
	 */
	public static final double getAverageForTime(int days, int [] tags, Context context) {
		GregorianCalendar gc = new GregorianCalendar();
		int year = gc.get(GregorianCalendar.YEAR);
		int start = gc.get(GregorianCalendar.DAY_OF_YEAR);
	
		gc.clear();
		gc.set(GregorianCalendar.YEAR, year);
		gc.set(GregorianCalendar.DAY_OF_YEAR, start + 1);
		long startDate = gc.getTimeInMillis();
		
		gc.set(GregorianCalendar.DAY_OF_YEAR, start - days);
		long endDate = gc.getTimeInMillis();
		
		startDate = DateHelper.getStartDate(days, null).getTime();
		endDate = DateHelper.getEndDate(null).getTime();
		
		Ln.d("READING RANGE (" + days + ") numbers = " + startDate + " " + endDate);
		
		return getAverageForTime(startDate, endDate, tags, context);
	}
	
	public static final int readingsForTime(int days, Context context) {
		SelvavexDatabase dbHelper = new SelvavexDatabase(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
    	String userId = String.valueOf(SelvavexUtilities.getUserId(context));

		GregorianCalendar gc = new GregorianCalendar();
		int year = gc.get(GregorianCalendar.YEAR);
		int start = gc.get(GregorianCalendar.DAY_OF_YEAR);
	
		gc.clear();
		gc.set(GregorianCalendar.YEAR, year);
		gc.set(GregorianCalendar.DAY_OF_YEAR, start + 1);
		long startDate = gc.getTimeInMillis();
		
		gc.set(GregorianCalendar.DAY_OF_YEAR, start - days);
		long endDate = gc.getTimeInMillis();
		
		// These DateHelper values are the window passed to the query.
		startDate = DateHelper.getStartDate(days, null).getTime();
		endDate = DateHelper.getEndDate(null).getTime();
		
		Cursor c = db.rawQuery(READING_COUNT_SQL, new String[] {userId, ""+startDate, ""+endDate});

		int count = 0;

		if (c.moveToNext()) {
			count = c.getInt(0);
		}
		c.close();
		db.close();
		
		return count;
	}
	
	/**
	 * Returns "time,value" for the user's most recent reading, with the value truncated to int.
	 * With no readings, MAX yields null, ""+null gives "null", the second query matches nothing,
	 * and the result is "null,0".
	 */
	public static final String getLatestReadings(Context context) {
		SelvavexDatabase dbHelper = new SelvavexDatabase(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String userId = String.valueOf(SelvavexUtilities.getUserId(context));
		
		/* First, get the date of the last reading in. */
		Cursor c = db.rawQuery(MOST_RECENT_READING_TIME, new String[]{userId});

		Cursor valueCursor = null;
		String resultdate = null;
		int resultread = 0;
		if (c.moveToFirst()) {
			resultdate = ""+c.getString(c.getColumnIndex("READING_TIME"));
		}
		
		// The text "null" also passes this check, so the second query still runs in that case.
		if (resultdate != null && !resultdate.isEmpty()) {
			// The value query matches by user and time only, without the READING_TYPE_ID filter
			// used to find the time.
			valueCursor = db.rawQuery(MOST_RECENT_READING + resultdate, new String[]{userId});
		}
		

		if (valueCursor != null && valueCursor.moveToFirst()) {
			resultread = (int)valueCursor.getFloat(0);
		}
		if (valueCursor != null) {
			valueCursor.close();
		}
		Ln.d("getLatestReadings returning: " + resultdate + "," + resultread);
	
		c.close();
		db.close();
		
		return resultdate + "," + resultread;
	}
	
	/**
	 * Deletes every DEVICE_READINGS row for all users. DELETED_READINGS is left untouched and no
	 * change notification is sent.
	 */
	public static final void clearData(Context context) {
		SelvavexDatabase dbHelper = new SelvavexDatabase(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("DELETE FROM DEVICE_READINGS");
		db.close();
	}
	
	/*
	 * Broadcasts a request to sync readings.
	 * Used when an external app sends a reading to the ContentProvider.
	 */
    public void callSync(){
        Ln.d("Preparing callSync.");
        // Receivers registered for this action handle the sync; the provider only sends it.
        Intent sh = new Intent("com.selvavex.android.SYNC_LOGS");
        if (this.getContext() != null) {
            this.getContext().sendBroadcast(sh);
        } else {
            Ln.d("Context is missing for external request handling in SelvavexContentProvider.");
        }


    }
    
    /*
     * Resolves the DESCRIPTION string to a READING_SUBTYPE id, adding a new
     * Reading Sub-Type when none matches. Sets ABORT when neither is present.
     * Returns the updated values.
     */
    public ContentValues readingMatch(ContentValues values, SQLiteDatabase db) {
    	// Matching ignores case and compares against every subtype, whatever its READING_TYPE_ID.
    	// Example: "  Weight " becomes "weight" and matches a stored "Weight". A READING_SUBTYPE
    	// already present is accepted unchecked.
    	Cursor c;
    	if (values.containsKey("READING_SUBTYPE")) {
            Ln.d("SelvavexContentProvider found a Reading Sub-Type.");
        } else if (values.containsKey("DESCRIPTION")) {
        	Ln.d("SelvavexContentProvider received an external request without a Description or ID. Attempting match.");
            String descript = values.getAsString("DESCRIPTION").toLowerCase().trim();
            Ln.d("Description: " + descript);
            String[] columns = {"DESCRIPTION", "_id"};
            c = db.query("READING_SUBTYPES", columns, null, null, null, null, null);
            String read;
            while (c.moveToNext()) {
            	read = c.getString(c.getColumnIndex("DESCRIPTION"));
            	Ln.d("Comparing... " + read);
            	if(descript.equals(c.getString(c.getColumnIndex("DESCRIPTION")).toLowerCase())){
            		values.put("READING_SUBTYPE", c.getInt(c.getColumnIndex("_id")));
            		Ln.d("Match found. Returning.");
            		c.close();
            		return values;
            	}
            }
            c.close();
            Ln.d("SelvavexContentProvider found no matching Reading Type. Adding new type and ID.");
            ContentValues ncv = new ContentValues();
            ncv.put("READING_TYPE_ID", values.getAsInteger("READING_TYPE_ID"));
            ncv.put("DESCRIPTION", descript);
            Ln.d("Attempting to add to Reading Sub-Types.");
            // The new subtype stores the lowercased, trimmed description. db.insert returns -1 on
            // failure, and that value would become READING_SUBTYPE.
            values.put("READING_SUBTYPE", (int)db.insert("READING_SUBTYPES", null, ncv));
            Ln.d("Finished adding to Reading Sub-Types.");
        } else {
        	Ln.d("SelvavexContentProvider received measurement without Description or ID. Aborting.");
        	values.put("ABORT", true);
        }
        return values;
    }

    /**
     * Resolves each of the three measurement slots to a *_TYPE_ID. Slots already settled are
     * removed from mTypes and mUnits, so whatever remains after the first loop needs a database
     * lookup. Requires READING_SUBTYPE to be set already, since created types copy it into
     * DESC_ID.
     */
    public ContentValues measurementMatcher(ContentValues values, SQLiteDatabase db) {
    	/* Each measurement needs either its type ID or at least one of its string/unit pair. */
    	ArrayList<String> mTypes = new ArrayList<String>(3);
    	ArrayList<String> mUnits = new ArrayList<String>(3);
    	mTypes.add("MEASUREMENT_TYPE");
    	mTypes.add("MEASUREMENT_2_TYPE");
    	mTypes.add("MEASUREMENT_3_TYPE");
    	mUnits.add("MEASUREMENT_UNIT");
    	mUnits.add("MEASUREMENT_2_UNIT");
    	mUnits.add("MEASUREMENT_3_UNIT");
    	// count runs 2, 1, 0 across the three mIDs. Visiting slots from the highest index down
    	// means removing index count from the lists never shifts an entry still to be visited.
    	int count = 2;
    	boolean find;
    	for(String mID : mIDs) {
    		find = false;
    		Ln.d("This round, mID: " + mID + " measurement: " + values.getAsString(measure[count]) + " mUnit:" + values.getAsString(mUnits.get(count)) + " mType: " + values.getAsString(mTypes.get(count)));
    		if(values.containsKey(measure[count])) {
    			if(values.containsKey(mID)){
    				/* The type ID is already given, nothing to match */
    				Ln.d("ID found!");
    				find = true;
    			} else {
    				/* Without an ID, fill the missing one of string/unit from the other. */
    				if(values.containsKey(mTypes.get(count)) & !values.containsKey(mUnits.get(count))) {
    					/* mType was filled, use it for the blank mUnit */
    					Ln.d("mType only condition called: " + values.get(mTypes.get(count)));
    					// Only the string was given, so it is copied into the unit, leaving both
    					// present for matching.
    					values.put(mUnits.get(count), values.getAsString(mTypes.get(count)));
    				} else if(!values.containsKey(mTypes.get(count)) & values.containsKey(mUnits.get(count))) {
    					/* mUnit was filled, use it for the blank mType */
    					Ln.d("mUnit only condition called: " + values.get(mUnits.get(count)));
    					values.put(mTypes.get(count), values.getAsString(mUnits.get(count)));
    				} else if(!values.containsKey(mTypes.get(count)) & !values.containsKey(mUnits.get(count))) {
    					/* Only the measurement is given: set the type ID to 16 and drop it from matching. */
    					Ln.d("Measure only condition called. Measurement: " + values.get(measure[count]) + " mID: " + mID );
    					find = true;
    					// A slot with a measurement but no string, unit or id gets type id 16
    					// without any lookup.
    					values.put(mID, 16);
    				}
    			}
    			
    		} else { 
    			/* No measurement in this slot, nothing to match */
    			find = true;
    		}
			/* Drop this slot's type and unit from further matching */
			if(find){
				Ln.d("Removing identified..." + mID + " or..." + measure[count]);
				if(values.containsKey(mTypes.get(count))) {
					values.remove(mTypes.get(count));
				}
				if(values.containsKey(mUnits.get(count))){
					values.remove(mUnits.get(count));
				}
				// Reached for slots with an id, with the fallback 16, or with no measurement at
				// all. A slot with both string and unit present, or filled in above, stays listed
				// for the lookup below.
				mTypes.remove(count);
				mUnits.remove(count);
			}
			count--;
    	}
    	if(mTypes.isEmpty()){
    		Ln.d("SelvavexContentProvider found normal, valid Measurement Type IDs for all readings. Proceeding.");
    	} else {
    		Ln.d("SelvavexContentProvider found matching issues with " + mTypes.size() + " of the reading.");
    		String mType;
    		String mUnit;
    		boolean noMatch;
    		Cursor c;
    		for(int i = 0; i < mTypes.size(); i++) {
    			// Each remaining slot has both keys at this point, either as given or filled in
    			// from its partner.
    			mType = values.getAsString(mTypes.get(i)).toLowerCase().trim();
    			mUnit = values.getAsString(mUnits.get(i)).toLowerCase().trim();
    			noMatch = true;
    			Ln.d("SelvavexContentProvider is attempting matches for " + mType + " and " + mUnit);
    			String[] columns = {"MEASUREMENT_STRING", "MEASUREMENT_UNIT", "_id"};
    			// Every measurement type is scanned, newest _id first, comparing both string and
    			// unit while ignoring case.
    			c = db.query("MEASUREMENT_TYPES", columns, null, null, null,
    			  		 null, "_id DESC");
            	String read;
            	while (c.moveToNext()) {
                	read = c.getString(c.getColumnIndex("MEASUREMENT_STRING"));
                	Ln.d("Comparing... " + read + " And..." + c.getString(c.getColumnIndex("MEASUREMENT_UNIT")).toLowerCase());
                	if(mType.equals(read.toLowerCase())){
                		if (mUnit.equals(c.getString(c.getColumnIndex("MEASUREMENT_UNIT")).toLowerCase())) {
                			// Builds the id column from the slot key, e.g. "MEASUREMENT_2_TYPE"
                			// gives "MEASUREMENT_2_TYPE_ID". The scan does not stop at a match, so
                			// the last match in descending order, the lowest matching _id, is what
                			// stays.
                			values.put(mTypes.get(i) + "_ID", c.getInt(c.getColumnIndex("_id")));
                			noMatch = false;
            				values.remove(mTypes.get(i));
            				values.remove(mUnits.get(i));
            			}
            		}
            	}
            	c.close();
    			if(noMatch) {
    				Ln.d("SelvavexContentProvider found no matching Measurement Type. Adding new type and ID.");
                    ContentValues ncv = new ContentValues();
                    ncv.put("READING_TYPE_ID", values.getAsInteger("READING_TYPE_ID"));
                    ncv.put("DESC_ID", values.getAsInteger("READING_SUBTYPE"));
                    ncv.put("MEASUREMENT_STRING", values.getAsString(mTypes.get(i)));
                    ncv.put("MEASUREMENT_UNIT", values.getAsString(mUnits.get(i)));
                    // The new type keeps the caller's original letter case and links to the
                    // reading's subtype through DESC_ID. db.insert returns -1 on failure, and that
                    // value would be stored as the id.
                    values.put(mTypes.get(i) + "_ID", db.insert("MEASUREMENT_TYPES", null, ncv));
                    values.remove(mTypes.get(i));
                    values.remove(mUnits.get(i));
                }	
    		}
    	} 
    	return values;
    }

}

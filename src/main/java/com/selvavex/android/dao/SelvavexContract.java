/*
 * Collects the names that the content provider and its callers share: the provider authority and
 * base URI, per-resource URIs and MIME types, SQL table names and column names. It also holds the
 * colour and typeface tables used to draw a reading by its range category. Each public resource
 * class gets its column names from a column interface, so code can write, for example, Logs.NOTE
 * alongside Logs.URI. Every URI is built by appending a path to the base content URI, so changing
 * AUTHORITY moves them all together.
 */
package com.selvavex.android.dao;

import android.content.ContentResolver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;

/**
 *
 * The interface for the Abstract Data Access Layer APIs, actually used by the
 * ContentProvider
 * 
 * 
 */
public class SelvavexContract {

  /**
   * The three arrays are parallel and have five entries each; a range index from 0 to 4 picks the
   * text colour, background colour and typeface. For example, index 3 gives red text on a pink
   * background in bold.
   */
  interface Styles {

    final static int[] RANGE_COLORS = {
      /* Unmeasured */
      Color.YELLOW, /* In Range */
      Color.rgb(61, 146, 59), /* High Outliers */
      Color.rgb(220, 33, 30), /* High */
      Color.rgb(220, 33, 30), /* Low Outliers */
      Color.GRAY
    };
    final static int[] RANGE_BG_COLORS = {
      /* Unmeasured */
      Color.WHITE, /* In Range */
      Color.rgb(170, 222, 189), /* High Outliers */
      Color.rgb(239, 171, 177), /* High */
      Color.rgb(239, 171, 177), /* Low Outliers */
      Color.LTGRAY
    };
    final static int[] RANGE_STYLES = {
      Typeface.NORMAL,
      Typeface.NORMAL,
      Typeface.NORMAL,
      Typeface.BOLD,
      Typeface.NORMAL
    };
  }

  /**
   * Content URIs are routed by this authority, so it must match the authority the provider
   * declares in the manifest.
   */
  public static final String AUTHORITY = "com.selvavex.android.DiabetesPal.provider";
  protected static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

  public interface Tables {

    /**
     * Table carrying log entries entered by the user (manually from the
     * application logs screen and automatically by attached devices)
     */
    public static final String READINGS_TABLE = "DEVICE_READINGS";
    /**
     * Table holding measurement types.
     */
    public static final String READING_VALUE_TYPE_TABLE = "MEASUREMENT_TYPES";
    /**
     * Table with reading sub type values.
     */
    public static final String READING_SUBTYPE_TABLE = "READING_SUBTYPES";
    /**
     * Table holding devices readings that were deleted and have not yet been
     * updated on the server
     */
    public static final String DELETED_READINGS = "DELETED_READINGS";
    /**
     * Table storing support messages sent to the mobile device from the TelServe
     * server.
     */
    public static final String MESSAGES_TABLE = "MESSAGES";
  }

  /**
   * CONTENT_TYPE becomes "vnd.android.cursor.dir/vnd.selvavex.log" for the whole collection, and
   * CONTENT_ITEM_TYPE becomes "vnd.android.cursor.item/vnd.selvavex.log" for a single row.
   */
  public static class Logs implements LogEntryColumns {

    public static final Uri URI = Uri.parse(BASE_CONTENT_URI + "/logs");
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
        + "/vnd.selvavex.log";
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
        + "/vnd.selvavex.log";
    /**
     * Contains a reading ID to use for the next locally stored reading.
     */
    public static final Uri READING_ID_URI = Uri.parse(BASE_CONTENT_URI + "/reading_id");
    /**
     * Contains the largest ID value existing in the READINGS table. Used to
     * determine which readings are new that have been imported since the last
     * sync.
     */
    public static final Uri LAST_READING_ID_URI = Uri.parse(BASE_CONTENT_URI + "/last_id/reading");
    /**
     * Contains the LAST_LOG_ID value. Used to determine which readings are new
     * that have been imported since the last sync.
     */
    public static final Uri LAST_LOG_ID_URI = Uri.parse(BASE_CONTENT_URI + "/last_id/logs");
    /**
     * Contains all unsynced readings
     */
    public static final Uri UNSYNCED_LOGS = Uri.parse(BASE_CONTENT_URI + "/sync/logs");
  }

  public static class MeasurementType implements MeasurementTypeColumns {

    public static final Uri URI = Uri.parse(BASE_CONTENT_URI + "/units");
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
        + "/vnd.selvavex.unit";
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
        + "/vnd.selvavex.unit";
  }

  public static class DeletedLogs implements DeletedLogsColumns {

    public static final Uri URI = Uri.parse(BASE_CONTENT_URI + "/deleted");
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
        + "/vnd.selvavex.deleted";
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
        + "/vnd.selvavex.deleted";
  }

  public static class Messages implements MessageColumns {

    public static final Uri URI = Uri.parse(BASE_CONTENT_URI + "/messages");
    /**
     * This path is nested under the messages URI, one segment below it.
     */
    public static final Uri LAST_ID = Uri.parse(BASE_CONTENT_URI + "/messages/last_id");
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
        + "/vnd.selvavex.message";
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
        + "/vnd.selvavex.message";
  }

  /**
   * ID is "_id" because Android cursor adapters require a column with that name.
   */
  interface LogEntryColumns {

    String ID = "_id";
    String USER_ID = "USER_ID";
    String TARGET_ID = "TARGET_ID";
    String NOTE = "NOTE";
    String READING_ID = "READING_ID";
    /**
     * Some constant names differ from their column strings: READING_TYPE is "READING_TYPE_ID",
     * MEASUREMENT_TYPE is "MEASUREMENT_TYPE_ID" and DAY is "READING_DAY", so always go through the
     * constant.
     */
    String READING_TYPE = "READING_TYPE_ID";
    String READING_TIME = "READING_TIME";
    String READING_TZ = "READING_TZ";
    String READING_OFFSET = "READING_OFFSET";
    String READING_SUBTYPE = "READING_SUBTYPE";
    String MEASUREMENT_TYPE = "MEASUREMENT_TYPE_ID";
    String MEASUREMENT = "MEASUREMENT";
    String MEASUREMENT2_TYPE = "MEASUREMENT_2_TYPE_ID";
    String MEASUREMENT2 = "MEASUREMENT_2";
    String MEASUREMENT3_TYPE = "MEASUREMENT_3_TYPE_ID";
    String MEASUREMENT3 = "MEASUREMENT_3";
    String DEVICE_TYPE = "DEVICE_TYPE";
    String DEVICE_ID = "DEVICE_ID";
    String DESCRIPTION = "DESCRIPTION";
    String DAY = "READING_DAY";
    String HOUR = "READING_HOUR";
    String RANGE = "RANGE";
    //INTEGER corresponding to boolean when reading is dirty.
    String IS_DIRTY = "IS_DIRTY";

  }

  interface ReadingTypeColumns {

    String ID = "_id";
    String READING_TYPE = "READING_TYPE_ID";
    String DESCRIPTION = "DESCRIPTION";
  }

  /**
   * ID is redeclared here with the same "_id" value, which hides the inherited field.
   * MeasurementType still inherits READING_TYPE and DESCRIPTION from ReadingTypeColumns.
   */
  interface MeasurementTypeColumns extends ReadingTypeColumns {

    String ID = "_id";
    String READING_VALUE_TYPE_UNIT = "MEASUREMENT_UNIT";
    String READING_VALUE_TYPE_STRING = "MEASUREMENT_STRING";
    String DESCRIPTION_ID = "DESC_ID";
  }

  interface DeletedLogsColumns {

    String ID = "_id";
    String READING_ID = "READING_ID";
    /**
     * Here READING_TYPE is the column "READING_TYPE", while the same constant in LogEntryColumns
     * is "READING_TYPE_ID", so each name depends on the table it refers to.
     */
    String READING_TYPE = "READING_TYPE";
    String USER_ID = "USER_ID";
  }

  /**
   * These columns describe the rows of MESSAGES_TABLE, which Messages.URI exposes through the
   * provider.
   */
  interface MessageColumns {

    String ID = "_id";
    String UID = "UID";
    String TIMESTAMP = "TIMESTAMP";
    String TELSERVE_ID = "TELSERVE_ID";
    String TYPE = "TYPE";
    String TYPE_STRING = "TYPE_STRING";
    String SUBTYPE = "SUBTYPE";
    String PRIORITY = "PRIORITY";
    String PRIORITY_HIGH = "PRIORITY_HIGH";
    String PAYLOAD = "PAYLOAD";
    String STATUS = "STATUS";
    String READING_ID = "READING_ID";
  }
}

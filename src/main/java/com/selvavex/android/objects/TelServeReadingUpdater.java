/*
 * Synchronizes readings with TelServe in both directions. push collects local rows from the
 * unsynced-logs query, sends them in one POST tagged with the device imei from shared preferences,
 * and writes the server's reading ids, and ranges when present, back onto the matching local rows.
 * Pulling goes through getSinceId or get, whose replies the base parse stores using
 * parse(JSONObject); save maps a readings array the same way and inserts it directly. One lazily
 * created instance serves all callers and keeps the context it was first given.
 */
package com.selvavex.android.objects;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.selvavex.android.dao.SelvavexContract;
import com.selvavex.android.dao.logs.LogEntry;
import com.selvavex.android.sync.TelServeClient;
import com.selvavex.android.util.Ln;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelServeReadingUpdater extends TelServeDataUpdater {

    private static TelServeReadingUpdater instance;

    private TelServeReadingUpdater(Context ctx) {
        super(TYPES.READING, ctx);
    }

    /**
     * Unlike the log and message updaters, the first caller's context is stored as given rather
     * than its application context.
     */
    public static TelServeReadingUpdater getInstance(Context ctx) {
        synchronized (TelServeReadingUpdater.class) {
            if (instance == null) {
                instance = new TelServeReadingUpdater(ctx);
            }
        }
        return instance;
    }

    @Override
    public void push() throws TelServeClientException {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);

        // An absent preference and an empty one both stop the push before any query or request.
        String imei = prefs.getString("imei", "");
        if (imei.equalsIgnoreCase("")) {
            Ln.v("Trying to commit readings without a valid imei.");
            return;
        }
        Ln.d("Commit new reading from device: " + imei);

        List<Integer> rowList;

        StringBuilder post = new StringBuilder();

        // The body is built by hand as {"deviceId":"<imei>", "logs":[entry,entry]}, each entry's
        // JSON coming from LogEntry.toJsonString.
        post.append("{\"deviceId\":\"").append(imei).append("\", \"logs\":[");

        Cursor cursor = ctx.getContentResolver().query(SelvavexContract.Logs.UNSYNCED_LOGS,
                null, null, null, null);

        // With nothing to send, the method returns without contacting the server.
        if (cursor == null || cursor.getCount() == 0) {
            Ln.v("No new readings to commit.");
            if (cursor != null) cursor.close();
            return;
        }

        rowList = new ArrayList<Integer>();

        // rowList keeps each row's local _id in the same order as its entry in the logs array,
        // which the reply handling below relies on.
        while (cursor.moveToNext()) {
            rowList.add(cursor.getInt(cursor.getColumnIndex("_id")));
            LogEntry entry = new LogEntry(cursor);
            post.append(entry.toJsonString(ctx)).append(",");
        }
        cursor.close();
        // Replaces the trailing comma after the last entry; the count check above guarantees one
        // exists. Two rows give [a,b, which becomes [a,b]}.
        post.deleteCharAt(post.length() - 1).append("]}");
        TelServeClient.TelserveAPIPath path = TelServeClient.TelserveAPIPath.PATIENT_LOGS;
        TelServeClient client = TelServeClient.getInstance(ctx);
        try {
            String response = client.callTelserveJSONAPI(path, null,
                    TelServeClient.RequestMethod.POST, post.toString());
            JSONObject resultObject = new JSONObject(response);
            // readingIds is required, and a missing key ends as API_FAILURE; readingRanges below
            // is optional.
            JSONArray ids = resultObject.getJSONArray("readingIds");

            JSONArray ranges = null;
            try {
                ranges = resultObject.getJSONArray("readingRanges");
            } catch (JSONException e) {
                Ln.v("There was no readings ranges name in the response. skipping.");
            }

            // Reply position i is matched to rowList.get(i), and to ranges position i when
            // present. An id of 0 or less leaves that local row untouched, IS_DIRTY included.
            for (int i = 0; i < ids.length(); i++) {
                ContentValues cv = new ContentValues();
                cv.put("READING_ID", ids.getInt(i));
                cv.put("IS_DIRTY", 0);
                if (ranges != null)
                    cv.put("RANGE", ranges.getInt(i));
                if (ids.getInt(i) > 0) {
                    // The update targets the local row by appending its _id to the logs URI.
                    Uri sync_ID = Uri.withAppendedPath(SelvavexContract.Logs.URI,
                            String.valueOf(rowList.get(i)));
                    ctx.getContentResolver().update(sync_ID, cv, null, null);
                }
            }

        } catch (JSONException e) {
            // Rows updated before the JSON error keep their new values.
            Ln.e(e, "JSON error during new readings commit");
            throw new TelServeClientException(TelServeClientException.ERROR.API_FAILURE);
        }

        return;
    }

    @Override
    public void save(String response) {

        int readings = 0;

        try {

            // Each element is inserted as it is mapped, so a JSON error part way leaves earlier
            // rows stored; the error is logged, not thrown.
            JSONObject root = new JSONObject(response);
            JSONArray readingArray = root.getJSONArray("readings");
            for (int i = 0; i < readingArray.length(); i++) {

                LogEntry entry = new LogEntry();

                JSONObject readingObject = readingArray.getJSONObject(i);

                long date = readingObject.getLong("date");
                long reading = readingObject.getLong("reading");
                long range = readingObject.getLong("readingRange");
                long tag = readingObject.getLong("readingQualifier");
                long readingId = readingObject.getLong("readingId");
                long userId = readingObject.getLong("userId");
                String deviceId = readingObject.getString("deviceIdentifier");
                long deviceType = readingObject.getLong("deviceType");
                String note = readingObject.getString("note");

                entry.setDate(new Date(date));
                entry.setRange((int) range);
                entry.setMeasurement((int) reading);
                entry.setTag((int) tag);
                entry.setUserID((int) userId);
                entry.setTelserveID((int) readingId);
                entry.setDeviceType((int) deviceType);
                entry.setDeviceId(deviceId);
                // Every reading is stored with reading type 1, and the single reading value goes
                // through setMeasurement narrowed to int.
                entry.setReadingType(1);
                entry.setNote(note);

                Ln.v("Adding record...");
                ContentValues row = entry.toContentValues();
                // Stored with IS_DIRTY 0, as the base parse does for readings.
                row.put("IS_DIRTY", 0);
                Uri newRow = ctx.getContentResolver().insert(SelvavexContract.Logs.URI,
                        row);
                Ln.d("Record added. (" + newRow.getLastPathSegment() + ")");
                readings++;
            }
            Ln.d("Push reading parsing, and database insertion successful.");
        } catch (JSONException e) {
            Ln.e(e, "Error inserting pushed reading.");
        }
    }

    /**
     * Same field mapping as save, but without inserting; the base parse stores the result.
     */
    @Override
    protected LogEntry parse(JSONObject jObject) throws JSONException {
        LogEntry entry = new LogEntry();

        long date = jObject.getLong("date");
        long reading = jObject.getLong("reading");
        long range = jObject.getLong("readingRange");
        long tag = jObject.getLong("readingQualifier");
        long readingId = jObject.getLong("readingId");
        long userId = jObject.getLong("userId");

        String deviceId = jObject.getString("deviceIdentifier");

        long deviceType = jObject.getLong("deviceType");

        String note = jObject.getString("note");

        entry.setDate(new Date(date));
        entry.setRange((int) range);
        entry.setMeasurement((int) reading);
        entry.setTag((int) tag);
        entry.setUserID((int) userId);
        entry.setTelserveID((int) readingId);
        entry.setDeviceType((int) deviceType);
        entry.setDeviceId(deviceId);
        entry.setReadingType(1);
        entry.setNote(note);
        return entry;
    }

    @Override
    public long getSinceId(int lastKnownReading)
            throws TelServeClientException {
        Ln.d("Retrieving readings, starting from ID (" + lastKnownReading + ")");
        TelServeClient.TelserveAPIPath path = TelServeClient.TelserveAPIPath.PATIENT_READINGS_AFTERID;
        path.addParam("id", lastKnownReading);
        String json = TelServeClient.getInstance(ctx).callTelserveJSONAPI(path,
                null, TelServeClient.RequestMethod.GET, null);
        return parse(json);
    }

    /**
     * numOfDays fills the path parameter and max is sent as the byLastModified query value, as in
     * the log updater.
     */
    @Override
    public long get(int numOfDays, int max) throws TelServeClientException {
        TelServeClient.TelserveAPIPath path = TelServeClient.TelserveAPIPath.PATIENT_READINGS_NUMOFDAYS;
        path.addParam("numOfDays", numOfDays);
        Map<String, String> params = new HashMap<String, String>();
        params.put("byLastModified", String.valueOf(max));
        String json = TelServeClient.getInstance(ctx).callTelserveJSONAPI(path,
                params, TelServeClient.RequestMethod.GET, null);
        return parse(json);
    }

}

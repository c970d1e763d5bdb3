/*
 * Pulls records of one kind from TelServe into the local content provider and pushes local changes
 * back, with subclasses supplying the HTTP calls and the per-record JSON mapping. The shared
 * parse(String) reads a server reply, hands each array element to the subclass's parse(JSONObject)
 * and inserts the result at the type's save URI. pushpull(Context) looks up the last known server
 * id through the type's last-id URI, then pulls everything after it before calling push. The enum
 * constant chosen by the subclass decides the JSON array name and both URIs.
 */
package com.selvavex.android.objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.selvavex.android.dao.Entry;
import com.selvavex.android.dao.SelvavexContract;
import com.selvavex.android.util.Ln;
import com.selvavex.android.util.SelvavexUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstraction of retrieving, saving, and sending new data to and from TelServe.
 *
 */
public abstract class TelServeDataUpdater {

    public static enum TYPES {
        /**
         * READING and LOG insert into the same logs URI but read their last known id from
         * different URIs.
         */
        READING("readings", SelvavexContract.Logs.URI, SelvavexContract.Logs.LAST_READING_ID_URI), LOG("logs", SelvavexContract.Logs.URI,
                SelvavexContract.Logs.LAST_LOG_ID_URI), MESSAGES("messages", SelvavexContract.Messages.URI, SelvavexContract.Messages.LAST_ID);

        String name;
        Uri saveUri;
        Uri lastUri;

        private TYPES(String name, Uri saveUri, Uri lastUri) {
            this.name = name;
            this.saveUri = saveUri;
            this.lastUri = lastUri;
        }

        public Uri getSaveUri() {
            return saveUri;
        }

        public Uri getLastUri() {
            return lastUri;
        }
    }

    protected TYPES type;
    protected Context ctx;

    private static final int RETENTION_LENGTH = 0;

    protected TelServeDataUpdater(TYPES type, Context ctx) {
        this.type = type;
        this.ctx = ctx;
    }

    protected String getName() {
        return type.name;
    }

    protected abstract Entry parse(JSONObject json) throws JSONException;

    public abstract long get(int numOfDays, int max) throws TelServeClientException;

    public abstract long getSinceId(int id) throws TelServeClientException;

    public abstract void push() throws TelServeClientException;

    public abstract void save(String response);

    public long parse(String json) throws TelServeClientException {
        try {
            JSONObject root = new JSONObject(json);
            // A missing total_records key throws and ends as API_FAILURE; the returned count is
            // this server figure, not the number of rows inserted.
            long numOfRecords = root.getLong("total_records");
            if (numOfRecords == 0) {
                numOfRecords = 0;
            } else {
                JSONArray recordArray = root.getJSONArray(getName());
                for (int i = 0; i < recordArray.length(); i++) {
                    JSONObject readingObject = recordArray.getJSONObject(i);
                    Entry entry = parse(readingObject);
                    ContentValues cv = entry.toContentValues();
                    // Logs and readings pulled from the server are stored with IS_DIRTY 0; message
                    // rows get no such column.
                    if (type == TYPES.LOG || type == TYPES.READING) {
                        cv.put("IS_DIRTY", 0);
                    }
                    ctx.getContentResolver().insert(type.getSaveUri(), cv);
                }
            }
            return numOfRecords;
        } catch (JSONException e) {
            Ln.e(e.getMessage());
            throw new TelServeClientException(TelServeClientException.ERROR.API_FAILURE);
        }
    }

    public long get(int numOfDays) throws TelServeClientException {
        // Uses 1 as the max argument.
        return get(numOfDays, 1);
    }

    public long pushpull(Context ctx) throws TelServeClientException {
        long totalRecords = 0;
        // Takes column 0 of the first row as the last known id; with no row, nothing is pulled or
        // pushed and 0 is returned.
        Cursor cursor = ctx.getContentResolver().query(type.getLastUri(),
                null, null, null, null);
        if (cursor == null || cursor.getCount() == 0) {
            Ln.e("cursor is null or count is zero");
            if (cursor != null) cursor.close();
            totalRecords = 0;
        } else {
            cursor.moveToFirst();
            int lastKnownID = cursor.getInt(0);
            cursor.close();
            Ln.d("Last Log ID = " + lastKnownID);

            totalRecords = pushpull(ctx, lastKnownID);

        }
        return totalRecords;
    }

    public long pushpull(Context ctx, int afterId)
            throws TelServeClientException {
        Ln.v("Push and pull readings by id");
        // Pull runs before push, so an exception from getSinceId means local changes are not sent
        // this round.
        long totalRecords = getSinceId(afterId);
        push();
        // The sync time is recorded only when the pull started from id 0.
        if (afterId == 0) {
            SelvavexUtilities.updateSyncTime(ctx, type);
        }
        return totalRecords;

    }

    public long pushpull(Context ctx, int numOfDays, int max)
            throws TelServeClientException {
        Ln.v("Push and pull " + getName() + " by days");
        long totalRecords = get(numOfDays, max);
        push();
        return totalRecords;

    }

}

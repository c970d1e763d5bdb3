package com.selvavex.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.selvavex.android.dao.SelvavexContract;
import com.selvavex.android.dao.logs.LogEntry;
import com.selvavex.android.sync.StandIn;
import com.selvavex.android.sync.TelServeClient;
import com.selvavex.android.sync.TelServeClient.RequestMethod;
import com.selvavex.android.sync.TelServeClient.TelserveAPIPath;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.telserve.TelServeStandIn;

/** LogUpdateService's push, pull and delete, through the app's code against the TelServe stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LogUpdateServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TelServeStandIn server;
    private TelServeClient client;

    @Before
    public void signIn() throws Exception {
        server = StandIn.start();
        client = StandIn.signIn(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("imei", "test-imei-1").commit();
    }

    @After
    public void stopServer() {
        StandIn.stop(server);
    }

    /** Starts the service as SyncReceiver does and waits for its task's end (or the condition). */
    private void runService(Intent intent) {
        AtomicBoolean done = StandIn.whenFinished(app, "com.selvavex.android.sync.RUNNING");
        Robolectric.buildService(LogUpdateService.class, intent).create().startCommand(0, 1);
        StandIn.await("LogUpdateService " + intent.getAction(), done::get);
    }

    private List<Row> localRows() {
        List<Row> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(SelvavexContract.Logs.URI, null, null, null, null)) {
            while (c.moveToNext()) rows.add(new Row(c));
        }
        return rows;
    }

    /** The columns these tests read of one DEVICE_READINGS row. */
    private static final class Row {
        final long id;
        final Integer readingId;
        final int type, range, dirty;

        Row(Cursor c) {
            id = c.getLong(c.getColumnIndex("_id"));
            int r = c.getColumnIndex("READING_ID");
            readingId = c.isNull(r) ? null : c.getInt(r);
            type = c.getInt(c.getColumnIndex("READING_TYPE_ID"));
            range = c.getInt(c.getColumnIndex("RANGE"));
            dirty = c.getInt(c.getColumnIndex("IS_DIRTY"));
        }
    }

    /** The ids the server holds, asked through TelServeClient. */
    private Set<Integer> serverIds(TelserveAPIPath path, String array) throws Exception {
        path.addParam("id", 0);
        JSONArray items = new JSONObject(client.callTelserveJSONAPI(path, null, RequestMethod.GET, null)).getJSONArray(array);
        Set<Integer> ids = new TreeSet<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            ids.add(o.has("readingId") ? o.getInt("readingId") : o.getInt("id"));
        }
        return ids;
    }

    @Test
    public void pushingANewGlucoseLogStoresTheServerIdAndRange() throws Exception {
        // a new glucose log, as AddLogActivity saves it
        LogEntry e = new LogEntry();
        e.setUserID(StandIn.USER_ID);
        e.setDeviceType(4);
        e.setDeviceId("test-imei-1");
        e.setReadingType(1);
        e.setReadingSubType(0);
        e.setDate(new Date());
        e.setTimeZone("UTC");
        e.setTag(1);
        e.setMeasurement(0, 212f);
        e.setMeasurementType(0, 0);
        Uri row = app.getContentResolver().insert(SelvavexContract.Logs.URI, e.toContentValues());
        Set<Integer> before = serverIds(TelserveAPIPath.PATIENT_READINGS_AFTERID, "readings");

        runService(new Intent("com.selvavex.android.PUSH_LOGS"));

        Set<Integer> after = serverIds(TelserveAPIPath.PATIENT_READINGS_AFTERID, "readings");
        after.removeAll(before);
        assertEquals(1, after.size());
        Row pushed = null;
        for (Row r : localRows()) {
            if (r.id == Long.parseLong(row.getLastPathSegment())) pushed = r;
        }
        assertEquals(after.iterator().next(), pushed.readingId);
        assertEquals(2, pushed.range);          // 212 mg/dL: "High", computed by the server
        assertEquals(0, pushed.dirty);
    }

    @Test
    public void pullingAfterAnIdStoresOnlyTheNewerReadingsAndLogs() throws Exception {
        List<Integer> readings = new ArrayList<>(serverIds(TelserveAPIPath.PATIENT_READINGS_AFTERID, "readings"));
        Set<Integer> logs = serverIds(TelserveAPIPath.PATIENT_LOGS_AFTERID, "logs");
        int afterId = readings.get(1);

        Intent sync = new Intent("com.selvavex.android.SYNC_LOGS");
        sync.putExtra("id", afterId);
        runService(sync);

        Set<Integer> localReadings = new TreeSet<>(), localLogs = new TreeSet<>();
        for (Row r : localRows()) {
            assertEquals(0, r.dirty);
            (r.type == 1 ? localReadings : localLogs).add(r.readingId);
        }
        assertEquals(new TreeSet<>(readings.subList(2, readings.size())), localReadings);
        Set<Integer> newerLogs = new TreeSet<>();
        for (int id : logs) if (id > afterId) newerLogs.add(id);
        assertFalse(newerLogs.isEmpty());
        assertEquals(newerLogs, localLogs);
    }

    @Test
    public void deletingLogsEmptiesDeletedReadingsAndRemovesThemOnTheServer() throws Exception {
        Intent sync = new Intent("com.selvavex.android.SYNC_LOGS");
        sync.putExtra("id", 1);
        runService(sync);

        // the user deletes two pulled logs, as LogFragment's long press does
        ContentResolver cr = app.getContentResolver();
        Set<Integer> deleted = new TreeSet<>();
        for (Row r : localRows()) {
            if (r.type > 1 && deleted.size() < 2) {
                assertEquals(1, cr.delete(SelvavexContract.Logs.URI.buildUpon().appendPath("" + r.id).build(), null, null));
                deleted.add(r.readingId);
            }
        }
        assertEquals(2, deleted.size());
        try (Cursor c = cr.query(SelvavexContract.DeletedLogs.URI, null, null, null, null)) {
            assertEquals(2, c.getCount());
        }

        Robolectric.buildService(LogUpdateService.class, new Intent("com.selvavex.android.DELETE_LOGS"))
                .create().startCommand(0, 1);
        StandIn.await("DELETED_READINGS emptied", () -> {
            try (Cursor c = cr.query(SelvavexContract.DeletedLogs.URI, null, null, null, null)) {
                return c.getCount() == 0;
            }
        });

        Set<Integer> left = serverIds(TelserveAPIPath.PATIENT_LOGS_AFTERID, "logs");
        for (int id : deleted) assertFalse(left.contains(id));
        assertTrue(left.size() > 0);
    }
}

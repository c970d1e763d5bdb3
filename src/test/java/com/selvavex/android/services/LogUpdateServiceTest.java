/*
 * Runs LogUpdateService end to end against the TelServeStandIn server that StandIn starts and
 * signs into before each test. Each run goes through runService: it listens for the local RUNNING
 * broadcasts, starts the service with an intent as SyncReceiver would, and waits for running=false
 * and the service stopping itself. Expected values come from the server's seed. Rows of reading
 * type 1 count as readings and higher types as logs. Tests cover each sync type, syncs since the
 * last sync time, pulls after an id, pushes, deletions, the offline alarm and a failed sync.
 */
package com.selvavex.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.selvavex.android.client.AddLogActivity_;
import com.selvavex.android.dao.SelvavexContract;
import com.selvavex.android.dao.logs.LogEntry;
import com.selvavex.android.sync.StandIn;
import com.selvavex.android.sync.TelServeClient;
import com.selvavex.android.sync.TelServeClient.RequestMethod;
import com.selvavex.android.sync.TelServeClient.TelserveAPIPath;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import standin.telserve.TelServeStandIn;

/** LogUpdateService's push, pulls by type, delete and daily alarm, through the app's code against the TelServe stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LogUpdateServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TelServeStandIn server;
    private TelServeClient client;

    @Before
    public void signIn() throws Exception {
        server = StandIn.start();
        client = StandIn.signIn(app);
        // This stored IMEI matches the DEVICE_ID that addGlucose writes.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("imei", "test-imei-1").commit();
    }

    @After
    public void stopServer() {
        StandIn.stop(server);
    }

    /** Starts the service as SyncReceiver does, waits for its task's end and gives the RUNNING extras seen. */
    private List<Boolean> runService(Intent intent) {
        // Every RUNNING extra in arrival order. A missing extra counts as true, so only an
        // explicit false ends the wait.
        List<Boolean> running = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                running.add(i.getBooleanExtra("running", true));
            }
        }, new IntentFilter("com.selvavex.android.sync.RUNNING"));
        // startCommand(0, 1) delivers the intent once, with flags 0 and start id 1.
        LogUpdateService service = Robolectric.buildService(LogUpdateService.class, intent).create().startCommand(0, 1).get();
        assertFalse(shadowOf(service).isStoppedBySelf());   // runs until its sync ends
        StandIn.await("LogUpdateService " + intent.getAction(), () -> running.contains(false));
        // A finished sync must also stop the service, or it would stay started.
        assertTrue(shadowOf(service).isStoppedBySelf());
        return running;
    }

    private static Intent sync(int type, int days) {
        // type selects the kind of sync; days sets how far back it pulls.
        return new Intent("com.selvavex.android.SYNC_LOGS").putExtra("type", type).putExtra("days", days);
    }

    /** A glucose log saved locally as AddLogActivity saves it; a server id above 0 marks it synced. */
    private Uri addGlucose(float value, int serverId) {
        LogEntry e = new LogEntry();
        e.setUserID(StandIn.USER_ID);
        e.setTelserveID(serverId);
        e.setDeviceType(4);
        e.setDeviceId("test-imei-1");
        e.setReadingType(1);
        e.setReadingSubType(0);
        e.setDate(new Date());
        e.setTimeZone("UTC");
        e.setTag(1);
        e.setMeasurement(0, value);
        e.setMeasurementType(0, 0);
        return app.getContentResolver().insert(SelvavexContract.Logs.URI, e.toContentValues());
    }

    /** The values of the stored rows of reading type 1 (readings) or above (logs). */
    private Set<Float> localValues(boolean readings) {
        // A TreeSet sorts values and drops duplicates, so comparisons ignore order and repeats.
        Set<Float> values = new TreeSet<>();
        // Splits rows by reading type: type 1 counts as a reading, any other type as a log.
        for (Row r : localRows()) if ((r.type == 1) == readings) values.add(r.value);
        return values;
    }

    private static Set<Float> values(float... vs) {
        Set<Float> s = new TreeSet<>();
        for (float v : vs) s.add(v);
        return s;
    }

    private long syncTime(String kind) {
        // Sync times are stored per kind and per user, e.g. LAST_READINGS_TS_ followed by the user
        // id. 0 means never synced.
        return PreferenceManager.getDefaultSharedPreferences(app).getLong("LAST_" + kind + "_TS_" + StandIn.USER_ID, 0);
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
        final float value;

        Row(Cursor c) {
            id = c.getLong(c.getColumnIndex("_id"));
            int r = c.getColumnIndex("READING_ID");
            // READING_ID stays NULL until the row has a server id, so it is kept as an Integer.
            readingId = c.isNull(r) ? null : c.getInt(r);
            type = c.getInt(c.getColumnIndex("READING_TYPE_ID"));
            range = c.getInt(c.getColumnIndex("RANGE"));
            dirty = c.getInt(c.getColumnIndex("IS_DIRTY"));
            value = c.getFloat(c.getColumnIndex("MEASUREMENT"));
        }
    }

    /** The ids the server holds, asked through TelServeClient. */
    private Set<Integer> serverIds(TelserveAPIPath path, String array) throws Exception {
        // Asking after id 0 lists all the items the server holds on this path.
        path.addParam("id", 0);
        JSONArray items = new JSONObject(client.callTelserveJSONAPI(path, null, RequestMethod.GET, null)).getJSONArray(array);
        Set<Integer> ids = new TreeSet<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            // Readings and logs name their id field differently, so either key is accepted.
            ids.add(o.has("readingId") ? o.getInt("readingId") : o.getInt("id"));
        }
        return ids;
    }

    @Test
    public void readingAndLogSyncsPullTheirDaysBetweenRunningBroadcastsAndRecordTheirSyncTime() {
        // One run sends running true, then false, and nothing else.
        assertEquals(Arrays.asList(true, false), runService(sync(LogUpdateService.READING, 2)));
        // READING with 2 days stores readings only and records only the readings sync time.
        assertEquals(values(196, 62, 131), localValues(true));      // the readings of the last two days
        assertTrue(localValues(false).isEmpty());
        assertTrue(syncTime("READINGS") > 0);
        assertEquals(0, syncTime("LOGS"));

        // LOG with 1 day then adds logs only and records the logs time.
        runService(sync(LogUpdateService.LOG, 1));
        assertEquals(values(45), localValues(false));               // the one log of the last day
        assertTrue(syncTime("LOGS") > 0);
    }

    @Test
    public void fullSyncPullsEverythingAndPushesTheUnsyncedLog() {
        // An unsynced local reading, server id 0, which the full sync must push.
        addGlucose(212f, 0);
        runService(sync(LogUpdateService.FULL, 1));
        // FULL disregards the one-day window: all four server readings arrive, plus the pushed
        // 212.
        assertEquals(values(104, 196, 62, 131, 212), localValues(true));
        assertEquals(values(10, 45, 171), localValues(false));
        // After the push every row, including the pushed one, holds a server id.
        for (Row r : localRows()) assertNotNull(r.readingId);
        assertTrue(syncTime("READINGS") > 0 && syncTime("LOGS") > 0);
        for (Row r : localRows()) {                                  // each pulled log opens for editing
            Robolectric.buildActivity(AddLogActivity_.class, new Intent(app, AddLogActivity_.class).putExtra("id", r.id)).setup();
        }
    }

    @Test
    public void deviceSyncPullsOnlyReadingsNewerThanTheNewestStored() throws Exception {
        // Sorted server reading ids. The second one is stored locally as if already synced.
        List<Integer> readings = new ArrayList<>(serverIds(TelserveAPIPath.PATIENT_READINGS_AFTERID, "readings"));
        // Storing 196 under readings.get(1) makes it the newest stored reading.
        addGlucose(196f, readings.get(1));
        runService(sync(LogUpdateService.DEVICE, 1));
        // The stored 196 plus only the readings with higher ids. A device sync pulls no logs.
        assertEquals(values(196, 62, 131), localValues(true));
        assertTrue(localValues(false).isEmpty());
    }

    @Test
    public void syncSinceLastSyncPullsTheDaysSinceEachTypesSyncOrEverythingTheFirstTime() {
        long now = System.currentTimeMillis();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Readings last synced a day ago and logs just now, to show that each kind uses its own
        // time.
        prefs.edit().putLong("LAST_READINGS_TS_" + StandIn.USER_ID, new DateTime(now).minusDays(1).getMillis())
                .putLong("LAST_LOGS_TS_" + StandIn.USER_ID, now).commit();
        runService(new Intent("com.selvavex.android.SYNC_LOGS"));
        assertEquals(values(196, 62, 131), localValues(true));      // synced yesterday: two days
        assertEquals(values(45), localValues(false));               // synced today: one day
        // The sync rewrites the readings time to at least the start of this test.
        assertTrue(syncTime("READINGS") >= now);

        // With no stored times the sync pulls everything.
        prefs.edit().remove("LAST_READINGS_TS_" + StandIn.USER_ID).remove("LAST_LOGS_TS_" + StandIn.USER_ID).commit();
        runService(new Intent());                                    // no action: synced as SYNC_LOGS
        assertEquals(values(104, 196, 62, 131), localValues(true));
        assertEquals(values(10, 45, 171), localValues(false));
        assertTrue(syncTime("LOGS") > 0);
    }

    @Test
    public void withoutANetworkNothingRunsButTheDailyAlarmIsSet() {
        // No active network: the service must send no RUNNING broadcast but still schedule the
        // daily alarm.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AtomicBoolean started = new AtomicBoolean();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                started.set(true);
            }
        }, new IntentFilter("com.selvavex.android.sync.RUNNING"));
        Robolectric.buildService(LogUpdateService.class, sync(LogUpdateService.FULL, 1)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(started.get());

        // The alarm repeats daily on elapsed time and first fires a day from now, exactly, since
        // Robolectric's clock does not move here. Its broadcast is SYNC_LOGS, the action
        // SyncReceiver turns into the next sync.
        ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, alarm.triggerAtTime);
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
        assertEquals("com.selvavex.android.SYNC_LOGS", shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void aSyncTheServerFailsStillEndsAndTheNextOneRuns() throws Exception {
        // With the server down the run must still report running false and store nothing.
        server.stop();
        assertEquals(Arrays.asList(true, false), runService(sync(LogUpdateService.FULL, 1)));
        assertTrue(localRows().isEmpty());

        // A new TelServeStandIn from the seed file, signed into again before the retry.
        server = TelServeStandIn.start(0, Paths.get("stubs/telserve/seed.json")).pointAppHere();
        StandIn.signIn(app);
        runService(sync(LogUpdateService.FULL, 1));
        // Seven rows: the seed's four readings and three logs, as in the full sync test.
        assertEquals(7, localRows().size());
    }

    @Test
    public void pushingANewGlucoseLogStoresTheServerIdAndRange() throws Exception {
        Uri row = addGlucose(212f, 0);
        // Server ids before the push, so the difference afterwards is the new reading's id.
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
        // IS_DIRTY 0: the row no longer awaits upload.
        assertEquals(0, pushed.dirty);
    }

    @Test
    public void pullingAfterAnIdStoresOnlyTheNewerReadingsAndLogs() throws Exception {
        List<Integer> readings = new ArrayList<>(serverIds(TelserveAPIPath.PATIENT_READINGS_AFTERID, "readings"));
        Set<Integer> logs = serverIds(TelserveAPIPath.PATIENT_LOGS_AFTERID, "logs");
        // Pulls after the second-lowest reading id.
        int afterId = readings.get(1);

        Intent sync = new Intent("com.selvavex.android.SYNC_LOGS");
        sync.putExtra("id", afterId);
        runService(sync);

        Set<Integer> localReadings = new TreeSet<>(), localLogs = new TreeSet<>();
        for (Row r : localRows()) {
            // Pulled rows arrive clean.
            assertEquals(0, r.dirty);
            (r.type == 1 ? localReadings : localLogs).add(r.readingId);
        }
        // Only readings with ids above afterId, the third onward in sorted order.
        assertEquals(new TreeSet<>(readings.subList(2, readings.size())), localReadings);
        Set<Integer> newerLogs = new TreeSet<>();
        // The same afterId cuts the logs. The assert below makes sure some log is newer, so the
        // comparison is not between empty sets.
        for (int id : logs) if (id > afterId) newerLogs.add(id);
        assertFalse(newerLogs.isEmpty());
        assertEquals(newerLogs, localLogs);
    }

    @Test
    public void deletingLogsEmptiesDeletedReadingsAndRemovesThemOnTheServer() throws Exception {
        Intent sync = new Intent("com.selvavex.android.SYNC_LOGS");
        // Pulls with id 1, so the local logs carry server ids to delete.
        sync.putExtra("id", 1);
        runService(sync);

        // the user deletes two pulled logs, as LogFragment's long press does
        ContentResolver cr = app.getContentResolver();
        Set<Integer> deleted = new TreeSet<>();
        for (Row r : localRows()) {
            if (r.type > 1 && deleted.size() < 2) {
                // Deleting through the provider removes the row and queues its server id in
                // DELETED_READINGS.
                assertEquals(1, cr.delete(SelvavexContract.Logs.URI.buildUpon().appendPath("" + r.id).build(), null, null));
                deleted.add(r.readingId);
            }
        }
        assertEquals(2, deleted.size());
        try (Cursor c = cr.query(SelvavexContract.DeletedLogs.URI, null, null, null, null)) {
            assertEquals(2, c.getCount());
        }

        // This run is not waited on through RUNNING; it counts as done once the deletion queue is
        // empty.
        Robolectric.buildService(LogUpdateService.class, new Intent("com.selvavex.android.DELETE_LOGS"))
                .create().startCommand(0, 1);
        StandIn.await("DELETED_READINGS emptied", () -> {
            try (Cursor c = cr.query(SelvavexContract.DeletedLogs.URI, null, null, null, null)) {
                return c.getCount() == 0;
            }
        });

        Set<Integer> left = serverIds(TelserveAPIPath.PATIENT_LOGS_AFTERID, "logs");
        // The deleted ids are gone from the server while other logs remain.
        for (int id : deleted) assertFalse(left.contains(id));
        assertTrue(left.size() > 0);
    }
}

/*
 * Runs reading and log synchronisation through TelServeClient on background tasks, chosen by the
 * action of the start intent. onCreate schedules a daily inexact broadcast of the sync-logs
 * action, which SyncReceiver turns back into a start of this service. It also registers one
 * preference listener that copies the device name and IMEI into LogEntry's static fields.
 * onStartCommand, when internet is available, runs a DeleteLogTask or a SyncLogTask and hands it
 * the startId. The task calls stopSelf with that id when it finishes. SyncLogTask takes four
 * integers (id, type, days, push flag), and the static running flag makes a task that overlaps an
 * active sync skip its work.
 */
package com.selvavex.android.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.selvavex.android.client.R;
import com.selvavex.android.dao.logs.LogEntry;
import com.selvavex.android.objects.TelServeClientException;
import com.selvavex.android.objects.TelServeDataUpdater;
import com.selvavex.android.sync.TelServeClient;
import com.selvavex.android.util.Ln;
import com.selvavex.android.util.SelvavexUtilities;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Service to run periodic sync actions whenever the system activates it.
 *
 */
public class LogUpdateService extends Service
{
    /**
     * Shared by every SyncLogTask. It is true while a sync is inside doInBackground, so another
     * task started in that time logs a message and does no sync.
     */
    static boolean running = false;
    /**
     * Static so it outlives each service instance and is registered only once per process.
     * SharedPreferences keeps its listeners only weakly, so this strong reference also keeps the
     * listener from being collected.
     */
    static PrefUpdateListener preferenceChangeListener = null;
    PendingIntent alarmIntent;
    AlarmManager alarms;

    /**
     * These are values of the "type" extra and are matched in SyncLogTask. Zero or any other value
     * goes to the default branch, which syncs since the last stored time.
     */
    public static final int READING = 1;
    public static final int LOG = 2;
    public static final int DEVICE = 3;
    public static final int FULL = 4;


    //******************************************************************************
    // Constructor and Init
    //******************************************************************************
    @Override
    public IBinder onBind(Intent intent)
    {
        // Started-only service; binding is not supported.
        return null;
    }//end onBind

    @Override
    public void onCreate()
    {
        Ln.d("Creating Log Update Service");
        super.onCreate();

        alarms = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        // Schedule daily sync updates, unless an earlier start scheduled them already
        String alarmAction = "com.selvavex.android.SYNC_LOGS";
        Intent intentToFire = new Intent(alarmAction);
        // FLAG_NO_CREATE returns null when no matching broadcast PendingIntent exists yet. The
        // check must run before the next line, which creates one if needed; after that line,
        // scheduled would always be true.
        boolean scheduled = PendingIntent.getBroadcast(this, 0, intentToFire, PendingIntent.FLAG_NO_CREATE) != null;
        alarmIntent = PendingIntent.getBroadcast(this, 0, intentToFire, 0);

        // Timer will expire every [AlarmManager.INTERVAL_DAY] from activation time (calculated from device boot time)
        // Timer will fire first at [AlarmManager.INTERVAL_DAY] time
        long frequency = AlarmManager.INTERVAL_DAY;
        Ln.d("Using frequency of "+frequency);
        if(!scheduled)
        {
            // ELAPSED_REALTIME does not wake the device. The first fire comes one interval after
            // now, for example at elapsedRealtime 3,600,000 ms it comes near 90,000,000 ms, and
            // later fires are roughly daily.
            alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime()+frequency,
                    frequency,
                    alarmIntent);
        }



        // Create a preference change listener
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Because the field is static, later creations of the service skip registration and keep
        // the first listener.
        if(preferenceChangeListener == null)
        {
            preferenceChangeListener = new PrefUpdateListener();
            prefs.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        }
    }//end of onCreate()


    //******************************************************************************
    // Main Methods
    //******************************************************************************
    @SuppressWarnings("ConstantConditions")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Ln.d("Starting Log Update Service");
        if(SelvavexUtilities.checkInternet(this))
        {
            String action = intent.getAction();
            // A start with no action is treated as a plain sync. The extras then default to id 0,
            // type 0 and days 1.
            if(action == null)
            {
                Ln.d("Action is null. syncing logs");
                action = "com.selvavex.android.SYNC_LOGS";
            }
            switch (action)
            {
                case "com.selvavex.android.DELETE_LOGS":
                    // Each task gets startId, so its stopSelf(startId) stops the service only if
                    // no newer start has arrived since.
                    new DeleteLogTask(startId).execute();
                    return START_NOT_STICKY;
                case "com.selvavex.android.PUSH_LOGS":
                    // The params are id, type, days and the push flag. A value of 1 in the last
                    // slot makes the task push readings and ignore the other three.
                    new SyncLogTask(startId).execute(0,0,0,1);
                    return START_NOT_STICKY;
                case "com.selvavex.android.SYNC_LOGS":
                    int id = intent.getIntExtra("id",0);
                    int type = intent.getIntExtra("type",0);
                    // These defaults match SyncReceiver's, so a bare sync request reaches the
                    // default branch.
                    int days = intent.getIntExtra("days",1);

                    Ln.d("1-UPDATE LOGS id:"+id+" type:"+type+" days:"+days);
                    new SyncLogTask(startId).execute(id,type,days,0);
                    return START_NOT_STICKY;
            }

        }
        // This is reached when there is no internet or when the action matches none of the three
        // cases.
        stopSelf(startId); // no sync started; a task stops the service when its sync ends
        return START_NOT_STICKY;
    }//end of onStartCommand()




    //******************************************************************************
    // Specific Methods
    //******************************************************************************
    private class SyncLogTask extends AsyncTask<Integer, Void, Void>
    {
        private final int startId;

        SyncLogTask(int startId)
        {
            this.startId = startId;
        }

        @Override
        protected void onPreExecute()
        {
            // onPreExecute runs on the main thread before doInBackground, so listeners see
            // running=true before any network work starts.
            Intent s = new Intent("com.selvavex.android.sync.RUNNING");
            s.putExtra("running",true);
            LocalBroadcastManager.getInstance(LogUpdateService.this).sendBroadcast(s);
        }

        @Override
        protected Void doInBackground(Integer... params)
        {
            Ln.v("service retrieving readings");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LogUpdateService.this);
            prefs.edit();

            // The user id keys the per-user timestamps read in the default branch.
            int userId = SelvavexUtilities.getUserId(LogUpdateService.this);

            // deconstruct values passed in from the task call
            int id = params[0];
            int type = params[1];
            int days = params[2];
            boolean isPush = params[3] == 1;

            // The flag is checked and set on the background thread. Tasks that find it set still
            // reach onPostExecute and stop their own startId.
            if(running)
            {
                Ln.d("Request to update logs, but update already running");
            }
            else
            {
                running = true;
                TelServeClient client = TelServeClient.getInstance(LogUpdateService.this);
                try
                {
                    // The branches are tried in this order: the push flag, then a positive id,
                    // then the type. For example, params (5, 1, 3, 0) fetch readings and logs
                    // since id 5 and ignore type READING.
                    if(isPush)
                    {
                        client.getReadingUpdater().push();
                    }

                    else if(id > 0) //update
                    {
                        Ln.d("Found extra for ID: " + params[0]);

                        // number of logs to get here is not known
                        client.getReadingUpdater().getSinceId(id);
                        // Readings and logs are both fetched from the same id value.
                        client.getLogUpdater().getSinceId(id);
                    }

                    else // get by type or timestamp
                    {
                        switch(type)
                        {
                            // The steps run in order: get logs changed in the last days days, push
                            // readings, push logs, then record the log sync time. If any earlier
                            // call throws, the sync time is not updated.
                            case LOG: // single log sync
                                Ln.d("Notice of new GCM LOG to get by last modified. Days param = "+days);
                                client.getLogUpdater().get(days);
                                client.getReadingUpdater().push();
                                client.getLogUpdater().push();
                                SelvavexUtilities.updateSyncTime(LogUpdateService.this, TelServeDataUpdater.TYPES.LOG);
                                break;
                            // This fetches and pushes readings only; logs are left alone.
                            case READING:
                                Ln.d("Notice of new GCM READING to get by last modified. Days param = "+days);
                                client.getReadingUpdater().get(days);
                                client.getReadingUpdater().push();
                                SelvavexUtilities.updateSyncTime(LogUpdateService.this, TelServeDataUpdater.TYPES.READING);
                                break;
                            case DEVICE:
                                // This branch catches its own exception, so a failure is only
                                // logged and the outer catch is never reached. No sync time is
                                // recorded here.
                                try
                                {
                                    Ln.v("Incoming new reading from Selvavex meter");
                                    client.getReadingUpdater().pushpull(LogUpdateService.this);
                                }
                                catch(TelServeClientException e)
                                {
                                    Ln.e(e.getMessage());
                                }
                                break;
                            // A full pull from id 0 for both updaters. No sync time is recorded in
                            // this branch.
                            case FULL: // complete sync
                                Ln.d("Sync everything starting at ID 0");
                                client.getReadingUpdater().pushpull(LogUpdateService.this,0);
                                client.getLogUpdater().pushpull(LogUpdateService.this,0);
                                break;
                            default: // sync by retrieving records since last sync time
                                Ln.d("sync by retrieving records since last sync time");
                                // A stored value of 0 (nothing saved) means no earlier sync for
                                // this user, so that data type is pulled in full from 0.
                                long lastReadingSyncDate = prefs.getLong("LAST_READINGS_TS_"+userId, 0);
                                long lastLogSyncDate = prefs.getLong("LAST_LOGS_TS_"+userId, 0);
                                if(lastReadingSyncDate == 0)
                                {
                                    client.getReadingUpdater().pushpull(LogUpdateService.this,0);
                                }
                                else
                                {
                                    // Calculate number of days between current datetime and last update
                                    days = Days.daysBetween(new DateTime(lastReadingSyncDate).toLocalDate(), new DateTime().toLocalDate()).getDays() + 1; // Last reading date, give or take 24 hours
                                    client.getReadingUpdater().pushpull(LogUpdateService.this,days, 1);
                                    SelvavexUtilities.updateSyncTime(LogUpdateService.this, TelServeDataUpdater.TYPES.READING);
                                }
                                if(lastLogSyncDate == 0)
                                {
                                    client.getLogUpdater().pushpull(LogUpdateService.this, 0);
                                }
                                else
                                {
                                    // Calculate number of days between current datetime and last update
                                    days = Days.daysBetween(new DateTime(lastLogSyncDate).toLocalDate(), new DateTime().toLocalDate()).getDays() + 1; // Last log date, give or take 24 hours
                                    client.getLogUpdater().pushpull(LogUpdateService.this, days, 1);
                                    SelvavexUtilities.updateSyncTime(LogUpdateService.this, TelServeDataUpdater.TYPES.LOG);
                                }
                                break;

                        }
                    }

                }
                catch (TelServeClientException e)
                {
                    // An exception skips the rest of the chosen branch. In the default branch, for
                    // example, a failed reading pushpull also skips the log sync.
                    Ln.e(e.getMessage());
                }
                Ln.v("done retrieving readings");
                // Cleared after the catch, so a TelServeClientException does not block later
                // syncs.
                running = false;
            }
            return null;
        }



        @Override
        protected void onPostExecute(Void v)
        {
            Intent s = new Intent("com.selvavex.android.sync.RUNNING");
            s.putExtra("running",false);
            LocalBroadcastManager.getInstance(LogUpdateService.this).sendBroadcast(s);
            // Runs on the main thread after the running=false broadcast, and releases this task's
            // start.
            stopSelf(startId);
        }
    }

    private class DeleteLogTask extends AsyncTask<Void,Void,Boolean>
    {
        private final int startId;

        DeleteLogTask(int startId)
        {
            this.startId = startId;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            try
            {
                // Returns true when deleteLogs returns normally. A TelServeClientException is
                // logged and gives false.
                TelServeClient.getInstance(LogUpdateService.this).deleteLogs();
                return true;
            }
            catch(TelServeClientException e)
            {
                Ln.e(e.getMessage());
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean status)
        {
            if(!status)
            {
                // Only a failure is reported to the user; success stays silent.
                SelvavexUtilities.showToast(LogUpdateService.this, getString(R.string.deletelog_failure));
            }
            stopSelf(startId);
        }
    }

    private class PrefUpdateListener implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            Ln.d("Preference changed: "+key);
            // Only these two keys are copied into LogEntry; any other change is just logged. A
            // removed device name falls back to "Android Device".
            if(key.equals("deviceName"))
            {
                LogEntry.DEVICE_NAME = sharedPreferences.getString(key, "Android Device");
            }
            else if(key.equals("imei"))
            {
                LogEntry.IMEI = sharedPreferences.getString(key, "");
            }
        }

    }
}// end of LogUpdateService

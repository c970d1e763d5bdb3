/*
 * Syncs messages through TelServeClient's message updater on a background task each time the
 * service is started with internet available. The content of the start intent is ignored. A local
 * RUNNING broadcast marks the start and end of the work. Afterwards a toast shows either the
 * result count or an error, and the service stops with the task's startId. A start while offline
 * stops that startId at once without syncing.
 */
package com.selvavex.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.selvavex.android.objects.TelServeClientException;
import com.selvavex.android.sync.TelServeClient;
import com.selvavex.android.util.Ln;
import com.selvavex.android.util.SelvavexUtilities;

public class MessageService extends Service
{

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }//end onBind

    @Override
    public void onCreate()
    {
        Ln.v("Creating MessageService");
            super.onCreate();
    }//end of onCreate()

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Ln.d("MessageService: Starting");
        if(SelvavexUtilities.checkInternet(this))
        {
            // Every start runs a fresh pushpull; overlapping starts are not merged or skipped.
            new UpdateMessages(startId).execute();
        }
        else
        {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }//end of onStartCommand()

    private class UpdateMessages extends AsyncTask<Void,Void,Long>
    {
        private final int startId;

        UpdateMessages(int startId)
        {
            this.startId = startId;
        }

        @Override
        protected void onPreExecute()
        {
            LocalBroadcastManager.getInstance(MessageService.this).sendBroadcast(
                    new Intent("com.selvavex.android.sync.messages.RUNNING").putExtra("running", true));
            Ln.d("[MTA-89] UpdateMessages executed");
        }

        @Override
        protected Long doInBackground(Void... params)
        {
            TelServeClient client = TelServeClient.getInstance(MessageService.this);

            // -1 stays in place when pushpull throws, and onPostExecute treats any negative value
            // as failure.
            long res = -1;
            try
            {
                res = client.getMessageUpdater().pushpull(MessageService.this);
            }
            catch(TelServeClientException e)
            {
                Ln.e(e.getMessage());
            }
            return res;
        }

        @Override
        protected void onPostExecute(Long res)
        {
            LocalBroadcastManager.getInstance(MessageService.this).sendBroadcast(
                    new Intent("com.selvavex.android.sync.messages.RUNNING").putExtra("running",false));

            // Zero counts as success, so a sync with nothing new shows "0 new messages.".
            if(res >= 0)
            {
                Ln.d("[MTA-89] UpdateMessages success, "+res+" new messages");
                // The toast uses the application context because the service has no window of its
                // own.
                Toast.makeText(getApplicationContext(), res+" new messages.", Toast.LENGTH_LONG)
                        .show();
            }
            else
            {
                Ln.d("[MTA-89] UpdateMessages failure");
                Toast.makeText(getApplicationContext(), "Message service error.", Toast.LENGTH_LONG)
                        .show();
            }
            stopSelf(startId); // the service runs until its sync ends
        }
    }

}// end of MessageService

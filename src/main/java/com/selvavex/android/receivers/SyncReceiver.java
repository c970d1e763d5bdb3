/*
 * Turns incoming broadcasts into starts of LogUpdateService and MessageService, and does so only
 * while the user is logged in. Boot completion starts both services. The sync, push and delete log
 * actions start LogUpdateService with the same action. For a log sync, the id, days and type
 * extras are copied across first. Logout clears the user's preferences and asks the app, through a
 * local broadcast, to show the welcome screen.
 */
package com.selvavex.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.selvavex.android.services.LogUpdateService;
import com.selvavex.android.services.MessageService;
import com.selvavex.android.util.Ln;
import com.selvavex.android.util.SelvavexUtilities;

/**
 * This receiver process incoming broadcasts. If the broadcast is specifically related to synchronizing data, a service is fired up
 *
 */
public class SyncReceiver extends BroadcastReceiver
{
    //============================================================================================
    // MAIN METHODS
    //============================================================================================
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Ln.d("SyncReceiver, action: "+intent.getAction());


        // Act only if user logged in
        if(SelvavexUtilities.isLoggedIn(context))
        {
            String action = intent.getAction();
            // i is the intent that targets LogUpdateService, and each case sets its action. j
            // targets MessageService and never gets an action or extras, because
            // MessageService.onStartCommand reads neither.
            Intent i = new Intent(context, LogUpdateService.class);
            Intent j = new Intent(context,MessageService.class);

            // Any action not listed here matches no case, so no service is started.
            switch (action)
            {
                case Intent.ACTION_BOOT_COMPLETED:
                    // No extras are added on boot, so LogUpdateService falls back to id 0, type 0
                    // and days 1. That choice takes its default branch, which syncs from the
                    // stored last sync times.
                    i.setAction("com.selvavex.android.SYNC_LOGS");
                    context.startService(i);
                    context.startService(j);
                    break;
                case "com.selvavex.android.SYNC_MESSAGES":
                    context.startService(j);
                    break;
                case "com.selvavex.android.SYNC_LOGS":
                    Ln.d("starting log refresh service");
                    // The defaults mean: id 0 skips the fetch by record id, days 1 is one day, and
                    // type 0 selects the sync-since-last-time branch. The values are copied onto i
                    // because i is a new intent, not the one received.
                    int recordSince = intent.getIntExtra("id",0);
                    int numOfDays = intent.getIntExtra("days",1);
                    int type = intent.getIntExtra("type",0);

                    i.putExtra("id",recordSince);
                    i.putExtra("days",numOfDays);
                    i.putExtra("type",type);
                    // falls through to start the log service with this action
                case "com.selvavex.android.PUSH_LOGS":
                case "com.selvavex.android.DELETE_LOGS":
                    // The received action string is passed on unchanged, so LogUpdateService
                    // switches on the same value.
                    i.setAction(action);
                    context.startService(i);
                    break;
                case "com.selvavex.android.LOGOUT":
                    // This case is reached only while isLoggedIn is still true, because of the
                    // check above.
                    SelvavexUtilities.clearUserPrefs(context);

                    // if logged out, show welcome screen
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.selvavex.android.SHOW_WELCOMESCREEN"));
                    break;
            }
        }
    }// end of onReceive()

}// end of SyncReceiver

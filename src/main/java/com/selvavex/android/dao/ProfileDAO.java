/*
 * Reads the user's profile from a private preferences file and saves changes both locally and to
 * the TelServe server. A save writes the map through SelvavexUtilities and then starts a background
 * task. That task announces the sync with a running=true local broadcast, sends the profile, and
 * broadcasts running=false on the main thread when it is done. Readers parse the stored values and
 * fall back to zero when a value is missing or not a number.
 */
package com.selvavex.android.dao;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.selvavex.android.objects.TelServeClientException;
import com.selvavex.android.sync.TelServeClient;
import com.selvavex.android.util.Ln;
import com.selvavex.android.util.SelvavexUtilities;

import java.util.Map;

/**
 * Grants access to profile
 */
public class ProfileDAO {

    /**
     * Name of the preferences
     */
    static final String PREF_NAME = "USER_PROFILE";
    /**
     * The default shared preferences for the app for the baseProfile file
     */
    SharedPreferences baseProfile;
    /**
     * This is kept so the background task can reach preferences, the broadcast manager and the
     * server client after the constructor returns.
     */
    private Context context;

    public ProfileDAO(Context context) {
        this.context = context;
        this.baseProfile = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public Map<String, ?> getBaseProfile() {
        // The map holds every key in the preferences file.
        return this.baseProfile.getAll();
    }

    /**
     * The caller's map is handed to the background task, which removes its "devices" entry, so
     * callers should not rely on that key after saving.
     */
    public void saveProfile(final Map<String, Object> profile) {
        SelvavexUtilities.saveProfile(this.context, profile);
        new UpdateServerProfile().execute(profile);
    }

    public int getUserId() {
        // Returns 0 when no user id has been stored.
        return this.baseProfile.getInt("USER_ID", 0);
    }

    public float getTargetTestsPerDay() {
        float fldTargetTestsPerDay = 0;
        // The value is stored as text; for example "3.5" becomes 3.5f, while "abc" is logged and
        // yields 0.
        String strTargetTestsPerDay = this.baseProfile.getString("Target Tests Per Day", "0");
        try {
            fldTargetTestsPerDay = Float.parseFloat(strTargetTestsPerDay);
        } catch (NumberFormatException nfe) {
            Ln.e(nfe);
        }
        return fldTargetTestsPerDay;
    }

    private class UpdateServerProfile extends AsyncTask<Map<String, Object>, Void, String> {

        @Override protected String doInBackground(final Map<String, Object>... profiles) {
            String msg = "";

            // Short delay before syncing
            try {
                // An interrupted sleep is only logged; the upload still goes ahead.
                Thread.sleep(250);
            } catch (final InterruptedException e) {
                Ln.e(e);
            }

            Ln.d("Receiving Updating server profile");
            // The running=true broadcast goes out before the network call, and onPostExecute sends
            // running=false, so listeners can bracket the sync.
            Intent intent = new Intent("com.selvavex.android.sync.profile.RUNNING");
            intent.putExtra("running", true);
            LocalBroadcastManager.getInstance(ProfileDAO.this.context).sendBroadcast(intent);
            final Map<String, Object> userProfile = profiles[0];
            userProfile.remove("devices");
            try {
                TelServeClient tsc = TelServeClient.getInstance(ProfileDAO.this.context);
                tsc.setUserProfile(userProfile);
            } catch (TelServeClientException e) {
                Ln.e(e.getMessage());
                msg = e.getToastMessage(ProfileDAO.this.context);
            }
            return msg;
        }

        @Override protected void onPostExecute(final String msg) {
            Ln.v("Receiving Server profile updated");
            Intent intent = new Intent("com.selvavex.android.sync.profile.RUNNING");
            intent.putExtra("running", false);
            LocalBroadcastManager.getInstance(ProfileDAO.this.context).sendBroadcast(intent);

            if (msg.length() > 0) SelvavexUtilities.showToast(ProfileDAO.this.context, msg);
        }
    }
}

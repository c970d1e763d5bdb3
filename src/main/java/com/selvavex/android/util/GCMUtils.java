/*
 * Keeps a per-user flag for server registration in shared preferences, keyed by the user id. The
 * reader looks in the app's named preferences file in private mode and returns false when no value
 * is stored. The writer goes through the default preferences and commits at once.
 */
package com.selvavex.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class GCMUtils {

    private GCMUtils() {
    }

    /**
     * For user 42 the key is onServer-prod-42.
     */
    private static String getOnServerPref(int userId) {
        return "onServer-prod-" + userId;
    }

    public static boolean isRegisteredOnServer(Context ctx) {
        final SharedPreferences preferences = ctx.getSharedPreferences(
                SelvavexEnumerations.APP_PREF_NAME, 0);
        final boolean isRegistered = preferences.getBoolean(
                getOnServerPref(SelvavexUtilities.getUserId(ctx)), false);
        Ln.v("Is current user registered on server: " + isRegistered);
        return isRegistered;
    }

    public static void setRegisteredOnServer(Context ctx, boolean flag) {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        // An id of -1 leaves the preferences unchanged, while the reader still builds a key for
        // -1.
        if(SelvavexUtilities.getUserId(ctx) != -1){
        	final String onServer = getOnServerPref(SelvavexUtilities.getUserId(ctx));
            Ln.i("setting prop " + onServer + " to " + flag);
            editor.putBoolean(onServer, flag);
            editor.commit();
        }
        
    }
}

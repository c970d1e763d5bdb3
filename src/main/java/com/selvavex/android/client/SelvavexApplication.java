/*
 * Runs once per process start, before any activity. It initializes the Joda time library and
 * copies the stored device identifier and device name from the default shared preferences into
 * static LogEntry fields. On the first run it also initializes the app preferences.
 */
package com.selvavex.android.client;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selvavex.android.dao.logs.LogEntry;
import com.selvavex.android.util.SelvavexUtilities;

import net.danlew.android.joda.JodaTimeAndroid;

import org.androidannotations.annotations.EApplication;

@EApplication
public class SelvavexApplication extends Application {

  @Override
  public void onCreate() {
    super.onCreate();

    // make sure JodaTime gets initialized early in the process
    JodaTimeAndroid.init(this);

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    prefs.edit();

    // Empty when no identifier has been stored yet; the device name defaults to "Android Device".
    LogEntry.IMEI = prefs.getString("imei", "");
    LogEntry.DEVICE_NAME = prefs.getString("deviceName","Android Device");
    // A missing key counts as a first run.
    boolean firstRun = prefs.getBoolean("firstrun", true);
    if (firstRun == true) {
      // On the first run, initialize the app preferences.
      SelvavexUtilities.initAppPrefs(this);
    }
  }


}

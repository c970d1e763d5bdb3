package com.selvavex.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Patterns;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selvavex.android.client.R;
import com.selvavex.android.dao.logs.LogEntry;
import com.selvavex.android.objects.TelServeDataUpdater;

import java.util.Map;

/**
 * Helpers for the signed-in user's preferences, the stored profile, the network and form fields.
 */
public class SelvavexUtilities {

	private static final String PROFILE_PREF_NAME = "USER_PROFILE";

	/**
	 * Returns -1 when no profile with a USER_ID is stored.
	 */
	public static int getUserId(Context context) {
		return context.getSharedPreferences(PROFILE_PREF_NAME, Context.MODE_PRIVATE).getInt("USER_ID", -1);
	}

	public static boolean isLoggedIn(Context context) {
		String token = PreferenceManager.getDefaultSharedPreferences(context).getString("access_token", "");
		return token != null && token.length() > 0;
	}

	public static void clearUserPrefs(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove("access_token").commit();
		context.getSharedPreferences(PROFILE_PREF_NAME, Context.MODE_PRIVATE).edit().clear().commit();
	}

	/**
	 * Keys of the map are written over the stored ones; stored keys that the map lacks are kept.
	 * Integer, Long, Float and Boolean values keep their type; any other value, such as the
	 * devices array, is stored as its text.
	 */
	public static void saveProfile(Context context, Map<String, ?> profile) {
		SharedPreferences.Editor edit = context.getSharedPreferences(PROFILE_PREF_NAME, Context.MODE_PRIVATE).edit();
		for (Map.Entry<String, ?> entry : profile.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof Integer) {
				edit.putInt(entry.getKey(), (Integer) value);
			} else if (value instanceof Long) {
				edit.putLong(entry.getKey(), (Long) value);
			} else if (value instanceof Float) {
				edit.putFloat(entry.getKey(), (Float) value);
			} else if (value instanceof Boolean) {
				edit.putBoolean(entry.getKey(), (Boolean) value);
			} else {
				edit.putString(entry.getKey(), String.valueOf(value));
			}
		}
		edit.commit();
	}

	/**
	 * Returns "" when the key is missing or its trimmed text is the word "null".
	 */
	public static String getProfileValue(Map<String, ?> profile, String key) {
		if (profile.get(key) == null || profile.get(key).toString().trim().equals("null")) {
			return "";
		}
		return profile.get(key).toString();
	}

	/**
	 * Stores the basic settings' defaults, and this device's identifier as the imei when none is
	 * stored, since readings are pushed only with one.
	 */
	public static void initAppPrefs(Context context) {
		PreferenceManager.setDefaultValues(context, R.xml.basic_settings, false);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("firstrun", false);
		if (prefs.getString("imei", "").length() == 0) {
			String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (deviceId != null && deviceId.length() > 0) {
				edit.putString("imei", deviceId);
				LogEntry.IMEI = deviceId;
			}
		}
		edit.commit();
	}

	public static boolean checkInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Stores the time now as the last sync of readings or logs for the current user; other types
	 * keep no sync time.
	 */
	public static void updateSyncTime(Context context, TelServeDataUpdater.TYPES type) {
		String key;
		if (type == TelServeDataUpdater.TYPES.READING) {
			key = "LAST_READINGS_TS_";
		} else if (type == TelServeDataUpdater.TYPES.LOG) {
			key = "LAST_LOGS_TS_";
		} else {
			return;
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putLong(key + getUserId(context), System.currentTimeMillis()).commit();
	}

	public static String getValueForField(TextView field) {
		CharSequence text = field.getText();
		return text == null ? "" : text.toString().trim();
	}

	public static String getValueForField(Spinner field) {
		Object item = field.getSelectedItem();
		return item == null ? "" : item.toString();
	}

	/**
	 * True when the value holds text; false when it is null or blank.
	 */
	public static boolean hasText(String value) {
		return value != null && value.trim().length() > 0;
	}

	public static boolean isEmailValid(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}

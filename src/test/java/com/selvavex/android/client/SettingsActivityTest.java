/*
 * Checks that the settings screen's first two preferences reach LogEntry's static DEVICE_NAME and
 * IMEI through a LogUpdateService created for the test, and that its help and finish buttons open
 * the right screens. edit drives one EditTextPreference the way a user would: it taps the row,
 * types the text and presses a dialog button.
 */
package com.selvavex.android.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.widget.ListView;

import com.selvavex.android.dao.logs.LogEntry;
import com.selvavex.android.services.LogUpdateService;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/** Taps the row of the preference at the position, types the text and presses OK or Cancel. */
	private static void edit(SettingsActivity activity, int position, String text, int button) {
		ListView list = activity.findViewById(android.R.id.list);
		// Clicking the row view opens the preference's dialog; the position serves as both
		// position and id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// The adapter item at the same position is the preference whose dialog just opened.
		EditTextPreference preference = (EditTextPreference) list.getAdapter().getItem(position);
		preference.getEditText().setText(text);
		((AlertDialog) preference.getDialog()).getButton(button).performClick();
		// Idles so the change has been handled before the caller checks LogEntry.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void deviceNameAndIdReachLogEntryAndButtonsLeadOn() throws Exception {
		// The service keeps its preference listener in a static field; an earlier test's
		// application may hold it, so this test's service must register its own.
		Field listener = LogUpdateService.class.getDeclaredField("preferenceChangeListener");
		listener.setAccessible(true);
		listener.set(null, null);
		// The service is created after the reset, and the settings activity after the service.
		Robolectric.buildService(LogUpdateService.class).create();
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity_.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);

		edit(activity, 0, "Kitchen phone", AlertDialog.BUTTON_POSITIVE);
		assertEquals("Kitchen phone", LogEntry.DEVICE_NAME);
		// Cancel keeps the earlier name.
		edit(activity, 0, "Mistake", AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Kitchen phone", LogEntry.DEVICE_NAME);
		// Position 1 is the device id, which lands in LogEntry.IMEI.
		edit(activity, 1, "meter-42", AlertDialog.BUTTON_POSITIVE);
		assertEquals("meter-42", LogEntry.IMEI);

		activity.findViewById(R.id.help_Preferences_Button).performClick();
		Intent help = shadow.getNextStartedActivity();
		assertEquals(HelpActivity_.class.getName(), help.getComponent().getClassName());
		assertEquals(R.string.help_topic_settings, help.getIntExtra(HelpActivity.ARG_HELP_ID, 0));

		activity.findViewById(R.id.finished_Preferences_Button).performClick();
		Intent home = shadow.getNextStartedActivity();
		assertEquals(MySelvavex.class.getName(), home.getComponent().getClassName());
		// Masks the flags so only the CLEAR_TOP bit is compared, whatever other flags are set.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
}

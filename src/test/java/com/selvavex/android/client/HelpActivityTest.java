/*
 * Robolectric tests that open HelpActivity with a topic's string resource ID as an extra and read
 * the rendered help_text view. They check that the topic's HTML is shown as styled text with its
 * tags removed, and that the Up item finishes the activity.
 */
package com.selvavex.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.selvavex.android.util.SelvavexUtilities;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private TextView helpFor(int topic) {
		// The token and the USER_ID are written before every launch, so each helpFor call builds a
		// fresh activity for its own topic.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("access_token", "t").commit();
		SelvavexUtilities.saveProfile(context, Collections.singletonMap("USER_ID", 7));
		Intent intent = new Intent(context, HelpActivity_.class).putExtra(HelpActivity.ARG_HELP_ID, topic);
		return Robolectric.buildActivity(HelpActivity_.class, intent).setup().get().findViewById(R.id.help_text);
	}

	@Test
	public void showsTheTopicsHtmlAsStyledText() {
		CharSequence today = helpFor(R.string.help_topic_today).getText();
		assertTrue(today.toString().startsWith("Today"));
		assertTrue(today.toString().contains("against your daily target"));
		// No '<' is left, which shows the HTML was parsed rather than displayed as markup.
		assertTrue(today.toString().indexOf('<') < 0);
		// bold heading and bold "This Week"
		assertEquals(2, ((Spanned) today).getSpans(0, today.length(), StyleSpan.class).length);

		CharSequence settings = helpFor(R.string.help_topic_settings).getText();
		assertTrue(settings.toString().startsWith("Settings"));
		assertTrue(settings.toString().contains("Device Name and Device ID identify this phone"));
	}

	@Test
	public void upButtonClosesHelp() {
		// The view's context is the activity that inflated it, so the activity is reached without
		// holding a separate reference.
		HelpActivity activity = (HelpActivity) helpFor(R.string.help_topic_main).getContext();
		// android.R.id.home is the action bar's Up item.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}
}

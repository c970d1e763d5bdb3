/*
 * Checks the home screen of a signed-in user: logging out clears the stored user and hands over to
 * the sign-in screen, and each button and the help menu open their screens. logIn writes the
 * access token and a profile with USER_ID 7, and it must run before the activity is built. The
 * button test pairs the buttons and screens arrays index by index and reads each started intent
 * straight after its click.
 */
package com.selvavex.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import com.selvavex.android.util.SelvavexUtilities;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MySelvavexTest {

	@Test
	public void logOutClearsTheUserAndShowsTheSignInScreen() {
		Context context = RuntimeEnvironment.getApplication();
		logIn(context);
		MySelvavex activity = Robolectric.buildActivity(MySelvavex.class).setup().get();

		activity.findViewById(R.id.logOutButton).performClick();
		// Idles the main looper so work posted by the logout button has run before the stored
		// state is checked.
		Shadows.shadowOf(Looper.getMainLooper()).idle();

		assertFalse(SelvavexUtilities.isLoggedIn(context));
		// With the profile cleared, getUserId reports -1.
		assertEquals(-1, SelvavexUtilities.getUserId(context));
		assertEquals(NewUserActivity_.class.getName(),
				Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	private static void logIn(Context context) {
		// commit rather than apply, so the token is written before the activity reads it.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("access_token", "t").commit();
		Map<String, Object> profile = new HashMap<>();
		profile.put("USER_ID", 7);
		SelvavexUtilities.saveProfile(context, profile);
	}

	@Test
	public void startsWithSplashPagesWhoseButtonsOpenTheirScreens() {
		logIn(RuntimeEnvironment.getApplication());

		MySelvavex activity = Robolectric.buildActivity(MySelvavex.class).setup().get();

		ViewPager pager = activity.findViewById(R.id.splashPager);
		// Two splash pages; building the screen starts no other activity by itself.
		assertEquals(2, pager.getAdapter().getCount());
		assertNotNull(activity.findViewById(R.id.dots));
		assertNotNull(activity.findViewById(R.id.logButton));
		assertNotNull(activity.findViewById(R.id.addLogsButton));
		assertNull(Shadows.shadowOf(activity).getNextStartedActivity());

		int[] buttons = {R.id.logButton, R.id.addLogsButton, R.id.todayButton, R.id.statsButton,
				R.id.mailReportButton, R.id.messagesButton, R.id.profileButton, R.id.supportButton,
				R.id.settingsButton};
		// Must stay in the same order as buttons: entry i is the screen the i-th button opens.
		Class<?>[] screens = {LogActivity_.class, AddLogActivity_.class, TodayActivity.class,
				StatisticsActivity_.class, MailReportActivity_.class, MessagesActivity_.class,
				ProfileActivity.class, SupportActivity_.class, SettingsActivity_.class};
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each pass sees only its own
			// click's intent.
			assertEquals(screens[i].getName(),
					Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}

		Shadows.shadowOf(activity).clickMenuItem(R.id.help_menu_main);
		Intent help = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(HelpActivity_.class.getName(), help.getComponent().getClassName());
		// The help screen learns which topic to show from the help_topic extra.
		assertEquals(R.string.help_topic_main, help.getIntExtra("help_topic", 0));
	}
}

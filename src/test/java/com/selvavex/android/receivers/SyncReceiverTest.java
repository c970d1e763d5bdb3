/*
 * Checks how SyncReceiver turns broadcasts into service starts. Each action maps to
 * LogUpdateService or MessageService with its action and extras. A logged-out state starts
 * nothing. LOGOUT clears the login and sends a local SHOW_WELCOMESCREEN broadcast. Broadcasts are
 * delivered by idling the main looper. Robolectric records started services in order and
 * getNextStartedService takes them one at a time, so the final null checks prove no extra service
 * started.
 */
package com.selvavex.android.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.selvavex.android.services.LogUpdateService;
import com.selvavex.android.services.MessageService;
import com.selvavex.android.util.SelvavexUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SyncReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private void logIn() {
		// Logged in means an access token in the default preferences and a saved profile with
		// USER_ID 7. Tests that skip this run logged out.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("access_token", "t").commit();
		Map<String, Object> profile = new HashMap<>();
		profile.put("USER_ID", 7);
		SelvavexUtilities.saveProfile(app, profile);
	}

	/** Sends the action to SyncReceiver as LogActivity, AddLogActivity and LogFragment do. */
	private ShadowApplication send(String action) {
		// An explicit intent naming SyncReceiver, so delivery does not depend on the receiver's
		// manifest filter.
		app.sendBroadcast(new Intent(action, null, app, SyncReceiver.class));
		// Receivers run on the main looper, which Robolectric holds until it is idled.
		shadowOf(Looper.getMainLooper()).idle();
		// The shadow's queue of started services lasts across sends, so one returned shadow can be
		// reused for every step.
		return shadowOf(app);
	}

	private static void assertStarted(Intent started, Class<?> service, String action) {
		assertEquals(service.getName(), started.getComponent().getClassName());
		assertEquals(action, started.getAction());
	}

	@Test
	public void syncNowBroadcastReachesTheManifestReceiverAndStartsTheLogSync() {
		logIn();
		// an implicit broadcast as SyncFragment's "sync now" button sends, here with days too
		Intent request = new Intent("com.selvavex.android.SYNC_LOGS");
		request.putExtra("type", 4);
		request.putExtra("days", 30);
		// Sent implicitly, so this proves the manifest registers SyncReceiver for SYNC_LOGS.
		app.sendBroadcast(request);
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(app).getNextStartedService();
		assertStarted(started, LogUpdateService.class, "com.selvavex.android.SYNC_LOGS");
		// type and days pass through unchanged. A missing id arrives as 0 rather than the -1
		// default, so the started intent always carries one.
		assertEquals(4, started.getIntExtra("type", -1));
		assertEquals(0, started.getIntExtra("id", -1));
		assertEquals(30, started.getIntExtra("days", -1));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void eachRequestStartsItsServiceWithItsAction() {
		logIn();

		// BOOT_COMPLETED starts two services in order: the log sync, then MessageService.
		ShadowApplication shadow = send("android.intent.action.BOOT_COMPLETED");
		assertStarted(shadow.getNextStartedService(), LogUpdateService.class, "com.selvavex.android.SYNC_LOGS");
		assertEquals(MessageService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());

		send("com.selvavex.android.SYNC_MESSAGES");
		assertEquals(MessageService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());

		send("com.selvavex.android.PUSH_LOGS");
		assertStarted(shadow.getNextStartedService(), LogUpdateService.class, "com.selvavex.android.PUSH_LOGS");

		send("com.selvavex.android.DELETE_LOGS");
		assertStarted(shadow.getNextStartedService(), LogUpdateService.class, "com.selvavex.android.DELETE_LOGS");
		// Each send started one service, or two for the boot action, and the queue is now empty.
		assertNull(shadow.getNextStartedService());
	}

	@Test
	public void nothingHappensWhenLoggedOut() {
		// With no token or profile, even the sync and boot actions start nothing.
		assertNull(send("com.selvavex.android.SYNC_LOGS").getNextStartedService());
		assertNull(send("android.intent.action.BOOT_COMPLETED").getNextStartedService());
	}

	@Test
	public void logoutClearsTheUserAndAsksForTheWelcomeScreen() {
		logIn();
		final List<String> heard = new ArrayList<>();
		// LOGOUT is answered through LocalBroadcastManager, so the listener registers there and
		// not with the application.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction());
			}
		}, new IntentFilter("com.selvavex.android.SHOW_WELCOMESCREEN"));

		// Splash1Fragment's log-out button sends it implicitly
		app.sendBroadcast(new Intent("com.selvavex.android.LOGOUT"));
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(SelvavexUtilities.isLoggedIn(app));
		// -1 is the user id reported once the profile is cleared.
		assertEquals(-1, SelvavexUtilities.getUserId(app));
		// Exactly one welcome-screen request, and no service started.
		assertEquals(1, heard.size());
		assertTrue(heard.contains("com.selvavex.android.SHOW_WELCOMESCREEN"));
		assertNull(shadowOf(app).getNextStartedService());
	}
}

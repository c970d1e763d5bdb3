/*
 * Signs in through the real sign-in screen against the server from StandIn.start, which is started
 * before each test and stopped after it. signIn types the credentials and clicks the button, and
 * the tests then wait with StandIn.await because the request completes off the main thread.
 */
package com.selvavex.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.selvavex.android.sync.StandIn;
import com.selvavex.android.util.SelvavexUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.telserve.TelServeStandIn;

/** Signs in through NewUserActivity_ against the TelServe stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInStandInTest {

	private TelServeStandIn server;

	@Before
	public void startServer() throws Exception {
		server = StandIn.start();
	}

	@After
	public void stopServer() {
		StandIn.stop(server);
	}

	/**
	 * Returns as soon as the click is made; callers wait for the outcome themselves.
	 */
	private NewUserActivity signIn(String user, String password) {
		NewUserActivity activity = Robolectric.buildActivity(NewUserActivity_.class).setup().get();
		((EditText) activity.findViewById(R.id.userName)).setText(user);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.signInButton).performClick();
		return activity;
	}

	@Test
	public void rightPasswordStoresTokenAndProfileAndGoesHome() {
		NewUserActivity activity = signIn(StandIn.USER, StandIn.PASSWORD);
		// Finishing marks success; only then are the token, user id and profile checked.
		StandIn.await("sign-in", activity::isFinishing);

		assertTrue(SelvavexUtilities.isLoggedIn(activity));
		assertEquals(StandIn.USER_ID, SelvavexUtilities.getUserId(activity));
		// The profile in USER_PROFILE is kept as strings, so four tests a day reads back as "4".
		assertEquals("4", activity.getSharedPreferences("USER_PROFILE", Context.MODE_PRIVATE)
				.getString("Target Tests Per Day", null));
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(MySelvavex.class.getName(), home.getComponent().getClassName());
	}

	@Test
	public void wrongPasswordIsRefusedWithAMessage() {
		NewUserActivity activity = signIn(StandIn.USER, "not-the-password");
		// Waits for any toast, then checks that it is the login_failed text.
		StandIn.await("refusal", () -> ShadowToast.getLatestToast() != null);

		assertEquals(activity.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(SelvavexUtilities.isLoggedIn(activity));
		// The screen stays open with its sign-in button for another try.
		assertFalse(activity.isFinishing());
		assertNotNull(activity.findViewById(R.id.signInButton));
	}
}

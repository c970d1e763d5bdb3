/*
 * Robolectric tests for the support screen. Each test stores an access token and a profile with
 * USER_ID 7, sets whether the device reports telephony, and then builds the underscore activity
 * class. The tests click the screen's buttons and check the intents those clicks start. The shadow
 * activity queues started intents, so each click is followed by reading the next queued intent, in
 * the same order as the clicks.
 */
package com.selvavex.android.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.selvavex.android.util.SelvavexUtilities;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SupportActivityTest {

	/**
	 * The login state and the feature flag are written before the build because setup() creates
	 * and resumes the activity at once, and the activity only reads what is already stored.
	 */
	private SupportActivity open(boolean telephony) {
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("access_token", "t").commit();
		SelvavexUtilities.saveProfile(context, Collections.singletonMap("USER_ID", 7));
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, telephony);
		return Robolectric.buildActivity(SupportActivity_.class).setup().get();
	}

	@Test
	public void buttonsOpenDialEmailWebsiteAndPrivacyAndVersionIsShown() {
		SupportActivity activity = open(true);
		ShadowActivity shadow = shadowOf(activity);

		assertEquals("Installed version 1.0-1", ((TextView) activity.findViewById(R.id.versionTxt)).getText().toString());

		activity.findViewById(R.id.callSupport).performClick();
		// getNextStartedActivity takes one intent off the shadow's queue. The four clicks must
		// therefore be checked in the order they are performed. A button that started nothing
		// would return null here, and the test would fail on getAction.
		Intent dial = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:8005550100", dial.getDataString());

		activity.findViewById(R.id.emailSupport).performClick();
		// The email button wraps its send intent in a chooser, so the message itself is read from
		// the chooser's EXTRA_INTENT extra.
		Intent chooser = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("message/rfc822", email.getType());
		assertArrayEquals(new String[] { "support@vendor.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Android Support", email.getStringExtra(Intent.EXTRA_SUBJECT));

		activity.findViewById(R.id.websiteSupport).performClick();
		Intent website = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, website.getAction());
		assertEquals("https://www.vendor.example/health-management/", website.getDataString());

		activity.findViewById(R.id.privacyPolicy).performClick();
		Intent privacy = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		assertEquals("https://www.vendor.example/health-management/privacy-policy/", privacy.getDataString());
	}

	@Test
	public void callDoesNothingWithoutTelephony() {
		// When telephony is reported absent, the call button must start no intent at all, so the
		// queue stays empty.
		SupportActivity activity = open(false);
		activity.findViewById(R.id.callSupport).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}

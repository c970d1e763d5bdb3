package com.selvavex.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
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
	public void startsWithSplashPagesWhenLoggedIn() {
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("access_token", "t").commit();
		Map<String, Object> profile = new HashMap<>();
		profile.put("USER_ID", 7);
		SelvavexUtilities.saveProfile(context, profile);

		MySelvavex activity = Robolectric.buildActivity(MySelvavex.class).setup().get();

		ViewPager pager = activity.findViewById(R.id.splashPager);
		assertEquals(2, pager.getAdapter().getCount());
		assertNotNull(activity.findViewById(R.id.dots));
		assertNotNull(activity.findViewById(R.id.logButton));
		assertNotNull(activity.findViewById(R.id.addLogsButton));
		assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
	}
}

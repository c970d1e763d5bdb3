/*
 * Exercises SelvavexUtilities against Robolectric's application. One test follows the signed-in
 * state from nothing stored, through a saved profile plus an access token in the default shared
 * preferences, to clearUserPrefs wiping both. The other reads fields: an EditText's trimmed text
 * and a Spinner's selected item, with hasText telling filled values from blank ones.
 */
package com.selvavex.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.selvavex.android.dao.ProfileDAO;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelvavexUtilitiesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void savedProfileGivesTheUserAndSignOutDropsIt() throws Exception {
		Map<String, Object> profile = new HashMap<>();
		profile.put("USER_ID", 42);
		profile.put("ACCT_TYPE", 8);
		profile.put("FIRST_NAME", "Ann");
		// devices goes in as a JSONArray, yet the check below casts the stored value to String and
		// parses it again, so saving keeps the array as its JSON text.
		profile.put("devices", new JSONArray().put(new JSONObject().put("serialNumber", "SN-1")));

		// With nothing saved, the id is -1 and the user is not signed in.
		assertEquals(-1, SelvavexUtilities.getUserId(app));
		assertFalse(SelvavexUtilities.isLoggedIn(app));

		SelvavexUtilities.saveProfile(app, profile);
		// The token is written straight into the default shared preferences under access_token.
		// isLoggedIn is asserted true only once both the token and the profile are present.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("access_token", "tok").commit();

		assertEquals(42, SelvavexUtilities.getUserId(app));
		assertTrue(SelvavexUtilities.isLoggedIn(app));
		// A new ProfileDAO reads back what saveProfile wrote, so the checks go through stored data
		// rather than the map in memory.
		Map<String, ?> stored = new ProfileDAO(app).getBaseProfile();
		assertEquals("Ann", SelvavexUtilities.getProfileValue(stored, "FIRST_NAME"));
		assertEquals("SN-1", new JSONArray((String) stored.get("devices")).getJSONObject(0).getString("serialNumber"));

		// Sign-out must undo both steps: isLoggedIn false, the id back to -1 and the base profile
		// empty.
		SelvavexUtilities.clearUserPrefs(app);

		assertFalse(SelvavexUtilities.isLoggedIn(app));
		assertEquals(-1, SelvavexUtilities.getUserId(app));
		assertTrue(new ProfileDAO(app).getBaseProfile().isEmpty());
	}

	@Test
	public void insuranceFieldsHoldTextOnlyWhenFilled() {
		EditText name = new EditText(app);
		// Surrounding spaces are trimmed, so "  Ann  " gives Ann, and an all-space field gives the
		// empty string, which hasText rejects.
		name.setText("  Ann  ");
		EditText blank = new EditText(app);
		blank.setText("   ");
		Spinner company = new Spinner(app);
		company.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_spinner_item, new String[] {"Acme Health", "Other"}));
		// Selection 1 picks Other, and the field's value is that item's text.
		company.setSelection(1);
		// A spinner with no adapter has no selection, and hasText is false for whatever
		// getValueForField returns for it.
		Spinner noCompany = new Spinner(app);

		assertEquals("Ann", SelvavexUtilities.getValueForField(name));
		assertTrue(SelvavexUtilities.hasText(SelvavexUtilities.getValueForField(name)));
		assertEquals("", SelvavexUtilities.getValueForField(blank));
		assertFalse(SelvavexUtilities.hasText(SelvavexUtilities.getValueForField(blank)));
		assertEquals("Other", SelvavexUtilities.getValueForField(company));
		assertTrue(SelvavexUtilities.hasText(SelvavexUtilities.getValueForField(company)));
		assertFalse(SelvavexUtilities.hasText(SelvavexUtilities.getValueForField(noCompany)));
	}
}

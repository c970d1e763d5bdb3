/*
 * Drives the medicine type picker in Robolectric, both from the add-log screen and on its own. The
 * first test follows one round trip: AddLogActivity_ launches MeasurementTypeActivity, the picked
 * row's result intent is parcelled and handed back to the log screen, and the saved log row is
 * read back through the content resolver. The second opens the type list directly and feeds its
 * add dialog through openDialog and submit, checking which inputs grow the list. Each test relies
 * on signedIn having stored a profile and an access token first.
 */
package com.selvavex.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selvavex.android.dao.SelvavexContract;
import com.selvavex.android.util.SelvavexUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeasurementTypeActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void signedIn() {
		// Runs before each test and stores user 42 and an access token, the signed-in state every
		// activity below is built in.
		SelvavexUtilities.saveProfile(app, Collections.singletonMap("USER_ID", 42));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("access_token", "tok").commit();
	}

	@Test
	public void chosenMedicineComesBackToTheLogAndIsSavedWithIt() {
		AddLogActivity addLog = Robolectric.buildActivity(AddLogActivity_.class).setup().get();
		// Navigation item 3 switches the log screen to medicine entry, which the Change Medicine
		// label confirms; the idle lets the switch's posted work run before the label is read.
		addLog.getSupportActionBar().setSelectedNavigationItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Change Medicine", ((TextView) addLog.findViewById(R.id.addEntry)).getText().toString());
		addLog.findViewById(R.id.add_entry_text).performClick();
		// The entry text click must start the picker; that same intent is reused to build the
		// picker, so the picker sees exactly what the log screen sent.
		Intent pick = shadowOf(addLog).getNextStartedActivity();
		assertEquals(MeasurementTypeActivity.class.getName(), pick.getComponent().getClassName());

		MeasurementTypeActivity types = Robolectric.buildActivity(MeasurementTypeActivity.class, pick).setup().get();
		ListView list = types.findViewById(R.id.measurementTypeList);
		// Three types are listed by default, and row 1 is Insulin.
		assertEquals(List.of("Humalog (Units)", "Insulin (Units)", "No Type Selected (Units)"), labels(list));
		row(list, 1).performClick();
		// Picking a row ends the picker at once with RESULT_OK.
		assertTrue(types.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(types).getResultCode());

		// The result goes through parceled, so only extras that survive a parcel reach the log
		// screen; the label then shows the type with its unit and a trailing space.
		shadowOf(addLog).receiveResult(pick, Activity.RESULT_OK, parceled(shadowOf(types).getResultIntent()));
		assertEquals("Insulin (Units) ", ((TextView) addLog.findViewById(R.id.measurementLabel)).getText().toString());
		((EditText) addLog.findViewById(R.id.measurement)).setText("5");
		// Saving with a measurement of 5 writes a log whose description is the picked name and
		// whose type id is 2 for Insulin.
		shadowOf(addLog).clickMenuItem(R.id.save_log);
		try (Cursor c = app.getContentResolver().query(SelvavexContract.Logs.URI,
				new String[] {"DESCRIPTION", "MEASUREMENT_TYPE_ID"}, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("Insulin", c.getString(c.getColumnIndex("DESCRIPTION")));
			assertEquals(2, c.getInt(c.getColumnIndex("MEASUREMENT_TYPE_ID")));
		}
	}

	@Test
	public void dialogAddsANewTypeAndRefusesAnEmptyFieldOrADuplicate() {
		// Opened directly with a measurementType extra of 5 rather than from the log screen; the
		// same three defaults are listed.
		Intent intent = new Intent(app, MeasurementTypeActivity.class).putExtra("measurementType", 5);
		MeasurementTypeActivity types = Robolectric.buildActivity(MeasurementTypeActivity.class, intent).setup().get();
		ListView list = types.findViewById(R.id.measurementTypeList);
		assertEquals(3, list.getAdapter().getCount());

		DialogFragment dialog = openDialog(types);
		// An empty unit is refused: the dialog stays added and the row count stays at 3.
		submit(dialog, "Banana", "");
		assertTrue(dialog.isAdded());
		assertEquals(3, list.getAdapter().getCount());
		// With both fields filled the dialog closes and the new type is listed as name (unit).
		submit(dialog, "Banana", "Grams");
		assertFalse(dialog.isAdded());
		assertTrue(labels(list).contains("Banana (Grams)"));

		// A fresh dialog is opened because the first was dismissed; Apple with Grams is refused
		// with the duplicate toast and the row count stays at 4.
		submit(openDialog(types), "Apple", "Grams");
		assertEquals("That measurement type already exists!", ShadowToast.getTextOfLatestToast());
		assertEquals(4, list.getAdapter().getCount());
	}

	/**
	 * Clicks the add button, then idles the main looper so the fragment transaction commits;
	 * otherwise findFragmentByTag("amd") would find nothing.
	 */
	private static DialogFragment openDialog(MeasurementTypeActivity types) {
		types.findViewById(R.id.newEntryButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (DialogFragment) types.getSupportFragmentManager().findFragmentByTag("amd");
	}

	/**
	 * Fills the dialog's name and unit fields and presses submit, then idles so any dismissal or
	 * list refresh lands before the caller asserts.
	 */
	private static void submit(DialogFragment dialog, String name, String unit) {
		((EditText) dialog.getView().findViewById(R.id.type)).setText(name);
		((EditText) dialog.getView().findViewById(R.id.unit)).setText(unit);
		dialog.getView().findViewById(R.id.submit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A result crosses to the caller as a parcel, as the system delivers it. */
	private static Intent parceled(Intent result) {
		Parcel p = Parcel.obtain();
		result.writeToParcel(p, 0);
		// Rewinds to the start; reading from the write position would find no data.
		p.setDataPosition(0);
		Intent back = Intent.CREATOR.createFromParcel(p);
		// Returns the parcel to the pool once the copy has been built from it.
		p.recycle();
		return back;
	}

	/**
	 * Builds a fresh row view from the adapter, with no recycled view, and returns its itemName
	 * check box, whose text is the row label and whose click picks the row.
	 */
	private static CheckBox row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list).findViewById(R.id.itemName);
	}

	/**
	 * Reads every adapter position, not just the rows on screen, so the list's whole contents are
	 * compared.
	 */
	private static List<String> labels(ListView list) {
		List<String> labels = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			labels.add(row(list, i).getText().toString());
		}
		return labels;
	}
}

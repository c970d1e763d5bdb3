/*
 * Robolectric tests of EditProfileActivity against a TelServeStandIn server that is started and
 * signed into before each test and stopped after it. Setup also writes meter and CGMS entries into
 * USER_PROFILE. The screen's fields are checked against the stored values, then the save_profile
 * menu item is driven. A malformed or blank birth date only shows a toast and keeps the screen
 * open. A valid save finishes the activity, updates the local profile, broadcasts the send's
 * running state and updates the server copy, which is read back through TelServeClient.
 */
package com.selvavex.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.selvavex.android.sync.StandIn;
import com.selvavex.android.sync.TelServeClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.telserve.TelServeStandIn;

/** The edit screen filled from the stored profile; a bad date refused, a good one saved here and on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private TelServeStandIn server;
	private TelServeClient client;

	@Before
	public void signIn() throws Exception {
		server = StandIn.start();
		client = StandIn.signIn(app);
		// Each device is stored as one "manufacturer, model" string, and the screen splits it into
		// a manufacturer spinner and a model spinner.
		profile().edit().putString("primary_meter_type", "ACCU-CHEK, Guide").putString("cgms", "DexCom, G6").commit();
	}

	@After
	public void stopServer() {
		StandIn.stop(server);
	}

	private SharedPreferences profile() {
		return app.getSharedPreferences("USER_PROFILE", Context.MODE_PRIVATE);
	}

	private EditProfileActivity open() {
		// setup() drives create, start and resume, so views and the options menu exist before any
		// lookup or menu click.
		return Robolectric.buildActivity(EditProfileActivity_.class, new Intent(app, EditProfileActivity_.class)).setup().get();
	}

	private static String text(EditProfileActivity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	private static String selected(EditProfileActivity activity, int id) {
		return ((Spinner) activity.findViewById(id)).getSelectedItem().toString();
	}

	@Test
	public void filledFromTheStoredProfileABadBirthDateIsRefusedAndAGoodOneSavedHereAndOnTheServer() throws Exception {
		EditProfileActivity activity = open();
		assertEquals("Pat", text(activity, R.id.FIRST_NAME));
		assertEquals("1971-04-12", text(activity, R.id.DOB));
		assertEquals("(217) 555-0199", text(activity, R.id.PHONE_CELL));
		assertEquals("IL", selected(activity, R.id.STATE));
		assertEquals("Female", selected(activity, R.id.Gender));
		assertEquals("Type 2", selected(activity, R.id.Primary_Condition));
		assertEquals("ACCU-CHEK", selected(activity, R.id.meterMan));
		assertEquals("Guide", selected(activity, R.id.meterMod));
		assertEquals("DexCom", selected(activity, R.id.cgmsMan));
		assertEquals("G6", selected(activity, R.id.cgmsMod));
		assertEquals("Select Manufacturer", selected(activity, R.id.pumpMan));

		((EditText) activity.findViewById(R.id.DOB)).setText("04/13/1971");
		// A slash-separated date fails the yyyy-mm-dd check: a toast appears, the activity stays
		// open and the stored DOB keeps its old value.
		shadowOf(activity).clickMenuItem(R.id.save_profile);
		assertEquals("Date of birth format must be yyyy-mm-dd.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertEquals("1971-04-12", profile().getString("DOB", null));

		// Collects the running extra of each profile RUNNING broadcast. It is registered before
		// the valid save so that no broadcast is missed.
		List<Boolean> running = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				running.add(intent.getBooleanExtra("running", false));
			}
		}, new IntentFilter("com.selvavex.android.sync.profile.RUNNING"));
		((EditText) activity.findViewById(R.id.DOB)).setText("1971-04-13");
		((EditText) activity.findViewById(R.id.CITY)).setText("Peoria");
		((Spinner) activity.findViewById(R.id.meterMod)).setSelection(3);          // Nano
		shadowOf(activity).clickMenuItem(R.id.save_profile);
		// The local write happens before finishing, so the DOB and meter checks need no waiting.
		assertTrue(activity.isFinishing());
		assertEquals("1971-04-13", profile().getString("DOB", null));
		// The model at index 3 is joined back to the unchanged manufacturer with a comma and a
		// space.
		assertEquals("ACCU-CHEK, Nano", profile().getString("primary_meter_type", null));
		// The server send is asynchronous; two broadcasts, true and then false, mark its start and
		// end.
		StandIn.await("profile sent", () -> running.size() == 2);
		assertEquals(List.of(true, false), running);

		Map<String, Object> onServer = client.getUserProfile();
		assertEquals("1971-04-13", onServer.get("DOB"));
		assertEquals("Peoria", onServer.get("CITY"));
		assertEquals("ACCU-CHEK, Nano", onServer.get("primary_meter_type"));
		// Untouched fields reach the server too, and the Gender spinner's Female is sent as the
		// code F.
		assertEquals("DexCom, G6", onServer.get("cgms"));
		assertEquals("F", onServer.get("GENDER"));
		assertEquals("Type 2", onServer.get("Primary Condition"));
	}

	@Test
	public void anEmailAnotherUserHoldsIsRefusedWithAToast() throws Exception {
		// Registers a second account that already holds the e-mail address this user then tries to
		// take.
		client.registerSelf("{\"username\":\"sam.other\",\"password\":\"pw-2\",\"EMAIL_HOME\":\"sam@example.com\"}");
		EditProfileActivity activity = open();
		((EditText) activity.findViewById(R.id.EMAIL_HOME)).setText("sam@example.com");
		shadowOf(activity).clickMenuItem(R.id.save_profile);
		// The refusal arrives asynchronously as the api_failure toast, and the server keeps this
		// user's original address.
		StandIn.await("refusal toast", () -> app.getString(R.string.api_failure).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("pat.demo@example.com", client.getUserProfile().get("EMAIL_HOME"));
	}

	@Test
	public void anEmptyBirthDateIsRequiredAndThePickerWritesTheChosenDate() {
		EditProfileActivity activity = open();
		EditText dob = activity.findViewById(R.id.DOB);
		// A whitespace-only value counts as empty, so it gets the required toast rather than the
		// format toast.
		dob.setText(" ");
		shadowOf(activity).clickMenuItem(R.id.save_profile);
		assertEquals("Date of birth is required.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		dob.setText("1980-02-29");
		// Losing and then regaining focus opens the date picker; idling the main looper lets the
		// dialog show.
		dob.clearFocus();
		dob.requestFocus();
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(1980, picker.getDatePicker().getYear());
		// DatePicker months are zero-based, so the February of 1980-02-29 reads as month 1.
		assertEquals(1, picker.getDatePicker().getMonth());
		assertEquals(29, picker.getDatePicker().getDayOfMonth());
		// Month 6 is July, so choosing 1985, 6, 4 and pressing the positive button writes
		// 1985-07-04.
		picker.updateDate(1985, 6, 4);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1985-07-04", dob.getText().toString());
	}

	@Test
	public void anotherManufacturerBringsItsModelsAndCancelKeepsTheStoredProfile() {
		EditProfileActivity activity = open();
		Spinner pumps = activity.findViewById(R.id.pumpMan);
		// A new pump manufacturer refills the model spinner; after idling it holds three models
		// with the first one selected.
		pumps.setSelection(2);                                                    // Medtronic
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("MiniMed 530G", selected(activity, R.id.pumpMod));
		assertEquals(3, ((Spinner) activity.findViewById(R.id.pumpMod)).getAdapter().getCount());

		// Cancel finishes without saving, so insulin_type in the stored profile still reads as the
		// empty string.
		shadowOf(activity).clickMenuItem(R.id.cancel);
		assertTrue(activity.isFinishing());
		assertEquals("", profile().getString("insulin_type", null));
	}
}

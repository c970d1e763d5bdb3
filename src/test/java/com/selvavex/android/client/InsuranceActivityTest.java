/*
 * Robolectric tests of InsuranceActivity, with a TelServeStandIn server started and signed into
 * before each test. The checkIns button pages the ViewPager from the first page to the form, which
 * shows values from the signed-in profile. submit clicks insSubmit and returns the newest toast.
 * The tests use it to walk the field checks in screen order and to confirm that a valid request
 * reaches the server exactly once with the entered values. They also check that a failed send
 * keeps the form, and that choosing Other reveals a row for a typed company name.
 */
package com.selvavex.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvavex.android.sync.StandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.telserve.TelServeStandIn;

/** From the meter page to the insurance form, filled from the profile, checked, sent to Biztalk. */
@RunWith(RobolectricTestRunner.class)
public class InsuranceActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private TelServeStandIn server;

	@Before
	public void signIn() throws Exception {
		server = StandIn.start();
		StandIn.signIn(app);
	}

	@After
	public void stopServer() {
		StandIn.stop(server);
	}

	private InsuranceActivity open() {
		InsuranceActivity activity = Robolectric.buildActivity(InsuranceActivity.class,
				new Intent(app, InsuranceActivity.class)).setup().get();
		// Idling runs anything posted during setup before the test reads any field.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static String text(InsuranceActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void set(InsuranceActivity activity, int id, String value) {
		((TextView) activity.findViewById(id)).setText(value);
	}

	/** Submits and returns the toast shown, or null. */
	private static String submit(InsuranceActivity activity) {
		// Resetting first stops a toast left over from an earlier submit from being taken as this
		// one's; null then means this click showed no toast.
		ShadowToast.reset();
		activity.findViewById(R.id.insSubmit).performClick();
		return ShadowToast.getLatestToast() == null ? null : ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void checkInsMovesToTheFormFilledFromTheProfileAndTheRequestReachesBiztalk() throws Exception {
		InsuranceActivity activity = open();
		ViewPager pager = activity.findViewById(R.id.insurancePager);
		assertEquals(0, pager.getCurrentItem());
		activity.findViewById(R.id.checkIns).performClick();
		assertEquals(1, pager.getCurrentItem());

		assertEquals("Pat", text(activity, R.id.insFirstName));
		assertEquals("Demo", text(activity, R.id.insLastName));
		assertEquals("pat.demo@example.com", text(activity, R.id.insEmail));
		assertEquals("62701", text(activity, R.id.insZip));
		// The form shows the phone as ten bare digits, while the sent request carries it formatted
		// as (217) 555-0142.
		assertEquals("2175550142", text(activity, R.id.insPhone));
		assertEquals("1971-04-12", text(activity, R.id.insBirthdate));

		((Spinner) activity.findViewById(R.id.insPrimCoSpinner)).setSelection(2);   // Cigna
		set(activity, R.id.insPrimMem, "CG-55\"1");
		set(activity, R.id.insPrimGrp, "G-9");
		// The member ID contains a double quote, and the check below shows it arrives unchanged in
		// the JSON request.
		submit(activity);
		StandIn.await("done told", () -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Done! A Selvavex Representative"));
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(MySelvavex.class.getName(), home.getComponent().getClassName());
		// The return to MySelvavex carries FLAG_ACTIVITY_CLEAR_TOP, which clears the activities
		// above it.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// Exactly one request arrives, holding the profile fields, the chosen company, the typed
		// IDs and a fixed requestSource.
		assertEquals(1, server.insuranceRequests().size());
		JSONObject sent = server.insuranceRequests().get(0);
		assertEquals("Pat", sent.getString("firstName"));
		assertEquals("Demo", sent.getString("lastName"));
		assertEquals("62701", sent.getString("zip"));
		assertEquals("(217) 555-0142", sent.getString("phone"));
		assertEquals("pat.demo@example.com", sent.getString("email"));
		assertEquals("1971-04-12", sent.getString("birthDate"));
		assertEquals("Cigna", sent.getString("primaryInsCompany"));
		assertEquals("CG-55\"1", sent.getString("primaryInsMemberID"));
		assertEquals("G-9", sent.getString("primaryInsGroupNum"));
		assertEquals("Insurance Form - Android", sent.getString("requestSource"));
	}

	@Test
	public void fieldsAreCheckedInScreenOrderAndAFailureKeepsTheForm() {
		InsuranceActivity activity = open();
		// All five required fields are blanked and then fixed one per submit, so each submit
		// reports only the first field that still fails, in screen order.
		for (int id : new int[] {R.id.insFirstName, R.id.insLastName, R.id.insEmail, R.id.insZip, R.id.insPhone}) {
			set(activity, id, " ");
		}
		assertEquals("First name is required", submit(activity));
		set(activity, R.id.insFirstName, "Pat");
		assertEquals("Last name is required", submit(activity));
		set(activity, R.id.insLastName, "Demo");
		assertEquals("Email is required", submit(activity));
		set(activity, R.id.insEmail, "pat.demo at example");
		// An address without @ passes the required check but fails the format check.
		assertEquals("This does not appear to be a valid email address. Unable to submit.", submit(activity));
		set(activity, R.id.insEmail, "pat.demo@example.com");
		assertEquals("Zip is required", submit(activity));
		set(activity, R.id.insZip, "62701");
		assertEquals("Phone number is required", submit(activity));
		set(activity, R.id.insPhone, "(217) 555-0142");
		// The formatted number is refused because the field takes ten bare digits, and ten digits
		// that start with 1 are still refused.
		assertEquals("Invalid phone number, should be 10 digits", submit(activity));
		set(activity, R.id.insPhone, "1175550142");
		assertEquals("Invalid phone number, cannot begin with 1", submit(activity));
		// After every refusal the submit button stays enabled and no activity has been started.
		assertTrue(activity.findViewById(R.id.insSubmit).isEnabled());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aFailedSendIsToldAndKeepsTheForm() {
		// The server is stopped before opening, so the send fails with the ioerror toast and the
		// form stays in place.
		server.stop();
		InsuranceActivity activity = open();
		((Spinner) activity.findViewById(R.id.insPrimCoSpinner)).setSelection(2);
		submit(activity);
		StandIn.await("error told", () -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.ioerror), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.findViewById(R.id.insSubmit).isEnabled());
	}

	@Test
	public void otherCompanyShowsItsRowAndSendsTheTypedName() throws Exception {
		InsuranceActivity activity = open();
		Spinner companies = activity.findViewById(R.id.insPrimCoSpinner);
		View otherRow = activity.findViewById(R.id.otherInsCoRow);
		assertEquals(View.GONE, otherRow.getVisibility());

		// The last company entry is Other; selecting it shows the hidden row and a toast asking
		// for the name.
		companies.setSelection(companies.getAdapter().getCount() - 1);              // Other
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, otherRow.getVisibility());
		assertEquals("Please enter the name of your primary insurance company.", ShadowToast.getTextOfLatestToast());
		set(activity, R.id.insPrimCoOther, "Acme Health");

		submit(activity);
		StandIn.await("request at Biztalk", () -> server.insuranceRequests().size() == 1);
		// The request keeps Other as primaryInsCompany and sends the typed name under
		// primary_insurance_company.
		assertEquals("Other", server.insuranceRequests().get(0).getString("primaryInsCompany"));
		assertEquals("Acme Health", server.insuranceRequests().get(0).getString("primary_insurance_company"));
	}
}

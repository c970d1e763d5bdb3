/*
 * Tests the profile screen against the server from StandIn.start, signed in as a user whose stored
 * profile lists one device. changeOnServer edits that user through the app's own TelServeClient so
 * the screen has something new to fetch, and awaitFirstName polls until the fetched name is shown.
 * When the server is stopped, awaitBackgroundTasks is used instead, waiting for the screen's
 * AsyncTasks before the stored values are read. The remaining tests cover the reaction to a
 * profile save, the full sync request and the menu entries.
 */
package com.selvavex.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.selvavex.android.dao.ProfileDAO;
import com.selvavex.android.dao.logs.LogEntry;
import com.selvavex.android.services.LogUpdateService;
import com.selvavex.android.sync.StandIn;
import com.selvavex.android.sync.TelServeClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.telserve.TelServeStandIn;

/** The profile from the stand-in (or the stored copy), its device dialog, sync button and menus. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private TelServeStandIn server;
	private TelServeClient client;

	@Before
	public void signIn() throws Exception {
		server = StandIn.start();
		client = StandIn.signIn(app);           // stores Pat's profile with one device
	}

	@After
	public void stopServer() {
		StandIn.stop(server);
	}

	/** Changes the first name on the stand-in and adds a second device there, through the app's client. */
	private void changeOnServer(String firstName) throws Exception {
		Map<String, Object> change = new HashMap<>();
		change.put("FIRST_NAME", firstName);
		client.setUserProfile(change);
		LogEntry.IMEI = "IMEI-42";
		LogEntry.DEVICE_NAME = "Pat's phone";
		client.addDevice();
	}

	private ProfileActivity open() {
		return Robolectric.buildActivity(ProfileActivity.class, new Intent(app, ProfileActivity.class)).setup().get();
	}

	private static String text(ProfileActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void awaitFirstName(ProfileActivity activity, String name) {
		StandIn.await("first name " + name, () -> name.equals(text(activity, R.id.firstName)));
	}

	/** Waits for the AsyncTasks queued so far (they run one at a time), then runs their results. */
	private static void awaitBackgroundTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks in submission order, so this countDown fires only after every
		// task queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		// Fails after 15 seconds instead of hanging if a task never ends.
		assertTrue(done.await(15, TimeUnit.SECONDS));
		// The idle then delivers the results those tasks posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theServersProfileIsShownWithItsDevicesAndRefreshFetchesItAgain() throws Exception {
		changeOnServer("Patricia");
		ProfileActivity activity = open();
		// The first name is polled because the fetch runs in the background; the other fields are
		// checked once it has landed.
		awaitFirstName(activity, "Patricia");
		assertEquals("Demo", text(activity, R.id.lastName));
		assertEquals("1971-04-12", text(activity, R.id.dob));
		assertEquals("62701", text(activity, R.id.zipCode));
		assertEquals("Glucose Meter", text(activity, R.id.deviceFirstName));
		assertEquals("SVX-000123", text(activity, R.id.deviceFirstSerial));
		// The button counts both devices, including the one added on the server.
		assertEquals("Show All 2 Devices", text(activity, R.id.showAllDevicesBtn));
		// The fetched profile also replaces the stored copy in USER_PROFILE.
		assertEquals("Patricia", app.getSharedPreferences("USER_PROFILE", Context.MODE_PRIVATE).getString("FIRST_NAME", null));

		activity.findViewById(R.id.showAllDevicesBtn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ListView devices = dialog.findViewById(R.id.deviceListView);
		assertEquals(2, devices.getAdapter().getCount());
		// Row 1 of the dialog's list is the device added by changeOnServer.
		TextView second = devices.getAdapter().getView(1, null, devices).findViewById(R.id.deviceName);
		assertEquals("Android Device", second.getText().toString());
		dialog.findViewById(R.id.dialogDevicesClose).performClick();
		assertFalse(dialog.isShowing());

		Map<String, Object> change = new HashMap<>();
		change.put("FIRST_NAME", "Trish");
		// A further change on the server shows only after the refresh menu item fetches again.
		client.setUserProfile(change);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		awaitFirstName(activity, "Trish");
	}

	@Test
	public void whenTheServerFailsTheStoredProfileIsShown() throws Exception {
		changeOnServer("Patricia");
		// The server is stopped after the change, so Patricia exists only there and the screen
		// shows the stored Pat.
		server.stop();
		ProfileActivity activity = open();
		awaitBackgroundTasks();
		assertEquals("Pat", text(activity, R.id.firstName));
		assertEquals("SVX-000123", text(activity, R.id.deviceFirstSerial));
		// A failed fetch leaves the stored profile unchanged.
		assertEquals("Pat", app.getSharedPreferences("USER_PROFILE", Context.MODE_PRIVATE).getString("FIRST_NAME", null));
	}

	@Test
	public void aProfileSaveReloadsMyAccountWhenItEnds() throws Exception {
		ProfileActivity activity = open();
		awaitBackgroundTasks();
		// Map.of is wrapped in a HashMap so saveProfile receives a mutable map.
		new ProfileDAO(app).saveProfile(new HashMap<>(Map.of("CITY", "Peoria")));
		awaitBackgroundTasks();
		// Once the save's background work finishes, the screen ends itself and starts a new
		// ProfileActivity.
		assertTrue(activity.isFinishing());
		assertEquals(ProfileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void syncButtonAsksAFullLogSyncAndTheMenusEditInsuranceAndHelp() {
		ProfileActivity activity = open();
		shadowOf(Looper.getMainLooper()).idle();

		activity.findViewById(R.id.syncNowButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent sync = shadowOf(app).getNextStartedService();
		assertEquals(LogUpdateService.class.getName(), sync.getComponent().getClassName());
		assertEquals("com.selvavex.android.SYNC_LOGS", sync.getAction());
		// The default of -1 makes an absent type extra fail the comparison with FULL.
		assertEquals(LogUpdateService.FULL, sync.getIntExtra("type", -1));

		shadowOf(activity).clickMenuItem(R.id.edit_profile);
		assertEquals(EditProfileActivity_.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.check_insurance);
		assertEquals(InsuranceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.help_menu_profile);
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(HelpActivity_.class.getName(), help.getComponent().getClassName());
		assertEquals(R.string.help_topic_profile, help.getIntExtra("help_topic", 0));
	}
}

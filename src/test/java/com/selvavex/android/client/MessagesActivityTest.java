/*
 * Exercises the messages screen against the server from StandIn.start, with the default time zone
 * pinned to New York for each test and restored afterwards. openAfterSync builds the activity and
 * runs the MessageService it requests, because Robolectric only records started services. rows and
 * awaitRows then poll the visible list as "status|message" until the sync and any filter have
 * landed. localStatus and serverStatus read one message's status from the content provider and
 * from the server through the signed-in client, so a read mark can be checked on both sides.
 */
package com.selvavex.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvavex.android.dao.SelvavexContract;
import com.selvavex.android.services.MessageService;
import com.selvavex.android.sync.StandIn;
import com.selvavex.android.sync.TelServeClient;
import com.selvavex.android.sync.TelServeClient.RequestMethod;
import com.selvavex.android.sync.TelServeClient.TelserveAPIPath;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.telserve.TelServeStandIn;

/** Messages pulled from the stand-in, listed, filtered, marked read; the sync menu. */
@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest {

	/**
	 * Message texts the tests expect after a sync: ALERT and NOTE arrive unread and WELCOME
	 * already read.
	 */
	private static final String ALERT = "Low reading yesterday morning: please call your care team if it happens again.";
	private static final String NOTE = "Remember your four tests a day.";
	private static final String WELCOME = "Welcome! Your meter is linked to your account.";

	private final Application app = RuntimeEnvironment.getApplication();
	private TelServeStandIn server;
	private TelServeClient client;

	/**
	 * Captured when the test object is built, before signIn replaces the default, so stopServer
	 * can put it back for later tests.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void signIn() throws Exception {
		// The timestamp test needs this, since January and July fall at different UTC offsets
		// here.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));   // a zone with daylight saving
		server = StandIn.start();
		client = StandIn.signIn(app);
	}

	@After
	public void stopServer() {
		TimeZone.setDefault(zone);
		StandIn.stop(server);
	}

	/** Opens the screen and runs the MessageService it starts, as the system would. */
	private MessagesActivity openAfterSync() {
		MessagesActivity activity = Robolectric.buildActivity(MessagesActivity_.class,
				new Intent(app, MessagesActivity_.class)).setup().get();
		// The activity asks for a sync on creation; taking the service intent here also removes it
		// from the queue, so later checks see only new starts.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MessageService.class.getName(), started.getComponent().getClassName());
		// Runs the service's start command by hand with start id 1, because Robolectric never runs
		// a started service by itself.
		Robolectric.buildService(MessageService.class, started).create().startCommand(0, 1);
		return activity;
	}

	private static ListView list(MessagesActivity activity) {
		return activity.findViewById(android.R.id.list);
	}

	/** The rows shown, top to bottom, as "status|message". */
	private static List<String> rows(MessagesActivity activity) {
		ListView list = list(activity);
		List<String> rows = new ArrayList<>();
		// Only children the ListView has laid out are counted, so rows not yet drawn are absent
		// until a later poll.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// The status text is trimmed, so an unread star compares as "*" and a blank read
			// marker as "".
			rows.add(((TextView) row.findViewById(R.id.status)).getText().toString().trim() + "|"
					+ ((TextView) row.findViewById(R.id.message)).getText());
		}
		return rows;
	}

	private static void awaitRows(MessagesActivity activity, String... expected) {
		List<String> want = Arrays.asList(expected);
		// Polls through StandIn.await because the sync and the list reload finish on other
		// threads.
		StandIn.await("rows " + want, () -> rows(activity).equals(want));
	}

	/**
	 * Fails the test, instead of returning null, when no visible row shows that exact message.
	 */
	private View row(MessagesActivity activity, String message) {
		ListView list = list(activity);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.message)).getText().toString().equals(message)) return row;
		}
		throw new AssertionError("no row " + message);
	}

	private int serverStatus(int id) throws Exception {
		TelserveAPIPath path = TelserveAPIPath.PATIENT_MESSAGES;
		// Asks the server for the last 90 days and at most 50 messages, a window wide enough to
		// include the synced test messages.
		path.addParam("days", 90);
		JSONArray a = new JSONObject(client.callTelserveJSONAPI(path, Collections.singletonMap("limit", "50"),
				RequestMethod.GET, null)).getJSONArray("messages");
		for (int i = 0; i < a.length(); i++) {
			if (a.getJSONObject(i).getInt("id") == id) return a.getJSONObject(i).getInt("status");
		}
		throw new AssertionError("no message " + id);
	}

	private int localStatus(int id) {
		try (Cursor c = app.getContentResolver().query(SelvavexContract.Messages.URI, new String[] {"STATUS"},
				"TELSERVE_ID=" + id, null, null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	@Test
	public void syncListsTheMessagesTheFilterKeepsHighPriorityAndALongPressMarksOneRead() throws Exception {
		MessagesActivity activity = openAfterSync();
		// Unread rows carry a star; NOTE comes first, and the toast counts all three as new.
		awaitRows(activity, "*|" + NOTE, "*|" + ALERT, "|" + WELCOME);
		assertEquals("3 new messages.", ShadowToast.getTextOfLatestToast());

		// The high-priority filter toggles: one click keeps only ALERT, and a second click brings
		// back all three rows.
		activity.findViewById(R.id.MESSAGE_FILTER_high_priority).performClick();
		awaitRows(activity, "*|" + ALERT);
		activity.findViewById(R.id.MESSAGE_FILTER_high_priority).performClick();
		awaitRows(activity, "*|" + NOTE, "*|" + ALERT, "|" + WELCOME);

		View alert = row(activity, ALERT);
		// The row's tag holds the message's server id, which is used below to check both copies of
		// its status.
		int id = (Integer) alert.getTag();
		alert.performLongClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(" ", ((TextView) alert.findViewById(R.id.status)).getText().toString());
		StandIn.await("marked read", () -> localStatus(id) == 1);
		StandIn.await("marked read on the server", () -> {
			try {
				return serverStatus(id) == 1;
			} catch (Exception e) {
				// Rethrown unchecked because the polling lambda cannot throw checked exceptions.
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void onlyAnUnreadRowAsksAndDoNothingLeavesItUnread() throws Exception {
		MessagesActivity activity = openAfterSync();
		awaitRows(activity, "*|" + NOTE, "*|" + ALERT, "|" + WELCOME);

		// Clears the dialogs recorded so far, so the null check below sees only what this long
		// press shows.
		ShadowAlertDialog.reset();
		// A read row raises no dialog.
		row(activity, WELCOME).performLongClick();
		assertNull(ShadowAlertDialog.getLatestDialog());

		View note = row(activity, NOTE);
		note.performLongClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("*", ((TextView) note.findViewById(R.id.status)).getText().toString());
		int id = (Integer) note.getTag();
		assertEquals(0, localStatus(id));
		assertEquals(0, serverStatus(id));
	}

	@Test
	public void aMessageTimeIsShownWithTheOffsetOfItsOwnDate() {
		// Both messages stand at 12:00 UTC, while New York is at UTC−5 in January and UTC−4 in
		// July.
		String[][] messages = {{"Jan", "2020-01-15T12:00:00Z"}, {"Jul", "2020-07-15T12:00:00Z"}};
		for (int i = 0; i < messages.length; i++) {
			ContentValues cv = new ContentValues();
			// Rows go straight into the provider for the signed-in user with status 1, so they
			// show as read and no sync is involved.
			cv.put("UID", StandIn.USER_ID);
			cv.put("TELSERVE_ID", 900 + i);
			cv.put("TIMESTAMP", Instant.parse(messages[i][1]).toEpochMilli());
			cv.put("STATUS", 1);
			cv.put("PRIORITY_HIGH", 0);
			cv.put("PAYLOAD", messages[i][0]);
			app.getContentResolver().insert(SelvavexContract.Messages.URI, cv);
		}
		// Opened without the sync intent; only the inserted rows exist, and they are listed newest
		// first.
		MessagesActivity activity = Robolectric.buildActivity(MessagesActivity_.class).setup().get();
		awaitRows(activity, "|Jul", "|Jan");
		// Both times read 12:00 PM, so neither date is shifted by the other's offset.
		assertEquals(" Jan 15 2020  12:00 PM", ((TextView) row(activity, "Jan").findViewById(R.id.Date)).getText().toString());
		assertEquals(" Jul 15 2020  12:00 PM", ((TextView) row(activity, "Jul").findViewById(R.id.Date)).getText().toString());
	}

	@Test
	public void syncMenuStartsTheMessageServiceAndAFailedSyncIsTold() {
		// With the server stopped the sync fails: the error toast appears and the list stays
		// empty.
		server.stop();
		MessagesActivity activity = openAfterSync();
		StandIn.await("service error", () -> "Message service error.".equals(ShadowToast.getTextOfLatestToast()));
		awaitRows(activity);

		// The sync menu item starts MessageService again.
		shadowOf(activity).clickMenuItem(R.id.msg_sync);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertTrue(started != null && MessageService.class.getName().equals(started.getComponent().getClassName()));
	}
}

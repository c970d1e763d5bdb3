/*
 * Checks that MessageService copies the server's messages into the app's content provider, and
 * that a second run adds no rows. Each test gets a newly started seeded TelServe server and a
 * signed-in client from the @Before. serverMessages reads the server's list through
 * TelServeClient, and localMessages reads the provider. Both maps are keyed by message id and join
 * body or payload to status with "|", so they compare directly. pullMessages starts the service
 * and blocks until it broadcasts its end.
 */
package com.selvavex.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.selvavex.android.dao.SelvavexContract;
import com.selvavex.android.sync.StandIn;
import com.selvavex.android.sync.TelServeClient;
import com.selvavex.android.sync.TelServeClient.RequestMethod;
import com.selvavex.android.sync.TelServeClient.TelserveAPIPath;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.telserve.TelServeStandIn;

/** MessageService, through the app's code against the TelServe stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TelServeStandIn server;
    private TelServeClient client;

    /**
     * StandIn.start clears the client singletons, so signIn then builds a client for the newly
     * started server and stores its token and profile.
     */
    @Before
    public void signIn() throws Exception {
        server = StandIn.start();
        client = StandIn.signIn(app);
    }

    @After
    public void stopServer() {
        StandIn.stop(server);
    }

    private void pullMessages() {
        // Registered before the service starts, so the running=false broadcast cannot arrive
        // before anything listens for it.
        AtomicBoolean done = StandIn.whenFinished(app, "com.selvavex.android.sync.messages.RUNNING");
        MessageService service = Robolectric.buildService(MessageService.class, new Intent(app, MessageService.class))
                .create().startCommand(0, 1).get();
        assertFalse(shadowOf(service).isStoppedBySelf());   // runs until its sync ends
        // Idles the main looper between checks, so work posted there can run and send the end
        // broadcast.
        StandIn.await("MessageService", done::get);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** The server's messages of the last 90 days by id: body and status, asked through TelServeClient. */
    private Map<Integer, JSONObject> serverMessages() throws Exception {
        TelserveAPIPath path = TelserveAPIPath.PATIENT_MESSAGES;
        path.addParam("days", 90);
        Map<String, String> params = new HashMap<>();
        params.put("limit", "50");
        // Asks for at most 50 messages from the last 90 days; the answer's messages array holds
        // one object per message.
        JSONArray a = new JSONObject(client.callTelserveJSONAPI(path, params, RequestMethod.GET, null)).getJSONArray("messages");
        Map<Integer, JSONObject> byId = new HashMap<>();
        // Keys each message by its id; a repeated id keeps the later object.
        for (int i = 0; i < a.length(); i++) byId.put(a.getJSONObject(i).getInt("id"), a.getJSONObject(i));
        return byId;
    }

    private Map<Integer, String> localMessages() {
        Map<Integer, String> byId = new HashMap<>();
        try (Cursor c = app.getContentResolver().query(SelvavexContract.Messages.URI, null, null, null, null)) {
            while (c.moveToNext()) {
                // Builds PAYLOAD|STATUS to match body|status on the server side, so a body hi with
                // status 1 gives hi|1 on both sides.
                byId.put(c.getInt(c.getColumnIndex("TELSERVE_ID")),
                        c.getString(c.getColumnIndex("PAYLOAD")) + "|" + c.getInt(c.getColumnIndex("STATUS")));
            }
        }
        return byId;
    }

    @Test
    public void messageServicePullsTheMessagesIntoTheProvider() throws Exception {
        Map<Integer, JSONObject> onServer = serverMessages();
        pullMessages();

        Map<Integer, String> local = localMessages();
        // The id sets are compared first, so a missing or extra row fails before the field checks.
        assertEquals(onServer.keySet(), local.keySet());
        for (Map.Entry<Integer, JSONObject> m : onServer.entrySet()) {
            assertEquals(m.getValue().getString("body") + "|" + m.getValue().getInt("status"), local.get(m.getKey()));
        }

        pullMessages();                     // from the last id on: nothing new, nothing doubled
        assertEquals(onServer.size(), localMessages().size());
    }

    @Test
    public void getByDaysStoresTheMessagesItCounts() throws Exception {
        Map<Integer, JSONObject> onServer = serverMessages();
        // get(90, 50) uses the same days and limit as serverMessages, so the count it returns must
        // equal the server's.
        assertEquals(onServer.size(), client.getMessageUpdater().get(90, 50));
        assertEquals(onServer.keySet(), localMessages().keySet());
    }
}

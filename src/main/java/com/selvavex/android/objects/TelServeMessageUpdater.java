/*
 * Pulls patient messages from TelServe into the messages provider and can tell the server a
 * message was read. getSinceId chooses between a recent-history request and an after-id request,
 * then stores the reply through the base class's parse, which uses parse(JSONObject) below. get
 * does its own parsing and inserting instead, and the two mappings differ: get fills typeString
 * but not subtype or readingId, while parse(JSONObject) does the reverse. push and save do
 * nothing, and one lazily created instance with the application context serves all callers.
 */
package com.selvavex.android.objects;

import android.content.Context;

import com.selvavex.android.dao.messages.MessageEntry;
import com.selvavex.android.sync.TelServeClient;
import com.selvavex.android.util.Ln;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelServeMessageUpdater extends TelServeDataUpdater {

    /**
     * Both defaults apply only when getSinceId has no positive message id.
     */
    private static final String DEFAULT_LIMIT = "50";

    private static final String DEFAULT_NUM_DAYS = "90";

    private static TelServeMessageUpdater instance;

    private TelServeMessageUpdater(Context ctx) {
        super(TYPES.MESSAGES, ctx);
    }

    public static TelServeMessageUpdater getInstance(Context ctx) {
        synchronized (TelServeMessageUpdater.class) {
            if (instance == null) {
                instance = new TelServeMessageUpdater(ctx.getApplicationContext());
            }
        }
        return instance;
    }

    @Override
    public void save(String response) {
    }

    @Override
    public void push() {
    }

    @Override
    protected MessageEntry parse(JSONObject jObject) throws JSONException {
        MessageEntry entry = new MessageEntry();

        // Every field here is required; a missing key throws JSONException, which the base parse
        // turns into API_FAILURE.
        entry.setUserID((int)jObject.getLong("USER_ID"));
        entry.setTelserveID((int)jObject.getLong("id"));
        entry.setDate(new Date(jObject.getLong("created")));
        entry.setStatus((int)jObject.getLong("status"));
        entry.setPriority((int)jObject.getLong("priority"));
        entry.setHighPriority(jObject.getBoolean("high_priority"));
        entry.setType((int)jObject.getLong("type"));
        entry.setMessage(jObject.getString("body"));
        entry.setSubType((int)jObject.getLong("subtype"));
        entry.setReadingId((int)jObject.getLong("readingId"));
        
        return entry;
    }

    @Override
    public long getSinceId(int lastKnownMsgId)
            throws TelServeClientException {
        String json;
        Map<String, String> params = null;
        TelServeClient client = TelServeClient.getInstance(ctx);
        TelServeClient.TelserveAPIPath path;

        // Any id below 1, including 0 and negatives, requests the last 90 days with at most 50
        // results instead of an after-id query.
        if (lastKnownMsgId < 1) {
            path = TelServeClient.TelserveAPIPath.PATIENT_MESSAGES;
            path.addParam("days", DEFAULT_NUM_DAYS);

            params = new HashMap<String, String>();
            params.put("limit", DEFAULT_LIMIT);
        } else {

            path = TelServeClient.TelserveAPIPath.PATIENT_MESSAGES_AFTERID;
            path.addParam("id", lastKnownMsgId);
        }
        // params stays null on the after-id path, so no limit is sent there.
        json = client.callTelserveJSONAPI(path, params, TelServeClient.RequestMethod.GET, null);

        return parse(json);
    }

    /**
     * Stores the messages the server sent and returns how many; 0 on a JSON error instead of
     * throwing.
     */
    @Override
    public long get(int days, int limit)
            throws TelServeClientException {

        Ln.d("Getting messages (" + limit + " days)");

        // A negative limit returns 0 before any network call; a limit of 0 is still sent.
        if (limit < 0)
            return 0;

        TelServeClient.TelserveAPIPath path = TelServeClient.TelserveAPIPath.PATIENT_MESSAGES;
        path.addParam("days", days);

        Map<String, String> params = new HashMap<String, String>();
        params.put("limit", String.valueOf(limit));

        JSONObject root, jObject;
        try {
            String response = TelServeClient.getInstance(ctx)
                    .callTelserveJSONAPI(path, params, TelServeClient.RequestMethod.GET, null);
            root = new JSONObject(response);
            JSONArray messageArray = root.getJSONArray("messages");

            // Each message is inserted as soon as it is mapped, so a JSON error part way leaves
            // the earlier messages stored.
            for (int i = 0; i < messageArray.length(); i++) {
                MessageEntry message = new MessageEntry();
                jObject = messageArray.getJSONObject(i);

                long id = jObject.getLong("id");
                int priority = (int) jObject.getLong("priority");
                int type = (int) jObject.getLong("type");
                String typeString = jObject.getString("typeString");
                long date = jObject.getLong("created");
                int readStatus = (int) jObject.getLong("status");
                String body = jObject.getString("body");
                boolean isHighP = jObject.getBoolean("high_priority");

                message.setUserID((int) jObject.getLong("USER_ID"));
                message.setTelserveID((int) id);
                message.setPriority(priority);
                message.setType(type);
                message.setTypeString(typeString);
                message.setDate(new Date(date));
                message.setStatus(readStatus);
                message.setMessage(body);
                message.setHighPriority(isHighP);

                ctx.getContentResolver().insert(this.type.getSaveUri(), message.toContentValues());
            }
            Ln.v("Request and parsing of messages successful.");
            // Returns the number of array elements, not a total_records figure as the base parse
            // does.
            return messageArray.length();
        } catch (JSONException e) {
            // A missing messages array also lands here.
            Ln.e(e, "Error retrieving patient messages.");
        }
        return 0;
    }

    /**
     * The server reply is discarded; only a failure inside the client call can surface, as a
     * TelServeClientException.
     */
    public void markMessageRead(int messageID)
            throws TelServeClientException {
        TelServeClient.TelserveAPIPath path = TelServeClient.TelserveAPIPath.PATIENT_MARK_MESSAGE_READ;
        path.addParam("id", String.valueOf(messageID));
        TelServeClient.getInstance(ctx).callTelserveJSONAPI(path, null,
                TelServeClient.RequestMethod.GET, null);
    }

}

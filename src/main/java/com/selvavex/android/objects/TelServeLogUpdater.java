/*
 * Pulls patient log entries from TelServe, either after a known server id or over a number of
 * days, and stores them through the shared parse in the base class. push and save do nothing here,
 * so pushpull for logs only downloads. parse(JSONObject) turns one server log into a LogEntry,
 * resolving the reading type from the logType text, the subtype from the description and each
 * measurement's type through SelvavexContentProvider lookups. One lazily created instance holding
 * the application context serves all callers.
 */
package com.selvavex.android.objects;

import android.content.Context;

import com.selvavex.android.dao.SelvavexContentProvider;
import com.selvavex.android.dao.logs.LogEntry;
import com.selvavex.android.sync.TelServeClient;
import com.selvavex.android.util.Ln;
import com.selvavex.android.util.SelvavexEnumerations;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelServeLogUpdater extends TelServeDataUpdater {

    private static TelServeLogUpdater instance;

    private TelServeLogUpdater(Context ctx) {
        super(TYPES.LOG, ctx);
    }

    /**
     * The class lock stops two threads from creating two instances; the application context is
     * kept so no caller's Activity is retained.
     */
    public static TelServeLogUpdater getInstance(Context ctx) {
        synchronized (TelServeLogUpdater.class) {
            if (instance == null) {
                instance = new TelServeLogUpdater(ctx
                        .getApplicationContext());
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
    protected LogEntry parse(JSONObject jObject) throws JSONException {
        LogEntry entry = new LogEntry();

        long logDate = jObject.getLong("date");
        long userId = jObject.getLong("userId");
        String deviceId = jObject.getString("deviceId");
        long readingId = jObject.getLong("id");
        String logType = jObject.getString("logType");
        int index = 0;
        String note = jObject.getString("note");

        // Reading type index: Medicine maps to 4; otherwise READING_CODES is scanned from the end
        // down to index 1, and because later matches overwrite earlier ones the lowest matching
        // index wins. No match leaves 0, and index 0 itself is never matched.
        if ("Medicine".equals(logType))
            index = 4;
        else
            for (int j = SelvavexEnumerations.READING_CODES.length - 1; j > 0; j--) {
                if (SelvavexEnumerations.READING_CODES[j].equals(logType))
                    index = j;
            }

        Ln.d("Reading type string: " + logType);
        Ln.d("Index: " + index);

        // The subtype depends on the description text and on the reading type index found above.
        long subTypeIndex = SelvavexContentProvider.getReadingTypeIndex(
                jObject.getString("description"), index, ctx);

        JSONArray jArray = jObject.getJSONArray("values");
        Ln.d("# of measurements: " + jArray.length());
        for (int i = 0; i < jArray.length(); i++) {
            JSONObject o = jArray.getJSONObject(i);

            // Measurement slot i follows the order of the values array.
            entry.setMeasurement(i, (float) o.getDouble("value"));
            // org.json renders a JSON null as the text null, so both checks treat a missing unit
            // alike; without a unit the lookup uses logType and the value's type instead of type
            // and unit.
            if (o.getString("unit") != null
                    && !"null".equals(o.getString("unit")))
                entry.setMeasurementType(
                        i,
                        SelvavexContentProvider.getMeasurementTypeIndex(
                                o.getString("type"), o.getString("unit"),
                                subTypeIndex, index, ctx));
            else
                entry.setMeasurementType(
                        i,
                        SelvavexContentProvider.getMeasurementTypeIndex(
                                logType, o.getString("type"), subTypeIndex,
                                index, ctx));

            Ln.d("Entry measurement type: " + entry.getMeasurementType(i));
        }
        // Server longs are narrowed to int here and below, so values beyond the int range wrap.
        long range = jObject.getLong("range");
        long tag = jObject.getLong("tag");

        entry.setDate(new Date(logDate));
        entry.setRange((int) range);
        entry.setTag((int) tag);
        entry.setUserID((int) userId);
        entry.setTelserveID((int) readingId);
        entry.setDeviceId(deviceId);
        // A log carries no device type, so a fixed one is used.

        entry.setDeviceType(5);
        entry.setReadingType(index);
        entry.setReadingSubType((int) subTypeIndex);
        entry.setNote(note);

        return entry;
    }

    @Override
    public long getSinceId(int lastKnownReading)
            throws TelServeClientException {

        Ln.d("Retrieving logs, starting from ID (" + lastKnownReading + ")");
        TelServeClient.TelserveAPIPath path = TelServeClient.TelserveAPIPath.PATIENT_LOGS_AFTERID;
        path.addParam("id", lastKnownReading);

        String json = TelServeClient.getInstance(ctx).callTelserveJSONAPI(path,
                null, TelServeClient.RequestMethod.GET, null);
        return parse(json);
    }

    /**
     * days fills the limit path parameter and max is sent as the byLastModified query value.
     */
    @Override
    public long get(int days, int max) throws TelServeClientException {
        TelServeClient.TelserveAPIPath path = TelServeClient.TelserveAPIPath.PATIENT_LOGS_LIMIT;
        path.addParam("limit", days);
        Map<String, String> params = new HashMap<String, String>();
        params.put("byLastModified", String.valueOf(max));
        String json = TelServeClient.getInstance(ctx).callTelserveJSONAPI(path,
                params, TelServeClient.RequestMethod.GET, null);
        return parse(json);
    }
}

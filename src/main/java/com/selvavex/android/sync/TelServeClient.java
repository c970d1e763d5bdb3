/*
 * Wraps every HTTP exchange the app has with two remote services: a main JSON API reached through
 * the TelserveAPIPath templates, and a second endpoint reached through BiztalkAPIPAth. One
 * application-wide instance holds the bearer token. It is first read from default preferences and
 * later replaced in memory by getOAuthAccessToken, and the token-less overloads turn it into an
 * Authorization header. Each call runs from a typed path through callTelserveAPI or
 * callBizTalkJSONAPI down to callAPI, which opens the connection and returns the response stream.
 * Main API replies pass detectAPIErrors before the endpoint methods turn them into maps, ids,
 * flags, a saved PDF or local row deletions.
 */
package com.selvavex.android.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.selvavex.android.dao.SelvavexContract;
import com.selvavex.android.dao.logs.LogEntry;
import com.selvavex.android.objects.TelServeClientException;
import com.selvavex.android.objects.TelServeLogUpdater;
import com.selvavex.android.objects.TelServeMessageUpdater;
import com.selvavex.android.objects.TelServeReadingUpdater;
import com.selvavex.android.util.GCMUtils;
import com.selvavex.android.util.Ln;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final, with a private constructor and a clone that always throws, so getInstance is the only way
 * to obtain an object.
 */
public final class TelServeClient {
    /**
     * Base URLs of the main API, keyed by environment name; TELSERVE_ENV picks the entry unless
     * the telserve.url system property is set, which overrides it. The map cannot be modified
     * after class initialisation.
     */
    private static final Map<String, String> telserveBaseUrlMap = Collections
            .unmodifiableMap(new HashMap<String, String>() {
                {
                    put("lan", "http://192.168.1.6:8080/Telserve");
                    put("local", "http://10.0.2.2:8080/Telserve");
                    put("prod", "https://api.glucoseportal.example/Telserve");
                    put("stage", "https://stageapi.glucoseportal.example/Telserve");
                    put("vnv2", "https://vnv2api.glucoseportal.example/Telserve");
                    put("vnv3", "https://vnv3api.glucoseportal.example/Telserve");
                }
            });
    /**
     * Same scheme for the second endpoint: BIZTALK_ENV selects one of the two keys, and the
     * biztalk.url system property overrides that choice.
     */
    private static final Map<String, String> biztalkBaseUrlMap = Collections
            .unmodifiableMap(new HashMap<String, String>() {
                {
                    put("prod", "https://biztalk-01.glucoseportal.example");
                    put("stage", "https://biztalk-04.glucoseportal.example");
                }
            });
    /**
     * Must name a key of telserveBaseUrlMap; otherwise the base is null, the concatenated URL
     * starts with the text "null", and new URL rejects it with an IOException.
     */
    public static final String TELSERVE_ENV = "prod";
    private static final String BIZTALK_ENV = "prod";
    /**
     * Joined with CLIENT_ID to form the Basic credentials sent to the token endpoint in
     * getOAuthAccessToken.
     */
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String DEFAULT_DEVICENAME = "Android Device";
    /**
     * updateIMEI compares LogEntry.IMEI with this value and skips the whole device check when they
     * are equal.
     */
    public static final String BLANK_IMEI = "";

    /**
     * Guarded by the class lock in getInstance; created once and kept for the life of the process.
     */
    private static TelServeClient instance;
    private TelServeReadingUpdater readingUpdater;
    private TelServeLogUpdater logUpdater;
    private TelServeMessageUpdater messageUpdater;
    /**
     * Raw token without the "Bearer " prefix; when it is null or empty, requests made through the
     * token-less overloads carry no Authorization header.
     */
    private String accessToken;
    /**
     * Always the application context (see getInstance); used for broadcasts, the content resolver
     * and the push registration flag.
     */
    private Context ctx;

    public TelServeReadingUpdater getReadingUpdater() {
        return this.readingUpdater;
    }

    public TelServeLogUpdater getLogUpdater() {
        return logUpdater;
    }

    public TelServeMessageUpdater getMessageUpdater() {
        return messageUpdater;
    }

    /**
     * Reads the saved token only once, so later changes to the "access_token" preference are not
     * seen by this instance; only getOAuthAccessToken replaces the value afterwards.
     */
    private TelServeClient(Context ctx) {
        this.ctx = ctx;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        accessToken = prefs.getString("access_token", "");

        // The three updaters come from their own getInstance calls with the same application
        // context, and the getters above hand them out unchanged.
        logUpdater = TelServeLogUpdater.getInstance(ctx);
        readingUpdater = TelServeReadingUpdater.getInstance(ctx);
        messageUpdater = TelServeMessageUpdater.getInstance(ctx);
    }

    /**
     * Locking on the class makes concurrent first calls build a single instance. The first
     * caller's context is reduced to its application context so no Activity is retained, and later
     * calls ignore their ctx argument.
     */
    public static TelServeClient getInstance(Context ctx) {
        synchronized (TelServeClient.class) {
            if (instance == null) {
                instance = new TelServeClient(ctx.getApplicationContext());
            }
        }
        return instance;
    }

    /**
     * Refuses copies so that the singleton stays unique.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    // ===============================================================
    // Telserve endpoint
    // ===============================================================
    public enum RequestMethod {
        /**
         * Each constant carries the verb string that callAPI passes to
         * HttpURLConnection.setRequestMethod.
         */
        GET("GET"),
        POST("POST");

        private String text;

        RequestMethod(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return this.text;
        }
    }

    /**
     * Relative API paths appended to the chosen base URL; templates may hold ${name} placeholders
     * filled from params when toString runs. Each constant exists once per process, so params
     * added to it stay on it and are seen by every later use until replaced or overwritten key by
     * key.
     */
    public enum TelserveAPIPath {
        PROFILE("/portal/u/profile.json"),
        EDIT_PROFILE("/portal/u/edit.json"),
        TOKEN("/oauth/oauth/token"),

        /**
         * Example: addParam("numOfDays", 7) followed by toString gives "/portal/r/json/7".
         */
        PATIENT_READINGS_NUMOFDAYS("/portal/r/json/${numOfDays}"),
        PATIENT_READINGS_AFTERID("/portal/r/json/afterId/${id}"),
        PATIENT_READINGS_DELETE("/portal/r/json/delete/${id}"),
        PATIENT_LOGS("/portal/r/json/logs"),
        PATIENT_LOGS_LIMIT("/portal/r/json/logs/${limit}"),
        PATIENT_LOGS_AFTERID("/portal/r/json/logs/afterId/${id}"),
        PATIENT_LOGS_DELETE("/portal/r/json/logs/delete/${id}"),
        PATIENT_MESSAGES("/portal/m/json/${days}"),
        PATIENT_MESSAGES_AFTERID("/portal/m/json/afterId/${id}"),
        PATIENT_MARK_MESSAGE_READ("/portal/m/markRead/${id}"),
        // Register a new patient user
        REGISTER_SELF("/portal/register/self.json"),
        GENERATE_PDF("/p/u/pdf/${uid}/${span}/${reading_type}"),
        USER_EXIST("/portal/register/exists"),
        FCM_REGISTER("/portal/d/fcm/register"),
        GCM_UNREGISTER("/portal/d/gcm/unregister");


        private String path;
        /**
         * Set once in the constructor; path is rebuilt from it on every toString, so the template
         * itself never changes.
         */
        private String template;
        private Map<String, String> params; // for path tokenize

        TelserveAPIPath(String p) {
            template = p;
        }

        /**
         * Replaces the whole parameter map, discarding any keys added earlier through addParam.
         */
        public void setParams(Map<String, String> params) {
            this.params = params;
        }

        /**
         * Creates the map on first use and stores the value as text via String.valueOf, so ints
         * and strings both work. Repeating a key overwrites it; deleteLogs, for example, sets "id"
         * anew for every row. A null value is stored as the text "null".
         */
        public <T> void addParam(String key, T value) {
            if (params == null) {
                params = new HashMap<String, String>();
            }
            params.put(key, String.valueOf(value));
        }


        // Substitutes the ${...} placeholders of the template with the added params
        @Override
        public String toString() {
            // StrSubstitutor leaves a placeholder untouched when no key matches it, so a missing
            // param yields a path that still holds the literal ${...} text. Example:
            // PATIENT_LOGS_LIMIT with limit=50 gives "/portal/r/json/logs/50".
            if (params != null) {
                StrSubstitutor sub = new StrSubstitutor(params);
                path = sub.replace(template);
            } else {
                // With no params the template is returned as it is, which suits constants without
                // placeholders such as PROFILE.
                path = template;
            }
            return path;
        }

    }


    // ===============================================================
    // biztalk endpoint
    // ===============================================================
    public enum BiztalkAPIPAth {
        /**
         * The only constant; its path has no placeholders and toString returns it unchanged.
         */
        INSURANCE_COVERAGE("/MobileInbound/Android/InsuranceService.svc/GetInsuranceCoverage");

        private String path;

        private BiztalkAPIPAth(String path) {
            this.path = path;
        }

        @Override
        public String toString() {
            return path;
        }

    }

    // ===============================================================
    // Collection of API
    // ===============================================================

    public String callBizTalkJSONAPI(BiztalkAPIPAth apiPath
            , Map<String, String> params
            , RequestMethod method
            , String body
            , String authToken) throws IOException {
        // Returns the whole response body as a UTF-8 string, and try-with-resources closes the
        // stream after reading. Unlike the main API, no detectAPIErrors check runs here, and
        // IOExceptions reach the caller unchanged.
        String api_base = System.getProperty("biztalk.url", biztalkBaseUrlMap.get(BIZTALK_ENV));
        String url = api_base + apiPath;
        try (InputStream is = callAPI(url, params, method, body, authToken)) {
            return IOUtils.toString(is, "UTF-8");
        }
    }

    public String callTelserveJSONAPI(TelserveAPIPath apiPath
            , Map<String, String> params
            , RequestMethod method
            , String body) throws TelServeClientException {
        // Prefixes the stored token with "Bearer ", or passes null so that no Authorization header
        // is sent when no token is known.
        String authToken = null;
        if (accessToken != null && accessToken.length() > 0) {
            authToken = "Bearer " + accessToken;
        }
        return callTelserveJSONAPI(apiPath, params, method, body, authToken);
    }

    public String callTelserveJSONAPI(TelserveAPIPath apiPath
            , Map<String, String> params
            , RequestMethod method
            , String body                   // json string
            , String authToken) throws TelServeClientException {
        // Reads the entire body, whether it came from a 200 answer or from the error stream, then
        // lets detectAPIErrors inspect it. Only an invalid token becomes an exception there; other
        // server errors are returned as text for the caller to judge. Any IOException, including a
        // non-200 reply without a body, becomes IO_ERR.
        try (InputStream is = callTelserveAPI(apiPath, params, method, body, authToken)) {
            String result = IOUtils.toString(is, "UTF-8");
            Ln.d("JSON response received, length:" + result.length());

            detectAPIErrors(result);
            return result;                  // return the json
        } catch (IOException e) {
            throw new TelServeClientException(TelServeClientException.ERROR.IO_ERR);
        }
    }

    // Some api are failed, it might give you a json message like this
    // {"error":"invalid_token","error_description":"Invalid access token: <token>"}
    // or {"error":"unauthorized","error_description":"Full authentication is required to access this resource"}
    // This method will detect if the errors is coming from backend and handle appropriately
    private void detectAPIErrors(String json) throws TelServeClientException {
        try {
            // A body that is not a JSON object, such as plain text or a top-level array, raises
            // JSONException, which is logged and ignored. An "error" key without
            // "error_description" ends there too, because getString throws before the switch is
            // reached.
            JSONObject jo = new JSONObject(json);
            if (jo.has("error")) { // api returns a error
                String error = jo.getString("error");
                String errorDes = jo.getString("error_description");
                Ln.d("JSON error: " + error + " Desc:" + errorDes);
                // Only "invalid_token" is acted on: a logout broadcast goes out through the
                // application context and the call fails with INVALID_TOKEN. Every other error
                // value falls through, and the body is returned to the caller.
                switch (error) {
                    case "invalid_token":
                        Ln.d("token is invalid. clearing user prefs. ");
                        ctx.sendBroadcast(new Intent("com.selvavex.android.LOGOUT"));
                        throw new TelServeClientException(TelServeClientException.ERROR.INVALID_TOKEN);
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            Ln.d("bad json");
            Ln.i(e.getMessage());
        }
    }


    public InputStream callTelserveAPI(TelserveAPIPath apiPath
            , Map<String, String> params
            , RequestMethod method
            , String body) throws IOException {
        // Same token handling as the JSON overload, but this one returns the raw stream, which the
        // caller must close.
        String authToken = null;
        if (accessToken != null && accessToken.length() > 0) {
            authToken = "Bearer " + accessToken;
        }
        return callTelserveAPI(apiPath, params, method, body, authToken);
    }

    public InputStream callTelserveAPI(TelserveAPIPath apiPath
            , Map<String, String> params
            , RequestMethod method
            , String body                   // json string or null
            , String authToken) throws IOException {
        // The system property, when set, wins over the map entry. The path's toString runs during
        // this concatenation, so any params must be added to the constant before this call.
        String api_base = System.getProperty("telserve.url", telserveBaseUrlMap.get(TELSERVE_ENV));
        String url = api_base + apiPath;
        return callAPI(url, params, method, body, authToken);
    }

    // ================================================================================
    // Implement HTTP Get or POST(json) call here
    // ================================================================================
    public InputStream callAPI(String baseUrl
            , Map<String, String> params
            , RequestMethod method
            , String body                   // json string or null
            , String authToken) throws IOException {
        Ln.i("callAPI: " + baseUrl);
        // builder keeps the URL. paramsBuilder is either that same object, so params become a
        // query string, or a fresh empty builder whose query becomes the form body. Example: a GET
        // with {username=x} goes to ...?username=x, while the token request (a POST with a null
        // body) sends its grant_type, username and password pairs joined by & in the body.
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        // A POST without a JSON body sends its params as a form body, out of the URL and its logs
        Uri.Builder paramsBuilder = method == RequestMethod.POST && body == null ? new Uri.Builder() : builder;
        if (params != null) {
            Set<String> keys = params.keySet();
            for (String key : keys) {
                paramsBuilder.appendQueryParameter(key, params.get(key));
            }
        }
        Uri uri = builder.build();
        // form is non-null only when the separate builder was used. A POST with a JSON body
        // therefore keeps any params in the URL and sends the JSON as its body.
        String form = paramsBuilder == builder ? null : paramsBuilder.build().getEncodedQuery();

        // The connection is not made until a body is written or the response code is read, so the
        // method and all headers must be set before those steps.
        URL url = new URL(uri.toString());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        if (authToken != null) {
            conn.setRequestProperty("Authorization", authToken);
        }
        conn.setRequestMethod(method.toString());
        // Only a POST with content writes a body. Fixed-length streaming sends exactly
        // bytes.length bytes, counted from the UTF-8 encoding rather than from the string length;
        // "é", for example, is one char but two bytes.
        if (method == RequestMethod.POST && (body != null || form != null)) {
            byte[] bytes = (body != null ? body : form).getBytes(Charset.forName("UTF-8"));

            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(bytes.length);
            // The content type follows the source of the bytes: a JSON body goes as
            // application/json and a form body as application/x-www-form-urlencoded.
            conn.setRequestProperty("Content-Type", body != null ? "application/json" : "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));

            Ln.d("POST body length:" + bytes.length);
            // try-with-resources closes the stream once the bytes are written, which completes the
            // request body before the response is read.
            try (OutputStream out = conn.getOutputStream()) {
                IOUtils.write(bytes, out);
            }
        }

        InputStream is;
        // getResponseCode sends the request if it has not been sent yet and waits for the reply;
        // the second call below reuses the cached code.
        Ln.d("Response code:" + conn.getResponseCode());

        // Every code other than 200, other 2xx codes included, is read from the error stream.
        // Callers get a stream either way and must tell success from the body content. The stream
        // belongs to the caller, who must close it.
        if (conn.getResponseCode() == 200) {
            is = conn.getInputStream();
        } else {
            is = conn.getErrorStream();
            if (is == null) { // an answer without a body
                throw new IOException("HTTP " + conn.getResponseCode() + " without a body");
            }
        }
        return is;
    }

    /**
     * This is a Telserve api call method to add a device using the IMEI
     *
     * @throws TelServeClientException
     */
    public void addDevice() throws TelServeClientException {

        String newdeviceJSON;
        Ln.v("Adding device");

        // Registers this handset as a new device by posting a devices array to the profile edit
        // endpoint. Name and serial number both take LogEntry.DEVICE_NAME, the IMEI comes from
        // LogEntry.IMEI as it is at call time, and the other fields are fixed in the text. Beyond
        // detectAPIErrors, the response is not inspected.
        newdeviceJSON = "{\"devices\":[{\"name\":\"" + LogEntry.DEVICE_NAME + "\",\"imei\":\"" + LogEntry.IMEI + "\",\"encrypt_imei\":false,"
                + "\"serial_number\":\"" + LogEntry.DEVICE_NAME + "\",\"unit_of_measure\":\"mg/dL\",\"device_type\":4,\"time_zone\":\"-0500\","
                + "\"api_version\":1,\"status\":1,\"configuration_hash\":\"Android App Hash\"}]}";
        Ln.v(newdeviceJSON);
        callTelserveJSONAPI(TelserveAPIPath.EDIT_PROFILE, null, RequestMethod.POST, newdeviceJSON);
    }


    /**
     * This method will update the IMEI on T server using the edit profile call REST endpoint
     *
     * @param profile Profile information to update, devices section should be included
     * @throws TelServeClientException
     */
    public void updateIMEI(Map<String, Object> profile) throws TelServeClientException {
        try {
            boolean deviceFound = false;
            // Expects the JSONArray stored by parseProfileJSON. A map without "devices" skips the
            // check, as does a blank IMEI, and in either case nothing is added.
            JSONArray devices = (JSONArray) profile.get("devices");
            if (!LogEntry.IMEI.equals(BLANK_IMEI) && devices != null) {
                // Linear scan that stops at the first match; optString gives "" for an entry
                // without an imei. Example: devices with imei "A" and "B" and a local IMEI of "B"
                // match at index 1, so addDevice is not called; with a local IMEI of "C" nothing
                // matches and one device is posted.
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject jsonDevice = devices.getJSONObject(i);
                    String deviceImei = jsonDevice.optString("imei");
                    if (LogEntry.IMEI.equals(deviceImei)) {
                        deviceFound = true;
                        break;
                    }
                }
                if (!deviceFound) {
                    addDevice();
                }
            }
        } catch (JSONException e) {
            // getJSONObject fails when an array element is not an object, and that failure
            // surfaces as INVALID_JSON_PROFILE.
            Ln.e(e.getMessage());
            throw new TelServeClientException(TelServeClientException.ERROR.INVALID_JSON_PROFILE);
        }

    }

    /**
     * A helper method to parse the json response of getting a profile
     *
     * @param json a json response from T server
     * @return a Map which contains the profile attributes and the devices array
     * @throws JSONException
     */
    private Map<String, Object> parseProfileJSON(String json) throws JSONException {
        // The response must hold a "profile" object and a "devices" array at its top level; if
        // either is missing, JSONException goes to the caller. Every key of the profile object is
        // copied into one flat map, with nested arrays and objects kept as JSON values.
        Map<String, Object> profile = new HashMap<>();
        JSONObject jo = new JSONObject(json);
        JSONObject userProfile = jo.getJSONObject("profile");
        Iterator<String> iter = userProfile.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Object value = userProfile.get(key);
            profile.put(key, value == null ? "" : value);
            if (!(value instanceof JSONArray) && !(value instanceof JSONObject)) {
                value = value == null ? "" : value;
                profile.put(key, value);
            }
        }

        // handle devices array
        JSONArray jdev = jo.getJSONArray("devices");
        // Stored last, so it replaces any profile field that was itself named "devices".
        profile.put("devices", jdev);

        return profile;
    }


    /**
     * Fetch a user profile from TelServe
     *
     * @return A Map containing user profile and device/IMEI info
     * @throws TelServeClientException
     */
    public Map<String, Object> getUserProfile() throws TelServeClientException {
        Map<String, Object> profile = new HashMap<>();
        try {
            // Uses the stored bearer token; an expired token ends in INVALID_TOKEN and a logout
            // broadcast from detectAPIErrors.
            String result = callTelserveJSONAPI(TelserveAPIPath.PROFILE, null, RequestMethod.GET, null);
            Ln.d("Response: " + result);
            profile = parseProfileJSON(result);

            // Only an ACCT_TYPE equal to 8 is accepted; any other value fails with
            // INVALID_ACCT_TYPE even though the profile was read. The cast unboxes the stored
            // value, so that value must be an Integer.
            if ((int) profile.get("ACCT_TYPE") != 8) {
                throw new TelServeClientException(TelServeClientException.ERROR.INVALID_ACCT_TYPE);
            }

            return profile;
        } catch (JSONException e) {
            Ln.e(e.getMessage());
            throw new TelServeClientException(TelServeClientException.ERROR.INVALID_JSON_PROFILE);
        }
    }


    /**
     * call the telserve edit user profile api and post the jsonProfile to the endpoint
     * this api should never been called directly, the caller adapter taking care of the details
     *
     * @param jsonProfile user profile in json format
     * @return the serialized user profile from telserve api response
     * @throws TelServeClientException
     */
    public Map<String, Object> setUserProfile(Map<String, Object> jsonProfile) throws TelServeClientException {
        Ln.v("Set user profile using adapter");
        Map<String, Object> profile;

        // Removes "devices" from the caller's own map, so the caller also sees it gone afterwards.
        if (jsonProfile.containsKey("devices")) {
            jsonProfile.remove("devices");
        }

        // Builds one flat JSON object by hand. Strings are escaped with quote; other values use
        // their toString, which gives valid JSON for numbers, booleans, JSONObject and JSONArray,
        // and null for null. Keys are written without escaping. Example: {A="x", B=3} becomes
        // {"A":"x","B":3}, with key order following the HashMap.
        StringBuilder sb = new StringBuilder("{");
        Set<String> keys = jsonProfile.keySet();
        for (String key : keys) {
            Object value = jsonProfile.get(key);
            sb.append("\"").append(key).append("\":");
            if (value instanceof String) {
                // quote() escapes the value so it cannot break out of the JSON string
                sb.append(JSONObject.quote((String) value)).append(",");
            } else {
                sb.append(value).append(",");
            }
        }
        // Drops the trailing comma. The map must hold at least one key: with none, this removes
        // the opening brace and the text sent is just "}".
        sb.deleteCharAt(sb.length() - 1).append("}");

        String json = sb.toString();
        Ln.d("JSON: " + json);
        TelserveAPIPath api = TelserveAPIPath.EDIT_PROFILE;
        try {
            String result = callTelserveJSONAPI(api, null, RequestMethod.POST, json);
            Ln.d("JSON response: " + result);

            // if error then json header has "Success": false, and "Message":"email already exists."
            JSONObject jo = new JSONObject(result);
            // A reply without "Success" counts as success, and it must then carry the profile and
            // devices that parseProfileJSON needs; if one is missing, the JSONException handler
            // turns it into API_FAILURE.
            if (jo.has("Success")) {
                if (!jo.getBoolean("Success")) {
                    String errMsg = jo.getString("Message");
                    Ln.d(errMsg);
                    throw new TelServeClientException(TelServeClientException.ERROR.API_FAILURE);
                }
            }

            profile = parseProfileJSON(result);
        } catch (JSONException e) {
            throw new TelServeClientException(TelServeClientException.ERROR.API_FAILURE);
        }

        return profile;
    }

    /**
     * get OAuth Access Token using the OAuth password grant type
     *
     * @return the token we get from Oauth endpoint
     * @throws TelServeClientException
     */
    public String getOAuthAccessToken(String username, String password) throws TelServeClientException {
        Map<String, String> params = new HashMap<>();

        // Password grant: callAPI sends these params as a form body because the call below is a
        // POST with a null body.
        params.put("grant_type", "password");
        params.put("username", username);
        params.put("password", password);

        try {
            // Client credentials go as HTTP Basic: "id:secret" is encoded as UTF-8, then as Base64
            // with NO_WRAP so that no line break lands inside the header. Passing authToken
            // explicitly means the stored bearer token is not used here.
            String crd = CLIENT_ID + ":" + CLIENT_SECRET;
            byte[] data = crd.getBytes("UTF-8");
            String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
            String authToken = "Basic " + base64;
            String response = callTelserveJSONAPI(TelserveAPIPath.TOKEN, params, RequestMethod.POST, null, authToken);
            Ln.d("Response from getToken received");
            JSONObject jo = new JSONObject(response);
            // Replaces the in-memory token used by later calls; this method does not write it to
            // the preferences the constructor reads. A reply without access_token, such as a
            // failed login, ends in LOGIN_FAILED.
            accessToken = jo.getString("access_token");

        } catch (IOException e) {
            // getBytes("UTF-8") declares UnsupportedEncodingException, which is an IOException and
            // maps to CONNECT_ERROR here.
            Ln.e(e.getMessage());
            throw new TelServeClientException(TelServeClientException.ERROR.CONNECT_ERROR);
        } catch (JSONException je) {
            Ln.e(je.getMessage());
            throw new TelServeClientException(TelServeClientException.ERROR.LOGIN_FAILED);
        }

        Ln.d("Token received");

        return accessToken;
    }

    /**
     * call API to delete logs on the remote db
     *
     * @throws TelServeClientException
     */
    public void deleteLogs() throws TelServeClientException {
        ContentResolver cr = ctx.getContentResolver();

        // First query all the local logs that need deletion
        Cursor c = cr.query(SelvavexContract.DeletedLogs.URI, null, null, null, null);
        // A null cursor means nothing is done. Each row names a remote id and a type. The local
        // row is removed only after the server confirms with "success": true, so unconfirmed rows
        // remain for the next call.
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    int _id = c.getInt(c.getColumnIndex("_id"));
                    int readingId = c.getInt(c.getColumnIndex("READING_ID"));
                    int readingType = c.getInt(c.getColumnIndex("READING_TYPE"));
                    Ln.d("Deleting reading type: " + readingType);
                    Uri logUri = SelvavexContract.DeletedLogs.URI.buildUpon().appendPath(String.valueOf(_id)).build();
                    TelserveAPIPath api;
                    // Example: a row with READING_TYPE 1 and READING_ID 42 calls the readings
                    // delete path ending in /delete/42; any other type uses the logs delete path.
                    if (readingType == 1) {// 1 : reading
                        api = TelserveAPIPath.PATIENT_READINGS_DELETE;
                    } else { // otherwise: log
                        api = TelserveAPIPath.PATIENT_LOGS_DELETE;
                    }
                    // Overwrites the "id" that the previous row left on the shared enum constant.
                    api.addParam("id", readingId);
                    String jres = callTelserveJSONAPI(api, null, RequestMethod.GET, null);
                    Ln.i("[deleteLogs] response from Telserve:" + jres);
                    try {
                        JSONObject jo = new JSONObject(jres);
                        if (jo.getBoolean("success")) { // confirmation from api call, then delete it from local DeletedLogs table
                            cr.delete(logUri, null, null);
                        }
                    } catch (JSONException e) {
                        Ln.e(e.getMessage());
                        // A reply without "success", or one that is not JSON, aborts the loop with
                        // API_FAILURE. Rows handled before it stay deleted, and the finally block
                        // still closes the cursor. Failures from the call above propagate the same
                        // way.
                        throw new TelServeClientException(TelServeClientException.ERROR.API_FAILURE);
                    }
                }
            } finally {
                c.close();
            }
        }

    }

    /**
     * This method is used for new user registration by posting new user data to TServer
     * @param JSONPostData User information encoded in a string, used to construct POST
     * @return User ID from TServer to be stored locally
     * @throws TelServeClientException
     */
    public int registerSelf(String JSONPostData) throws TelServeClientException{
        int resultUserID = -1;
        TelserveAPIPath api = TelserveAPIPath.REGISTER_SELF;

        try {
            String result = callTelserveJSONAPI(api, null, RequestMethod.POST, JSONPostData);
            Ln.d("Registration result: " + result);

            JSONObject jo = new JSONObject(result);
            // Reads "Success" and "Message" with capitals, while unregisterGCM reads lowercase
            // keys. The message is lowercased first, so "Duplicate User Name." also matches the
            // case below, trailing period included.
            if(jo.getBoolean("Success")){
                // registration succeed
                resultUserID = jo.getInt("id");
                Ln.d("Got new user id from server: "+resultUserID);
            }else{
                // registration failed
                String msg=jo.getString("Message").toLowerCase();
                switch (msg){
                    case "duplicate user name.":
                        throw new TelServeClientException(TelServeClientException.ERROR.REGISTRATION_USERNAME);
                    default:
                        throw new TelServeClientException(TelServeClientException.ERROR.API_FAILURE);
                }

            }

        }catch (JSONException e) {
            // A missing "Success", "id" or "Message" key, or a reply that is not JSON, all become
            // REGISTRATION_FAILURE.
            throw new TelServeClientException(TelServeClientException.ERROR.REGISTRATION_FAILURE);
        }

        return resultUserID;
    }

    /**
     * This method submit a json encoded string which contains user's insurance information
     *
     * @param JSONPostData User insurance information encoded in a string
     * @throws TelServeClientException
     */
    public void submitInsuranceForm(String JSONPostData) throws TelServeClientException {
        BiztalkAPIPAth api = BiztalkAPIPAth.INSURANCE_COVERAGE;
        try {
            // No Authorization header is sent, and the reply is only logged; any response text,
            // success or error, lets the method return normally.
            String result = callBizTalkJSONAPI(api, null, RequestMethod.POST, JSONPostData, null);
            Ln.d("Biztalk resp: " + result);
        } catch (IOException e) {
            Ln.e(e.getMessage());
            throw new TelServeClientException(TelServeClientException.ERROR.IO_ERR);
        }
    }

    /**
     * send the GCM token to the telserve endpoint to register with T server
     *
     * @param regId  -- GCM token
     * @param userID -- user ID obtained from login (or during registration)
     * @throws TelServeClientException
     */
    public void sendGCMToken(String regId, int userID) throws TelServeClientException {
        TelserveAPIPath api = TelserveAPIPath.FCM_REGISTER;

        Ln.d("Registering for GCM to " + api.toString());

        Ln.d("For device ID: " + LogEntry.IMEI);

        // Built by concatenation: userID goes in as a number, while the token and the IMEI are
        // inserted between quotes exactly as given.
        String data = "{\"user_id\":" + userID + ",\"token\":\"" + regId + "\",\"imei\":\"" + LogEntry.IMEI + "\",\"app\":\"diabetespal-android\"}";

        try {
            String result = callTelserveJSONAPI(api, null, RequestMethod.POST, data);
            Ln.d("Response from server: " + result);
            JSONObject jo = new JSONObject(result);
            // Server registration is recorded through GCMUtils only when "Success" is true. A
            // false value throws API_FAILURE and leaves the flag as it was, and a missing key
            // becomes API_FAILURE through the JSONException handler.
            if (!jo.getBoolean("Success")) {
                String errorMessage = jo.getString("Message");
                Ln.e(errorMessage);
                throw new TelServeClientException(TelServeClientException.ERROR.API_FAILURE);
            } else { // no error -- registration on server succeeded.
                GCMUtils.setRegisteredOnServer(ctx, true);
            }
        } catch (JSONException je) {
            Ln.e(je.getMessage());
            throw new TelServeClientException(TelServeClientException.ERROR.API_FAILURE);
        }

    }


    /**
     * unregister the user from receiving notifications
     *
     * @param profileId -- user profile ID
     * @param deviceId  -- device ID
     * @throws TelServeClientException
     */
    public void unregisterGCM(int profileId, String deviceId) throws TelServeClientException {
        TelserveAPIPath api = TelserveAPIPath.GCM_UNREGISTER;
        // Sends an empty registration id along with the user and device ids; this endpoint's reply
        // is read with the lowercase keys "success" and "message".
        String data = "{\"USER_ID\":" + profileId + ",\"GOOGLE_REGISTRATION_ID\":\"\",\"DEVICE_ID\":\"" + deviceId + "\"}";

        try {
            String result = callTelserveJSONAPI(api, null, RequestMethod.POST, data);
            Ln.d("Response from server: " + result);
            JSONObject jo = new JSONObject(result);
            if (!jo.getBoolean("success")) {
                String errorMessage = jo.getString("message");
                Ln.e(errorMessage);
                throw new TelServeClientException(TelServeClientException.ERROR.API_FAILURE);
            }
        } catch (JSONException je) {
            Ln.e(je.getMessage());
            throw new TelServeClientException(TelServeClientException.ERROR.API_FAILURE);
        }
    }

    /**
     * Call the Telserve API to get pdf bytes and save it into local external storage
     *
     * @param uid   user id
     * @param span  past timespan
     * @param readingType reading type of the report
     * @return the File on the external storage
     * @throws TelServeClientException
     */
    public File getPDF(int uid, String span, String readingType) throws TelServeClientException {

        File telReport = null;
        TelserveAPIPath api = TelserveAPIPath.GENERATE_PDF;
        // Params go onto the shared GENERATE_PDF constant, while "version" travels as a query
        // parameter because the request is a GET. Example: uid 12, span "30" and readingType "bg"
        // give /p/u/pdf/12/30/bg?version=1.
        api.addParam("uid", String.valueOf(uid));
        api.addParam("span", span);
        api.addParam("reading_type", readingType);
        Map<String, String> params = new HashMap<>();
        params.put("version", "1");
        // Joda pattern with the year, a two-digit month and an unpadded day, so the day part is
        // one or two digits long.
        DateTimeFormatter dtf = DateTimeFormat.forPattern("YYYYMMd");

        // Example: readingType "bg" and span "30" give a name like
        // selvavexReport_bg_<date>_30days.pdf. The same inputs on the same day produce the same
        // name, and the new report replaces the old file.
        String reportFilename = "selvavexReport_" + readingType + "_" + dtf.print(new DateTime()) + "_" + span + "days.pdf";
        //Instead of storing the pdf inside app's sandbox, we will store it publicly, on the sdcard, the download directory
        String extState = Environment.getExternalStorageState();
        // Storage state is checked before any network call: removed media gives MEDIA_REMOVED, and
        // any state other than mounted gives MEDIA_NOTMOUNTED.
        if(extState.equalsIgnoreCase(Environment.MEDIA_REMOVED)){
            throw new TelServeClientException(TelServeClientException.ERROR.MEDIA_REMOVED);
        }
        else if (!extState.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            throw new TelServeClientException(TelServeClientException.ERROR.MEDIA_NOTMOUNTED);
        }
        File sdDownloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        telReport = new File(sdDownloadDir,reportFilename);
        // If the folder still does not exist after this, opening the output file fails with
        // FileNotFoundException, which is reported as FILE_ERR.
        sdDownloadDir.mkdirs();
        try (InputStream is = callTelserveAPI(api, params, RequestMethod.GET, null)) {
            // The whole report is held in memory before anything is written, so a rejected answer
            // leaves no partial file behind.
            byte[] report = IOUtils.toByteArray(is);
            // A non-200 answer holds the server's error, not a PDF: nothing is saved
            if (!new String(report, 0, Math.min(report.length, 5), "US-ASCII").equals("%PDF-")) {
                detectAPIErrors(new String(report, "UTF-8"));
                throw new TelServeClientException(TelServeClientException.ERROR.API_FAILURE);
            }
            try (FileOutputStream fos = new FileOutputStream(telReport)) {
                fos.write(report);
            }
        } catch (FileNotFoundException fnf) {
            throw new TelServeClientException(TelServeClientException.ERROR.FILE_ERR);
        } catch (IOException e) {
            throw new TelServeClientException(TelServeClientException.ERROR.IO_ERR);
        }

        return telReport;
    }

    /**
     *	Check if the sent in username exists or not.
     *
     * @param username  self-descriptive
     * @return determination if user is in the db or not
     * @throws TelServeClientException
     */
    public boolean checkUserExist(String username) throws TelServeClientException {
        TelserveAPIPath api = TelserveAPIPath.USER_EXIST;
        Map<String, String> params = new HashMap<>();
        params.put("username", username);

        // Passes a null token explicitly, so no Authorization header is sent even when a user is
        // logged in.
        String result = callTelserveJSONAPI(api, params, RequestMethod.GET, null, null);
        // True only for a non-null body that contains the substring "true" anywhere. Example:
        // {"exists":true} gives true, and {"exists":false} gives false.
        return !(result == null || !result.contains("true"));
    }


}

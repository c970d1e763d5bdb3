/*
 * Stand-in for the TelServe and Biztalk servers, which the app calls and which can't be had.
 * Written from the app's callers (TelServeClient, the reading/log/message updaters,
 * MessageFragment, ProfileDAO, InsuranceFragment); it is not the real server.
 *
 * A small HTTP server (com.sun.net.httpserver, org.json) on 127.0.0.1. Its state lives in memory,
 * loaded from seed.json beside this folder's src/. TelServe paths are served under /Telserve and the
 * Biztalk insurance path under /Biztalk; the app is pointed here with the system properties
 * telserve.url=http://127.0.0.1:PORT/Telserve and biztalk.url=http://127.0.0.1:PORT/Biztalk.
 *
 * Run: java -cp <classes, org.json, openpdf> standin.telserve.TelServeStandIn PORT [seed.json]
 */
package standin.telserve;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TelServeStandIn {

    /** A user: sign-in, profile, devices, readings and logs (one id sequence) and messages. */
    static final class User {
        String username, password;
        JSONObject profile;
        JSONArray devices = new JSONArray();
        final List<JSONObject> records = new ArrayList<>();
        final List<JSONObject> messages = new ArrayList<>();
        final Map<String, String> pushTokens = new HashMap<>();   // imei -> fcm token

        int id() throws JSONException { return profile.getInt("USER_ID"); }
    }

    private static final long HOUR = 3_600_000L, DAY = 24 * HOUR;
    private static final String[] EMAIL_KEYS = {"EMAIL_HOME", "EMAIL_WORK", "EMAIL_OTHER"};
    private static final String[] RANGE_NAMES = {"Error Low", "Low", "Normal", "High", "Very High", "Error High", "Error", "Control"};

    private final HttpServer server;
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final List<JSONObject> insuranceRequests = new ArrayList<>();
    private String clientAuth;
    private int nextRecordId = 5001, nextMessageId = 9001, nextDeviceId = 1;

    private TelServeStandIn(int port, Path seed) throws IOException {
        try {
            load(new JSONObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("Bad seed file " + seed + ": " + e.getMessage(), e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    /** Starts a stand-in on 127.0.0.1 (port 0 takes a free one) with the state of the seed file. */
    public static TelServeStandIn start(int port, Path seed) throws IOException {
        return new TelServeStandIn(port, seed);
    }

    public int port() { return server.getAddress().getPort(); }
    public String telserveUrl() { return "http://127.0.0.1:" + port() + "/Telserve"; }
    public String biztalkUrl() { return "http://127.0.0.1:" + port() + "/Biztalk"; }

    /** Sets telserve.url and biztalk.url, the properties TelServeClient reads, to this stand-in. */
    public TelServeStandIn pointAppHere() {
        System.setProperty("telserve.url", telserveUrl());
        System.setProperty("biztalk.url", biztalkUrl());
        return this;
    }

    /** A copy of the insurance requests kept so far. */
    public synchronized List<JSONObject> insuranceRequests() { return new ArrayList<>(insuranceRequests); }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: TelServeStandIn PORT [seed.json]");
            System.exit(2);
        }
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/telserve/seed.json");
        TelServeStandIn s = start(Integer.parseInt(args[0]), seed);
        System.out.println("TelServe stand-in: " + s.telserveUrl() + "  Biztalk stand-in: " + s.biztalkUrl());
        System.out.println("Point the app here with -Dtelserve.url=" + s.telserveUrl() + " -Dbiztalk.url=" + s.biztalkUrl());
        System.out.println("Seed " + seed + "; Ctrl-C stops it.");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- seed

    private void load(JSONObject seed) throws JSONException {
        JSONObject client = seed.getJSONObject("client");
        clientAuth = basic(client.getString("id"), client.getString("secret"));
        long now = System.currentTimeMillis();
        JSONArray us = seed.getJSONArray("users");
        for (int i = 0; i < us.length(); i++) {
            JSONObject u = us.getJSONObject(i);
            User user = new User();
            user.username = u.getString("username");
            user.password = u.getString("password");
            user.profile = u.getJSONObject("profile");
            JSONArray devs = u.optJSONArray("devices");
            for (int d = 0; devs != null && d < devs.length(); d++) {
                user.devices.put(devs.getJSONObject(d).put("id", nextDeviceId++));
            }
            JSONArray recs = u.optJSONArray("records");
            for (int r = 0; recs != null && r < recs.length(); r++) {
                JSONObject rec = recs.getJSONObject(r);
                long date = now - Math.round(rec.getDouble("hoursAgo") * HOUR);
                rec.remove("hoursAgo");
                rec.put("id", nextRecordId++).put("date", date).put("modified", date)
                        .put("offset", 0).put("tz", "UTC").put("range", rangeOf(rec));
                user.records.add(rec);
            }
            JSONArray msgs = u.optJSONArray("messages");
            for (int m = 0; msgs != null && m < msgs.length(); m++) {
                JSONObject msg = msgs.getJSONObject(m);
                msg.put("created", now - Math.round(msg.getDouble("hoursAgo") * HOUR)).remove("hoursAgo");
                user.messages.add(msg.put("id", nextMessageId++));
            }
            users.add(user);
        }
    }

    private static String basic(String id, String secret) {
        return "Basic " + Base64.getEncoder().encodeToString((id + ":" + secret).getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- http

    /** An answer: status, content type and body. */
    private static final class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        static Reply json(int status, JSONObject o) throws JSONException {
            return new Reply(status, "application/json;charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
        }
        static Reply ok(JSONObject o) throws JSONException { return json(200, o); }
        static Reply error(int status, String error, String description) {
            String json = "{\"error\":" + JSONObject.quote(error) + ",\"error_description\":" + JSONObject.quote(description) + "}";
            return new Reply(status, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String body;
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            synchronized (this) {
                if (path.startsWith("/Telserve/")) {
                    reply = telserve(ex.getRequestMethod(), path.substring("/Telserve".length()), query, body,
                            ex.getRequestHeaders().getFirst("Authorization"));
                } else if (path.equals("/Biztalk/MobileInbound/Android/InsuranceService.svc/GetInsuranceCoverage")
                        && ex.getRequestMethod().equals("POST")) {
                    reply = insurance(body);
                } else {
                    reply = Reply.error(404, "not_found", "No such path: " + path);
                }
            }
        } catch (JSONException | NumberFormatException e) {
            reply = Reply.error(400, "bad_request", String.valueOf(e.getMessage()));
        } catch (RuntimeException e) {
            reply = Reply.error(500, "server_error", String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static final Pattern NUM = Pattern.compile("-?\\d+");

    private Reply telserve(String method, String path, Map<String, String> q, String body, String auth) throws JSONException {
        boolean post = method.equals("POST");
        if (path.equals("/oauth/oauth/token") && post) {
            return token(form(body), auth);     // credentials in the form body only, never in the URL
        }
        // The app signs up and asks for a user name before it holds a token (checkUserExist sends
        // none), so these two paths are open; every other path needs a bearer token.
        if (path.equals("/portal/register/self.json") && post) return registerSelf(new JSONObject(body));
        if (path.equals("/portal/register/exists")) {
            return Reply.ok(new JSONObject().put("exists", findUser(q.getOrDefault("username", "")) != null));
        }
        if (auth == null || !auth.startsWith("Bearer ")) {
            return Reply.error(401, "unauthorized", "Full authentication is required to access this resource");
        }
        String token = auth.substring("Bearer ".length()).trim();
        User u = tokens.get(token);
        if (u == null) return Reply.error(401, "invalid_token", "Invalid access token: " + token);

        String[] seg = path.substring(1).split("/");
        String last = seg[seg.length - 1];
        if (path.equals("/portal/u/profile.json")) return Reply.ok(profileJson(u));
        if (path.equals("/portal/u/edit.json") && post) return editProfile(u, new JSONObject(body));
        if (path.equals("/portal/r/json/logs") && post) return postLogs(u, new JSONObject(body));
        if (path.startsWith("/portal/r/json/logs/afterId/")) return records(u, false, afterId(Long.parseLong(last)));
        if (path.startsWith("/portal/r/json/logs/delete/")) return delete(u, false, Long.parseLong(last));
        if (path.startsWith("/portal/r/json/logs/") && seg.length == 5) {
            return records(u, false, byDays(Integer.parseInt(last), q.get("byLastModified")));
        }
        if (path.startsWith("/portal/r/json/afterId/")) return records(u, true, afterId(Long.parseLong(last)));
        if (path.startsWith("/portal/r/json/delete/")) return delete(u, true, Long.parseLong(last));
        if (path.startsWith("/portal/r/json/") && seg.length == 4 && NUM.matcher(last).matches()) {
            return records(u, true, byDays(Integer.parseInt(last), q.get("byLastModified")));
        }
        if (path.startsWith("/portal/m/json/afterId/")) return messagesAfter(u, Long.parseLong(last));
        if (path.startsWith("/portal/m/json/") && seg.length == 4) {
            return messagesByDays(u, Integer.parseInt(last), Integer.parseInt(q.getOrDefault("limit", "50")));
        }
        if (path.startsWith("/portal/m/markRead/")) return markRead(u, Long.parseLong(last));
        if (path.equals("/portal/d/fcm/register") && post) return fcmRegister(u, new JSONObject(body));
        if (path.equals("/portal/d/gcm/unregister") && post) return gcmUnregister(u, new JSONObject(body));
        Matcher pdf = Pattern.compile("/p/u/pdf/(\\d+)/(\\d+)/(\\w+)").matcher(path);
        if (pdf.matches()) return pdf(u, Integer.parseInt(pdf.group(1)), Integer.parseInt(pdf.group(2)), pdf.group(3));
        return Reply.error(404, "not_found", "No such path: " + method + " " + path);
    }

    // ---------------------------------------------------------------- sign-in and users

    private User findUser(String username) {
        for (User u : users) if (u.username.equalsIgnoreCase(username)) return u;
        return null;
    }

    private Reply token(Map<String, String> p, String auth) throws JSONException {
        if (!clientAuth.equals(auth)) return Reply.error(401, "invalid_client", "Bad client credentials");
        if (!"password".equals(p.get("grant_type"))) {
            return Reply.error(400, "unsupported_grant_type", "Unsupported grant type: " + p.get("grant_type"));
        }
        User u = findUser(p.getOrDefault("username", ""));
        if (u == null || !u.password.equals(p.get("password"))) {
            return Reply.error(400, "invalid_grant", "Bad credentials");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, u);
        return Reply.ok(new JSONObject().put("access_token", token).put("token_type", "bearer")
                .put("expires_in", 43199).put("scope", "read write"));
    }

    private JSONObject profileJson(User u) throws JSONException {
        return new JSONObject().put("profile", u.profile).put("devices", u.devices);
    }

    /** The user other than u who holds one of the emails in fields, or null. */
    private String takenEmail(User u, JSONObject fields) throws JSONException {
        for (String key : EMAIL_KEYS) {
            String email = fields.optString(key, "").trim();
            if (email.isEmpty()) continue;
            for (User other : users) {
                if (other == u) continue;
                for (String k : EMAIL_KEYS) {
                    if (email.equalsIgnoreCase(other.profile.optString(k, "").trim())) return email;
                }
            }
        }
        return null;
    }

    private Reply editProfile(User u, JSONObject posted) throws JSONException {
        String taken = takenEmail(u, posted);
        if (taken != null) {
            return Reply.ok(new JSONObject().put("Success", false).put("Message", "Email already exists: " + taken));
        }
        for (Iterator<String> it = posted.keys(); it.hasNext(); ) {
            String key = it.next();
            if (key.equals("devices")) {
                JSONArray devs = posted.getJSONArray("devices");
                for (int i = 0; i < devs.length(); i++) addDevice(u, devs.getJSONObject(i));
            } else if (!key.equals("USER_ID") && !key.equals("ACCT_TYPE")) {
                u.profile.put(key, posted.get(key));
            }
        }
        return Reply.ok(profileJson(u).put("Success", true));
    }

    /** Adds a device as addDevice posts it, or updates the one with the same IMEI. */
    private void addDevice(User u, JSONObject d) throws JSONException {
        String imei = d.optString("imei", "");
        JSONObject dev = null;
        for (int i = 0; i < u.devices.length(); i++) {
            if (!imei.isEmpty() && imei.equals(u.devices.getJSONObject(i).optString("imei"))) dev = u.devices.getJSONObject(i);
        }
        if (dev == null) {
            dev = new JSONObject().put("id", nextDeviceId++);
            u.devices.put(dev);
        }
        int type = d.optInt("device_type", d.optInt("type", 4));
        dev.put("imei", imei)
                .put("name", d.optString("name", imei))
                .put("serialNumber", d.optString("serial_number", d.optString("serialNumber", imei)))
                .put("deviceTypeDescription", type == 1 ? "Glucose Meter" : type == 4 ? "Android Device" : "Device type " + type)
                .put("type", type)
                .put("status", d.optInt("status", 1))
                .put("deviceClass", type == 1 ? 1 : 2)
                .put("unitOfMeasure", d.optString("unit_of_measure", "mg/dL"));
    }

    private Reply registerSelf(JSONObject posted) throws JSONException {
        String name = posted.optString("username", "").trim(), password = posted.optString("password", "");
        if (name.isEmpty() || password.isEmpty()) {
            return Reply.ok(new JSONObject().put("Success", false).put("Message", "User name and password are required."));
        }
        if (findUser(name) != null) return Reply.ok(new JSONObject().put("Success", false).put("Message", "Duplicate user name."));
        String taken = takenEmail(null, posted);
        if (taken != null) return Reply.ok(new JSONObject().put("Success", false).put("Message", "Email already exists: " + taken));
        int id = 1000;
        for (User other : users) id = Math.max(id, other.id());
        User u = new User();
        u.username = name;
        u.password = password;
        u.profile = new JSONObject().put("USER_ID", id + 1).put("ACCT_TYPE", 8)
                .put("Target Tests Per Day", "4").put("uses_mmol", "0");
        for (Iterator<String> it = posted.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!key.equals("username") && !key.equals("password") && !key.equals("USER_ID") && !key.equals("ACCT_TYPE")) {
                u.profile.put(key, posted.get(key));
            }
        }
        users.add(u);
        return Reply.ok(new JSONObject().put("Success", true).put("id", id + 1));
    }

    // ---------------------------------------------------------------- readings and logs

    private static boolean isReading(JSONObject rec) { return "BG".equals(rec.optString("logType")); }

    /** A glucose record's range from its value in mg/dL (index into RANGE_NAMES minus one). */
    static int rangeOf(JSONObject rec) throws JSONException {
        if (!isReading(rec)) return 0;
        int tag = rec.optInt("tag", 0);
        if (tag == 13 || tag == 14) return 6;                       // control solution
        JSONObject v = rec.getJSONArray("values").getJSONObject(0);
        double mg = v.getDouble("value") * ("mmol/L".equals(v.optString("unit")) ? 18 : 1);
        if (mg < 20) return -1;
        if (mg < 70) return 0;
        if (mg <= 180) return 1;
        if (mg <= 250) return 2;
        if (mg <= 600) return 3;
        return 4;
    }

    private interface Filter { boolean keep(JSONObject rec) throws JSONException; }

    private static Filter afterId(long id) { return rec -> rec.getLong("id") > id; }

    private static Filter byDays(int days, String byLastModified) {
        long from = System.currentTimeMillis() - days * DAY;
        String field = "1".equals(byLastModified) ? "modified" : "date";
        return rec -> rec.getLong(field) >= from;
    }

    private Reply records(User u, boolean readings, Filter f) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject rec : u.records) {
            if (isReading(rec) != readings || !f.keep(rec)) continue;
            out.put(readings ? readingJson(u, rec) : logJson(u, rec));
        }
        return Reply.ok(new JSONObject().put("total_records", out.length()).put(readings ? "readings" : "logs", out));
    }

    private static JSONObject readingJson(User u, JSONObject rec) throws JSONException {
        return new JSONObject().put("readingId", rec.getLong("id")).put("userId", u.id())
                .put("date", rec.getLong("date")).put("reading", Math.round(rec.getJSONArray("values").getJSONObject(0).getDouble("value")))
                .put("readingRange", rec.getInt("range")).put("readingQualifier", rec.optInt("tag"))
                .put("deviceIdentifier", rec.optString("deviceId")).put("deviceType", rec.optInt("deviceType"))
                .put("note", rec.optString("note"));
    }

    private static JSONObject logJson(User u, JSONObject rec) throws JSONException {
        JSONArray values = new JSONArray();
        JSONArray vs = rec.getJSONArray("values");
        for (int i = 0; i < vs.length(); i++) {
            JSONObject v = vs.getJSONObject(i);
            values.put(new JSONObject().put("type", v.optString("type")).put("value", v.getDouble("value"))
                    .put("unit", v.has("unit") ? v.get("unit") : JSONObject.NULL));
        }
        return new JSONObject().put("id", rec.getLong("id")).put("userId", u.id()).put("date", rec.getLong("date"))
                .put("deviceId", rec.optString("deviceId")).put("logType", rec.optString("logType"))
                .put("description", rec.optString("description")).put("note", rec.optString("note"))
                .put("range", rec.getInt("range")).put("tag", rec.optInt("tag")).put("values", values);
    }

    /** Stores posted logs (new, or the one named by telcareId) and answers their ids and ranges. */
    private Reply postLogs(User u, JSONObject posted) throws JSONException {
        String deviceId = posted.optString("deviceId", "");
        JSONArray logs = posted.getJSONArray("logs"), ids = new JSONArray(), ranges = new JSONArray();
        long now = System.currentTimeMillis();
        for (int i = 0; i < logs.length(); i++) {
            JSONObject in = logs.getJSONObject(i);
            JSONObject rec = in.has("telcareId") ? find(u, in.getLong("telcareId")) : null;
            if (rec == null) {
                rec = new JSONObject().put("id", nextRecordId++).put("deviceType", 4).put("deviceId", deviceId);
                u.records.add(rec);
            }
            rec.put("logType", in.getString("logType")).put("description", in.optString("description").trim())
                    .put("date", in.getLong("date")).put("offset", in.optInt("offset")).put("tz", in.optString("tz"))
                    .put("note", in.optString("note")).put("tag", in.optInt("tag"))
                    .put("values", in.getJSONArray("values")).put("modified", now);
            rec.put("range", rangeOf(rec));
            ids.put(rec.getLong("id"));
            ranges.put(rec.getInt("range"));
        }
        return Reply.ok(new JSONObject().put("readingIds", ids).put("readingRanges", ranges));
    }

    private static JSONObject find(User u, long id) throws JSONException {
        for (JSONObject rec : u.records) if (rec.getLong("id") == id) return rec;
        return null;
    }

    /** Deletes one of the user's readings (or logs); success also when it is already gone. */
    private Reply delete(User u, boolean reading, long id) throws JSONException {
        JSONObject rec = find(u, id);
        if (rec != null && isReading(rec) != reading) {
            return Reply.ok(new JSONObject().put("success", false).put("message", id + " is not a " + (reading ? "reading" : "log")));
        }
        if (rec != null) u.records.remove(rec);
        return Reply.ok(new JSONObject().put("success", true).put("deleted", rec == null ? 0 : 1));
    }

    // ---------------------------------------------------------------- messages

    private Reply messages(User u, List<JSONObject> list) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject m : list) out.put(new JSONObject(m.toString()).put("USER_ID", u.id()));
        return Reply.ok(new JSONObject().put("total_records", out.length()).put("messages", out));
    }

    private Reply messagesByDays(User u, int days, int limit) throws JSONException {
        long from = System.currentTimeMillis() - days * DAY;
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : u.messages) if (m.getLong("created") >= from) list.add(m);
        list.sort((a, b) -> Long.compare(b.optLong("created"), a.optLong("created")));     // newest first
        return messages(u, list.subList(0, Math.max(0, Math.min(limit, list.size()))));
    }

    private Reply messagesAfter(User u, long id) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : u.messages) if (m.getLong("id") > id) list.add(m);
        return messages(u, list);
    }

    private Reply markRead(User u, long id) throws JSONException {
        for (JSONObject m : u.messages) {
            if (m.getLong("id") == id) {
                m.put("status", 1);
                return Reply.ok(new JSONObject().put("success", true).put("id", id).put("status", 1));
            }
        }
        return Reply.ok(new JSONObject().put("success", false).put("message", "No message " + id));
    }

    // ---------------------------------------------------------------- push registration

    private Reply fcmRegister(User u, JSONObject posted) throws JSONException {
        if (posted.optInt("user_id", -1) != u.id()) {
            return Reply.ok(new JSONObject().put("Success", false).put("Message", "user_id does not match the token's user"));
        }
        if (posted.optString("token", "").isEmpty()) {
            return Reply.ok(new JSONObject().put("Success", false).put("Message", "token is required"));
        }
        u.pushTokens.put(posted.optString("imei", ""), posted.getString("token"));
        return Reply.ok(new JSONObject().put("Success", true).put("Message", "Registered"));
    }

    private Reply gcmUnregister(User u, JSONObject posted) throws JSONException {
        if (posted.optInt("USER_ID", -1) != u.id()) {
            return Reply.ok(new JSONObject().put("success", false).put("message", "USER_ID does not match the token's user"));
        }
        boolean had = u.pushTokens.remove(posted.optString("DEVICE_ID", "")) != null;
        return Reply.ok(new JSONObject().put("success", true).put("message", had ? "Unregistered" : "Not registered"));
    }

    // ---------------------------------------------------------------- pdf report

    private Reply pdf(User u, int uid, int span, String type) throws JSONException {
        if (uid != u.id()) return Reply.error(403, "access_denied", "User " + uid + " is not the token's user");
        if (!type.equals("all") && !type.equals("device") && !type.equals("manual")) {
            return Reply.error(400, "bad_request", "Reading type must be all, device or manual: " + type);
        }
        long from = System.currentTimeMillis() - span * DAY;
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject rec : u.records) {
            boolean device = rec.optInt("deviceType") == 1;
            if (isReading(rec) && rec.getLong("date") >= from
                    && (type.equals("all") || device == type.equals("device"))) rows.add(rec);
        }
        rows.sort((a, b) -> Long.compare(a.optLong("date"), b.optLong("date")));
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Document doc = new Document(PageSize.LETTER);
        PdfWriter.getInstance(doc, bytes);
        doc.open();
        doc.add(new Paragraph("Glucose report", FontFactory.getFont(FontFactory.HELVETICA_BOLD, 16)));
        doc.add(new Paragraph(u.profile.optString("FIRST_NAME") + " " + u.profile.optString("LAST_NAME")
                + " - last " + span + " day(s), " + type + " readings, " + fmt.format(new Date())));
        double sum = 0, min = Double.MAX_VALUE, max = 0;
        for (JSONObject rec : rows) {
            double v = rec.getJSONArray("values").getJSONObject(0).getDouble("value");
            sum += v; min = Math.min(min, v); max = Math.max(max, v);
        }
        doc.add(new Paragraph(rows.isEmpty() ? "No readings in this period."
                : String.format(Locale.US, "%d readings; average %.0f, lowest %.0f, highest %.0f mg/dL",
                        rows.size(), sum / rows.size(), min, max)));
        doc.add(new Paragraph(" "));
        PdfPTable table = new PdfPTable(new float[] {3, 2, 2, 2, 3});
        table.setWidthPercentage(100);
        Font head = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 10), cell = FontFactory.getFont(FontFactory.HELVETICA, 10);
        for (String h : new String[] {"Date", "mg/dL", "Range", "Source", "Note"}) table.addCell(new Paragraph(h, head));
        for (JSONObject rec : rows) {
            table.addCell(new Paragraph(fmt.format(new Date(rec.getLong("date"))), cell));
            table.addCell(new Paragraph(String.valueOf(Math.round(rec.getJSONArray("values").getJSONObject(0).getDouble("value"))), cell));
            table.addCell(new Paragraph(RANGE_NAMES[rec.getInt("range") + 1], cell));
            table.addCell(new Paragraph(rec.optInt("deviceType") == 1 ? "meter" : "self-entered", cell));
            table.addCell(new Paragraph(rec.optString("note"), cell));
        }
        doc.add(table);
        doc.close();
        return new Reply(200, "application/pdf", bytes.toByteArray());
    }

    // ---------------------------------------------------------------- biztalk insurance

    private Reply insurance(String body) throws JSONException {
        JSONObject form = new JSONObject(body);
        for (String key : new String[] {"firstName", "lastName", "email"}) {
            if (form.optString(key, "").trim().isEmpty()) {
                return Reply.ok(new JSONObject().put("received", false).put("message", key + " is required"));
            }
        }
        form.put("requestId", insuranceRequests.size() + 1).put("receivedAt", System.currentTimeMillis());
        insuranceRequests.add(form);
        return Reply.ok(new JSONObject().put("received", true).put("requestId", form.getInt("requestId"))
                .put("message", "Coverage request received for " + form.getString("firstName") + " " + form.getString("lastName")));
    }
}

/*
 * Exercises TelServeClient's calls against a seeded TelServe server. StandIn.start launches the
 * server afresh before each test, and StandIn.stop shuts it down afterwards. The tests cover
 * sign-in and profile reads, registration and e-mail checks, device registration, PDF reports,
 * push registration and the insurance form, plus ProfileDAO's upload and two failure paths.
 * Refusals are checked through assertRefused, which compares the ERROR carried by a
 * TelServeClientException. Only some tests sign in; the others call with no token or with one they
 * store themselves.
 */
package com.selvavex.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.selvavex.android.dao.ProfileDAO;
import com.selvavex.android.dao.logs.LogEntry;
import com.selvavex.android.objects.TelServeClientException;
import com.selvavex.android.util.GCMUtils;
import com.selvavex.android.util.SelvavexUtilities;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.telserve.TelServeStandIn;

/** TelServeClient's calls and ProfileDAO's save, against the TelServe/Biztalk stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TelServeClientTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TelServeStandIn server;

    /**
     * No sign-in here: each test signs in itself when it needs a token, so the tests that build
     * their own state start without one.
     */
    @Before
    public void startServer() throws Exception {
        server = StandIn.start();
    }

    /**
     * Also restores telserve.url, which anAnswerWithoutABodyIsAnIoError points at its own server,
     * so later tests reach the seeded server again.
     */
    @After
    public void stopServer() {
        StandIn.stop(server);
    }

    /**
     * Passes only when the call throws TelServeClientException with the expected ERROR. If the
     * call returns normally, fail throws an AssertionError, which is not an Exception and so
     * escapes both catch clauses. Any other exception is rethrown wrapped in an AssertionError.
     */
    private static void assertRefused(TelServeClientException.ERROR expected, ThrowingCall call) {
        try {
            call.run();
            fail("expected " + expected);
        } catch (TelServeClientException e) {
            assertEquals(expected, e.getError());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lets lambdas and method references throw checked exceptions, which Runnable does not allow.
     */
    private interface ThrowingCall {
        void run() throws Exception;
    }

    @Test
    public void signInGivesANewTokenEachTimeAndRefusesAWrongPassword() throws Exception {
        TelServeClient client = TelServeClient.getInstance(app);
        String first = client.getOAuthAccessToken(StandIn.USER, StandIn.PASSWORD);
        String second = client.getOAuthAccessToken(StandIn.USER, StandIn.PASSWORD);
        assertNotEquals(first, second);
        Map<String, Object> profile = client.getUserProfile();
        // The int is boxed to Integer, so the profile must hold USER_ID as an Integer, not a Long
        // or a String.
        assertEquals(StandIn.USER_ID, profile.get("USER_ID"));
        // The seeded target comes back as the string 4, not as a number.
        assertEquals("4", profile.get("Target Tests Per Day"));
        assertRefused(TelServeClientException.ERROR.LOGIN_FAILED, () -> client.getOAuthAccessToken(StandIn.USER, "wrong"));
    }

    @Test
    public void saveProfileReachesTheServer() throws Exception {
        TelServeClient client = StandIn.signIn(app);
        ProfileDAO dao = new ProfileDAO(app);
        // Copies the base profile into a new HashMap, which the test then changes.
        Map<String, Object> profile = new HashMap<>(dao.getBaseProfile());
        profile.put("CITY", "Peoria");
        profile.put("Target Tests Per Day", "6");
        // Registered before saveProfile, which is expected to announce the end of its upload on
        // this action.
        AtomicBoolean done = StandIn.whenFinished(app, "com.selvavex.android.sync.profile.RUNNING");

        dao.saveProfile(profile);
        StandIn.await("profile upload", done::get);

        // Reads the profile back from the server, so the checks see what the upload stored rather
        // than the local copy.
        Map<String, Object> onServer = client.getUserProfile();
        assertEquals("Peoria", onServer.get("CITY"));
        assertEquals("6", onServer.get("Target Tests Per Day"));
        // ACCT_TYPE was not changed by the test, yet it must still be 8 on the server after the
        // upload.
        assertEquals(8, onServer.get("ACCT_TYPE"));
        // The local target is read back as the float 6.
        assertEquals(6f, dao.getTargetTestsPerDay(), 0f);
    }

    @Test
    public void anEmailHeldByAnotherUserIsRefusedAndUserNamesAreUnique() throws Exception {
        TelServeClient client = TelServeClient.getInstance(app);
        assertFalse(client.checkUserExist("sam.other"));
        int id = client.registerSelf("{\"username\":\"sam.other\",\"password\":\"pw-2\",\"EMAIL_HOME\":\"sam@example.com\"}");
        // New ids come after the seeded user's 1001.
        assertTrue(id > StandIn.USER_ID);
        assertTrue(client.checkUserExist("sam.other"));
        assertRefused(TelServeClientException.ERROR.REGISTRATION_USERNAME,
                () -> client.registerSelf("{\"username\":\"" + StandIn.USER + "\",\"password\":\"x\"}"));
        assertRefused(TelServeClientException.ERROR.API_FAILURE,
                () -> client.registerSelf("{\"username\":\"kim\",\"password\":\"x\",\"EMAIL_WORK\":\"sam@example.com\"}"));

        StandIn.signIn(app);
        Map<String, Object> change = new HashMap<>();
        change.put("EMAIL_OTHER", "sam@example.com");
        assertRefused(TelServeClientException.ERROR.API_FAILURE, () -> client.setUserProfile(change));
        // The refused change leaves pat.demo's EMAIL_OTHER at its empty value.
        assertEquals("", client.getUserProfile().get("EMAIL_OTHER"));
        // Reuses the map with an address nobody holds; setUserProfile returns the stored profile.
        change.put("EMAIL_OTHER", "pat.other@example.com");
        assertEquals("pat.other@example.com", client.setUserProfile(change).get("EMAIL_OTHER"));
    }

    @Test
    public void updateImeiAddsThisPhoneUnlessItsImeiIsBlankOrOnADevice() throws Exception {
        TelServeClient client = StandIn.signIn(app);
        int before = ((JSONArray) client.getUserProfile().get("devices")).length();
        Map<String, Object> named = new HashMap<>();        // this phone, as addDevice registers it
        named.put("devices", new JSONArray().put(new JSONObject().put("name", TelServeClient.DEFAULT_DEVICENAME).put("imei", "test-imei-3")));
        // LogEntry.IMEI is static, so the finally restores it for later tests.
        String imei = LogEntry.IMEI;
        try {
            // A new IMEI against the seeded profile: the only call here expected to add a device.
            LogEntry.IMEI = "test-imei-2";
            client.updateIMEI(client.getUserProfile());
            // The named map already lists this phone with test-imei-3, so this call adds nothing.
            LogEntry.IMEI = "test-imei-3";
            client.updateIMEI(named);
            // A blank IMEI adds nothing either.
            LogEntry.IMEI = TelServeClient.BLANK_IMEI;
            client.updateIMEI(client.getUserProfile());
        } finally {
            LogEntry.IMEI = imei;
        }
        JSONArray devices = (JSONArray) client.getUserProfile().get("devices");
        // Exactly one device is added, appended at index before with type 4.
        assertEquals(before + 1, devices.length());
        assertEquals("test-imei-2", devices.getJSONObject(before).getString("imei"));
        assertEquals(4, devices.getJSONObject(before).getInt("type"));
    }

    @Test
    public void getPdfWritesTheReportOfTheChosenReadings() throws Exception {
        // Marks external storage as mounted before any getPDF call.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TelServeClient client = StandIn.signIn(app);

        // Report for user 1001 over 14 days with all readings. Per the assertions below, the seed
        // holds four readings in that period and none of type manual.
        File all = client.getPDF(StandIn.USER_ID, "14", "all");
        byte[] bytes = Files.readAllBytes(all.toPath());
        // The first five bytes must be the PDF header %PDF-.
        assertEquals("%PDF-", new String(bytes, 0, 5, "US-ASCII"));
        String text = new PdfTextExtractor(new PdfReader(bytes)).getTextFromPage(1);
        assertTrue(text, text.contains("4 readings"));

        File manual = client.getPDF(StandIn.USER_ID, "14", "manual");
        text = new PdfTextExtractor(new PdfReader(Files.readAllBytes(manual.toPath()))).getTextFromPage(1);
        assertTrue(text, text.contains("No readings in this period."));
        // 4242 is not a seeded user, so the report is refused.
        assertRefused(TelServeClientException.ERROR.API_FAILURE, () -> client.getPDF(4242, "14", "all"));
    }

    @Test
    public void anAnswerWithoutABodyIsAnIoError() throws Exception {
        // A local HTTP server on a free port that answers every path with 204 and, through the -1
        // length, no body.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", ex -> {
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        empty.start();
        try {
            // Set before getInstance is called; StandIn.start cleared the singleton earlier, and
            // the @After restores the property.
            System.setProperty("telserve.url", "http://127.0.0.1:" + empty.getAddress().getPort() + "/Telserve");
            assertRefused(TelServeClientException.ERROR.IO_ERR, () -> TelServeClient.getInstance(app).checkUserExist("sam.other"));
        } finally {
            empty.stop(0);
        }
    }

    @Test
    public void anInvalidTokenSendsLogoutAndSignsTheUserOut() throws Exception {
        // An unknown token plus a saved profile with a USER_ID, so the server refuses the token.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("access_token", "expired-token").commit();
        Map<String, Object> profile = new HashMap<>();
        profile.put("USER_ID", StandIn.USER_ID);
        SelvavexUtilities.saveProfile(app, profile);
        TelServeClient client = TelServeClient.getInstance(app);

        assertRefused(TelServeClientException.ERROR.INVALID_TOKEN, client::getUserProfile);

        boolean logout = false;
        // Scans every broadcast sent through the application Context for the LOGOUT action.
        for (Intent i : shadowOf(app).getBroadcastIntents()) logout |= "com.selvavex.android.LOGOUT".equals(i.getAction());
        assertTrue(logout);
        shadowOf(Looper.getMainLooper()).idle();        // SyncReceiver clears the user's prefs
        assertFalse(SelvavexUtilities.isLoggedIn(app));
    }

    @Test
    public void pushRegistrationAndTheInsuranceRequestAreKept() throws Exception {
        TelServeClient client = StandIn.signIn(app);
        // A fresh sign-in is not yet registered for push.
        assertFalse(GCMUtils.isRegisteredOnServer(app));
        client.sendGCMToken("push-token-1", StandIn.USER_ID);
        assertTrue(GCMUtils.isRegisteredOnServer(app));
        // 4242 is not a seeded user, so both push calls are refused for it.
        assertRefused(TelServeClientException.ERROR.API_FAILURE, () -> client.sendGCMToken("push-token-1", 4242));
        client.unregisterGCM(StandIn.USER_ID, "test-imei-1");
        assertRefused(TelServeClientException.ERROR.API_FAILURE, () -> client.unregisterGCM(4242, "test-imei-1"));

        client.submitInsuranceForm("{ \"firstName\":\"Pat\",\"lastName\":\"Demo\",\"zip\":\"62701\","
                + "\"phone\":\"(217) 555-0142\",\"email\":\"pat.demo@example.com\",\"birthDate\":\"1971-04-12\","
                + "\"primaryInsCompany\":\"Other\",\"primaryInsMemberID\":\"M-1\",\"primaryInsGroupNum\":\"G-1\","
                + "\"requestSource\":\"Insurance Form - Android\",\"primary_insurance_company\":\"Acme Health\"}");
        // The server records each insurance request; exactly one arrives, and its
        // primary_insurance_company field is passed through as sent.
        assertEquals(1, server.insuranceRequests().size());
        assertEquals("Acme Health", server.insuranceRequests().get(0).getString("primary_insurance_company"));
    }
}

package com.selvavex.android.sync;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.selvavex.android.objects.TelServeClientException;
import com.selvavex.android.objects.TelServeLogUpdater;
import com.selvavex.android.objects.TelServeMessageUpdater;
import com.selvavex.android.objects.TelServeReadingUpdater;
import com.selvavex.android.services.LogUpdateService;
import com.selvavex.android.util.SelvavexUtilities;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import standin.telserve.TelServeStandIn;

/**
 * Test helper: starts the TelServe/Biztalk stand-in (stubs/telserve) on a free port, points
 * TelServeClient at it through telserve.url and biztalk.url, and forgets the app's server singletons,
 * which keep the token and Context of an earlier test.
 */
public final class StandIn {

    /** The seeded account in stubs/telserve/seed.json. */
    public static final String USER = "pat.demo";
    public static final String PASSWORD = "Glucose-Log-7";
    public static final int USER_ID = 1001;

    private StandIn() {
    }

    private static final String[] URL_PROPERTIES = {"telserve.url", "biztalk.url"};
    private static final String[] savedUrls = new String[2];

    public static TelServeStandIn start() throws IOException {
        for (int i = 0; i < 2; i++) savedUrls[i] = System.getProperty(URL_PROPERTIES[i]);
        TelServeStandIn server = TelServeStandIn.start(0, Paths.get("stubs/telserve/seed.json")).pointAppHere();
        forgetClient();
        return server;
    }

    /** Stops the stand-in and gives telserve.url and biztalk.url back the values they had before start. */
    public static void stop(TelServeStandIn server) {
        if (server != null) server.stop();
        for (int i = 0; i < 2; i++) {
            if (savedUrls[i] == null) System.clearProperty(URL_PROPERTIES[i]);
            else System.setProperty(URL_PROPERTIES[i], savedUrls[i]);
        }
        forgetClient();
    }

    /** Clears the static singletons of TelServeClient and its updaters, and LogUpdateService's flag. */
    public static void forgetClient() {
        try {
            for (Class<?> c : new Class<?>[] {TelServeClient.class, TelServeLogUpdater.class,
                    TelServeReadingUpdater.class, TelServeMessageUpdater.class}) {
                Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            }
            Field running = LogUpdateService.class.getDeclaredField("running");
            running.setAccessible(true);
            running.set(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs in with the seeded account and stores token and profile, as NewUserActivity's task does. */
    public static TelServeClient signIn(Context ctx) throws TelServeClientException {
        TelServeClient client = TelServeClient.getInstance(ctx);
        String token = client.getOAuthAccessToken(USER, PASSWORD);
        Map<String, Object> profile = client.getUserProfile();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("access_token", token).commit();
        SelvavexUtilities.saveProfile(ctx, profile);
        return client;
    }

    /** Idles the main looper until the condition holds; fails after 15 s. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Becomes true when a local broadcast of the action with running=false arrives (a task's end). */
    public static AtomicBoolean whenFinished(Context ctx, String action) {
        AtomicBoolean done = new AtomicBoolean();
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!intent.getBooleanExtra("running", true)) done.set(true);
            }
        }, new IntentFilter(action));
        return done;
    }
}

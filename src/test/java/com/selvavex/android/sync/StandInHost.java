package com.selvavex.android.sync;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selvavex.android.client.MySelvavex;
import com.selvavex.android.client.NewUserActivity;
import com.selvavex.android.client.NewUserActivity_;
import com.selvavex.android.client.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.telserve.TelServeStandIn;

/**
 * Starts the app under Robolectric, its host here, against the TelServe stand-in: launches
 * MySelvavex, signs in through NewUserActivity_ with the seeded account, lands on the home page,
 * prints the texts on that screen and saves a PNG of it. Run by main() (README), not by the tests:
 * surefire does not pick this class up.
 *
 * System properties: telserve.url and biztalk.url use a running stand-in (else one is started here
 * on a free port); standin.user and standin.password (default: the seeded account); standin.png
 * (default target/standin-home.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StandInHost {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(StandInHost.class, "showHomePage"));
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void showHomePage() throws Exception {
        TelServeStandIn server = null;
        if (System.getProperty("telserve.url") == null) {
            server = StandIn.start();
            System.out.println("Started the TelServe stand-in at " + server.telserveUrl());
        } else {
            StandIn.forgetClient();
            System.out.println("Using the TelServe stand-in at " + System.getProperty("telserve.url"));
        }
        try {
            // Not signed in: MySelvavex's onResume opens the sign-in screen.
            MySelvavex first = Robolectric.buildActivity(MySelvavex.class).setup().get();
            Intent toSignIn = shadowOf(first).getNextStartedActivity();
            if (toSignIn == null || !NewUserActivity_.class.getName().equals(toSignIn.getComponent().getClassName())) {
                throw new AssertionError("MySelvavex did not open the sign-in screen: " + toSignIn);
            }
            NewUserActivity signIn = Robolectric.buildActivity(NewUserActivity_.class, toSignIn).setup().get();
            ((EditText) signIn.findViewById(R.id.userName)).setText(System.getProperty("standin.user", StandIn.USER));
            ((EditText) signIn.findViewById(R.id.password)).setText(System.getProperty("standin.password", StandIn.PASSWORD));
            signIn.findViewById(R.id.signInButton).performClick();
            StandIn.await("sign-in", signIn::isFinishing);
            Intent toHome = shadowOf(signIn).getNextStartedActivity();
            if (toHome == null || !MySelvavex.class.getName().equals(toHome.getComponent().getClassName())) {
                throw new AssertionError("sign-in did not go home: " + toHome);
            }
            System.out.println("Signed in as " + System.getProperty("standin.user", StandIn.USER));

            MySelvavex home = Robolectric.buildActivity(MySelvavex.class, toHome).setup().get();
            StandIn.await("home page", () -> true);
            View screen = home.getWindow().getDecorView();
            System.out.println("Home page texts:");
            printTexts(screen);

            File png = new File(System.getProperty("standin.png", "target/standin-home.png")).getAbsoluteFile();
            png.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + screen.getWidth() + "x" + screen.getHeight() + " PNG of the home page: " + png);
        } finally {
            if (server != null) StandIn.stop(server);
        }
    }

    /** Prints the texts of the views on the screen (not those of the pager's page beside it). */
    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.toString().trim().length() > 0) System.out.println("  " + text.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }
}

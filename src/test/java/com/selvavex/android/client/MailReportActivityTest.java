/*
 * Robolectric tests of MailReportActivity, with a TelServeStandIn server, a sign-in and mounted
 * external storage set up before each test. With WRITE_EXTERNAL_STORAGE granted, generateReport
 * fetches a PDF into the public Downloads directory and opens it with ACTION_VIEW, while
 * mailReport shares that file with ACTION_SEND. click waits until the generate button is enabled
 * again and either an activity has been started or a toast has been shown. Denied permission, no
 * PDF viewer, a stopped server and removed storage are each reported by a toast.
 */
package com.selvavex.android.client;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.Spinner;

import com.selvavex.android.sync.StandIn;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.telserve.TelServeStandIn;

/** The PDF report fetched from the stand-in, viewed or mailed; denial and errors as toasts. */
@RunWith(RobolectricTestRunner.class)
public class MailReportActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private TelServeStandIn server;

	@Before
	public void signIn() throws Exception {
		server = StandIn.start();
		StandIn.signIn(app);
		// Storage starts mounted so that Downloads is writable; one test later switches it to
		// removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopServer() {
		StandIn.stop(server);
	}

	private MailReportActivity open() {
		return Robolectric.buildActivity(MailReportActivity_.class, new Intent(app, MailReportActivity_.class)).setup().get();
	}

	/** Clicks the button and waits for the task's end (buttons enabled again). */
	private static void click(MailReportActivity activity, int button) {
		activity.findViewById(button).performClick();
		// peekNextStartedActivity leaves the intent queued, so the test can still take it
		// afterwards with getNextStartedActivity.
		StandIn.await("report task", () -> activity.findViewById(R.id.generateReport).isEnabled()
				&& (shadowOf(activity).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null));
	}

	@Test
	public void grantedTheReportIsFetchedIntoDownloadsThenViewedOrMailed() throws Exception {
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		MailReportActivity activity = open();
		((Spinner) activity.findViewById(R.id.reading_type)).setSelection(1);      // Device only
		((Spinner) activity.findViewById(R.id.report_days)).setSelection(1);       // 7 days

		click(activity, R.id.generateReport);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		File pdf = new File(view.getData().getPath());
		// The file lands in public Downloads with a name built from the reading type and the day
		// count, here device and 7 days.
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), pdf.getParentFile());
		assertTrue(pdf.getName(), pdf.getName().startsWith("selvavexReport_device_") && pdf.getName().endsWith("_7days.pdf"));
		// ISO-8859-1 maps each byte to one char, so the first four chars are the file's first four
		// bytes, the PDF header.
		assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").substring(0, 4));

		click(activity, R.id.mailReport);
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("application/pdf", mail.getType());
		// Mailing shares the file already fetched, and no toast is shown at any step.
		assertEquals(Uri.fromFile(pdf), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void aDeniedPermissionIsToldAndAGrantResumesTheReport() {
		MailReportActivity activity = open();
		int[] denied = {PackageManager.PERMISSION_DENIED};

		activity.findViewById(R.id.mailReport).performClick();
		// Without a grant, the click only requests WRITE_EXTERNAL_STORAGE, and the result is fed
		// back by hand using the request code.
		assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(activity).clearNextStartedActivities();                          // the permission prompt
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[] {WRITE_EXTERNAL_STORAGE}, denied);
		assertEquals("Permission denied to mail PDF report.", ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.generateReport).performClick();
		// Each button requests with its own code, and that code selects the denial message: mail
		// or generate.
		int viewRequest = shadowOf(activity).getLastRequestedPermission().requestCode;
		shadowOf(activity).clearNextStartedActivities();
		activity.onRequestPermissionsResult(viewRequest, new String[] {WRITE_EXTERNAL_STORAGE}, denied);
		assertEquals("Permission denied to generate PDF report.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Granting the earlier generate request later resumes the report, which ends by starting
		// ACTION_VIEW.
		ShadowToast.reset();
		activity.onRequestPermissionsResult(viewRequest, new String[] {WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		StandIn.await("report after grant", () -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void noAppForThePdfIsToldInAToast() {
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// checkActivities(true) makes startActivity fail when no activity resolves the intent, so
		// opening the PDF shows the no_pdf_app toast instead.
		shadowOf(app).checkActivities(true);
		MailReportActivity activity = open();
		click(activity, R.id.generateReport);
		assertEquals(app.getString(R.string.no_pdf_app), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serverAndStorageErrorsAreShownAsToasts() {
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		MailReportActivity activity = open();

		// With the server stopped, fetching the report fails with the ioerror toast.
		server.stop();
		click(activity, R.id.generateReport);
		assertEquals(app.getString(R.string.ioerror), ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		// With storage removed, mailing stops with the media_removed toast before starting any
		// activity.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		click(activity, R.id.mailReport);
		assertEquals(app.getString(R.string.media_removed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}

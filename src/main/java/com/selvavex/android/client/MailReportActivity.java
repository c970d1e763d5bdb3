/*
 * Requests a PDF report for the stored user id and either opens it in a viewer or hands it to a
 * send intent. The two spinners pick a reading source and a day range by their display labels.
 * GetPDF maps those labels to request values, fetches the file through TelServeClient off the main
 * thread, and starts the matching activity. Both buttons first need the external storage write
 * permission; when it is missing, the request code carries the view-or-mail choice into
 * onRequestPermissionsResult, which then starts the same task. The buttons stay disabled while a
 * task runs.
 */
package com.selvavex.android.client;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.selvavex.android.objects.TelServeClientException;
import com.selvavex.android.sync.TelServeClient;
import com.selvavex.android.util.Ln;
import com.selvavex.android.util.SelvavexUtilities;

import java.io.File;
import java.util.LinkedHashMap;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class MailReportActivity extends SelvavexBaseActivity {

	@ViewById(R.id.reading_type)
	Spinner typeSpinner;
	@ViewById(R.id.report_days)
	Spinner daySpinner;
	@ViewById
	Button generateReport;
	@ViewById
	Button mailReport;

	
	private static final int GENERATE_REPORT_REQUEST = 1;
	private static final int MAIL_REPORT_REQUEST = 2;
	private int userId;
	
	/**
	 * Keys are the spinner labels and values are the codes sent with the request. LinkedHashMap
	 * keeps insertion order, so the spinner lists the labels in the order they are put here.
	 */
	static final LinkedHashMap<String, String> readingType = new LinkedHashMap<String, String>() {{
		 put("All readings", "all");
		 put("Device only","device");
		 put("Self-entered only", "manual");
	}};
		
	static final LinkedHashMap<String, String> daysBack = new LinkedHashMap<String, String>() {{
		 put("1 day", "1");
		 put("7 days", "7");
		 put("14 days", "14");
		 put("30 days", "30");
		 put("90 days", "90");
	}};
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "Mail Report", true);
		
		setSupportProgressBarIndeterminateVisibility(false);
		userId=0;
		// Falls back to 0 when no user id is stored.
		userId = getSharedPreferences("USER_PROFILE",0).getInt("USER_ID", userId);
		
		setContentView(R.layout.mail_report);

		ArrayAdapter<String> typeSpinnerAdapter = new ArrayAdapter<String>(this, R.layout.selvavex_spinner, readingType.keySet().toArray(new String[0]));
		typeSpinnerAdapter.setDropDownViewResource(R.layout.selvavex_spinner_dropdown);
		
		ArrayAdapter<String> daySpinnerAdapter = new ArrayAdapter<String>(this, R.layout.selvavex_spinner, daysBack.keySet().toArray(new String[0]));
		daySpinnerAdapter.setDropDownViewResource(R.layout.selvavex_spinner_dropdown);
		
		typeSpinner.setAdapter(typeSpinnerAdapter);
		
		daySpinner.setAdapter(daySpinnerAdapter);
		// Index 2 of daysBack is "14 days", which becomes the default range.
		daySpinner.setSelection(2);
		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		boolean mailReport = false;
		// An empty result array, as when the permission request is interrupted, counts as denied.
		boolean permissionsGood = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		String permissionDeniedMsg = "Permission denied";

		// The request code alone decides between mailing and viewing. MAIL_REPORT_REQUEST sets the
		// mail flag and gives "Permission denied to mail PDF report."; any other code leaves the
		// flag false.
		switch (requestCode) {
			case MAIL_REPORT_REQUEST:
				mailReport = true;
				permissionDeniedMsg += " to mail PDF report.";
				break;
			case GENERATE_REPORT_REQUEST:
				permissionDeniedMsg += " to generate PDF report.";
				break;
		}
		if (permissionsGood) {
			new GetPDF(MailReportActivity.this, typeSpinner.getSelectedItem().toString(),
					daySpinner.getSelectedItem().toString()).execute(mailReport);
		}
		else {
			SelvavexUtilities.showToast(MailReportActivity.this, permissionDeniedMsg);
		}
	}


	@Click
	void generateReport() {
		// If permission is already granted, the task starts directly with false, meaning view.
		// Otherwise the request code routes the retry through onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(MailReportActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			ActivityCompat.requestPermissions(MailReportActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, GENERATE_REPORT_REQUEST);
		}
		else {
			new GetPDF(MailReportActivity.this, typeSpinner.getSelectedItem().toString(),
					daySpinner.getSelectedItem().toString()).execute(false);
		}
	}

	@Click
	void mailReport() {

		if (ContextCompat.checkSelfPermission(MailReportActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			ActivityCompat.requestPermissions(MailReportActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, MAIL_REPORT_REQUEST);
		}
		else {
			// Passing true asks GetPDF to build a send intent rather than a view intent.
			new GetPDF(MailReportActivity.this, typeSpinner.getSelectedItem().toString(),
					daySpinner.getSelectedItem().toString()).execute(true);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.report_options, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent intent;
		
	    switch (item.getItemId()) {
		case android.R.id.home:
			intent = new Intent(this,MySelvavex.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.help_menu_report:
			intent = new Intent(this,HelpActivity_.class);
			intent.putExtra("help_topic", R.string.help_topic_report);
			startActivity(intent);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}

	/**
	 * Takes the mail flag as its single parameter and returns the text to show in a toast, where
	 * an empty string means success.
	 */
	private class GetPDF extends AsyncTask<Boolean, Void, String> {

		private final Context ctx;
		
		private String type;
		private String days;

		public GetPDF(Context context, String t, String d) {
			this.ctx = context.getApplicationContext();
			
			// Looks up the request codes from the spinner labels. The labels come from these same
			// maps' keys, so the lookup matches; for example, "7 days" yields "7".
			type = readingType.get(t);
			days = daysBack.get(d);
			
		}

		@Override
		protected void onPreExecute() {
			// Disabling both buttons keeps a second report request from starting until
			// onPostExecute enables them again.
			generateReport.setEnabled(false);
			mailReport.setEnabled(false);
			setSupportProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected String doInBackground(Boolean... params) {
			
			// This local flag shadows the mailReport button field for the rest of the method.
			boolean mailReport = params[0];
			
			String msg = "";
			try {
				// The network fetch runs here on the background thread, and the returned file is
				// then wrapped in a file Uri.
				File file = TelServeClient.getInstance(MailReportActivity.this).getPDF(userId, days, type);
				Uri u = Uri.fromFile(file);
				
				Intent i = new Intent();
				
				i.setType("application/pdf");
				
				if (mailReport) { // send mail
					i.setAction(Intent.ACTION_SEND);
					i.putExtra(Intent.EXTRA_STREAM, u);
				} else { // display PDF
					i.setAction(Intent.ACTION_VIEW);
					i.setDataAndType(u, "application/pdf");
					// NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
					i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				}
				
				startActivity(i);
			} catch (TelServeClientException e) {
				Ln.e(e.getMessage());
				// The exception supplies its own user-facing message, resolved with the
				// application context.
				return e.getToastMessage(ctx);
			} catch (ActivityNotFoundException e) {
				// No mail app or PDF viewer is installed.
				return ctx.getString(R.string.no_pdf_app);
			}
			return msg;
			
		}
		
		@Override
		protected void onPostExecute(String msg) {
			
			generateReport.setEnabled(true);
			mailReport.setEnabled(true);
			setSupportProgressBarIndeterminateVisibility(false);
			// Only a non-empty message, which means an error, is shown.
			if (msg.length() > 0)
				SelvavexUtilities.showToast(MailReportActivity.this, msg);
		}
	}

	
}

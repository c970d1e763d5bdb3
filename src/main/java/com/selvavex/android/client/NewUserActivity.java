/*
 * Signs the user in from the typed name and password. The button handler checks both fields, then
 * SignIn runs off the main thread: it gets an access token and then the profile from
 * TelServeClient, and stores the token in the default shared preferences and the profile through
 * SelvavexUtilities. On success it opens MySelvavex and finishes this screen. A
 * TelServeClientException is logged and its toast message shown, leaving the user here to try
 * again.
 */
package com.selvavex.android.client;

import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.selvavex.android.objects.TelServeClientException;
import com.selvavex.android.sync.TelServeClient;
import com.selvavex.android.util.Ln;
import com.selvavex.android.util.SelvavexUtilities;

import java.util.Map;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * The sign-in screen. It extends AppCompatActivity rather than SelvavexBaseActivity, whose
 * onResume opens this screen whenever nobody is signed in.
 */
@EActivity(R.layout.new_user)
public class NewUserActivity extends AppCompatActivity {

	@ViewById
	EditText userName;

	@ViewById
	EditText password;

	@Click
	void signInButton() {
		// The name is trimmed but the password is not, so spaces in a password are sent as typed.
		String name = userName.getText().toString().trim();
		String pass = password.getText().toString();
		// The name is checked first, so with both fields empty only the name field shows the error
		// and takes focus.
		if (name.length() == 0) {
			userName.setError(getString(R.string.new_user_field_required));
			userName.requestFocus();
			return;
		}
		if (pass.length() == 0) {
			password.setError(getString(R.string.new_user_field_required));
			password.requestFocus();
			return;
		}
		// The name goes in params[0] and the password in params[1], the order doInBackground reads
		// them in.
		new SignIn().execute(name, pass);
	}

	/**
	 * Gets a token, then the profile with it; both are stored only when both calls succeed.
	 * Returns null on success, else the message to show.
	 */
	private class SignIn extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				TelServeClient client = TelServeClient.getInstance(NewUserActivity.this);
				String token = client.getOAuthAccessToken(params[0], params[1]);
				Map<String, Object> profile = client.getUserProfile();

				// commit writes synchronously, which is acceptable here on the background thread.
				PreferenceManager.getDefaultSharedPreferences(NewUserActivity.this).edit()
						.putString("access_token", token).commit();
				SelvavexUtilities.saveProfile(NewUserActivity.this, profile);
				return null;
			} catch (TelServeClientException e) {
				Ln.e(e.getMessage());
				return e.getToastMessage(NewUserActivity.this);
			}
		}

		@Override
		protected void onPostExecute(String msg) {
			// A null message means both calls succeeded and everything was stored.
			if (msg != null) {
				SelvavexUtilities.showToast(NewUserActivity.this, msg);
				return;
			}
			Intent i = new Intent(NewUserActivity.this, MySelvavex.class);
			// CLEAR_TOP removes any activities above an existing MySelvavex in the task instead of
			// stacking a second one.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
	}
}

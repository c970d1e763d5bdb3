/*
 * Shows the preference screen built from the basic settings XML, with a custom footer holding a
 * finish button and a help button. Finish and the home action both return to the main screen with
 * CLEAR_TOP. Help, from either the button or the menu, opens the help screen on the settings
 * topic.
 */
package com.selvavex.android.client;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.selvavex.android.util.Ln;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class SettingsActivity extends PreferenceActivity {

	/**
	 * Injected by the annotation processor from the given id; it is null until the content view
	 * has been set.
	 */
	@ViewById(R.id.finished_Preferences_Button) Button finishedPreferencesButton;
	@ViewById(R.id.help_Preferences_Button) Button helpPreferencesButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.basic_settings);

		// The button listeners are attached right after this call, so the button fields must
		// already be bound by then, which happens once the content view is set.
		setContentView(R.layout.preferences); //Setup custom footer UI

		finishedPreferencesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Ln.d("finished preferences clicked");
				onFinished();

			}
		});

		helpPreferencesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Ln.d("help preferences clicked");
				onHelp();

			}
		});


	}

	private void onFinished() {

		// return to main screen
		Intent i = new Intent(this,MySelvavex.class);
		// CLEAR_TOP returns to an existing main-screen instance and drops the activities above it.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	private void onHelp() {

		// show the settings help
		Intent i = new Intent(this,HelpActivity_.class);
		// The topic is passed as a string resource id under the "help_topic" extra, the same key
		// the menu handler uses.
		i.putExtra("help_topic", R.string.help_topic_settings);

		startActivity(i);


	}

	/**
	 * Handles the selection of items in the options/menu bar.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the handled items; unknown items are passed to the superclass, whose
		// result is returned.
		boolean consumed = true;
		// Handle item selection
		Ln.d(item.getTitle());
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this,MySelvavex.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.help_menu_main:
			Intent help = new Intent(this,HelpActivity_.class);
			help.putExtra("help_topic", R.string.help_topic_settings);
			startActivity(help);
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}

		return consumed;
	}

}

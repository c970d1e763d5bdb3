/*
 * Shows a log list fragment alongside seven filter checkboxes whose states are kept as booleans in
 * the "default" preferences. onCreate seeds those preferences on first run and loads the boxes
 * from them, and each click writes one key and asks the fragment to requery. While resumed it
 * listens for a local sync-running broadcast. The menu can start a log sync, open the add-log or
 * help screens, or go home, and the static filters array maps the numeric kind constants to filter
 * names.
 */
package com.selvavex.android.client;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.selvavex.android.fragments.LogFragment;
import com.selvavex.android.receivers.SyncReceiver;
import com.selvavex.android.util.Ln;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.FragmentById;
import org.androidannotations.annotations.ViewById;

@EActivity
public class LogActivity extends SelvavexBaseActivity {

	@ViewById(R.id.FILTER_readings)
	CheckBox FILTER_readings; 

	@ViewById(R.id.FILTER_weight)
	CheckBox FILTER_weight; 

	@ViewById(R.id.FILTER_bp)
	CheckBox FILTER_bp; 

	@ViewById(R.id.FILTER_medicine)
	CheckBox FILTER_medicine; 

	@ViewById(R.id.FILTER_food)
	CheckBox FILTER_food; 

	@ViewById(R.id.FILTER_activity)
	CheckBox FILTER_activity; 

	@ViewById(R.id.FILTER_a1c)
	CheckBox FILTER_a1c; 
	
	SharedPreferences prefs;

	/**
	 * Each constant indexes the filters array below, so BP = 3 gives "bp". Index 0 holds an empty
	 * string, and no constant points at it.
	 */
	public final static int BG = 1;
	public final static int WEIGHT = 2;
	public final static int BP = 3;
	public final static int MEDS = 4;
	public final static int FOOD = 5;
	public final static int ACTIVITY = 6;
	public final static int A1C = 7;
	
	private static String[] filters = {"", "readings", "weight", "bp", "medicine", "food", "activity", "a1c"};

	@FragmentById(R.id.logList)
	LogFragment logFrag;

	private SyncingReceiver syncingReceiver = new SyncingReceiver();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,"Logs", true);

		// The annotation-injected checkbox fields are bound when setContentView runs, so they are
		// read only after this call.
		setContentView(R.layout.log);

		prefs = getSharedPreferences("default", 0);

		// Only the readings key is checked, as a marker: if it is missing, all seven keys are
		// written as true together.
		if (prefs.contains("FILTER_readings") == false ) {
			Ln.d("Set initial log filters in Prefs");
			setFilters();
		}

		// The default of true here matches what setFilters stores, so a key that is missing still
		// shows as checked.
		FILTER_readings.setChecked(prefs.getBoolean("FILTER_readings", true));
		FILTER_weight.setChecked(prefs.getBoolean("FILTER_weight", true));
		FILTER_bp.setChecked(prefs.getBoolean("FILTER_bp", true));
		FILTER_medicine.setChecked(prefs.getBoolean("FILTER_medicine", true));
		FILTER_food.setChecked(prefs.getBoolean("FILTER_food", true));
		FILTER_activity.setChecked(prefs.getBoolean("FILTER_activity", true));
		FILTER_a1c.setChecked(prefs.getBoolean("FILTER_a1c", true));

		setSupportProgressBarIndeterminateVisibility(false);

	}
	
	/**
	 * commit writes synchronously, so every key exists before onCreate reads the checkboxes'
	 * states just after this call.
	 */
	private void setFilters() {
		SharedPreferences.Editor edit = prefs.edit();

		edit.putBoolean("FILTER_readings", true);
		edit.putBoolean("FILTER_weight",true);
		edit.putBoolean("FILTER_bp",true);
		edit.putBoolean("FILTER_medicine",true);
		edit.putBoolean("FILTER_food",true);
		edit.putBoolean("FILTER_activity", true);
		edit.putBoolean("FILTER_a1c", true);
		edit.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered once per resume; onPause unregisters it, and the unregister in onStop then
		// finds nothing left to drop.
		LocalBroadcastManager.getInstance(this)
		.registerReceiver(syncingReceiver,
				new IntentFilter("com.selvavex.android.sync.RUNNING"));
	}

	@Override
	protected void onPause() {
		super.onPause();

		LocalBroadcastManager

		.getInstance(this).unregisterReceiver(syncingReceiver);
	}

	@Override
	protected void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(this)
				.unregisterReceiver(syncingReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.log_sync_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.sync:
			// update logs
			Intent s = new Intent("com.selvavex.android.SYNC_LOGS", null,
					getApplicationContext(), SyncReceiver.class);
			// The explicit intent names SyncReceiver, so the SYNC_LOGS action goes to that
			// receiver alone.
			sendBroadcast(s);

			// Restore the filter checkboxes from the stored preferences
			FILTER_readings.setChecked(prefs.getBoolean("FILTER_readings", true));
			FILTER_weight.setChecked(prefs.getBoolean("FILTER_weight", true));
			FILTER_bp.setChecked(prefs.getBoolean("FILTER_bp", true));
			FILTER_medicine.setChecked(prefs.getBoolean("FILTER_medicine", true));
			FILTER_food.setChecked(prefs.getBoolean("FILTER_food", true));
			FILTER_activity.setChecked(prefs.getBoolean("FILTER_activity", true));
			FILTER_a1c.setChecked(prefs.getBoolean("FILTER_a1c", true));
			
			break;
		case R.id.add_log:
			Intent i = new Intent(this, AddLogActivity_.class);
			startActivity(i);
			break;
		case android.R.id.home:
			Intent homeIntent = new Intent(this, MySelvavex.class);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeIntent);
			break;
		case R.id.help_menu_logs:
			// The extra carries a string resource id, which is an int, not the help text itself.
			Intent help = new Intent(this, HelpActivity_.class);
			help.putExtra("help_topic", R.string.help_topic_logs);
			startActivity(help);
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * Stores the clicked box's new state under the key matching its view id, then refreshes the
	 * list. An id not in the switch stores nothing but still commits and refreshes. commit
	 * finishes writing before performUpdates runs.
	 */
	public void onCheckboxClicked(View v) {
		boolean checked = ((CheckBox) v).isChecked();

		SharedPreferences.Editor edit;
		
		edit = prefs.edit();

		switch (v.getId()) {
		case R.id.FILTER_readings:
			edit.putBoolean("FILTER_readings", checked);
			break;
		case R.id.FILTER_weight:
			edit.putBoolean("FILTER_weight", checked);
			break;
		case R.id.FILTER_medicine:
			edit.putBoolean("FILTER_medicine", checked);
			break;
		case R.id.FILTER_food:
			edit.putBoolean("FILTER_food", checked);
			break;
		case R.id.FILTER_bp:
			edit.putBoolean("FILTER_bp", checked);
			break;
		case R.id.FILTER_a1c:
			edit.putBoolean("FILTER_a1c", checked);
			break;
		case R.id.FILTER_activity:
			edit.putBoolean("FILTER_activity", checked);
			break;
		}
			edit.commit();
			
			performUpdates();
	}

	@Override
	protected void performUpdates() {
		
		setSupportProgressBarIndeterminateVisibility(false);
		
		// logFrag is the fragment injected from R.id.logList; if it is null the list is not
		// refreshed and only a debug line is logged.
		if (logFrag != null) {
			logFrag.updateCursor();
		} else Ln.d("deadcode, we should not get here");
		
	}

	/**
	 * Nothing needs to be done before an update on this screen.
	 */
	@Override
	protected void performPreUpdates() {
		
	}


	/**
	 * Returns the static array itself, which callers index with the constants above; for example,
	 * getFilters()[FOOD] is "food".
	 */
	static public String[] getFilters() {

		return filters;
				
	}

}

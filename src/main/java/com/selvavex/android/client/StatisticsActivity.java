/*
 * Shows two statistics chart fragments in a pager with a dot indicator, plus an action bar
 * drop-down that picks how many days of data to chart. Every change of days and every
 * sync-complete update goes through getStatistics. It writes the duration into the arguments
 * bundle, recreates both fragments, stores them in a weak-reference array and resets the pager
 * adapter while keeping the current page. The adapter reads that array and rebuilds both fragments
 * if either reference has been cleared. The day count, drop-down position and page are saved with
 * the instance state and restored before the drop-down selection is applied again.
 */
package com.selvavex.android.client;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.selvavex.android.fragments.ByDayByTagStatisticsFragment_;
import com.selvavex.android.fragments.ByHourByRangeStatisticsFragment_;
import com.selvavex.android.util.Ln;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.ref.WeakReference;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class StatisticsActivity extends SelvavexBaseActivity {

	@ViewById(R.id.graphPager) ViewPager pager;
	@ViewById(R.id.dotsCharts) CirclePageIndicator cpa;

	/**
	 * Duration passed to both fragments under "duration"; 14 matches drop-down position 2, the
	 * starting selection.
	 */
	private int numOfDays = 14;  // default
	private SpinnerAdapter daysSpinner;
	/**
	 * Slot 0 holds the by-hour-by-range fragment and slot 1 the by-day-by-tag fragment; because
	 * the references are weak, either may read null later, which the adapter checks for.
	 */
	private WeakReference<Fragment>[] fragments;
	/**
	 * Holds the pager's item read just before the adapter is reset, so it can be set back right
	 * after.
	 */
	private int page=0;
	/**
	 * Arguments for both fragments: the saved state when re-created, otherwise a new bundle; its
	 * "duration" entry is overwritten on each rebuild.
	 */
	private Bundle bundle;

	// Observer of syncing events.
	// Responsible for updating the page to reflect new data and 
	// for disabling the progress (spin wheel) display.
	SyncingReceiver syncingReceiver = new SyncingReceiver();

	private StatsStatePagerAdapter tpa = null; 
	/**
	 * Drop-down position, starting at 2 (14 days); the navigation listener ignores selections
	 * equal to it.
	 */
	private int selected = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,"",true);
		Ln.d("Screen size is: " + MySelvavex.getScreenSize());

		// Reusing savedInstanceState means the fragments' arguments also carry the saved "days",
		// "selected" and "pg" entries.
		this.bundle = savedInstanceState == null ? new Bundle() : savedInstanceState;
		setContentView(R.layout.graphs);

		// array of weak references (array since there are only 2 entries)
		fragments = new WeakReference[2];

		daysSpinner =  ArrayAdapter.createFromResource(this,
				R.array.num_of_days_list,
				R.layout.selvavex_spinner_light);
		((ArrayAdapter)daysSpinner).setDropDownViewResource(R.layout.selvavex_spinner_dropdown_light);

		// A freshly inflated pager has no adapter, so this normally creates a new one.
		tpa = (StatsStatePagerAdapter) pager.getAdapter();
		if (tpa == null) {
			tpa = new StatsStatePagerAdapter(this, getSupportFragmentManager());
		}

		this.bundle.putInt("duration", numOfDays);
		Fragment frag0 = Fragment.instantiate(this, ByHourByRangeStatisticsFragment_.class.getName(), bundle);
		fragments[0] = new WeakReference<Fragment>(frag0);

		Fragment frag1 = Fragment.instantiate(this, ByDayByTagStatisticsFragment_.class.getName(), bundle);
		fragments[1] = new WeakReference<Fragment>(frag1);

		// save current page before resetting adapter
		page = pager.getCurrentItem();

		// Setting the adapter resets the pager, which is why the page was read first and is set
		// again below.
		pager.setAdapter(tpa);
		// this is needed since the annotation does not seem to reset the element
		// to the newly found view in res/layout-large
		cpa = (CirclePageIndicator)findViewById(R.id.dotsCharts);
		// The indicator is bound after setAdapter because it needs the pager to already have an
		// adapter.
		cpa.setViewPager(pager);

		pager.setCurrentItem(page);


		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setListNavigationCallbacks(daysSpinner, new ActionBar.OnNavigationListener() {
				@Override
				public boolean onNavigationItemSelected(int position, long itemId) {
					Ln.d("onItemSelected: called with position " + position);
					Ln.d("onItemSelected: called with selected " + selected);
					// The listener also fires when a selection is applied, so comparing with
					// selected skips needless rebuilds. Opening at position 2 does nothing, while
					// choosing position 4 sets 90 days and rebuilds.
					if (selected != position) {
						Ln.d("onItemSelected: position NOT the same as selected!");
						switch (position) {
						case 0: //1 day
							numOfDays = 1;
							break;
						case 1: // 7 days
							numOfDays = 7;
							break;
						case 2: // 14 days
							numOfDays = 14;
							break;
						case 3: // 30 days
							numOfDays = 30;
							break;
						case 4: // 90 days
							numOfDays = 90;
							break;
						case 5: // 10 years
							// Ten years is counted as 3650 days; any unknown position falls back
							// to 14.
							numOfDays = 3650;
							break;
						default:
							numOfDays = 14;  // 14 by default
						}
						selected = position;  // currently selected
						getStatistics(numOfDays,bundle);
					}
					return true;
				}
			});
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			// Applies the stored position; since it equals selected, the listener does not rebuild
			// here.
			actionBar.setSelectedNavigationItem(selected);
		}
		// Builds the charts once for the starting duration, whether or not an action bar exists.
		getStatistics(numOfDays,bundle);

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onStart, which follows, registers the observer of sync actions again.
		Ln.d("ReStarted");
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Register observer of sync actions. 
		// Will ensure that graphs refresh when new syncing completes and
		// will get rid of the sync progress (spin wheel) display.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				syncingReceiver, new IntentFilter("com.selvavex.android.sync.RUNNING"));
		Ln.d("Started");

	}

	@Override
	protected void onStop() {
		super.onStop();

		// Removes the receiver registered at start, so updates stop while the activity is not
		// visible.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(syncingReceiver);
		Ln.d("Stopped");

	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Ln.d("Save instance started");

		// save values from spinner input
		outState.putInt("days", numOfDays);
		// These keys are read back in onRestoreInstanceState, together with "days" from the line
		// above.
		outState.putInt("selected",selected);
		outState.putInt("pg",pager.getCurrentItem());

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Ln.d("Instance restored");
		if (savedInstanceState != null) {
			numOfDays = savedInstanceState.getInt("days");
			selected = savedInstanceState.getInt("selected");
			Ln.d("onRestore set page");
			page = savedInstanceState.getInt("pg");	
			Ln.d("onRestore: days: " + numOfDays + " selected: " + selected + " page: " + page);
			// Re-selecting calls the navigation listener, but because selected already equals this
			// position it does not rebuild.
			getSupportActionBar().setSelectedNavigationItem(selected);
		}
		// onCreate normally fills the array before this runs, so this branch only covers the case
		// where it is still null.
		if (fragments == null) {
			Ln.d("Instance restored: fragments null so recreating");
			fragments = new WeakReference[2];

			Fragment frag0 = Fragment.instantiate(this, ByHourByRangeStatisticsFragment_.class.getName(), bundle);
			fragments[0] = new WeakReference<Fragment>(frag0);

			Fragment frag1 = Fragment.instantiate(this, ByDayByTagStatisticsFragment_.class.getName(), bundle);
			fragments[1] = new WeakReference<Fragment>(frag1);
		}

	}


	/**
	 * Create the menu/options bar
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.stats_options, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Handles the selection of items in the options/menu bar.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.add_log:  // add a log menu item
			Intent addLogs = new Intent(this,AddLogActivity_.class);
			startActivity(addLogs);
			break;
		case R.id.help_menu_stats:  // help menu
			Intent help = new Intent(this,HelpActivity_.class);
			help.putExtra("help_topic", R.string.help_topic_stats);
			startActivity(help);
			break;
		case android.R.id.home:
			Intent i = new Intent(this,MySelvavex.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}


	class StatsStatePagerAdapter extends FragmentStatePagerAdapter {  
		private final String[] TITLES = {"Summary.1","Summary.2"};

		public StatsStatePagerAdapter(Context context, FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			// recreate the fragments if the weak reference was cleared
			if(StatisticsActivity.this.fragments[position].get() == null){
				StatisticsActivity.this.instantiateStatsFragments();
			}
			return StatisticsActivity.this.fragments[position].get();

		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public String getPageTitle(int position) {
			return TITLES[position];
		}
	}

	private void instantiateStatsFragments() {

		Fragment frag0 = Fragment.instantiate(this, ByHourByRangeStatisticsFragment_.class.getName(), bundle);
		fragments[0] = new WeakReference<Fragment>(frag0);

		Fragment frag1 = Fragment.instantiate(this, ByDayByTagStatisticsFragment_.class.getName(), bundle);
		fragments[1] = new WeakReference<Fragment>(frag1);
	}

	/**
	 * Rebuilds both statistics fragments for the given number of days
	 * and resets the pager, keeping the current page.
	 */
	protected void getStatistics(int days, Bundle bundle) {
		Ln.d("getStatistics: input days is " + days);
		Ln.d("getStatistics: current days is " + numOfDays);
		Ln.d("getStatistics: current page is " + page);

		// A value of 0 becomes the default 14; getInt returns 0 for a missing "days" key.
		if (days == 0) {
			Ln.d("getStatistics: change 0 days to 14 (default)");
			days = 14;
		}
		// performUpdates passes null, so the fragments then get a fresh bundle holding only
		// "duration".
		if (bundle == null) {
			bundle = new Bundle();
		}

		bundle.putInt("duration", days);
		Fragment frag0 = Fragment.instantiate(this, ByHourByRangeStatisticsFragment_.class.getName(), bundle);
		fragments[0] = new WeakReference<Fragment>(frag0);

		Fragment frag1 = Fragment.instantiate(this, ByDayByTagStatisticsFragment_.class.getName(), bundle);
		fragments[1] = new WeakReference<Fragment>(frag1);

		tpa = (StatsStatePagerAdapter) pager.getAdapter();
		if (tpa == null) {
			tpa = new StatsStatePagerAdapter(this, getSupportFragmentManager());
		}

		// save current page before resetting adapter
		page = pager.getCurrentItem();
		// Setting the adapter again makes the pager ask for items anew, and getItem returns the
		// fragments just stored.
		pager.setAdapter(tpa);

		// this is needed since the annotation does not seem to reset the element
		// to the newly found view in res/layout-large
		cpa = (CirclePageIndicator)findViewById(R.id.dotsCharts);
		cpa.setViewPager(pager);

		pager.setCurrentItem(page);

	}

	/**
	 * Perform any updates needed after the SyncingReceiver 
	 * is notified that the relevant sync or results 
	 * processing has completed.
	 */
	@Override
	protected void performUpdates() {
		// Rebuilds the charts with the current duration once a sync broadcast reports completion,
		// using a fresh arguments bundle.
		getStatistics(numOfDays, null);
		// so the progress (spin wheel) disappears
		setSupportProgressBarIndeterminateVisibility(false);
	}

}

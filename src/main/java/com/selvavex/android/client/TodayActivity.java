/*
 * Shows the Today screen as a two-page swipe pager, with a today summary page and a this-week
 * page, plus a dot indicator. It uses the base activity's titled onCreate, so the action bar is
 * set up with the title "Today" and an up button. A SyncingReceiver is registered in onResume for
 * the sync-running action, so the screen shows a spinner during a sync and restarts itself when
 * the sync ends. Menu items lead home, to adding a log entry, or to help for this screen.
 */
package com.selvavex.android.client;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.selvavex.android.fragments.SelvavexPagerAdapter;
import com.selvavex.android.fragments.ThisWeekFragment_;
import com.selvavex.android.fragments.TodayFragment_;
import com.selvavex.android.util.Ln;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;
import java.util.Vector;

public class TodayActivity extends SelvavexBaseActivity {
	/**
	 * This listens only for the general sync action registered in onResume, not the messages sync
	 * action that the receiver also accepts.
	 */
	SyncingReceiver syncingReceiver = new SyncingReceiver();

	@Override public void onCreate(Bundle savedInstanceState) {
		// Base setup must come first, because it requests window features that have to precede
		// setContentView below.
		super.onCreate(savedInstanceState, "Today", true);

		Ln.d("In Today Activity.");

		setContentView(R.layout.today_pager);

		// Setup the view pager
		ViewPager pager = (ViewPager) findViewById(R.id.todayPager);
		List<Fragment> fragments = new Vector<Fragment>();
		// The saved instance state is passed as the fragments' argument bundle, so on a restore
		// both pages receive the same bundle.
		fragments.add(Fragment.instantiate(this,TodayFragment_.class.getName(),savedInstanceState));
		fragments.add(Fragment.instantiate(this,ThisWeekFragment_.class.getName(),savedInstanceState));

		Ln.d("Setting up pager adapter");
		// set the pager adapter
		TodayPagerAdapter tpa = (TodayPagerAdapter)pager.getAdapter();
		if(tpa==null){
			Ln.d("Create new pager adapter");
			tpa = new TodayPagerAdapter(this,getSupportFragmentManager(),fragments);
		}
		Ln.d("Set pages to fragments");
		tpa.setPages(fragments);
		Ln.d("Set the adapter on the pager");
		pager.setAdapter(tpa);

		// Setup the circle view pager indicator
		CirclePageIndicator cpa = (CirclePageIndicator)findViewById(R.id.dotsToday);
		cpa.setViewPager(pager);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so sync events reach the screen while it is in
		// the foreground, again after each resume.
		LocalBroadcastManager.getInstance(this).registerReceiver(syncingReceiver,
				new IntentFilter("com.selvavex.android.sync.RUNNING"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(syncingReceiver);
	}

	@Override
	protected void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(syncingReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		Ln.d("Creating menu items for Today");
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.today_options,menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; go home
			Intent i = new Intent(this,MySelvavex.class);
			// CLEAR_TOP reuses an existing MySelvavex instance in the task and closes the
			// activities stacked above it.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			consumed = true;
			break;
		case R.id.add_today_log:
			// Add a log
			Intent l = new Intent(this,AddLogActivity_.class);
			startActivity(l);
			consumed = true;
			break;
        case R.id.help_menu_today:
            Intent h = new Intent(this, HelpActivity_.class);
            // The help topic travels as a string resource id, not as text.
            h.putExtra("help_topic", R.string.help_topic_today);
            startActivity(h);
            consumed = true;
            break;
		default:
			// Unhandled items fall through to the superclass, which decides whether they are
			// consumed.
			consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}

	/**
	 * The page count and titles come from TITLES, not from the fragment list, so the two arrays
	 * must stay in the same order: position 0 is "Today" and position 1 is "This Week".
	 */
	class TodayPagerAdapter extends SelvavexPagerAdapter {

		private final String[] TITLES = {
			"Today","This Week"
		};
		Context context = null;

		public TodayPagerAdapter(Context context,FragmentManager fm,List<Fragment> fragments) {
			super(fm,fragments);
		}

		@Override public String getPageTitle(int position) {
			Ln.d("ProfilePagerAdapter: getting page title of : "+TITLES[position]);
			// A position outside 0 to 1 throws ArrayIndexOutOfBoundsException.
			return TITLES[position];
		}

		@Override public int getCount() {
			return TITLES.length;
		}
	}

}

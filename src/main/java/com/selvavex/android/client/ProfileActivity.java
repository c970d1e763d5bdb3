/*
 * Shows the signed-in user's profile page and sync page in a swipeable pager, and loads the
 * profile in the background. onCreate builds the two fragments, hands them to the pager adapter,
 * hooks up the dot indicator and starts a GetProfile task; the refresh menu item starts another
 * one. GetProfile asks the remote client for the profile and falls back to the locally stored
 * profile when that call throws. It saves whatever it got and shows the action bar spinner only
 * while it works. A SyncingReceiver handles profile sync broadcasts only between onStart and
 * onStop, and the options menu is chosen by the pager's current page.
 */
package com.selvavex.android.client;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.selvavex.android.dao.ProfileDAO;
import com.selvavex.android.fragments.ProfileFragment_;
import com.selvavex.android.fragments.SyncFragment_;
import com.selvavex.android.fragments.SelvavexPagerAdapter;
import com.selvavex.android.objects.TelServeClientException;
import com.selvavex.android.sync.TelServeClient;
import com.selvavex.android.util.Ln;
import com.selvavex.android.util.SelvavexUtilities;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * ProfileActivity displays the profile information of the logged in user
 * in a pager holding the profile and sync fragments.
 */
public class ProfileActivity extends SelvavexBaseActivity {

	/**
	 * Stays null until GetProfile's remote call fails; it is created only on that fallback path.
	 */
	private ProfileDAO pd;
	// Observer of profile syncing events.
	// Responsible for updating the page to reflect new data and 
	// for disabling the progress (spin wheel) display.
	SyncingReceiver syncingReceiver = new SyncingReceiver();

	/**
	 * Set in onCreate; onCreateOptionsMenu reads its current item, so it must exist before the
	 * menu is built.
	 */
	ViewPager pager;

	/**
	 * The onCreate method of the activity.
	 * @param sis The saved instance state.
	 */
	@Override
	public void onCreate(Bundle sis) {
		Ln.v("onCreate: setting content view");
		super.onCreate(sis, "My Account",true);

		setContentView(R.layout.account_pager);
		pager = (ViewPager)this.findViewById(R.id.accountPager);

		ProfileFragment_ f0 = new ProfileFragment_();
		// Both fragments get the saved instance state as their arguments, which is null on a fresh
		// launch.
		f0.setArguments(sis);
		SyncFragment_ f1 = new SyncFragment_();
		f1.setArguments(sis);

		List<Fragment> fragments = new Vector<Fragment>();
		fragments.add(f0);
		fragments.add(f1);

		// Reuses an adapter already attached to the pager if there is one; setPages then replaces
		// its fragment list in either case.
		ProfilePagerAdapter tpa = (ProfilePagerAdapter) pager.getAdapter();
		if (tpa == null) {
			tpa = new ProfilePagerAdapter(this, getSupportFragmentManager(),fragments);
		}
		tpa.setPages(fragments);
		pager.setAdapter(tpa);
		// The indicator may be absent from the layout, hence the null check before binding it to
		// the pager.
		CirclePageIndicator cpa = (CirclePageIndicator)this.findViewById(R.id.dotsProfile);
		if (cpa != null) {
			cpa.setViewPager(pager);
		}
		// so it disappears
		this.setSupportProgressBarIndeterminateVisibility(false);

		// A fetch starts on every create, so re-creating the activity also fetches again.
		new GetProfile().execute();

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Registered here and removed in onStop, so profile sync broadcasts are handled only while
		// the activity is started.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				syncingReceiver, new IntentFilter("com.selvavex.android.sync.profile.RUNNING"));

	}

	@Override
	protected void onStop() {
		super.onStop();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(syncingReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	 /**
	  * The page count comes from TITLES, not from the fragment list, so it is always two and valid
	  * positions are 0 and 1.
	  */
	 class ProfilePagerAdapter extends SelvavexPagerAdapter {  
		    private final String[] TITLES = {"Profile","Sync"};
		    Context context = null;
		    
		    public ProfilePagerAdapter(Context context, FragmentManager fm, List<Fragment> pages) {
		      super(fm,pages);
		      
		    }

			@Override
			public String getPageTitle(int position) {
				Ln.d("ProfilePagerAdapter: getting page title of : " + TITLES[position]);
				return TITLES[position];

			}
			
			@Override
			public int getCount() {
				return TITLES.length;
			}
		  }
	
	
	/**  
	 * The GetProfile class makes a call to TelServe to get up-to-date profile information
	 * or retrieves a stored profile from local storage if TelServe isn't available.
	 */
	public class GetProfile extends AsyncTask<Void, Void, Map<String, ?>> {

		@Override
		protected void onPreExecute() {
			// so it displays
			try {
				// Guarded because the call may throw if the activity is no longer usable; any
				// exception is ignored here.
				ProfileActivity.this.setSupportProgressBarIndeterminateVisibility(true);
			}
			catch (Exception e) {

			}
		}

		@Override
		protected Map<String, ?> doInBackground(Void... params) {
			Map<String, ?> profile;

			Ln.d("Running profile task in background");

			try{
				// call TelServe
				TelServeClient client = TelServeClient.getInstance(ProfileActivity.this);
				// Only a TelServeClientException falls through to the local copy below; any other
				// exception is not caught.
				profile = client.getUserProfile();
			}
			catch (TelServeClientException e) {
				// fall back to the locally stored profile
				Ln.e(e.getMessage());
				pd = new ProfileDAO(ProfileActivity.this);
				profile = pd.getBaseProfile();
			}

			// save the profile every time it is retrieved
			SelvavexUtilities.saveProfile(ProfileActivity.this,profile);

			return profile;
		}

		@Override
		protected void onPostExecute(Map<String, ?> profile) {
			// The base onPostExecute runs only for a non-empty map, but the spinner is hidden in
			// both cases.
			if (profile.size() != 0) {
				super.onPostExecute(profile);
			}
			
			// remove the progress bar
			try {

				ProfileActivity.this.setSupportProgressBarIndeterminateVisibility(false);
			}
			catch (Exception e) {
				Ln.e("Seems the intent for the progress bar has  ended.");
			}
		}

	}

	/**
	 * Create the menu/options bar for the activity
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu matching the current page.
		Ln.d("ProfileActivity: menu options: page is " + pager.getCurrentItem());
		// Page 0 is the profile page and gets the profile menu; any other page gets the sync menu.
		if (pager.getCurrentItem()==0) {
			getMenuInflater().inflate(R.menu.profile_options, menu);
		}
		else {
			getMenuInflater().inflate(R.menu.sync_options, menu);
		}
		return true;
	}

	/**
	 * Handles the selection of items in the options/menu bar.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts true so every handled case reports the item as consumed; only the default case
		// asks the superclass.
		boolean consumed = true;
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.edit_profile:
			Intent intent = new Intent(this,
					EditProfileActivity_.class);
			startActivity(intent);
			break;
		case R.id.check_insurance:
			Intent insurance = new Intent(this,
					InsuranceActivity.class);
			startActivity(insurance);
			break;
		case R.id.refresh:
			// Runs the same fetch as onCreate, including the local fallback and the save.
			new GetProfile().execute();
			break;
		case android.R.id.home:
			Intent i = new Intent(this,MySelvavex.class);
			// CLEAR_TOP brings back an existing main-screen instance and finishes the activities
			// above it, instead of stacking a new one.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;
		case R.id.help_menu_profile:
			Intent help = new Intent(this,HelpActivity_.class);
			help.putExtra("help_topic", R.string.help_topic_profile);
			startActivity(help);
			break;
		case R.id.help_menu_sync:
			Intent helpSync = new Intent(this,HelpActivity_.class);
			helpSync.putExtra("help_topic", R.string.help_topic_sync);
			startActivity(helpSync);
			break;
		default:
			consumed = super.onOptionsItemSelected(item);

		}

		return consumed;
	}

	/**
	 * Returns "" when the key is missing, maps to null, or maps to something whose trimmed text is
	 * the word "null". Otherwise it returns the untrimmed toString. For example, " null " gives ""
	 * and "42 " gives "42 ".
	 */
	static final String getProfileValue (Map profile, String k) {
		Ln.d("Get value for key: " + k);
		if (profile.get(k) == null || profile.get(k).toString().trim().equals("null")) {
			return "";	
		}
		else {
			return profile.get(k).toString();
		}
	}
}

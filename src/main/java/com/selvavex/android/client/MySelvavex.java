/*
 * Hosts a ViewPager of splash fragments: one for large and xlarge screens, two otherwise, with a
 * dot indicator bound to the pager. The page position lives in a static field, so it survives
 * across instances. A "currentPage" intent extra overrides it on create, onPause saves the pager's
 * position, and onResume restores it. The screen size class detected while building the pager is
 * also kept statically for getScreenSize.
 */
package com.selvavex.android.client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.selvavex.android.fragments.Splash1Fragment;
import com.selvavex.android.fragments.Splash2Fragment;
import com.selvavex.android.fragments.SelvavexPagerAdapter;
import com.selvavex.android.util.Ln;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;
import java.util.Vector;

/** Activity that holds the ViewPager of splashes for My Selvavex.
 * 
 */
public class MySelvavex extends SelvavexBaseActivity {

	/**
	 * Static, so the last viewed page is shared by every instance and outlives the activity.
	 */
	static int currentPage = 0;
	SyncingReceiver syncingReceiver = new SyncingReceiver();
	SharedPreferences prefs;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Ln.d("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashpv);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        this.setSupportProgressBarIndeterminateVisibility(false);
    	
    	Intent intent = this.getIntent();
    	// Falls back to the saved static page when the launching intent has no "currentPage"
    	// extra.
    	currentPage = intent.getIntExtra("currentPage", currentPage);
        
        // initialize the pager
        this.configureSplashPager();

    }
    
    private void configureSplashPager() {
        // Find the ViewPager Layout
        ViewPager vpPager = (ViewPager) findViewById(R.id.splashPager);
        		
        // Fill the pager with the fragments
        List<Fragment> fragments = new Vector<Fragment>();
        fragments.add(Fragment.instantiate(this, Splash1Fragment.class.getName()));
        // Reset before detection so a device matching neither test is classed as undefined.
        screenSize = Configuration.SCREENLAYOUT_SIZE_UNDEFINED;
	    // The mask uses the LARGE constant itself, so only exact LARGE (3) matches; XLARGE is 4,
	    // and 4 & 3 is 0, which passes to the next test.
	    if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_LARGE) ==
	            Configuration.SCREENLAYOUT_SIZE_LARGE)) { 
	    	screenSize = Configuration.SCREENLAYOUT_SIZE_LARGE;
	    } else { 
	    	// NORMAL (2) gives 2 & 4 = 0 and SMALL (1) gives 1 & 4 = 0, so both stay UNDEFINED
	    	// (0), which is below LARGE.
	    	if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) ==
	            	Configuration.SCREENLAYOUT_SIZE_XLARGE)) { 
	    		screenSize = Configuration.SCREENLAYOUT_SIZE_XLARGE;
	 		}
	    }
	    // Size Check - small and normal screens also get the second splash
	    if (screenSize < Configuration.SCREENLAYOUT_SIZE_LARGE) {
			Ln.d("NORMAL, SMALL or UNDEFINED - Adding splash fragment 2");
			fragments.add(Fragment.instantiate(this, Splash2Fragment.class.getName()));				
	    }
    
        // Create the adapter, set it on the view pager, and set the current item (screen)
    	if (vpPager != null) {
    		vpPager.setAdapter(new SelvavexPagerAdapter(getSupportFragmentManager(), fragments));
        	// Restores the saved page; ViewPager clamps an index beyond the adapter's count.
        	vpPager.setCurrentItem(currentPage);
    	}
    	
    	CirclePageIndicator cpa = (CirclePageIndicator)findViewById(R.id.dots);
    	// The indicator is optional in the layout and is bound only when it is present.
    	if (cpa != null)
    		cpa.setViewPager(vpPager);
    }
    
	@Override
	public void onResume() {
	    super.onResume();
        // Find the ViewPager Layout
        ViewPager vpPager = (ViewPager) findViewById(R.id.splashPager);
    	if (vpPager != null)
        	vpPager.setCurrentItem(currentPage);
	}

	@Override
	public void onPause() {
	    super.onPause();
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(syncingReceiver);

	    // Find the ViewPager Layout        
	    ViewPager vpPager = (ViewPager) findViewById(R.id.splashPager);
	    if (vpPager != null)
	    	currentPage = vpPager.getCurrentItem();
	}
	
	/**
	 * Creates the option menu for the main page.
	 * To refresh the Menu, this method will get called, if you call {@link android.app.Activity#invalidateOptionsMenu} 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Ln.d("Inflating splash menu options");
		getMenuInflater().inflate(R.menu.main_options, menu);
		// Returns the superclass result so any menu items it adds are kept.
		return super.onCreateOptionsMenu(menu);
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
	    switch( item.getItemId() ) {
	        //Launch the help activity
	    	case R.id.help_menu_main :
	    		Intent intent = new Intent(this, HelpActivity_.class);
	    		intent.putExtra("help_topic", R.string.help_topic_main);
	    		startActivity(intent);
	    		break;
	    	default :
	    		handled = super.onOptionsItemSelected(item);
	    }	    	
	    return handled;
	}
	
	/**
	 * Getter of the screen size class of the current device. 
	 * @return screenSize
	 */	
	public static int getScreenSize() {
		return screenSize;
	}

	/**
	 * Written by each configureSplashPager call, so it reflects the most recent MySelvavex created.
	 */
	public static int screenSize = Configuration.SCREENLAYOUT_SIZE_UNDEFINED;
}

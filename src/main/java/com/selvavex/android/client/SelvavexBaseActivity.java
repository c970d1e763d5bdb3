/*
 * Hosts the shared activity behaviour: it sets the window features, theme and shared static
 * styling values before any layout is set. It also listens while in the foreground for a
 * welcome-screen event and a data-update event. Subclasses call one of the onCreate variants, and
 * then set their own content. The eventReceiver is registered in onResume and removed in onPause,
 * so only the visible activity reacts to these events. Subclasses that register SyncingReceiver
 * get a progress spinner while a sync runs and a full reload once it ends.
 */
package com.selvavex.android.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.selvavex.android.util.Ln;
import com.selvavex.android.util.SelvavexUtilities;

/**
 *
 * The base Activity for DiabetesPal.  Handles sync conditions and notifications
 *
 *
 */
public class SelvavexBaseActivity extends AppCompatActivity {
	public static final String TAG = "Teldroid";
	/**
	 * These styling values are static, so every activity shares them, and initOnCreate overwrites
	 * them each time any subclass is created.
	 */
	public static int tabSelectedColor = Color.LTGRAY;
	public static int tabNotSelectedColor = Color.BLACK;
	public static Drawable tabSelectedDrawable = null;
	protected static int chartBG = android.R.drawable.alert_light_frame;
	/**
	 * The receiver is only registered between onResume and onPause, so background activities never
	 * restart or finish from these events.
	 */
	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String event = intent.getAction();

			Ln.d("Event Receiver: " + event);

			switch (event) {
				case "com.selvavex.android.SHOW_WELCOMESCREEN":
					Intent i = new Intent(context, NewUserActivity_.class);
					// CLEAR_TASK with NEW_TASK drops every activity in the task, so the welcome
					// screen becomes its only screen; finish() then closes this instance as well.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

					startActivity(i);
					finish();
					break;
				case "com.selvavex.android.DB_UPDATE":
					performUpdates();
					break;
				default:
					break;
			}
		}
	};

    /* Subclasses provide the layout. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Start the base class
        initOnCreate(savedInstanceState);
    }

    /* Subclasses provide the layout. */
    public void onCreate(Bundle savedInstanceState, String title, boolean isUp) {
        // Start the base class
        initOnCreate(savedInstanceState);

        // Setup the ActionBar
		ActionBar actionBar = getSupportActionBar();
		// Throws if the theme supplies no action bar, because getSupportActionBar() would then
		// return null.
		actionBar.setHomeButtonEnabled(isUp);
		actionBar.setDisplayHomeAsUpEnabled(isUp);
        actionBar.setTitle(title);
    }

    /**
     * Window features must be requested before any content view is set, which is why this runs
     * before super.onCreate and before subclasses call setContentView.
     */
    private void initOnCreate(Bundle savedInstanceState){
        // Request the progress bar, or no title on older versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        else requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Start the super class
        super.onCreate(savedInstanceState);

        // Setup some defaults, send to superclass for image manipulation
        if (tabSelectedDrawable == null) tabSelectedDrawable = getResources().getDrawable(
				R.drawable.gradient_button_narrow);

		// The drawable above is loaded only once per process because it is cached in a static
		// field, but the theme and colours are applied again on every create.
		setTheme(R.style.Theme_Selvavex2);
		tabSelectedColor = Color.GREEN;
		// An alpha of 00 makes the unselected tab colour fully transparent.
		tabNotSelectedColor = Color.parseColor("#00FFFFFF");
		chartBG = android.R.drawable.alert_dark_frame;
    }

	@Override
	protected void onResume() {
		Ln.d("onResume");
		super.onResume();
		// Register for Events
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selvavex.android.SHOW_WELCOMESCREEN");
		intentFilter.addAction("com.selvavex.android.DB_UPDATE");
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver,intentFilter);

		// The login screen is pushed on top without finishing this activity, so pressing back from
		// it returns here.
		if (!SelvavexUtilities.isLoggedIn(SelvavexBaseActivity.this)) {
			Intent i = new Intent(SelvavexBaseActivity.this,NewUserActivity_.class);
			startActivity(i);
		}
	}

	@Override
	protected void onPause() {
		Ln.d("onPause");
		super.onPause();
		// This pairs with the registration in onResume; leaving it out would keep the activity
		// reachable from the broadcast manager after it is hidden.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);
	}

	/**
	 * This is an empty hook that SyncingReceiver calls when a sync starts; subclasses override it
	 * to prepare for new data.
	 */
	protected void performPreUpdates() {
	}

	protected void verifyGcmRegistration() {
	}

	/**
	 * The activity reloads by relaunching its own launch intent and finishing itself, so its views
	 * are rebuilt from fresh data.
	 */
	protected void performUpdates() {
		// Restart the activity
		getIntent().setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(getIntent());
		// Passing zero for both animations suppresses the transition, so the restart looks like an
		// in-place refresh.
		overridePendingTransition(0, 0);
		finish();
	}

	/**
	 * This receiver is not registered here. A subclass registers it for the sync actions it cares
	 * about. If the running extra is missing, it counts as false, so the broadcast is treated as
	 * sync finished and triggers a reload.
	 */
	public class SyncingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent) {
			if (intent.getAction().equals("com.selvavex.android.sync.RUNNING")
					|| intent.getAction().equals("com.selvavex.android.sync.messages.RUNNING")
					|| intent.getAction().equals("com.selvavex.android.sync.profile.RUNNING")) {
				if (intent.getBooleanExtra("running",false)) {
					if (getIntent() != null) {
                        // set the progress bar
						setSupportProgressBarIndeterminateVisibility(true);
                    }
					performPreUpdates();
				} else if (getIntent() != null) {
					// sync finished, reload the UI
					performUpdates();
				}
			}
		}
	}
}

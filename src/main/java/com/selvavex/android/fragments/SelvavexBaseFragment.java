/*
 * Supplies the shared base for the app's fragments: it turns on options-menu participation and
 * offers helpers that wire buttons either to start an activity or to broadcast a log-out action.
 * Subclasses call addClickListener for single buttons and addAccountButtonListeners for the
 * account set of buttons inside an inflated view.
 */
package com.selvavex.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;

import com.selvavex.android.client.MessagesActivity_;
import com.selvavex.android.client.ProfileActivity;
import com.selvavex.android.client.R;
import com.selvavex.android.client.SettingsActivity_;
import com.selvavex.android.client.SupportActivity_;
import com.selvavex.android.util.Ln;

public class SelvavexBaseFragment extends Fragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses that want no menu call setHasOptionsMenu(false) after super.onCreate, as
		// SyncFragment does.
		setHasOptionsMenu(true);
	}
	
	/**
	 * Each click logs the target class name and starts c with an explicit Intent from the given
	 * context; view must be non-null, since findViewById results are passed straight in.
	 */
	protected final void addClickListener(View view, final Context context, final Class c) {
		view.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Ln.d("entering "+c.getCanonicalName());
						startActivity(new Intent(context, c));
					}
				}
		);	
	}

	/**
	 * The messages, profile, support, settings and log-out buttons, which the second home page
	 * holds and large screens show on the first.
	 */
	protected final void addAccountButtonListeners(View v) {
		addClickListener(v.findViewById(R.id.messagesButton),
				this.getActivity(), MessagesActivity_.class);
		addClickListener(v.findViewById(R.id.profileButton),
				this.getActivity(), ProfileActivity.class);
		addClickListener(v.findViewById(R.id.supportButton),
				this.getActivity(), SupportActivity_.class);
		addClickListener(v.findViewById(R.id.settingsButton),
				this.getActivity(), SettingsActivity_.class);
		// Log-out starts no activity: it sends an app-defined broadcast from the clicked view's
		// context and leaves the receivers to act on it.
		v.findViewById(R.id.logOutButton).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						v.getContext().sendBroadcast(
								new Intent("com.selvavex.android.LOGOUT"));
					}
				});
	}

	/**
	 * Takes only a Menu, unlike the support Fragment callback onCreateOptionsMenu(Menu,
	 * MenuInflater), adds no items and returns false.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

}

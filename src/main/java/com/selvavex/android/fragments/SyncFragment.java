/*
 * Shows a sync screen whose single button asks for a full log sync by broadcast. The generated
 * subclass inflates the layout, binds syncNowButton and routes its clicks to the method of the
 * same name.
 */
package com.selvavex.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.selvavex.android.client.R;
import com.selvavex.android.services.LogUpdateService;
import com.selvavex.android.util.Ln;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.sync)
public class SyncFragment extends SelvavexBaseFragment {

	@ViewById(R.id.syncNowButton)
	TextView syncNowButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reverses the base class, which turns the menu on, so this screen adds no options.
		this.setHasOptionsMenu(false);
	}

	@Click
	void syncNowButton() {
		Ln.d("Syncing now with the server for logs");

		// broadcast a log sync request with request type 4
		Intent i = new Intent("com.selvavex.android" + ".SYNC_LOGS");
		// LogUpdateService.FULL selects a full sync.
		i.putExtra("type", LogUpdateService.FULL);
		getActivity().sendBroadcast(i);

	}

}

package com.selvavex.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvavex.android.client.MessagesActivity_;
import com.selvavex.android.client.ProfileActivity;
import com.selvavex.android.client.R;
import com.selvavex.android.client.SettingsActivity_;
import com.selvavex.android.client.SupportActivity_;

/**
 * Second home page for small and normal screens, holding the buttons that large screens show on
 * the first page.
 */
public class Splash2Fragment extends SelvavexBaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.splash2, container, false);
		addClickListener(v.findViewById(R.id.messagesButton),
				this.getActivity(), MessagesActivity_.class);
		addClickListener(v.findViewById(R.id.profileButton),
				this.getActivity(), ProfileActivity.class);
		addClickListener(v.findViewById(R.id.supportButton),
				this.getActivity(), SupportActivity_.class);
		addClickListener(v.findViewById(R.id.settingsButton),
				this.getActivity(), SettingsActivity_.class);
		// Log out broadcasts an action; the receiver that listens for it handles the logout.
		v.findViewById(R.id.logOutButton).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						v.getContext().sendBroadcast(
								new Intent("com.selvavex.android.LOGOUT"));
					}
				});
		return v;
	}

}

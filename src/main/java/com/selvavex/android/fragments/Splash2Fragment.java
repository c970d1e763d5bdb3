package com.selvavex.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvavex.android.client.R;

/**
 * Second home page for small and normal screens, holding the buttons that large screens show on
 * the first page.
 */
public class Splash2Fragment extends SelvavexBaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.splash2, container, false);
		addAccountButtonListeners(v);
		return v;
	}

}

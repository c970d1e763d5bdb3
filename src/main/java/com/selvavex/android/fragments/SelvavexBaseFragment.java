package com.selvavex.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;

import com.selvavex.android.util.Ln;

public class SelvavexBaseFragment extends Fragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	/**
	 * The Intent is built from the context passed at registration time, not from the clicked view,
	 * so that context must still be valid when the click arrives.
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
	 * Returning false shows no menu items for these fragments, even though onCreate enables the
	 * options menu.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

}

/*
 * Builds the first home page: it inflates the splash1 layout and binds five buttons to the log,
 * statistics, today, add-log and mail-report activities. When the app reports a screen size above
 * 2, the same view also gets the base class's account buttons, so the layout used on such screens
 * must contain those button ids.
 */
package com.selvavex.android.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvavex.android.client.AddLogActivity_;
import com.selvavex.android.client.LogActivity_;
import com.selvavex.android.client.MailReportActivity_;
import com.selvavex.android.client.MySelvavex;
import com.selvavex.android.client.R;
import com.selvavex.android.client.StatisticsActivity_;
import com.selvavex.android.client.TodayActivity;
import com.selvavex.android.util.Ln;

import org.androidannotations.annotations.EFragment;

@EFragment
public class Splash1Fragment extends SelvavexBaseFragment {

	/**
	 * Adds nothing to the base, so the options menu stays enabled.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the framework attaches the returned view to the container
		// itself.
		View v = inflater.inflate(R.layout.splash1, container, false);
		// Add the onclicks for the items in the table
		addClickListener(v.findViewById(R.id.logButton), this.getActivity(),
				LogActivity_.class);
		addClickListener(v.findViewById(R.id.statsButton), this.getActivity(),
				StatisticsActivity_.class);
		addClickListener(v.findViewById(R.id.todayButton), this.getActivity(),
				TodayActivity.class);
		addClickListener(v.findViewById(R.id.addLogsButton), this.getActivity(),
				AddLogActivity_.class);
		addClickListener(v.findViewById(R.id.mailReportButton),
				this.getActivity(), MailReportActivity_.class);
		// Check to see if we're a tablet.
		Ln.d("Screen size set to " + MySelvavex.getScreenSize());
		// The size is compared as a number; for example 3 wires the messages, profile, support,
		// settings and log-out handlers, while 2 skips them.
		if (MySelvavex.getScreenSize() > 2) {
			// Logs the platform API level only; it does not affect the branch.
			Ln.d("OS is... " + Build.VERSION.SDK_INT);

			Ln.d("Adding extra click listeners");
			addAccountButtonListeners(v);
		}
		return v;
	}

}

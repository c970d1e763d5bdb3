/*
 * Serves a list of fragments to a view pager by position; the list is held as given, so its order
 * and size decide the pages.
 */
package com.selvavex.android.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages the given fragments in list order.
 */
public class SelvavexPagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> pages;

	public SelvavexPagerAdapter(FragmentManager fm, List<Fragment> pages) {
		super(fm);
		this.pages = pages;
	}

	public void setPages(List<Fragment> pages) {
		this.pages = pages;
		// Without this call the pager would keep its old page count.
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		return pages.get(position);
	}

	@Override
	public int getCount() {
		return pages.size();
	}
}

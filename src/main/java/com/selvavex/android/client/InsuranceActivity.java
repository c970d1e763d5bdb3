/*
 * Shows two fragment pages, a meter page and an insurance page, in a swipeable pager with a dot
 * indicator. onCreate builds them and hands them to a local adapter that gives each page a title.
 * onCheckInsSelected, the listener callback this activity implements, switches the pager to the
 * insurance page, and the home action returns to MySelvavex.
 */
package com.selvavex.android.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.selvavex.android.fragments.InsuranceFragment_;
import com.selvavex.android.fragments.MeterFragment;
import com.selvavex.android.fragments.MeterFragment_;
import com.selvavex.android.fragments.SelvavexPagerAdapter;
import com.selvavex.android.util.Ln;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;
import java.util.Vector;

public class InsuranceActivity extends SelvavexBaseActivity implements MeterFragment.OnCheckInsuranceListener{

	private ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,"Selvavex BGM",true);
		Ln.d("InsuranceActivity: onCreate");
		setContentView(R.layout.insurance_pager);
		
		// The saved state bundle, which is null on first launch, becomes each fragment's
		// arguments. List order sets page order, so the meter page is index 0 and the insurance
		// page is index 1.
		MeterFragment_ meterFrag = new MeterFragment_();
		meterFrag.setArguments(savedInstanceState);
		
		InsuranceFragment_ insFrag = new InsuranceFragment_();
		insFrag.setArguments(savedInstanceState);
		
		List<Fragment> fragments = new Vector<Fragment>();
		
		fragments.add(meterFrag);
		fragments.add(insFrag);
		
		pager = (ViewPager)findViewById(R.id.insurancePager);
		InsurancePagerAdapter pa = new InsurancePagerAdapter(this, getSupportFragmentManager(), fragments);
		pa.setPages(fragments);
		pager.setAdapter(pa);
		
		CirclePageIndicator cpa = (CirclePageIndicator)findViewById(R.id.dotsInsurance);
		cpa.setViewPager(pager);
		
	}
	
	/**
	 * No menu resource is inflated here; returning true still lets the options menu be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
	    switch (item.getItemId()) {
		case android.R.id.home:
			Intent i = new Intent(this,MySelvavex.class);
			// With CLEAR_TOP, activities above an existing MySelvavex in the task are closed
			// rather than a new copy being stacked on top.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}

	class InsurancePagerAdapter extends SelvavexPagerAdapter {
		
		private final String[] TITLES = { "Today", "This Week"};
		
		Context context = null;
		
		public InsurancePagerAdapter(Context context, FragmentManager fm, List<Fragment> fragments) {
			super(fm,fragments);
		}
		
		@Override
		public String getPageTitle(int position) {
			Ln.d("ProfilePagerAdapter: getting page title of : "+TITLES[position] );
			return TITLES[position];
		}

		@Override
		public int getCount() {
			// The page count comes from the two titles, not from the fragment list, so it must
			// stay in step with the fragments added in onCreate. A position of 2 or more would
			// throw in getPageTitle.
			return TITLES.length;
		}
		
		
	}

	@Override
	public void onCheckInsSelected() {
		// Index 1 is the insurance fragment, the second one added in onCreate.
		pager.setCurrentItem(1);
	}

	
}

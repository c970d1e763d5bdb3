/*
 * Shows today's view: a progress bar of readings taken against the profile's daily target, a text
 * count, a point chart of hourly averages and an embedded log list. After the views are bound,
 * init builds the profile DAO, sets up the bar and text, then passes the provider's hourly
 * averages to updateSummaryByHour. The chart plots only hours with a positive average, converting
 * to mmol/L when the profile's uses_mmol flag is "1".
 */
package com.selvavex.android.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldario.aiCharts.Base.ChartArea;
import com.soldario.aiCharts.Base.ChartAxis;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.ChartView;
import com.soldario.aiCharts.Types.ChartTypes;
import com.selvavex.android.client.R;
import com.selvavex.android.dao.ProfileDAO;
import com.selvavex.android.dao.SelvavexContentProvider;
import com.selvavex.android.util.ChartUtils;
import com.selvavex.android.util.Ln;
import com.selvavex.android.util.SelvavexEnumerations;

import java.util.Arrays;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.today)
public class TodayFragment extends SelvavexBaseFragment {

	@ViewById
	ChartView chart1View;
	@ViewById
	ProgressBar readingsProgress;
	@ViewById
	TextView testsDoneText;

	/**
	 * Public, and assigned only in init, so it is null until the views are bound.
	 */
	public ProfileDAO pdao;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The log list is added on the first create only; a recreated fragment gets it restored.
		if (savedInstanceState == null) {
			LogFragment_ logFrag = new LogFragment_();
			// embed the log list
			this.getChildFragmentManager().beginTransaction().add(R.id.logListTodayContainer, logFrag).commit();
		}
	}

	@AfterViews
	void init() {
		Ln.d("Init called for the today fragment");
		pdao = new ProfileDAO(getActivity().getApplicationContext());
		if (pdao == null)
			// this is not good and should be handled better
			Ln.d("DAO is NULL!");
		readingsProgress.setProgressDrawable(getResources().getDrawable(
				R.drawable.today_progress));

		float target = pdao.getTargetTestsPerDay();
		// If this patient has a target below 1, default it to 4.
		if (target < 1) {
			target = 4;
		}
		// Adding 0.4999 before rounding lifts any fractional target to the next whole number for
		// the bar's maximum; for example 3.2 gives 3.6999 and rounds to 4, while 3 gives 3.4999
		// and rounds to 3.
		readingsProgress.setMax(Math.round(target + 0.4999f));
		// The same period argument 1 is passed for the hourly averages below; the count becomes
		// the bar's progress, which the bar caps at its maximum.
		int tests = SelvavexContentProvider.readingsForTime(1,
				getActivity().getApplicationContext());
		readingsProgress.setProgress(tests);
		// A whole target prints without decimals, as in "2/4", while a fractional one keeps them,
		// as in "2/3.5".
		if (target == Math.round(target)) {
			testsDoneText.setText(tests + "/" + Math.round(target));
		} else {
			testsDoneText.setText(tests + "/" + target);
		}
		updateSummaryByHour(SelvavexContentProvider.getAveragesByHour(
				1, getActivity().getApplicationContext()),
				chart1View);

		Ln.d("Call update cursor for logs");
	}

	private void updateSummaryByHour(float[] points, ChartView chart1View) {
		// As in the weekly chart, a missing uses_mmol key stores "0" in the profile map and leaves
		// readings unconverted.
		Map<String, Object> profile = (Map<String, Object>) pdao.getBaseProfile();
		String uses_mmols = "";
		try {
			uses_mmols = profile.get("uses_mmol").toString();
		} catch (NullPointerException e) {
			profile.put("uses_mmol", "0");
		}
		Ln.d("Update for today by hour");

		chart1View.setBackgroundColor(Color.rgb(249, 246, 232));

		chart1View.getTitles().get(0).getTextPaint().setColor(
				Color.BLACK);

		// get a chart
		ChartView view = ChartUtils.setTextSize(chart1View, getActivity());
		ChartSeries series = new ChartSeries("", ChartTypes.Point);
		series.setBackColor(Color.rgb(247, 191, 44));

		// The X value is the index in points; entries of zero or below are skipped, leaving gaps
		// rather than points at zero.
		for (int i = 0; i < points.length; i++) {
			if(uses_mmols != null && uses_mmols.equals("1")){
				//Converting values
				if (points[i] > 0) {
					series.getPoints().addXY(i, mmolConvert(points[i]));
				}
			}
			else
			{
				if (points[i] > 0) {
					series.getPoints().addXY(i, points[i]);
				}
			}
			

		}
		view.getSeries().clear();
		view.getSeries().add(series);
		// Sorting reorders the caller's array in place after the series is built, so the plotted
		// points are unaffected.
		Arrays.sort(points);
		ChartArea area = view.getAreas().get(0);

		if(uses_mmols != null && uses_mmols.equals("1")){
			final String mmols = "mmol/L";
		    final ChartAxis axis = area.getDefaultYAxis();
		    axis.setTitle(mmols);
		    axis.getTitlePaint().setColor(Color.BLACK);}
		
	}
	
	/**
	 * Same rounding as the weekly chart: divides by MMOL_FACTOR and keeps one decimal.
	 */
	protected static final double mmolConvert(final double s) {
		return Math.round(s / SelvavexEnumerations.MMOL_FACTOR*10)/(double)10;
	}

}

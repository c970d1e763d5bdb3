/*
 * Shows this week's view: a column chart of average readings for each weekday plus an embedded log
 * list. After the generated subclass binds chartView, init creates the profile DAO and draws the
 * chart, so pdao is only usable from init onward. Per-day averages from the content provider are
 * rounded to one decimal and, when the profile's uses_mmol flag is "1", converted with the mmol
 * factor and shown under a Y axis titled mmol/L.
 */
package com.selvavex.android.fragments;

import android.graphics.Color;
import android.os.Bundle;

import com.soldario.aiCharts.Base.ChartArea;
import com.soldario.aiCharts.Base.ChartAxis;
import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.ChartView;
import com.soldario.aiCharts.Enums.Alignment;
import com.soldario.aiCharts.Types.ChartTypes;
import com.selvavex.android.charts.SummaryByDay;
import com.selvavex.android.client.R;
import com.selvavex.android.dao.ProfileDAO;
import com.selvavex.android.dao.SelvavexContentProvider;
import com.selvavex.android.util.ChartUtils;
import com.selvavex.android.util.Ln;
import com.selvavex.android.util.SelvavexEnumerations;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.this_week)
public class ThisWeekFragment extends SelvavexBaseFragment {

	/**
	 * Created in init, not onCreate, so it is null until the views are bound.
	 */
	ProfileDAO pdao;
	@ViewById
	ChartView chartView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The log list is added into logListWeekContainer on the first create only; on recreation
		// after a configuration change the child fragment manager restores it.
		if (savedInstanceState == null) {
			LogFragment_ logFrag = new LogFragment_();
			// embed the log list
			this.getChildFragmentManager().beginTransaction()
					.add(R.id.logListWeekContainer, logFrag).commit();
		}
	}

	@AfterViews
	void init() {
		// Uses the application context, which does not keep the activity alive.
		pdao = new ProfileDAO(getActivity().getApplicationContext());
		Ln.d("Init for weekly charts and stats");
		updateSummaryByDay(chartView);

	}

	private void updateSummaryByDay(ChartView chartView) {

		chartView.setBackgroundColor(Color.rgb(249, 246, 232));

		chartView.getTitles().get(0).getTextPaint().setColor(
				Color.BLACK);

		// get a chart view...
		ChartView view = ChartUtils.setTextSize(chartView, getActivity());
		ChartSeries series = new ChartSeries("", ChartTypes.Column);
		series.setBackColor(Color.rgb(247, 191, 44));

		// The unchecked cast assumes getBaseProfile returns a map keyed by strings.
		Map<String, Object> profile = (Map<String, Object>) pdao.getBaseProfile();
		String uses_mmols = "";
		// A missing uses_mmol key makes get return null, so toString throws and the catch stores
		// "0" in the profile map; uses_mmols then stays empty and readings are shown unconverted.
		try {
			uses_mmols = profile.get("uses_mmol").toString();
		} catch (NullPointerException e) {
			profile.put("uses_mmol", "0");
		}

		String[] tags = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };

		// Today's weekday from Calendar (Sunday 1 to Saturday 7) is passed to the provider; points
		// are then labelled by position, so getDataForDay(0) is shown as Sun.
		SummaryByDay sbd = SelvavexContentProvider.getByDaySummary(
				new GregorianCalendar().get(Calendar.DAY_OF_WEEK), getActivity()
						.getApplicationContext());
		// Each average is rounded to one decimal, for example 123.46 becomes 1234.6, rounds to
		// 1235 and returns 123.5.
		double[] points = {
				roundToDec(sbd.getDataForDay(0).getAvg(), 1),
				roundToDec(sbd.getDataForDay(1).getAvg(), 1),
				roundToDec(sbd.getDataForDay(2).getAvg(), 1),
				roundToDec(sbd.getDataForDay(3).getAvg(), 1),
				roundToDec(sbd.getDataForDay(4).getAvg(), 1),
				roundToDec(sbd.getDataForDay(5).getAvg(), 1),
				roundToDec(sbd.getDataForDay(6).getAvg(), 1) };

		for (int i = 0; i < points.length; i++) {
			ChartPoint point;
			
			// With mmol on, the already rounded value is converted and rounded once more by
			// mmolConvert.
			if (uses_mmols != null && uses_mmols.equals("1")) {
				Ln.d("value output = " + mmolConvert(points[i]));
				double p = mmolConvert(points[i]);
				point = series.getPoints().addXY(i, p);
				// The label is the double's string form, so a whole value shows as, for example,
				// 120.0.
				point.setLabel(p + "");
				point.setAxisLabel(tags[i]);
				point.setVLabelAlignment(Alignment.Far);
				point.setShowLabel(true);
			} else {
				double p = points[i];
				point = series.getPoints().addXY(i, p);
				point.setLabel(p + "");
				point.setAxisLabel(tags[i]); // Setting a custom label/tag
												// for the axis.
				point.setVLabelAlignment(Alignment.Far);
				point.setShowLabel(true); // Enable displaying the value
											// label next to the plot
											// point.
			}

			

		}
		// Clearing first keeps repeated calls from stacking series on the same chart.
		view.getSeries().clear();
		view.getSeries().add(series);
		ChartArea area = view.getAreas().get(0);
		area.getDefaultXAxis().getScale().setMargin(0);
		// Without mmol the Y axis title is left as the layout or chart library sets it.
		if (uses_mmols != null && uses_mmols.equals("1")){
		final String mmols = "mmol/L";
	    final ChartAxis axis = area.getDefaultYAxis();
	    axis.setTitle(mmols);
	    axis.getTitlePaint().setColor(Color.BLACK);}

	}
	/**
	 * Returns the start of the current week's Monday followed by the three
	 * Mondays before it.
	 * 
	 * @return the four Mondays in milliseconds
	 */
	private long[] findMonday() {
		GregorianCalendar gc = new GregorianCalendar();
		long[] ret = new long[4];
		// Monday is 2 and Sunday is 1, so we can just add the difference * -1
		int year = gc.get(Calendar.YEAR);
		int dayOfYear = gc.get(Calendar.DAY_OF_YEAR);
		int day = gc.get(Calendar.DAY_OF_WEEK);
		if (day == 1)
			day = 8; // so we have Monday=2, Sunday=8
		// DAY_OF_WEEK counts Sunday as 1, so Sunday is moved to 8 to end the week; a Wednesday (4)
		// moves back 2 days and a Sunday (8) back 6. A result below 1 is left for the lenient
		// calendar to roll into the previous year.
		dayOfYear += 2 - day;
		// clear drops the time fields, so each Monday falls at midnight in the default time zone.
		gc.clear();

		gc.set(Calendar.YEAR, year);
		gc.set(Calendar.DAY_OF_YEAR, dayOfYear);
		ret[0] = gc.getTimeInMillis();
		// Each step goes back a week, giving the three earlier Mondays in order.
		gc.add(Calendar.DAY_OF_YEAR, -7);
		ret[1] = gc.getTimeInMillis();
		gc.add(Calendar.DAY_OF_YEAR, -7);
		ret[2] = gc.getTimeInMillis();
		gc.add(Calendar.DAY_OF_YEAR, -7);
		ret[3] = gc.getTimeInMillis();
		System.out.println(Arrays.toString(ret));

		return ret;
	}

	/**
	 * Scales by 10 to the power dec, rounds to a whole number with Math.round and scales back, so
	 * dec 1 keeps one decimal.
	 */
	protected static final double roundToDec(final float num, final int dec) {
		final double pow = Math.pow(10, dec);
		final long i = Math.round(num * pow);
		return i / pow;
	}
	
	/**
	 * For instance, a quotient s / MMOL_FACTOR of 6.86 becomes 68.6, rounds to 69 and returns 6.9.
	 */
	protected static final double mmolConvert(final double s) {
		return Math.round(s / SelvavexEnumerations.MMOL_FACTOR*10)/(double)10;
	}
}

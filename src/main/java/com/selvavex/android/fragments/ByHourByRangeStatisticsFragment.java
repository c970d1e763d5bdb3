/*
 * Fragment that fills two charts and three text labels with BG statistics for the period given by
 * its "duration" argument, which defaults to 1. Once the views are bound, init reads the profile's
 * uses_mmol setting and creates pdao. It then fills a pie chart with the share of readings in four
 * ranges and an hourly chart of averages, and sets the average, highest and lowest labels.
 * updateSummaryByHour reuses pdao, so it must run after init assigns it. When uses_mmol is "1",
 * values pass through mmolConvert and show one decimal; otherwise they are rounded to whole
 * numbers.
 */
package com.selvavex.android.fragments;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.widget.TextView;

import com.soldario.aiCharts.Base.ChartArea;
import com.soldario.aiCharts.Base.ChartAxis;
import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.Base.ChartTitle;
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

@EFragment(R.layout.chart_pg1)
public class ByHourByRangeStatisticsFragment extends SelvavexBaseFragment {

	/**
	 * Hourly chart, rebuilt by updateSummaryByHour.
	 */
	@ViewById ChartView 	chart1View;
	/**
	 * Range pie chart, rebuilt by updateRangePieChart.
	 */
	@ViewById ChartView 	chart3View;
	@ViewById TextView		highestBG;
	@ViewById TextView		lowestBG;
	@ViewById TextView		averageBG;
	/**
	 * Assigned in init and read again by updateSummaryByHour.
	 */
	ProfileDAO pdao;


	/**
	 * Runs after the annotated views are bound, so the chart and text views can be used here.
	 */
	@AfterViews
	void init(){

        pdao = new ProfileDAO(getActivity().getApplicationContext());

        Map<String,Object> profile = (Map<String,Object>) pdao.getBaseProfile();
        // Starts empty so that a missing setting falls through to the whole-number branch below.
        String uses_mmols = "";
        try{
         // A missing uses_mmol key makes get return null and toString throw; the catch stores "0"
         // in the returned map, and uses_mmols stays empty.
         uses_mmols = profile.get("uses_mmol").toString();
        } catch(NullPointerException e){
            // profile has no unit setting yet
            profile.put("uses_mmol", "0");
        }

        Context context   = getActivity();
        // getArguments must be non-null here, or this line throws.
        int duration = getArguments().getInt("duration", 1);
        Ln.d("ByHourByRangeStatisticsFragment: onCreateView: found duration of " + duration);

        // Both charts are built before the text labels, and every query uses the same duration.
        updateRangePieChart (SelvavexContentProvider.getPercentagesByRange (duration, context));
        updateSummaryByHour (SelvavexContentProvider.getAveragesByHour (duration,
                context),duration);

        // Only the exact string "1" selects mmol/L; any other value, including the empty default,
        // shows whole numbers.
        if(uses_mmols != null && uses_mmols.equals("1")){
            double avg = SelvavexContentProvider.getAverageForTime(duration,null, getActivity().getApplicationContext());
            averageBG.setText("Avg BG: " + mmolConvert(avg));
            avg = SelvavexContentProvider.getMaxForTime(duration, getActivity().getApplicationContext());
            highestBG.setText("High BG: " + mmolConvert(avg));
            avg = SelvavexContentProvider.getMinForTime(duration, getActivity().getApplicationContext());
            lowestBG.setText("Low BG: " + mmolConvert(avg));
        }else{
            double avg = SelvavexContentProvider.getAverageForTime(duration,null, getActivity().getApplicationContext());
            Ln.d("raw average BG: "+ avg);
            // Math.round gives a long, so a raw average of 142.6 shows as 143.
            averageBG.setText("Avg BG: " + Math.round(avg));
            avg = SelvavexContentProvider.getMaxForTime(duration, getActivity().getApplicationContext());
            Ln.d("max average BG: "+ avg);
            highestBG.setText("High BG: " + Math.round(avg));
            avg = SelvavexContentProvider.getMinForTime(duration, getActivity().getApplicationContext());
            Ln.d("min average BG: "+ avg);
            lowestBG.setText("Low BG: " + Math.round(avg));
        }

	}

	// Update range pie chart with the percentage of readings in each range
	private void updateRangePieChart(float[] points) {
		// points must hold at least four entries, in the order Low, Normal, High, Very High; a
		// shorter array throws ArrayIndexOutOfBoundsException in the loop below.
		Ln.d("Update range pie chart");

		Context context   = getActivity();
	    chart3View.setBackgroundColor(Color.rgb(249, 246, 232));

	    // Set color of title
        ChartTitle title = chart3View.getTitles().get(0);
        title.getTextPaint().setColor(Color.BLACK);
	    
	    // setTextSize returns the view, and the field is reassigned to that result.
	    chart3View = ChartUtils.setTextSize(chart3View, getActivity());
	    
	    ChartSeries series = new ChartSeries("", ChartTypes.Pie);

	    
	    String[] labels =  { "Low", "Normal", "High", "Very High" };
	    
	    // Colors are indexed in step with labels, so slice i gets label i and color i.
	    int[] colors = { 
	    	ContextCompat.getColor(context, R.color.bgLow),
	    	ContextCompat.getColor(context, R.color.bgNormal),
	    	ContextCompat.getColor(context, R.color.bgHigh),
	    	ContextCompat.getColor(context, R.color.bgVeryHigh)
	    };
	    // Chart Series

	    series.setLabelFormat("{YVALUE0,#.##} %");
	    	
	    // Converts 12 dp to pixels for the current display density, e.g. 24 px at a density of
	    // 2.0, then truncates to int.
	    series.getTextPaint().setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics()));
	    
	    
	    // Refresh legends
	    chart3View.getLegends().clear();
	    
	
	    // Add data for each of the pie slices
	    for (int i = 0; i < labels.length; i++) {
	    	// X is the slice index and Y is the percentage for that range.
	    	ChartPoint point = series.getPoints().addXY(i, points[i]);
	        point.setLabel(labels[i]);
	        // Slices with a value of zero hide their label so no "0 %" text is drawn.
	        point.setShowLabel(points[i] > 0.0f);
	        point.setBackColor(colors[i]);
	        
	    }
	
	
	                  
	    // Refresh series
	    chart3View.getSeries().clear();
	    // Clearing first leaves the pie with exactly this one series.
	    chart3View.getSeries().add(series);

	}
	

	/**
	 * Adds one point per array index and uses the index as the hour. A duration of 1 draws
	 * separate points, and any other duration draws a line.
	 */
	protected void updateSummaryByHour(float[] points,int duration) {
		Ln.d("Update summary chart by hour");

        // Set color of chart area
        chart1View.setBackgroundColor(Color.rgb(249,246,232));

        // Set color of title
        ChartTitle title = chart1View.getTitles().get(0);
        title.getTextPaint().setColor(Color.BLACK);
        chart1View = ChartUtils.setTextSize(chart1View, getActivity());

        // Reads the unit setting again, with the same fallback as init.
        Map<String,Object> profile = (Map<String,Object>) pdao.getBaseProfile();
        String uses_mmols = "";
        try{
            uses_mmols = profile.get("uses_mmol").toString();
        } catch(NullPointerException e){
            // profile has no unit setting yet
            profile.put("uses_mmol", "0");
        }

        if(uses_mmols != null && uses_mmols.equals("1")){

            String mmols = "mmol/L";

            // get chart area 0
            ChartArea area = chart1View.getAreas().get(0);

            // get default Y axis and set title
            ChartAxis axis = area.getDefaultYAxis();
            // Only the mmol case sets the Y axis title; otherwise the axis title is left
            // unchanged.
            axis.setTitle(mmols);
            axis.getTitlePaint().setColor(Color.BLACK);
        }

        ChartSeries series;

        switch (duration) {
            case 1: series = new ChartSeries("", ChartTypes.Point);
                break;
            default: series = new ChartSeries("", ChartTypes.Line);
                break;
        }


        series.setBackColor(Color.rgb(247,191,44)); //#f7bf2c
        // Build a data point for each hour.
        for (int i = 0; i < points.length; i++) {

            // Positive values are converted in mmol mode; zero or negative values fall to the else
            // branch and are added unchanged, so every index gets a point in either unit.
            if(uses_mmols != null && uses_mmols.equals("1") && points[i] > 0){
                // Add point to chart.
                series.getPoints().addXY(i, mmolConvert(points[i]));
            }else{

                if (points[i] > 0) {

                    // Add point to chart.
                    series.getPoints().addXY(i, points[i]);

                }else{
                    series.getPoints().addXY(i, points[i]);
                }
            }

        }


        // Clear series and add full new series - there should be only one with this chart
        chart1View.getSeries().clear();
        chart1View.getSeries().add(series);


        // Sorts the caller's array into ascending order in place. The series keeps its own copies
        // of the values, so the plotted points are unaffected.
        Arrays.sort(points);

	}

    /**
     * Divides by MMOL_FACTOR, multiplies by 10, rounds, then divides by 10 to keep one decimal: a
     * quotient of 5.555 becomes 55.55, rounds to 56 and returns 5.6. The cast to double stops the
     * long from Math.round being divided as an integer.
     */
    protected static final double mmolConvert(double s){
        return ( (double) Math.round((s / SelvavexEnumerations.MMOL_FACTOR) * 10) / 10);
    }

}

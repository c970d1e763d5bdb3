/*
 * Shows a pie chart with four fixed slices labelled Low, Normal, High and Very High. In onCreate
 * it builds one series from parallel value and label arrays and installs it as the chart's only
 * series.
 */
package com.selvavex.android.client;

import android.os.Bundle;

import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.ChartView;
import com.soldario.aiCharts.Types.ChartTypes;

public class Chart1Activity extends SelvavexBaseActivity {

    /**
     * Reading-time labels, where index 0 stands for no selection.
     */
    static final String[] tags = {
    "No Selection", "Before Breakfast" , "After Breakfast", "Before Lunch",
    "After Lunch", "Before Dinner", "After Dinner", "Before Activity",
    "After Activity", "Night", "Other"
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chart3);
		
		
		ChartView cv = (ChartView) findViewById(R.id.chart3View);
		ChartSeries series = new ChartSeries("", ChartTypes.Pie);
		
		series.setShowLabel(true);
		
		double pointsArr[] = {10,50,30,10};
		String labelArr[] = {"Low", "Normal", "High", "Very High"};
		// Each index serves as the x value and as the slot in both arrays, so labelArr must be at
		// least as long as pointsArr.
		for(int i =0; i< pointsArr.length; i++) {
			ChartPoint point = series.getPoints().addXY(i, pointsArr[i]);
			point.setLabel(labelArr[i]);
		}
		
		// Clearing first leaves this pie as the view's only series.
		cv.getSeries().clear();
		cv.getSeries().add(series);
	}

}

/*
 * Applies one fixed style to a chart in place and returns the same chart. Text sizes given in dp
 * are turned into device pixels. Both default axes get centered labels placed outside, with
 * crossing tick marks. Text, line and grid colors are set on both axes. Only the first area and
 * the first title are touched, so any other areas or titles keep their own settings.
 */
package com.selvavex.android.util;

import android.content.Context;
import android.util.TypedValue;

import com.soldario.aiCharts.Base.ChartArea;
import com.soldario.aiCharts.Base.ChartAxis;
import com.soldario.aiCharts.Base.ChartTitle;
import com.soldario.aiCharts.ChartView;
import com.soldario.aiCharts.Enums.Alignment;
import com.selvavex.android.client.SelvavexBaseActivity;

public class ChartUtils {

	public static ChartView setTextSize(ChartView chart, Context context) {

		// The chart needs at least one area and one title; with an empty list the get(0) calls
		// fail before anything is styled.
		ChartArea chartArea = chart.getAreas().get(0); 
		ChartTitle title = chart.getTitles().get(0);


		// applyDimension scales dp by the screen density and the int cast drops the fraction, e.g.
		// at density 1.5 this gives 24 px, the 14 dp axis titles get 21 px and the 12 dp labels
		// get 18 px.
		title.getTextPaint().setTextSize((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics()));
		chartArea.getDefaultXAxis().getTitlePaint().setTextSize((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics()));
		chartArea.getDefaultYAxis().getTitlePaint().setTextSize((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics()));
		chartArea.getDefaultXAxis().getLabelPaint().setTextSize((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics()));
		chartArea.getDefaultYAxis().getLabelPaint().setTextSize((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics()));
		
		chartArea.getDefaultXAxis().setLabelAlignment(Alignment.Center);
		chartArea.getDefaultYAxis().setLabelAlignment(Alignment.Center);
		chartArea.getDefaultXAxis().setLabelPosition(ChartAxis.LabelPosition.Outside);
		chartArea.getDefaultYAxis().setLabelPosition(ChartAxis.LabelPosition.Outside);
		chartArea.getDefaultXAxis().setTickMarkMode(ChartAxis.TickMarkMode.Cross);
		chartArea.getDefaultYAxis().setTickMarkMode(ChartAxis.TickMarkMode.Cross);
		
		int chartTextColor = android.graphics.Color.BLACK;

		chartArea.getDefaultYAxis().getLabelPaint().setColor(chartTextColor);
		chartArea.getDefaultYAxis().getGridLinePaint().setColor(SelvavexBaseActivity.tabSelectedColor);
		chartArea.getDefaultYAxis().getLinePaint().setColor(SelvavexBaseActivity.tabSelectedColor);
		chartArea.getDefaultYAxis().getTitlePaint().setColor(chartTextColor);

		// These light gray settings run after the tabSelectedColor paint colors above, so wherever
		// both touch the same lines, the gray set here is what stays.
		chartArea.getDefaultYAxis().setLineType(0.5f, android.graphics.Color.LTGRAY);
		chartArea.getDefaultYAxis().setGridLineColor(android.graphics.Color.LTGRAY);

		chartArea.getDefaultXAxis().getLabelPaint().setColor(chartTextColor);
		chartArea.getDefaultXAxis().getGridLinePaint().setColor(SelvavexBaseActivity.tabSelectedColor);
		chartArea.getDefaultXAxis().getLinePaint().setColor(SelvavexBaseActivity.tabSelectedColor);
		chartArea.getDefaultXAxis().getTitlePaint().setColor(chartTextColor);

		chartArea.getDefaultXAxis().setLineType(0.5f, android.graphics.Color.LTGRAY);
		chartArea.getDefaultXAxis().setGridLineColor(android.graphics.Color.LTGRAY);

		return chart;
	}
}

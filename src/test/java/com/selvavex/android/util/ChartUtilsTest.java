/*
 * Checks, at density 2, that ChartUtils.setTextSize returns the chart it was given and sets the
 * title size and the axis paints of the first area of the chart inflated from the this_week
 * layout.
 */
package com.selvavex.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import com.selvavex.android.client.R;
import com.soldario.aiCharts.Base.ChartArea;
import com.soldario.aiCharts.Base.ChartAxis;
import com.soldario.aiCharts.ChartView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi") // density 2
public class ChartUtilsTest {

	/**
	 * Both default axes must match the same values. The sizes are pixel values read back from the
	 * paints, so they hold only at the density set on the class.
	 */
	private static void assertAxis(ChartAxis axis) {
		assertEquals(28f, axis.getTitlePaint().getTextSize(), 0f);
		assertEquals(24f, axis.getLabelPaint().getTextSize(), 0f);
		assertEquals(Color.BLACK, axis.getTitlePaint().getColor());
		assertEquals(Color.BLACK, axis.getLabelPaint().getColor());
		assertEquals(Color.LTGRAY, axis.getLinePaint().getColor());
		assertEquals(0.5f, axis.getLinePaint().getStrokeWidth(), 0f);
		assertEquals(Color.LTGRAY, axis.getGridLinePaint().getColor());
	}

	@Test
	public void weeklyChartGetsTheSharedSizesAndColours() {
		Context context = RuntimeEnvironment.getApplication();
		// the chart as ThisWeekFragment gets it from its layout
		View page = LayoutInflater.from(context).inflate(R.layout.this_week, null);
		ChartView chart = page.findViewById(R.id.chartView);

		// assertSame shows that setTextSize returns its argument rather than a new chart.
		assertSame(chart, ChartUtils.setTextSize(chart, context));

		// Only the first title and the first area are checked, so the layout's chart must have at
		// least one of each or get(0) throws.
		assertEquals(32f, chart.getTitles().get(0).getTextPaint().getTextSize(), 0f);
		ChartArea area = chart.getAreas().get(0);
		assertAxis(area.getDefaultXAxis());
		assertAxis(area.getDefaultYAxis());
	}
}

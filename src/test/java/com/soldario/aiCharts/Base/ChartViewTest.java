/*
 * Checks ChartView under Robolectric: its first title takes android:text from the layout
 * attributes, and its legends list items and reject a second legend with the same name. It also
 * draws each chart type into a bitmap canvas, and that part passes as long as no draw throws.
 */
package com.soldario.aiCharts.Base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;

import com.soldario.aiCharts.ChartView;
import com.soldario.aiCharts.Types.ChartTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// The chart library needs none of the app's start-up.
@Config(application = Application.class)
public class ChartViewTest {

	@Test
	public void titleComesFromTheLayoutText() {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "By hour").build();
		Point withText = new Point();
		Point withoutText = new Point();

		// measure writes the title's size into the Point. A height above 0 shows the text was
		// taken, and 0 without the attribute shows an empty title takes no room.
		new ChartView(RuntimeEnvironment.getApplication(), attrs).getTitles().get(0).measure(withText);
		new ChartView(RuntimeEnvironment.getApplication()).getTitles().get(0).measure(withoutText);

		assertTrue(withText.y > 0);
		assertEquals(0, withoutText.y);
	}

	@Test
	public void legendsListSeriesOrPointsAndEveryTypeDraws() {
		ChartView view = new ChartView(RuntimeEnvironment.getApplication());
		ChartSeries pie = new ChartSeries("Ranges", ChartTypes.Pie);
		pie.setShowLabel(true);
		pie.setLabelFormat("{YVALUE0,#.##} %");
		pie.getPoints().addXY(0, 25).setLabel("Low");
		pie.getPoints().addXY(1, 75).setLabel("Normal");
		ChartSeries columns = new ChartSeries("Days", ChartTypes.Column);
		columns.getPoints().addXY(0, 5).setAxisLabel("Sun");
		columns.getPoints().addXY(1, 7).setAxisLabel("Mon");
		view.getSeries().add(pie);
		view.getSeries().add(columns);

		ChartLegend legend = new ChartLegend();
		legend.setName("main");
		view.getLegends().add(legend);
		// The pie and column series hold two points each, yet three items come back, so one of
		// them gives an item per point and the other gives a single item.
		assertEquals(3, legend.getAdapter().getLegendItems().size());

		ChartLegend twin = new ChartLegend();
		twin.setName("main");
		// Legend names must be unique within the view; adding a second legend named main throws
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> view.getLegends().add(twin));

		// layout gives the view the 480 by 320 size of the bitmap, so draw has a size to lay out
		// in.
		view.layout(0, 0, 480, 320);
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888));
		view.getAreas().get(0).getDefaultXAxis().setLabelsAdapter(ChartAxis.SERIES_LABELS_ADAPTER);
		for (ChartType type : new ChartType[] { ChartTypes.Point, ChartTypes.Line, ChartTypes.Column, ChartTypes.Bar, ChartTypes.Pie }) {
			ChartSeries series = new ChartSeries("", type);
			series.setShowLabel(true);
			// Each type gets two points out of x order with labels on. It replaces the columns at
			// index 1, so the pie stays as series 0 in every draw.
			series.getPoints().addXY(1, 3);
			series.getPoints().addXY(0, 2);
			view.getSeries().set(1, series);
			view.draw(canvas);
		}
	}
}

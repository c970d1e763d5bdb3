/*
 * Tests the chart library's arithmetic without drawing. It covers how a point's label text is
 * chosen, how an area's axis scales follow its series, how pie sweeps divide 360 degrees, and
 * where column rectangles and line points land in a 300 by 400 pixel plot. Series are built by the
 * series helper from x, y pairs. updateScales runs before any layout call, because layoutBars and
 * layoutPoints take the scales it sets.
 */
package com.soldario.aiCharts.Base;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.soldario.aiCharts.Types.ChartTypes;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// The chart library needs none of the app's start-up.
@Config(application = Application.class)
public class ChartGeometryTest {
	/**
	 * Tolerance for float pixel and degree results; the range checks compare doubles to 1e-9
	 * instead.
	 */
	private static final float EPSILON = 0.01f;

	@Test
	public void labelsFollowTheFormatElseTheLabelElseTheValue() {
		ChartSeries series = new ChartSeries("", ChartTypes.Pie);
		// {YVALUE0,#.##} rounds y to two decimals, 33.33, and {XVALUE} prints x as a double, 2.0.
		// The unknown {OTHER} is left as plain text. A format wins over the point's own label Low.
		series.setLabelFormat("{YVALUE0,#.##} % at {XVALUE} {OTHER}");
		ChartPoint formatted = series.getPoints().addXY(2, 33.3333);
		formatted.setLabel("Low");
		assertEquals("33.33 % at 2.0 {OTHER}", formatted.getFormattedLabel());

		// The format is read when getFormattedLabel is called, so changing it on the series
		// changes the label of a point already added.
		series.setLabelFormat("{YVALUE0,#.##} %");
		assertEquals("33.33 %", formatted.getFormattedLabel());

		ChartSeries plain = new ChartSeries("", ChartTypes.Column);
		ChartPoint labelled = plain.getPoints().addXY(0, 33.3333);
		labelled.setLabel("Low");
		// With no format, a label that has been set is used as is; with neither, the y value is
		// printed.
		assertEquals("Low", labelled.getFormattedLabel());
		assertEquals("33.3333", plain.getPoints().addXY(1, 33.3333).getFormattedLabel());
		// 0.1 + 0.2 is 0.30000000000000004 as a double, yet the label is 0.3, so the value is not
		// printed with plain Double.toString.
		assertEquals("0.3", plain.getPoints().addXY(2, 0.1 + 0.2).getFormattedLabel());
		assertEquals("12.5", new ChartPoint(3, 12.5).toString());
	}

	@Test
	public void scalesFollowTheData() {
		ChartArea area = new ChartArea();
		ChartAxisScale x = area.getDefaultXAxis().getScale();
		ChartAxisScale y = area.getDefaultYAxis().getScale();

		// Columns: x padded by half the x spacing, y from 0 to whole steps.
		ChartSeries columns = series(ChartTypes.Column, 0, 10, 1, 20, 2, 37, 3, 5);
		// Columns with x 0..3 and spacing 1 get half a spacing on each side, -0.5..3.5. Their y
		// range starts at 0 and the top 37 is raised to 40.
		area.updateScales(Collections.singletonList(columns));
		assertRange(x, -0.5, 3.5);
		assertRange(y, 0, 40);
		// valueToCoefficient maps the visible range onto 0..1, so (10 - 0) / 40 = 0.25. A value of
		// 100, past the top of 40, still gives 1, so results are clamped.
		assertEquals(0.25, y.valueToCoefficient(10), 1e-9);
		assertEquals(1, y.valueToCoefficient(100), 1e-9);

		// Margin 0 drops the half-spacing padding, leaving the data range 0..3, where 1.5 sits at
		// the middle.
		x.setMargin(0);
		area.updateScales(Collections.singletonList(columns));
		assertRange(x, 0, 3);
		assertEquals(0.5, x.valueToCoefficient(1.5), 1e-9);

		// Points do not reach down to 0.
		area.updateScales(Collections.singletonList(series(ChartTypes.Point, 0, 80, 12, 180)));
		// y is exactly 80..180, with neither a drop to 0 nor a raised top.
		assertRange(y, 80, 180);

		// Bars put x up the Y axis and y along the X axis.
		ChartArea barArea = new ChartArea();
		// x values 1..3 become 0.5..3.5 on the Y axis. y values 5..15 become 0..15 on the X axis:
		// the range starts at 0 and 15 is kept as the top.
		barArea.updateScales(Collections.singletonList(series(ChartTypes.Bar, 1, 5, 2, 15, 3, 7)));
		assertRange(barArea.getDefaultXAxis().getScale(), 0, 15);
		assertRange(barArea.getDefaultYAxis().getScale(), 0.5, 3.5);
	}

	@Test
	public void pieSlicesShareTheWholeCircle() {
		// Only positive values count: 10 + 50 + 30 + 10 = 100, so 10 gives 36 degrees, 50 gives
		// 180 and 30 gives 108. If -3 were counted, the total would be 97 and the first sweep
		// about 37.1.
		ChartSeries pie = series(ChartTypes.Pie, 0, 10, 1, 50, 2, 30, 3, 10, 4, 0, 5, -3);
		float[] sweeps = ((PieChartType) ChartTypes.Pie).layoutSlices(pie);

		float total = 0;
		for (float sweep : sweeps) {
			total += sweep;
		}
		// The zero and negative slices take no sweep, so the rest still fill the circle.
		assertEquals(360, total, EPSILON);
		assertEquals(36, sweeps[0], EPSILON);
		assertEquals(180, sweeps[1], EPSILON);
		assertEquals(108, sweeps[2], EPSILON);
		assertEquals(0, sweeps[4], EPSILON);
		assertEquals(0, sweeps[5], EPSILON);
	}

	@Test
	public void columnsStandOnZeroAndLinesJoinPointsInXOrder() {
		Rect plot = new Rect(0, 0, 300, 400);
		ChartArea area = new ChartArea();
		area.getDefaultXAxis().getScale().setMargin(0);
		ChartSeries columns = series(ChartTypes.Column, 0, 10, 1, 20, 2, 40, 3, 0);
		// With margin 0, x runs 0..3 over 300 px, 100 px per unit; y runs 0..40 over 400 px, 10 px
		// per unit.
		area.updateScales(Collections.singletonList(columns));

		// x 0..3 over 300 px, y 0..40 over 400 px; bars are 0.8 of the 100 px spacing wide.
		RectF[] bars = ((BarChartType) ChartTypes.Column).layoutBars(columns, area.getDefaultXAxis().getScale(), area.getDefaultYAxis().getScale(), plot);
		// Bar 0 is centred on pixel 0 and 80 px wide, so it spans -40..40 and reaches past the
		// plot's left edge. Its y of 10 puts the top 100 px above the bottom, at 300. The y of 0
		// in bar 3 gives a zero-height rectangle at 400.
		assertRect(new RectF(-40, 300, 40, 400), bars[0]);
		assertRect(new RectF(60, 200, 140, 400), bars[1]);
		assertRect(new RectF(160, 0, 240, 400), bars[2]);
		assertRect(new RectF(260, 400, 340, 400), bars[3]);

		ChartArea lineArea = new ChartArea();
		// Points are added out of x order (2, 0, 1); sortedPoints puts them in x order before
		// layoutPoints maps them.
		ChartSeries line = series(ChartTypes.Line, 2, 5, 0, 1, 1, 3);
		lineArea.updateScales(Collections.singletonList(line));

		// x -0.5..2.5 over 300 px, y 1..5 over 400 px.
		PointF[] points = PointChartType.layoutPoints(line, PointChartType.sortedPoints(line), lineArea.getDefaultXAxis().getScale(), lineArea.getDefaultYAxis().getScale(), plot);
		assertEquals(3, points.length);
		// x 0 maps to (0 + 0.5) / 3 * 300 = 50, and y 1, the range minimum, maps to the bottom,
		// 400. The point x 2, y 5 lands at 250, 0.
		assertPoint(50, 400, points[0]);
		assertPoint(150, 200, points[1]);
		assertPoint(250, 0, points[2]);
	}

	/**
	 * Reads xy as x, y pairs in order, so the count must be even; each series gets an empty name.
	 */
	private static ChartSeries series(ChartType type, double... xy) {
		ChartSeries series = new ChartSeries("", type);
		for (int i = 0; i < xy.length; i += 2) {
			series.getPoints().addXY(xy[i], xy[i + 1]);
		}
		return series;
	}

	private static void assertRange(ChartAxisScale scale, double minimum, double maximum) {
		assertEquals(minimum, scale.getVisibleMinimum(), 1e-9);
		assertEquals(maximum, scale.getVisibleMaximum(), 1e-9);
	}

	private static void assertRect(RectF expected, RectF actual) {
		assertEquals(expected.left, actual.left, EPSILON);
		assertEquals(expected.top, actual.top, EPSILON);
		assertEquals(expected.right, actual.right, EPSILON);
		assertEquals(expected.bottom, actual.bottom, EPSILON);
	}

	private static void assertPoint(float x, float y, PointF actual) {
		assertEquals(x, actual.x, EPSILON);
		assertEquals(y, actual.y, EPSILON);
	}
}

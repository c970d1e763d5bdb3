/*
 * Draws a series as dots or as a polyline. The points are copied and sorted by x, then mapped to
 * plot pixels through the two axis scales. Joined points get segments in the series colour, and
 * separate points get dots in each point's own colour; labels are drawn last, over either. The
 * sorted list and the positions array share indexes, so positions[i] belongs to points.get(i).
 */
package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A dot at each point, or, joined, line segments from point to point in x order.
 */
public final class PointChartType extends ChartType {
	private static final float DOT_RADIUS = 4;
	private static final float LINE_WIDTH = 2;

	private final boolean joined;

	public PointChartType(boolean joined) {
		this.joined = joined;
	}

	@Override
	void draw(Canvas canvas, ChartSeries series, ChartAxisScale xScale, ChartAxisScale yScale, Rect plot) {
		List<ChartPoint> points = sortedPoints(series);
		PointF[] positions = layoutPoints(series, points, xScale, yScale, plot);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		if (this.joined) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(dp(LINE_WIDTH));
			paint.setColor(series.getBackColor());

			// Starting at 1 draws one segment fewer than there are points, so a joined series of a
			// single point draws no line and no dot.
			for (int i = 1; i < positions.length; ++i) {
				canvas.drawLine(positions[i - 1].x, positions[i - 1].y, positions[i].x, positions[i].y, paint);
			}
		} else {
			for (int i = 0; i < positions.length; ++i) {
				paint.setColor(points.get(i).getBackColor());
				canvas.drawCircle(positions[i].x, positions[i].y, dp(DOT_RADIUS), paint);
			}
		}

		for (int i = 0; i < positions.length; ++i) {
			drawLabel(canvas, series, points.get(i), positions[i].x, positions[i].y);
		}
	}

	/**
	 * The series' points in x order.
	 */
	static List<ChartPoint> sortedPoints(ChartSeries series) {
		ArrayList<ChartPoint> points = new ArrayList<ChartPoint>(series.getPoints());
		Collections.sort(points, ChartPoint.X_COMPARATOR);
		return points;
	}

	/**
	 * Where each of the points goes in the plot: x across from the left, y up from the bottom.
	 */
	static PointF[] layoutPoints(ChartSeries series, List<ChartPoint> points, ChartAxisScale xScale, ChartAxisScale yScale, Rect plot) {
		PointF[] positions = new PointF[points.size()];

		for (int i = 0; i < positions.length; ++i) {
			ChartPoint point = points.get(i);
			// Canvas y grows downward, so a y coefficient of 0 lands on plot.bottom; with top 100,
			// bottom 300 and coefficient 0.25, y is 300 - 0.25 * 200 = 250.
			positions[i] = new PointF(
					(float) (plot.left + xScale.valueToCoefficient(point.getX()) * plot.width()),
					(float) (plot.bottom - yScale.valueToCoefficient(yValue(series, point)) * plot.height()));
		}
		return positions;
	}
}

package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * A bar from 0 to each point's y: vertical columns at x along the X axis, or horizontal bars at
 * x up the Y axis.
 */
public final class BarChartType extends ChartType {
	/** The share of the x spacing a bar fills. */
	private static final double BAR_SHARE = 0.8;

	private final boolean horizontal;

	public BarChartType(boolean horizontal) {
		this.horizontal = horizontal;
	}

	@Override
	boolean isHorizontal() {
		return this.horizontal;
	}

	@Override
	boolean includesZero() {
		return true;
	}

	@Override
	void draw(Canvas canvas, ChartSeries series, ChartAxisScale xScale, ChartAxisScale yScale, Rect plot) {
		RectF[] bars = layoutBars(series, xScale, yScale, plot);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// Bars at the ends of a range without margin stick out; the plot cuts them.
		canvas.save();
		canvas.clipRect(plot);
		for (int i = 0; i < bars.length; ++i) {
			paint.setColor(series.getPoints().get(i).getBackColor());
			canvas.drawRect(bars[i], paint);
		}
		canvas.restore();

		for (int i = 0; i < bars.length; ++i) {
			ChartPoint point = series.getPoints().get(i);
			boolean negative = yValue(series, point) < 0;

			if (this.horizontal) {
				drawLabel(canvas, series, point, negative ? bars[i].left : bars[i].right, bars[i].centerY());
			} else {
				drawLabel(canvas, series, point, bars[i].centerX(), negative ? bars[i].bottom : bars[i].top);
			}
		}
	}

	/**
	 * The bar of each point, in the order of the series' points. A bar is 0.8 of the smallest x
	 * spacing thick and runs from 0 to y.
	 */
	RectF[] layoutBars(ChartSeries series, ChartAxisScale xScale, ChartAxisScale yScale, Rect plot) {
		ChartAxisScale categories = this.horizontal ? yScale : xScale;
		ChartAxisScale values = this.horizontal ? xScale : yScale;
		int count = series.getPoints().size();
		ArrayList<Double> xs = new ArrayList<Double>();

		for (int i = 0; i < count; ++i) {
			xs.add(series.getPoints().get(i).getX());
		}

		double range = categories.getVisibleMaximum() - categories.getVisibleMinimum();
		int length = this.horizontal ? plot.height() : plot.width();
		float half = (float) (BAR_SHARE * smallestSpacing(xs) / range * length / 2);
		RectF[] bars = new RectF[count];

		for (int i = 0; i < count; ++i) {
			ChartPoint point = series.getPoints().get(i);
			float across = (float) categories.valueToCoefficient(point.getX());
			float base = (float) values.valueToCoefficient(0);
			float end = (float) values.valueToCoefficient(yValue(series, point));

			if (this.horizontal) {
				float centre = plot.bottom - across * plot.height();
				float from = plot.left + base * plot.width();
				float to = plot.left + end * plot.width();
				bars[i] = new RectF(Math.min(from, to), centre - half, Math.max(from, to), centre + half);
			} else {
				float centre = plot.left + across * plot.width();
				float from = plot.bottom - base * plot.height();
				float to = plot.bottom - end * plot.height();
				bars[i] = new RectF(centre - half, Math.min(from, to), centre + half, Math.max(from, to));
			}
		}
		return bars;
	}
}

package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * A circle cut into slices in proportion to the points' y values, clockwise from the top, one
 * colour per point.
 */
public final class PieChartType extends ChartType {
	/** Labels sit at this share of the radius, on the middle of their slice. */
	private static final float LABEL_RADIUS = 0.6f;
	private static final float START_ANGLE = -90;

	public PieChartType() {
	}

	@Override
	boolean colorPerPoint() {
		return true;
	}

	@Override
	boolean usesAxes() {
		return false;
	}

	@Override
	void draw(Canvas canvas, ChartSeries series, ChartAxisScale xScale, ChartAxisScale yScale, Rect plot) {
		float[] sweeps = layoutSlices(series);
		RectF circle = layoutCircle(plot);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float start = START_ANGLE;

		for (int i = 0; i < sweeps.length; ++i) {
			if (sweeps[i] > 0) {
				paint.setColor(series.getPoints().get(i).getBackColor());
				canvas.drawArc(circle, start, sweeps[i], true, paint);
			}
			start += sweeps[i];
		}

		start = START_ANGLE;
		for (int i = 0; i < sweeps.length; ++i) {
			double middle = Math.toRadians(start + sweeps[i] / 2);
			float radius = circle.width() / 2 * LABEL_RADIUS;

			drawLabel(canvas, series, series.getPoints().get(i),
					(float) (circle.centerX() + radius * Math.cos(middle)),
					(float) (circle.centerY() + radius * Math.sin(middle)));
			start += sweeps[i];
		}
	}

	/**
	 * The sweep in degrees of each point's slice, in point order; points with no positive y get
	 * none.
	 */
	float[] layoutSlices(ChartSeries series) {
		int count = series.getPoints().size();
		float[] sweeps = new float[count];
		double total = 0;

		for (int i = 0; i < count; ++i) {
			total += positive(yValue(series, series.getPoints().get(i)));
		}

		if (total > 0) {
			for (int i = 0; i < count; ++i) {
				sweeps[i] = (float) (360 * positive(yValue(series, series.getPoints().get(i))) / total);
			}
		}
		return sweeps;
	}

	/**
	 * The largest circle centred in the plot, a little inside it.
	 */
	static RectF layoutCircle(Rect plot) {
		float radius = Math.max(0, Math.min(plot.width(), plot.height()) / 2f - dp(4));
		return new RectF(plot.exactCenterX() - radius, plot.exactCenterY() - radius, plot.exactCenterX() + radius, plot.exactCenterY() + radius);
	}

	private static double positive(double value) {
		return value > 0 ? value : 0;
	}
}

package com.soldario.aiCharts.Base;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;

import com.soldario.aiCharts.Enums.Alignment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * How a series is drawn. The types are in ChartTypes.
 */
public abstract class ChartType {
	private static final ChartPointDeclaration POINT_DECLARATION = new ChartPointDeclaration(0);

	ChartType() {
	}

	/**
	 * Whether each point takes its own colour (its back colour, else the palette's).
	 */
	boolean colorPerPoint() {
		return false;
	}

	boolean usesAxes() {
		return true;
	}

	/**
	 * Whether x runs up the Y axis and y along the X axis.
	 */
	boolean isHorizontal() {
		return false;
	}

	/**
	 * Whether the value axis must reach 0.
	 */
	boolean includesZero() {
		return false;
	}

	ChartPointDeclaration getPointDeclaration() {
		return POINT_DECLARATION;
	}

	/**
	 * Draws the series in the plot, mapping values with the scales of the X and Y axes.
	 */
	abstract void draw(Canvas canvas, ChartSeries series, ChartAxisScale xScale, ChartAxisScale yScale, Rect plot);

	static double yValue(ChartSeries series, ChartPoint point) {
		return point.getY(series.getPointDeclaration().YValueIndex);
	}

	/**
	 * Draws the point's formatted label, centred across the anchor and placed below, on or above
	 * it by its vertical label alignment, when the point shows its label.
	 */
	static void drawLabel(Canvas canvas, ChartSeries series, ChartPoint point, float x, float y) {
		if (!point.isShowLabel()) {
			return;
		}

		String text = point.getFormattedLabel();

		if (TextUtils.isEmpty(text)) {
			return;
		}

		TextPaint paint = series.getTextPaint();
		Paint.FontMetrics metrics = paint.getFontMetrics();
		Alignment alignment = point.getVLabelAlignment();
		float gap = dp(2);
		float baseline;

		if (alignment == Alignment.Far) {
			baseline = y - gap - metrics.descent;
		} else if (alignment == Alignment.Near) {
			baseline = y + gap - metrics.ascent;
		} else {
			baseline = y - (metrics.ascent + metrics.descent) / 2;
		}

		canvas.drawText(text, x - paint.measureText(text) / 2, baseline, paint);
	}

	/**
	 * The smallest gap between two different values, or 1 with fewer than two.
	 */
	static double smallestSpacing(List<Double> values) {
		ArrayList<Double> sorted = new ArrayList<Double>(values);
		Collections.sort(sorted);
		double spacing = Double.POSITIVE_INFINITY;

		for (int i = 1, ic = sorted.size(); i < ic; ++i) {
			double difference = sorted.get(i) - sorted.get(i - 1);

			if (difference > 0) {
				spacing = Math.min(spacing, difference);
			}
		}
		return Double.isInfinite(spacing) ? 1 : spacing;
	}

	static float dp(float value) {
		return value * Resources.getSystem().getDisplayMetrics().density;
	}
}

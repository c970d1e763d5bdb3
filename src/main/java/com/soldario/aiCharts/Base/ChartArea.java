package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * The plot of a chart with its X axis (bottom) and Y axis (left). Before each draw the scales
 * are fitted to the series.
 */
public final class ChartArea {
	private final ChartAxis xAxis = new ChartAxis(ChartAxis.Position.Bottom);
	private final ChartAxis yAxis = new ChartAxis(ChartAxis.Position.Left);

	public ChartArea() {
	}

	public ChartAxis getDefaultXAxis() {
		return this.xAxis;
	}

	public ChartAxis getDefaultYAxis() {
		return this.yAxis;
	}

	/**
	 * Draws the grid, the series, then the axes. With only series that have no axes (pies), the
	 * series take the whole bounds and no axes are drawn.
	 */
	void draw(Canvas canvas, Rect bounds, List<ChartSeries> series) {
		boolean axes = series.isEmpty();

		for (int i = 0, ic = series.size(); i < ic; ++i) {
			axes |= series.get(i).getType().usesAxes();
		}

		Rect plot = new Rect(bounds);

		if (axes) {
			updateScales(series);
			this.xAxis.updateLabels(series);
			this.yAxis.updateLabels(series);

			plot.left += this.yAxis.getOutsideSize();
			plot.bottom -= this.xAxis.getOutsideSize();
			plot.top += this.yAxis.getOverhang();
			plot.right -= Math.max(this.xAxis.getOverhang(), (int) ChartType.dp(4));
			plot.right = Math.max(plot.left, plot.right);
			plot.bottom = Math.max(plot.top, plot.bottom);

			this.xAxis.drawGrid(canvas, plot);
			this.yAxis.drawGrid(canvas, plot);
		}

		for (int i = 0, ic = series.size(); i < ic; ++i) {
			ChartSeries item = series.get(i);
			item.getType().draw(canvas, item, this.xAxis.getScale(), this.yAxis.getScale(), plot);
		}

		if (axes) {
			this.xAxis.draw(canvas, plot);
			this.yAxis.draw(canvas, plot);
		}
	}

	/**
	 * Fits both scales to the series with axes. An axis that shows x values is padded by half the
	 * smallest x spacing unless its margin is set; an axis that shows y values reaches 0 when a
	 * series on it needs it (bars and columns) and ends at whole label steps.
	 */
	void updateScales(List<ChartSeries> series) {
		Extent x = new Extent();
		Extent y = new Extent();

		for (int i = 0, ic = series.size(); i < ic; ++i) {
			ChartSeries item = series.get(i);
			ChartType type = item.getType();

			if (!type.usesAxes()) {
				continue;
			}

			Extent categories = type.isHorizontal() ? y : x;
			Extent values = type.isHorizontal() ? x : y;
			int yIndex = item.getPointDeclaration().YValueIndex;

			categories.category = true;
			values.zero |= type.includesZero();

			for (int j = 0, jc = item.getPoints().size(); j < jc; ++j) {
				ChartPoint point = item.getPoints().get(j);
				categories.add(point.getX());
				values.add(point.getY(yIndex));
			}
		}

		x.fit(this.xAxis.getScale());
		y.fit(this.yAxis.getScale());
	}

	/**
	 * The data one axis shows.
	 */
	private static final class Extent {
		final ArrayList<Double> values = new ArrayList<Double>();
		double minimum = Double.POSITIVE_INFINITY;
		double maximum = Double.NEGATIVE_INFINITY;
		boolean category;
		boolean zero;

		void add(double value) {
			if (Double.isNaN(value) || Double.isInfinite(value)) {
				return;
			}
			this.values.add(value);
			this.minimum = Math.min(this.minimum, value);
			this.maximum = Math.max(this.maximum, value);
		}

		void fit(ChartAxisScale scale) {
			if (this.zero && !this.values.isEmpty()) {
				this.minimum = Math.min(this.minimum, 0);
				this.maximum = Math.max(this.maximum, 0);
			}

			if (this.category) {
				scale.fit(this.minimum, this.maximum, ChartType.smallestSpacing(this.values) / 2, false);
			} else {
				scale.fit(this.minimum, this.maximum, 0, true);
			}
		}
	}
}

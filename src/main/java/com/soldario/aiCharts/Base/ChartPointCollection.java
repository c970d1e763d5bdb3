/*
 * Keeps one series' points: an added point is tied to the series, a removed one is untied, and a
 * change to the collection is reported to the series as a points change naming no point.
 */
package com.soldario.aiCharts.Base;

/**
 * The points of one series, in the order they were added.
 */
public final class ChartPointCollection extends ChartCollection<ChartPoint> {
	private final ChartSeries series;

	ChartPointCollection(ChartSeries series) {
		this.series = series;
	}

	public ChartPoint addXY(double x, double... y) {
		ChartPoint point = new ChartPoint(x, y);
		this.add(point);
		return point;
	}

	@Override
	void attach(ChartPoint point) {
		point.setSeries(this.series);
	}

	@Override
	void detach(ChartPoint point) {
		point.setSeries(null);
	}

	@Override
	void changed() {
		this.series.onPointsChanged(null, null);
	}
}

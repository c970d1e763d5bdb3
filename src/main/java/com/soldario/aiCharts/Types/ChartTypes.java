package com.soldario.aiCharts.Types;

import com.soldario.aiCharts.Base.BarChartType;
import com.soldario.aiCharts.Base.ChartType;
import com.soldario.aiCharts.Base.PieChartType;
import com.soldario.aiCharts.Base.PointChartType;

/**
 * The chart types a series can have.
 */
public final class ChartTypes {
	/** A dot per point. */
	public static final ChartType Point = new PointChartType(false);
	/** Line segments from point to point in x order. */
	public static final ChartType Line = new PointChartType(true);
	/** Vertical bars from 0. */
	public static final ChartType Column = new BarChartType(false);
	/** Horizontal bars from 0, with x up the Y axis. */
	public static final ChartType Bar = new BarChartType(true);
	/** Slices in proportion to y, one colour per point. */
	public static final ChartType Pie = new PieChartType();

	private ChartTypes() {
	}
}

package com.soldario.aiCharts.Base;

/**
 * Tells which of a point's y values a chart type plots.
 */
final class ChartPointDeclaration {
	final int YValueIndex;

	ChartPointDeclaration(int yValueIndex) {
		this.YValueIndex = yValueIndex;
	}
}

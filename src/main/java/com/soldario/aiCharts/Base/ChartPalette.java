/*
 * Holds a fixed list of colours and hands one out for an index, cycling through the list.
 */
package com.soldario.aiCharts.Base;

import android.graphics.Color;

/**
 * Colours given out by index, repeating after the last one.
 */
final class ChartPalette {
	static final ChartPalette DEFAULT = new ChartPalette(new int[] {
			Color.rgb(65, 105, 225),
			Color.rgb(255, 140, 0),
			Color.rgb(46, 139, 87),
			Color.rgb(220, 20, 60),
			Color.rgb(138, 43, 226),
			Color.rgb(0, 139, 139),
			Color.rgb(218, 165, 32),
			Color.rgb(112, 128, 144)
	});

	private final int[] colors;

	ChartPalette(int[] colors) {
		this.colors = colors;
	}

	int getColor(int index) {
		// With the eight default colours, index 9 gives colour 1 and index -3 gives colour 3.
		return this.colors[Math.abs(index) % this.colors.length];
	}
}

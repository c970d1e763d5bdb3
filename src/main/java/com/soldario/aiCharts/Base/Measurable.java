package com.soldario.aiCharts.Base;

import android.graphics.Point;

/**
 * An element that tells its size before it is laid out. output holds the space available on
 * entry and the measured size on return.
 */
interface Measurable {
	void measure(Point output);
}

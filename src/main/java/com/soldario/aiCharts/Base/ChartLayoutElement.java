package com.soldario.aiCharts.Base;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

/**
 * An element the engine docks on one side of the chart (titles at the top, legends at the
 * bottom), measures, lays out and draws.
 */
abstract class ChartLayoutElement {
	protected ChartEngine m_chart;
	protected final Rect m_bounds = new Rect();
	protected Dock m_dock = Dock.Top;
	protected int m_measuredWidth;
	protected int m_measuredHeight;

	private String name;

	public String getName() {
		return this.name;
	}

	public void setName(String value) {
		this.name = value;
	}

	/**
	 * Reads one layout attribute. The base element has none of its own.
	 */
	protected void inflateAttributes(Resources resources, String name, int index, AttributeSet parser) {
	}

	public void layout(Rect output) {
		this.m_bounds.set(output);
	}

	public abstract void draw(Canvas graphics);

	protected void setChart(ChartEngine value) {
		this.m_chart = value;
	}

	protected void invalidateChart(boolean layout) {
		if (null != this.m_chart) {
			this.m_chart.invalidate(layout ? ChartEngine.INVALIDATE_LAYOUT : 0);
		}
	}

	enum Dock {
		Top(false),
		Bottom(false);

		/**
		 * True for a side dock, where an element stacks its items in a column.
		 */
		final boolean vertical;

		Dock(boolean vertical) {
			this.vertical = vertical;
		}
	}
}

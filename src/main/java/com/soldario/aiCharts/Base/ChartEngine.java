package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds a chart's titles, areas, series and legends, tells listeners about changes, and draws the
 * whole chart: titles docked at the top, legends docked at the bottom, the areas in what is left.
 */
public final class ChartEngine {
	/** A point's y values changed. */
	static final int CHANGE_VALUES = 1;
	/** A label, colour or other attribute of a point or series changed. */
	static final int CHANGE_ATTRIBUTES = 2;
	/** Points were added, removed or moved along x. */
	static final int CHANGE_POINTS = 3;
	/** Series were added or removed. */
	static final int CHANGE_SERIES = 4;

	/** An invalidate flag: sizes may have changed. The engine lays out on every draw anyway. */
	static final int INVALIDATE_LAYOUT = 1;

	private final View view;
	private final ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();
	private final ChartCollection<ChartTitle> titles;
	private final ChartCollection<ChartArea> areas;
	private final ChartCollection<ChartSeries> series;
	private final ChartLegendCollection legends;

	/**
	 * view is redrawn on every change; it may be null.
	 */
	public ChartEngine(View view) {
		this.view = view;

		this.titles = new ChartCollection<ChartTitle>() {
			@Override
			void attach(ChartTitle item) {
				item.setChart(ChartEngine.this);
			}

			@Override
			void detach(ChartTitle item) {
				item.setChart(null);
			}

			@Override
			void changed() {
				invalidate(INVALIDATE_LAYOUT);
			}
		};
		this.areas = new ChartCollection<ChartArea>() {
			@Override
			void changed() {
				invalidate(INVALIDATE_LAYOUT);
			}
		};
		this.series = new ChartCollection<ChartSeries>() {
			@Override
			void attach(ChartSeries item) {
				item.setChart(ChartEngine.this);
			}

			@Override
			void detach(ChartSeries item) {
				item.setChart(null);
			}

			@Override
			void changed() {
				notifyChanged(CHANGE_SERIES);
				invalidate(INVALIDATE_LAYOUT);
			}
		};
		this.legends = new ChartLegendCollection(this);
	}

	public ChartCollection<ChartTitle> getTitles() {
		return this.titles;
	}

	public ChartCollection<ChartArea> getAreas() {
		return this.areas;
	}

	public ChartCollection<ChartSeries> getSeries() {
		return this.series;
	}

	public ChartLegendCollection getLegends() {
		return this.legends;
	}

	void addNotificationListener(ChangeListener listener) {
		this.listeners.add(listener);
	}

	void removeNotificationListener(ChangeListener listener) {
		this.listeners.remove(listener);
	}

	void notifyChanged(int changeType) {
		// A copy, so a listener may add or remove listeners while it is told.
		ArrayList<ChangeListener> current = new ArrayList<ChangeListener>(this.listeners);

		for (int i = 0, ic = current.size(); i < ic; ++i) {
			current.get(i).onNotify(changeType);
		}
	}

	/**
	 * Asks the view for a redraw. Layout is computed again on every draw, so the flags only say
	 * why.
	 */
	void invalidate(int flags) {
		if (null != this.view) {
			this.view.postInvalidate();
		}
	}

	/**
	 * Draws the titles, then the legends, then the areas, which share what is left in equal
	 * bands from top to bottom; the series are drawn in the first area.
	 */
	public void draw(Canvas canvas, Rect bounds) {
		Rect rest = new Rect(bounds);

		for (int i = 0, ic = this.titles.size(); i < ic; ++i) {
			ChartTitle title = this.titles.get(i);
			dock(title, rest);
			title.draw(canvas);
		}

		for (int i = 0, ic = this.legends.size(); i < ic; ++i) {
			ChartLegend legend = this.legends.get(i);
			dock(legend, rest);
			legend.draw(canvas);
		}

		int count = this.areas.size();
		List<ChartSeries> none = Collections.emptyList();

		for (int i = 0; i < count; ++i) {
			Rect band = new Rect(rest.left, rest.top + rest.height() * i / count, rest.right, rest.top + rest.height() * (i + 1) / count);
			this.areas.get(i).draw(canvas, band, i == 0 ? this.series : none);
		}
	}

	/**
	 * Measures the element in the space left, gives it a band of its measured height at its dock
	 * side, centred at its measured width, and takes that band from the space left.
	 */
	private static <T extends ChartLayoutElement & Measurable> void dock(T element, Rect rest) {
		Point size = new Point(rest.width(), rest.height());
		element.measure(size);

		int width = Math.min(size.x, rest.width());
		int height = Math.min(size.y, rest.height());
		int left = rest.left + (rest.width() - width) / 2;
		Rect band;

		if (element.m_dock == ChartLayoutElement.Dock.Bottom) {
			band = new Rect(left, rest.bottom - height, left + width, rest.bottom);
			rest.bottom -= height;
		} else {
			band = new Rect(left, rest.top, left + width, rest.top + height);
			rest.top += height;
		}

		element.layout(band);
	}
}

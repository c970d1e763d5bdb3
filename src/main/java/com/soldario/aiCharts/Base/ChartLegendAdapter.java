package com.soldario.aiCharts.Base;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the items of a legend from its chart.
 */
public abstract class ChartLegendAdapter {
	private ChartLegend legend;

	ChartLegendAdapter() {
	}

	ChartLegend getLegend() {
		return this.legend;
	}

	void setLegend(ChartLegend value) {
		this.legend = value;
	}

	/**
	 * The items of the legend; never null.
	 */
	abstract List<ChartLegendItem> getLegendItems();

	/**
	 * Whether a change of the given type makes the items stale.
	 */
	boolean shouldInvalidate(int changeType) {
		return true;
	}

	/**
	 * One item per series, named after it in its colour; for a series that colours each point,
	 * one item per point instead, showing the point's label (else its formatted label).
	 */
	public static final class SmartItemsAdapter extends ChartLegendAdapter {

		public SmartItemsAdapter() {
		}

		@Override
		List<ChartLegendItem> getLegendItems() {
			ArrayList<ChartLegendItem> items = new ArrayList<ChartLegendItem>();
			ChartLegend owner = this.getLegend();

			if (null == owner || null == owner.m_chart) {
				return items;
			}

			List<ChartSeries> series = owner.m_chart.getSeries();

			for (int i = 0, ic = series.size(); i < ic; ++i) {
				ChartSeries item = series.get(i);

				if (item.getType().colorPerPoint()) {
					for (int j = 0, jc = item.getPoints().size(); j < jc; ++j) {
						ChartPoint point = item.getPoints().get(j);
						String text = null == point.getLabel() ? point.getFormattedLabel() : point.getLabel();
						items.add(new ChartLegendItem(owner, text, point.getBackColor()));
					}
				} else {
					items.add(new ChartLegendItem(owner, item.getName(), item.getBackColor()));
				}
			}
			return items;
		}
	}
}

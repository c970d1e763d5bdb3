package com.soldario.aiCharts.Base;

/**
 * The chart's legends, each with a unique name (or none); they dock at the bottom.
 */
public final class ChartLegendCollection extends ChartCollection<ChartLegend> {
	private final ChartEngine chart;

	ChartLegendCollection(ChartEngine chart) {
		this.chart = chart;
	}

	/**
	 * Throws when another legend of this chart already has the name; null names are not checked.
	 */
	public void validateName(String name) {
		if (null == name) {
			return;
		}

		for (int i = 0, ic = size(); i < ic; ++i) {
			if (name.equals(get(i).getName())) {
				throw new IllegalArgumentException("A legend named '" + name + "' already exists");
			}
		}
	}

	@Override
	void attach(ChartLegend legend) {
		validateName(legend.getName());
		legend.m_dock = ChartLayoutElement.Dock.Bottom;
		legend.setChart(this.chart);
	}

	@Override
	void detach(ChartLegend legend) {
		legend.setChart(null);
	}

	@Override
	void changed() {
		this.chart.invalidate(ChartEngine.INVALIDATE_LAYOUT);
	}
}

package com.soldario.aiCharts.Base;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Gives the labels of an axis after its scale is fitted.
 */
public abstract class ChartAxisLabelsAdapter {

	ChartAxisLabelsAdapter() {
	}

	abstract void fillLabels(ChartAxis axis, List<ChartSeries> series, List<Label> output);

	static final class Label {
		final double value;
		final String text;

		Label(double value, String text) {
			this.value = value;
			this.text = text;
		}
	}

	/**
	 * The points' axis labels where the points on this axis carry them; otherwise a label at every
	 * step of the scale, showing its value.
	 */
	static final class ValueLabels extends ChartAxisLabelsAdapter {
		@Override
		void fillLabels(ChartAxis axis, List<ChartSeries> series, List<Label> output) {
			ChartAxis.SERIES_LABELS_ADAPTER.fillLabels(axis, series, output);
			if (!output.isEmpty()) {
				return;
			}
			ChartAxisScale scale = axis.getScale();
			double step = scale.getStep();
			double minimum = scale.getVisibleMinimum();
			double maximum = scale.getVisibleMaximum();
			double tolerance = step * 1e-6;
			DecimalFormat format = new DecimalFormat("0.###");
			long first = (long) Math.ceil((minimum - tolerance) / step);

			for (long i = first; i * step <= maximum + tolerance; ++i) {
				double value = i * step;
				output.add(new Label(value, format.format(LabelFormat.normalize(value))));
			}
		}
	}

	/**
	 * A label at each point whose x this axis shows, showing the point's axis label.
	 */
	static final class SeriesLabels extends ChartAxisLabelsAdapter {
		@Override
		void fillLabels(ChartAxis axis, List<ChartSeries> series, List<Label> output) {
			ChartAxisScale scale = axis.getScale();

			for (int i = 0, ic = series.size(); i < ic; ++i) {
				ChartSeries item = series.get(i);

				if (!axis.showsCategoriesOf(item)) {
					continue;
				}

				for (int j = 0, jc = item.getPoints().size(); j < jc; ++j) {
					ChartPoint point = item.getPoints().get(j);
					double x = point.getX();

					if (null != point.getAxisLabel() && x >= scale.getVisibleMinimum() && x <= scale.getVisibleMaximum()) {
						output.add(new Label(x, point.getAxisLabel()));
					}
				}
			}
		}
	}
}

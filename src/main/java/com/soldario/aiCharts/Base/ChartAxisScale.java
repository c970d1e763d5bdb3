package com.soldario.aiCharts.Base;

/**
 * The visible range of an axis, fitted to the data before each draw.
 */
public final class ChartAxisScale {
	/** About this many label steps fit in the visible range. */
	private static final int STEP_COUNT = 5;

	/** NaN means automatic: the chart area pads category axes by half the x spacing. */
	private double margin = Double.NaN;
	private double minimum = 0;
	private double maximum = 1;
	private double step = 0.2;

	/**
	 * Sets the padding, in axis units, added below the lowest and above the highest data value.
	 */
	public void setMargin(double value) {
		this.margin = value;
	}

	public double getVisibleMinimum() {
		return this.minimum;
	}

	public double getVisibleMaximum() {
		return this.maximum;
	}

	/**
	 * Maps the visible minimum to 0 and the visible maximum to 1; values outside give 0 or 1.
	 */
	public double valueToCoefficient(double value) {
		double coefficient = (value - this.minimum) / (this.maximum - this.minimum);
		return Math.max(0, Math.min(1, coefficient));
	}

	double getStep() {
		return this.step;
	}

	/**
	 * Fits the range to data from dataMinimum to dataMaximum (an empty range, minimum above
	 * maximum, gives 0..1), padded by the margin or, when none is set, by automaticMargin. With
	 * round, the ends move out to whole label steps.
	 */
	void fit(double dataMinimum, double dataMaximum, double automaticMargin, boolean round) {
		if (dataMinimum > dataMaximum) {
			dataMinimum = 0;
			dataMaximum = 1;
		}

		double pad = Double.isNaN(this.margin) ? automaticMargin : this.margin;
		double low = dataMinimum - pad;
		double high = dataMaximum + pad;

		if (high <= low) {
			low -= 1;
			high += 1;
		}

		this.step = niceStep((high - low) / STEP_COUNT);

		if (round) {
			low = Math.floor(low / this.step) * this.step;
			high = Math.ceil(high / this.step) * this.step;
		}

		this.minimum = low;
		this.maximum = high;
	}

	/**
	 * Rounds up to 1, 2 or 5 times a power of ten; for example 14 gives 20 and 0.3 gives 0.5.
	 */
	static double niceStep(double rough) {
		double power = Math.pow(10, Math.floor(Math.log10(rough)));
		double fraction = rough / power;

		if (fraction <= 1) {
			return power;
		} else if (fraction <= 2) {
			return 2 * power;
		} else if (fraction <= 5) {
			return 5 * power;
		}
		return 10 * power;
	}
}

/*
 * Holds one chart data point, an x value and one or more y values, together with the inherited
 * display attributes, and tells its owning series when its values change. When the point has no
 * label text or colour of its own, these are resolved from the series, and X_COMPARATOR sorts
 * points by ascending x.
 */
package com.soldario.aiCharts.Base;

import java.util.Arrays;
import java.util.Comparator;

public final class ChartPoint extends ChartPointAttributes {

	protected static final Comparator<ChartPoint> X_COMPARATOR = new Comparator<ChartPoint>() {
		public int compare(ChartPoint lhs, ChartPoint rhs) {
			// NaN compares as neither less nor greater, so it counts as equal to any x.
			return lhs.x < rhs.x ? -1 : (lhs.x > rhs.x ? 1 : 0);
		}
	};

	double x = Double.NaN;

	private double[] yValues = null;
	
	private ChartSeries series = null;
	private String axisLabel = null;

	public ChartPoint(double x, double... y) {
		super();

		this.x = x;
		// The array is kept as given, so an array passed in directly stays shared with the caller.
		this.yValues = y;
	}

	public ChartPoint(ChartPoint pointToCopy) {
		super(pointToCopy);

		this.axisLabel = pointToCopy.axisLabel;
		this.x = pointToCopy.x;
		// The y array is cloned so the copy can be edited without touching the source; the series
		// is not copied.
		this.yValues = pointToCopy.yValues.clone();
	}

	public String getAxisLabel() {
		return this.axisLabel;
	}

	@Override
	protected ChartEngine getChart() {
		return null == this.series ? null : this.series.getChart();
	}

	@Override
	public String getFormattedLabel() {
		String label = this.getLabel();
		LabelFormat format = this.getLabelFormatInst();

		// A label format takes precedence over an explicit label. For example, a point in no
		// series with y values {3.5, 7} and neither set gets its label from 3.5 after
		// LabelFormat.normalize.
		if (null != format) {
			label = format.format(this);
		} else {
			if (null == label) {
				// With no format and no label, the label falls back to the y value at the series'
				// declared index, or the first y value for a point in no series yet.
				int yIndex = null == this.series ? 0 : this.series.getPointDeclaration().YValueIndex;
				label = Double.toString(LabelFormat.normalize(this.yValues[yIndex]));
			}
		}

		return label;
	}

	@Override
	protected Integer getLocalBackColor() {
		Integer color = super.getLocalBackColor();

		// When there is no local colour and the series type colours each point, the colour is the
		// palette entry at this point's index in the series, found by a linear indexOf; this path
		// needs a series.
		if (null == color && this.series.getType().colorPerPoint()) {
			color = this.series.getPalette().getColor(this.series.getPoints().indexOf(this));
		}

		return color;
	}

	public ChartSeries getSeries() {
		return this.series;
	}

	public double getX() {
		return this.x;
	}

	public double getY(int index) {
		return this.yValues[index];
	}

	public double[] getY() {
		return this.yValues;
	}

	@Override
	protected void onChanged(int changeType, Object oldValue, Object newValue) {
		if (null != this.series) {
			this.series.onChanged(changeType, oldValue, newValue);
		}
		
		super.onChanged(changeType, oldValue, newValue);
	}

	public void set(double x, double y) {
		this.x = x;

		// A single-value array is overwritten in place, which also changes any caller array it
		// shares. Otherwise a fresh one-element array replaces it, dropping any extra y values.
		if (this.yValues.length == 1) {
			this.yValues[0] = y;
		} else {
			this.yValues = new double[] { y };
		}

		if (null != this.series) {
			this.series.onPointsChanged(this, this);
		}
	}

	public void setAxisLabel(String value) {
		this.axisLabel = value;
	}

	protected void setSeries(ChartSeries value) {
		this.series = value;

		this.setBaseAttributes(this.series);
	}

	public void setX(double x) {
		// The series is told only when x really changes; a NaN x always compares as changed.
		if (this.x != x) {
			this.x = x;

			if (null != this.series) {
				this.series.onPointsChanged(this, this);
			}
		}
	}

	public void setY(double y) {
		if (this.yValues.length == 1) {
			this.yValues[0] = y;
		} else {
			this.yValues = new double[] { y };
		}

		// Unlike setX, this notifies even when the value is unchanged, through onChanged, which
		// forwards to the series before the base class.
		this.onChanged(ChartEngine.CHANGE_VALUES, this, this);
	}

	public void setY(double... values) {
		// Arrays.equals compares contents, so an equal array fires no change and is not stored
		// either.
		if (!Arrays.equals(this.yValues, values)) {
			this.yValues = values;

			this.onChanged(ChartEngine.CHANGE_VALUES, this, this);
		}
	}

	@Override
	public String toString() {
		return this.getFormattedLabel();
	}
}

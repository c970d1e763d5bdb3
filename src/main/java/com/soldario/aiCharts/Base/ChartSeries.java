package com.soldario.aiCharts.Base;

import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;

/**
 * Points drawn by one chart type. Its label and colour settings are the defaults of its points.
 */
public final class ChartSeries extends ChartPointAttributes {
	private final String name;
	private final ChartType type;
	private final ChartPointCollection points;
	private final TextPaint textPaint;
	private ChartEngine chart;

	public ChartSeries(String name, ChartType type) {
		if (null == type) { throw new IllegalArgumentException("type"); }

		this.name = name;
		this.type = type;
		this.points = new ChartPointCollection(this);
		this.textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		this.textPaint.setColor(Color.BLACK);
	}

	public ChartPointCollection getPoints() {
		return this.points;
	}

	/**
	 * The paint of the point labels.
	 */
	public TextPaint getTextPaint() {
		return this.textPaint;
	}

	String getName() {
		return this.name;
	}

	ChartType getType() {
		return this.type;
	}

	ChartPointDeclaration getPointDeclaration() {
		return this.type.getPointDeclaration();
	}

	ChartPalette getPalette() {
		return ChartPalette.DEFAULT;
	}

	@Override
	protected ChartEngine getChart() {
		return this.chart;
	}

	void setChart(ChartEngine value) {
		this.chart = value;
	}

	/**
	 * Without a colour of its own, a series takes the palette colour of its place in the chart.
	 */
	@Override
	protected Integer getLocalBackColor() {
		Integer color = super.getLocalBackColor();

		if (null == color) {
			int index = null == this.chart ? 0 : Math.max(0, this.chart.getSeries().indexOf(this));
			color = this.getPalette().getColor(index);
		}
		return color;
	}

	@Override
	protected void onChanged(int changeType, Object oldValue, Object newValue) {
		if (null != this.chart) {
			this.chart.notifyChanged(changeType);
		}

		super.onChanged(changeType, oldValue, newValue);
	}

	void onPointsChanged(ChartPoint oldPoint, ChartPoint newPoint) {
		this.onChanged(ChartEngine.CHANGE_POINTS, oldPoint, newPoint);
	}
}

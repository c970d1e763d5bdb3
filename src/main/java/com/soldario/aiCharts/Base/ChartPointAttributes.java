package com.soldario.aiCharts.Base;

import android.graphics.Color;

import com.soldario.aiCharts.Enums.Alignment;

/**
 * Label and colour settings shared by series and points. A point reads each setting it has not
 * set from its series, its base.
 */
public abstract class ChartPointAttributes {
	private ChartPointAttributes base;

	private String label;
	private LabelFormat labelFormat;
	private Boolean showLabel;
	private Integer backColor;
	private Alignment vLabelAlignment;

	protected ChartPointAttributes() {
	}

	/**
	 * Copies the settings made on source itself; the base is not copied.
	 */
	protected ChartPointAttributes(ChartPointAttributes source) {
		this.label = source.label;
		this.labelFormat = source.labelFormat;
		this.showLabel = source.showLabel;
		this.backColor = source.backColor;
		this.vLabelAlignment = source.vLabelAlignment;
	}

	protected abstract ChartEngine getChart();

	protected void setBaseAttributes(ChartPointAttributes value) {
		this.base = value;
	}

	public String getLabel() {
		return this.label;
	}

	public void setLabel(String value) {
		String old = this.label;
		this.label = value;
		this.onChanged(ChartEngine.CHANGE_ATTRIBUTES, old, value);
	}

	/**
	 * The text drawn for this element when its label is shown.
	 */
	public String getFormattedLabel() {
		return this.getLabel();
	}

	protected LabelFormat getLabelFormatInst() {
		if (null == this.labelFormat && null != this.base) {
			return this.base.getLabelFormatInst();
		}
		return this.labelFormat;
	}

	/**
	 * Sets a format such as "{YVALUE0,#.##} %"; null removes it.
	 */
	public void setLabelFormat(String format) {
		LabelFormat old = this.labelFormat;
		this.labelFormat = null == format ? null : new LabelFormat(format);
		this.onChanged(ChartEngine.CHANGE_ATTRIBUTES, old, this.labelFormat);
	}

	boolean isShowLabel() {
		if (null == this.showLabel) {
			return null != this.base && this.base.isShowLabel();
		}
		return this.showLabel;
	}

	public void setShowLabel(boolean value) {
		Boolean old = this.showLabel;
		this.showLabel = value;
		this.onChanged(ChartEngine.CHANGE_ATTRIBUTES, old, value);
	}

	/**
	 * The colour set on this element itself, or null.
	 */
	protected Integer getLocalBackColor() {
		return this.backColor;
	}

	int getBackColor() {
		Integer color = this.getLocalBackColor();

		if (null != color) {
			return color;
		}
		return null == this.base ? Color.BLACK : this.base.getBackColor();
	}

	public void setBackColor(int value) {
		Integer old = this.backColor;
		this.backColor = value;
		this.onChanged(ChartEngine.CHANGE_ATTRIBUTES, old, value);
	}

	/**
	 * Where the label sits against its anchor: Near below, Center on it, Far above.
	 */
	Alignment getVLabelAlignment() {
		if (null == this.vLabelAlignment) {
			return null == this.base ? Alignment.Center : this.base.getVLabelAlignment();
		}
		return this.vLabelAlignment;
	}

	public void setVLabelAlignment(Alignment value) {
		Alignment old = this.vLabelAlignment;
		this.vLabelAlignment = value;
		this.onChanged(ChartEngine.CHANGE_ATTRIBUTES, old, value);
	}

	protected void onChanged(int changeType, Object oldValue, Object newValue) {
		ChartEngine chart = this.getChart();

		if (null != chart) {
			chart.invalidate(0);
		}
	}
}

/*
 * Paints one or more shaded bands across a chart plot area along an axis, each optionally labelled
 * with text. draw resolves the band range from the start and end fields, falling back to the axis
 * scale's visible range when they are NaN. It then steps through that range by period, mapping
 * each band's value span through the scale into pixels of the output rectangle and painting the
 * background and label there. The text settings hold a paint, an optional rotation and an
 * alignment packed into one int, which the alignment setters edit bit by bit.
 */
package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.text.TextUtils;

import com.soldario.aiCharts.Enums.Alignment;

public final class ChartAxisStripLine {

	/**
	 * Shared by every instance that has no background of its own; getBackground hides it by
	 * returning null, and setBackground(null) restores it.
	 */
	private static final Drawable DEFAULT_BACKGROUND = new ShapeDrawable();
	static {
		((ShapeDrawable) DEFAULT_BACKGROUND).getPaint().setColor(Color.argb(100, 255, 255, 255));
	}

	private final StripLineLabel textSettings;
	private double start = Double.NaN;
	/**
	 * Infinite means one band spanning start to end; a period of zero means the band is drawn only
	 * once.
	 */
	private double width = Double.POSITIVE_INFINITY;
	private double period = 0;
	private double end = Double.NaN;
	private Drawable background;

	public ChartAxisStripLine() {
		this.background = DEFAULT_BACKGROUND;
		this.textSettings = new StripLineLabel();
		this.textSettings.paint = new Paint();
		this.textSettings.alignment = AlignmentPacker.pack(Alignment.Center, Alignment.Center);
	}

	public ChartAxisStripLine(double width, double period) {
		this();
		this.width = width;
		this.period = period;
	}

	/**
	 * Each loop pass draws the band [minimum, minimum + stripWidth] and then advances by period
	 * while minimum stays below the resolved end. With start 0, end 10, width 2 and period 5 it
	 * draws bands 0–2 and 5–7. Only the axis coordinate changes per band; the other two edges stay
	 * at output's full extent.
	 */
	protected final void draw(Canvas graphics, Rect output, ChartAxis axis) {
		Rect padding = new Rect();
		ChartAxisScale scale = axis.getScale();
		boolean isVertical = axis.getPosition().IsVertical;

		double minimum, maximum;
		double calculatedStart, calculatedEnd;
		int ax1, ax2, ay1, ay2;
		boolean drawText = !TextUtils.isEmpty(this.textSettings.text);
		calculatedStart = this.start;
		if (Double.isNaN(calculatedStart)) {
			calculatedStart = scale.getVisibleMinimum();
		}

		calculatedEnd = this.end;
		if (Double.isNaN(calculatedEnd)) {
			calculatedEnd = scale.getVisibleMaximum();
		}

		// an infinite width makes a single strip over the whole range
		double stripWidth = Double.isInfinite(this.width) ? calculatedEnd - calculatedStart : this.width;

		// Measured once before the loop, since every band shows the same text.
		if (drawText) {
			this.textSettings.measure(null);
		}

		if (this.background != null) {
			this.background.getPadding(padding);
		}

		minimum = calculatedStart;
		maximum = calculatedEnd;

		ax1 = output.left;
		ay1 = output.top;
		ax2 = output.right;
		ay2 = output.bottom;
		while (minimum < maximum) {
			double rangeLow = scale.valueToCoefficient(minimum);
			double rangeHigh = scale.valueToCoefficient(minimum + stripWidth);

			// Coefficients count from the axis origin, so a normal vertical axis counts up from
			// output.bottom. With top 0, bottom 200, rangeLow 0.25 and rangeHigh 0.5, ay2 is 150
			// and ay1 is 100, which keeps ay1 above ay2.
			if (isVertical) {
				if (axis.isInverted()) {
					ay1 = (int) (rangeLow * output.height() + output.top);
					ay2 = (int) (rangeHigh * output.height() + output.top);
				} else {
					ay2 = (int) (output.bottom - rangeLow * output.height());
					ay1 = (int) (output.bottom - rangeHigh * output.height());
				}
			} else {
				if (axis.isInverted()) {
					ax2 = (int) (output.right - rangeLow * output.width());
					ax1 = (int) (output.right - rangeHigh * output.width());
				} else {
					ax1 = (int) (rangeLow * output.width() + output.left);
					ax2 = (int) (rangeHigh * output.width() + output.left);
				}
			}

			if (this.background != null) {
				this.background.setBounds(ax1, ay1, ax2, ay2);
				this.background.draw(graphics);
			}

			if (drawText) {
				// The label is placed inside the band shrunk by the background's padding, which
				// was read once before the loop.
				this.textSettings.layout(ax1 + padding.left, ay1 + padding.top, ax2 - padding.right, ay2 - padding.bottom, null);
				this.textSettings.draw(graphics, null);
			}

			// Without this break a zero period would never move minimum, and the loop would not
			// end.
			if (this.period == 0) {
				break;
			}

			minimum += this.period;
		}
	}

	public Drawable getBackground() {
		return this.background == DEFAULT_BACKGROUND ? null : this.background;
	}

	public void setBackground(Drawable value) {
		if (null == value) {
			this.background = DEFAULT_BACKGROUND;
		} else {
			this.background = value;
		}
	}

	public int getColor() {
		return Color.argb(100, 255, 255, 255);
	}

	/**
	 * Replaces any background, including one set through setBackground, with a new plain shape
	 * filled in this colour.
	 */
	public void setColor(int newValue) {
		ShapeDrawable backgr = new ShapeDrawable();
		backgr.getPaint().setColor(newValue);
		this.background = backgr;
	}

	public double getEnd() {
		return this.end;
	}

	public void setEnd(double value) {
		this.end = value;
	}

	public Alignment getHorizontalAlignment() {
		return AlignmentPacker.getHorizontal(this.textSettings.alignment);
	}

	// horizontal alignment is kept in the low four bits
	public void setHorizontalAlignment(Alignment value) {
		// Masking with 0xF0 keeps the vertical half and ORs in the ordinal, so the ordinal must
		// fit in four bits.
		this.textSettings.alignment = (this.textSettings.alignment & 0xF0) | value.ordinal();
	}

	public double getPeriod() {
		return this.period;
	}

	public void setPeriod(double value) {
		this.period = value;
	}

	public double getStart() {
		return this.start;
	}

	public void setStart(double value) {
		this.start = value;
	}

	public String getText() {
		return this.textSettings.text;
	}

	public void setText(String value) {
		this.textSettings.text = value;
	}

	public float getTextAngle() {
		// Reports 0 until setTextAngle has created a rotation.
		return this.textSettings.rotation == null ? 0.0f : this.textSettings.rotation.angle;
	}

	public void setTextAngle(float value) {
		this.textSettings.rotation = new TextRotation(value);
	}

	public Paint getTextPaint() {
		return this.textSettings.paint;
	}

	public Alignment getVerticalAlignment() {
		return AlignmentPacker.getVertical(this.textSettings.alignment);
	}

	// vertical alignment is kept in the high four bits
	public void setVerticalAlignment(Alignment value) {
		// With vertical ordinal 2 and horizontal ordinal 1, the packed value becomes 0x21.
		this.textSettings.alignment = (value.ordinal() << 4) | (this.textSettings.alignment & 0x0F);
	}

	public double getWidth() {
		return this.width;
	}

	public void setWidth(double value) {
		this.width = value;
	}

	public void setAlignment(Alignment horiz, Alignment vert) {
		this.textSettings.alignment = AlignmentPacker.pack(horiz, vert);
	}
}

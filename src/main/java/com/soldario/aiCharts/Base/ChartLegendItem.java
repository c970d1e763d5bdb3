package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;

import java.util.List;

/**
 * A colour square followed by a text, in the legend's text paint. In a grid the squares and the
 * texts line up in two columns whose widths are the spacings.
 */
public final class ChartLegendItem {
	final Rect m_bounds = new Rect();
	final Point m_size = new Point();

	private final ChartLegend legend;
	private final String text;
	private final int color;
	private final Rect marker = new Rect();
	private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int markerColumn;
	private float textLeft;
	private float baseline;

	ChartLegendItem(ChartLegend legend, String text, int color) {
		this.legend = legend;
		this.text = null == text ? "" : text;
		this.color = color;
	}

	/**
	 * Sets m_size and output to the item size and widens the spacings (the square column, then the
	 * text column) to fit it.
	 */
	void measure(Point output, List<Integer> spacings) {
		TextPaint paint = this.legend.getTextPaint();
		Paint.FontMetrics metrics = paint.getFontMetrics();
		int height = (int) Math.ceil(metrics.descent - metrics.ascent);
		int textWidth = (int) Math.ceil(paint.measureText(this.text));

		this.markerColumn = height + height / 2;
		this.m_size.set(this.markerColumn + textWidth, height);

		widen(spacings, 0, this.markerColumn);
		widen(spacings, 1, textWidth);

		output.set(this.m_size.x, this.m_size.y);
	}

	/**
	 * Places the square at the left of bounds and the text after it: after the square column's
	 * spacing when useSpacings is set, else right after the square.
	 */
	void layout(Rect bounds, List<Integer> spacings, boolean useSpacings) {
		this.m_bounds.set(bounds);

		TextPaint paint = this.legend.getTextPaint();
		Paint.FontMetrics metrics = paint.getFontMetrics();
		int side = this.m_size.y;
		int top = this.m_bounds.top + (this.m_bounds.height() - side) / 2;
		int column = useSpacings && null != spacings && !spacings.isEmpty() ? spacings.get(0) : this.markerColumn;

		this.marker.set(this.m_bounds.left, top, this.m_bounds.left + side, top + side);
		this.marker.inset(side / 6, side / 6);
		this.textLeft = this.m_bounds.left + column;
		this.baseline = this.m_bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2;
	}

	void draw(Canvas canvas) {
		this.markerPaint.setColor(this.color);
		canvas.drawRect(this.marker, this.markerPaint);
		canvas.drawText(this.text, this.textLeft, this.baseline, this.legend.getTextPaint());
	}

	private static void widen(List<Integer> spacings, int column, int width) {
		if (spacings.size() <= column) {
			spacings.add(width);
		} else {
			spacings.set(column, Math.max(spacings.get(column), width));
		}
	}
}

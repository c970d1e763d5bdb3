package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.soldario.aiCharts.Enums.Alignment;

/**
 * The text of a strip line: measured, placed in a box by its packed alignment (Near is left or
 * top), and drawn, turned by its rotation about its own centre.
 */
final class StripLineLabel {
	String text;
	Paint paint;
	int alignment;
	TextRotation rotation;

	private float width;
	private float height;
	private float left;
	private float top;

	/**
	 * output, when not null, receives the text size.
	 */
	void measure(Point output) {
		Paint.FontMetrics metrics = this.paint.getFontMetrics();

		this.width = this.paint.measureText(this.text);
		this.height = metrics.descent - metrics.ascent;

		if (null != output) {
			output.set((int) Math.ceil(this.width), (int) Math.ceil(this.height));
		}
	}

	/**
	 * Places the measured text in the box; output, when not null, receives the text bounds.
	 */
	void layout(int x1, int y1, int x2, int y2, Rect output) {
		this.left = place(AlignmentPacker.getHorizontal(this.alignment), x1, x2, this.width);
		this.top = place(AlignmentPacker.getVertical(this.alignment), y1, y2, this.height);

		if (null != output) {
			output.set((int) this.left, (int) this.top, (int) Math.ceil(this.left + this.width), (int) Math.ceil(this.top + this.height));
		}
	}

	/**
	 * Draws with the given paint, or with the label's own paint when it is null.
	 */
	void draw(Canvas canvas, Paint paintOverride) {
		Paint usedPaint = null == paintOverride ? this.paint : paintOverride;
		float baseline = this.top - usedPaint.getFontMetrics().ascent;
		boolean rotated = null != this.rotation && this.rotation.angle != 0;

		if (rotated) {
			canvas.save();
			canvas.rotate(this.rotation.angle, this.left + this.width / 2, this.top + this.height / 2);
		}

		canvas.drawText(this.text, this.left, baseline, usedPaint);

		if (rotated) {
			canvas.restore();
		}
	}

	private static float place(Alignment alignment, int start, int end, float size) {
		if (alignment == Alignment.Near) {
			return start;
		} else if (alignment == Alignment.Far) {
			return end - size;
		}
		return (start + end - size) / 2;
	}
}

/*
 * Measures and draws one line of title text. measure sizes it from the paint's text width and font
 * height, plus PADDING on every side, and draw centres it in the bounds the element was given. An
 * empty or null text measures to zero by zero and draws nothing.
 */
package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * One line of text centred in the band the engine docks it in.
 */
public final class ChartTitle extends ChartLayoutElement implements Measurable {
	private static final int PADDING = 4;

	private final TextPaint textPaint;
	private final String text;

	public ChartTitle(String text) {
		this.text = text;
		this.textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		this.textPaint.setColor(Color.BLACK);
	}

	public TextPaint getTextPaint() {
		return this.textPaint;
	}

	@Override
	public void measure(Point output) {
		if (TextUtils.isEmpty(this.text)) {
			this.m_measuredWidth = 0;
			this.m_measuredHeight = 0;
		} else {
			Paint.FontMetrics metrics = this.textPaint.getFontMetrics();
			this.m_measuredWidth = (int) Math.ceil(this.textPaint.measureText(this.text)) + 2 * PADDING;
			this.m_measuredHeight = (int) Math.ceil(metrics.descent - metrics.ascent) + 2 * PADDING;
		}

		output.set(this.m_measuredWidth, this.m_measuredHeight);
	}

	@Override
	public void draw(Canvas graphics) {
		if (TextUtils.isEmpty(this.text)) {
			return;
		}

		Paint.FontMetrics metrics = this.textPaint.getFontMetrics();
		float x = this.m_bounds.exactCenterX() - this.textPaint.measureText(this.text) / 2;
		// Subtracting half of ascent plus descent puts the middle of the glyph box on the centre
		// line; with ascent -12 and descent 3 the baseline lands 4.5 below the centre.
		float y = this.m_bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2;

		graphics.drawText(this.text, x, y, this.textPaint);
	}
}

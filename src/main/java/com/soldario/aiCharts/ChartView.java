/*
 * Android view that owns one chart engine and hands it the canvas on each draw. The constructor
 * reads android:text from the layout attributes into a first title and adds one area. The getters
 * expose the engine's collections, so callers add series and legends there. onDraw gives the
 * engine the content rectangle inside the view's padding.
 */
package com.soldario.aiCharts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.soldario.aiCharts.Base.ChartArea;
import com.soldario.aiCharts.Base.ChartCollection;
import com.soldario.aiCharts.Base.ChartEngine;
import com.soldario.aiCharts.Base.ChartLegendCollection;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.Base.ChartTitle;

/**
 * A view that draws a chart. It starts with one area and one title, whose text is the layout's
 * android:text. The view's own background is drawn by View before onDraw.
 */
public class ChartView extends View {
	private final ChartEngine engine;

	public ChartView(Context context) {
		this(context, null);
	}

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Only android.R.attr.text is requested, so index 0 holds its value; the array is recycled
		// as soon as the text is read.
		TypedArray values = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
		CharSequence title = values.getText(0);
		values.recycle();

		this.engine = new ChartEngine(this);
		this.engine.getAreas().add(new ChartArea());
		// A missing attribute gives a title with null text, which measures to zero and draws
		// nothing.
		this.engine.getTitles().add(new ChartTitle(null == title ? null : title.toString()));
	}

	public ChartCollection<ChartTitle> getTitles() {
		return this.engine.getTitles();
	}

	public ChartCollection<ChartArea> getAreas() {
		return this.engine.getAreas();
	}

	public ChartCollection<ChartSeries> getSeries() {
		return this.engine.getSeries();
	}

	public ChartLegendCollection getLegends() {
		return this.engine.getLegends();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		this.engine.draw(canvas, new Rect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom()));
	}
}

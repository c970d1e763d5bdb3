package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;

import com.soldario.aiCharts.Enums.Alignment;

import java.util.ArrayList;
import java.util.List;

/**
 * One axis of a chart area: its scale, labels, tick marks, grid lines, line and title. The X
 * axis runs along the bottom of the plot and the Y axis along its left side.
 */
public final class ChartAxis {
	/**
	 * Labels the axis with the axis labels of the points whose x it shows.
	 */
	public static final ChartAxisLabelsAdapter SERIES_LABELS_ADAPTER = new ChartAxisLabelsAdapter.SeriesLabels();

	private static final ChartAxisLabelsAdapter VALUE_LABELS_ADAPTER = new ChartAxisLabelsAdapter.ValueLabels();

	/** Space between a tick, a label and a title, in dp. */
	private static final float GAP = 3;
	private static final float TICK_LENGTH = 4;

	private final Position position;
	private final ChartAxisScale scale = new ChartAxisScale();
	private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private final Paint gridLinePaint = new Paint();
	private final ArrayList<ChartAxisLabelsAdapter.Label> labels = new ArrayList<ChartAxisLabelsAdapter.Label>();

	private String title;
	private Alignment labelAlignment = Alignment.Center;
	private LabelPosition labelPosition = LabelPosition.Outside;
	private TickMarkMode tickMarkMode = TickMarkMode.Outer;
	private ChartAxisLabelsAdapter labelsAdapter = VALUE_LABELS_ADAPTER;

	ChartAxis(Position position) {
		this.position = position;
		this.titlePaint.setColor(Color.BLACK);
		this.labelPaint.setColor(Color.BLACK);
		this.linePaint.setColor(Color.BLACK);
		this.linePaint.setStyle(Paint.Style.STROKE);
		this.gridLinePaint.setColor(Color.LTGRAY);
		this.gridLinePaint.setStyle(Paint.Style.STROKE);
	}

	public ChartAxisScale getScale() {
		return this.scale;
	}

	Position getPosition() {
		return this.position;
	}

	/**
	 * Axes here always run from low values at the left or bottom to high values.
	 */
	boolean isInverted() {
		return false;
	}

	public TextPaint getTitlePaint() {
		return this.titlePaint;
	}

	public TextPaint getLabelPaint() {
		return this.labelPaint;
	}

	public Paint getLinePaint() {
		return this.linePaint;
	}

	public Paint getGridLinePaint() {
		return this.gridLinePaint;
	}

	public void setTitle(String value) {
		this.title = value;
	}

	/**
	 * Places each label against its tick: Near towards lower values, Center on the tick, Far
	 * towards higher values.
	 */
	public void setLabelAlignment(Alignment value) {
		this.labelAlignment = value;
	}

	public void setLabelPosition(LabelPosition value) {
		this.labelPosition = value;
	}

	public void setTickMarkMode(TickMarkMode value) {
		this.tickMarkMode = value;
	}

	/**
	 * Sets the width and colour of the axis line and its tick marks.
	 */
	public void setLineType(float width, int color) {
		this.linePaint.setStrokeWidth(width);
		this.linePaint.setColor(color);
	}

	public void setGridLineColor(int color) {
		this.gridLinePaint.setColor(color);
	}

	public void setLabelsAdapter(ChartAxisLabelsAdapter adapter) {
		this.labelsAdapter = null == adapter ? VALUE_LABELS_ADAPTER : adapter;
	}

	/**
	 * Whether this axis shows the x values of the series: the Y axis does for horizontal types,
	 * the X axis for the others.
	 */
	boolean showsCategoriesOf(ChartSeries series) {
		return series.getType().usesAxes() && series.getType().isHorizontal() == this.position.IsVertical;
	}

	/**
	 * Asks the labels adapter for the labels of the fitted scale.
	 */
	void updateLabels(List<ChartSeries> series) {
		this.labels.clear();
		this.labelsAdapter.fillLabels(this, series, this.labels);
	}

	/**
	 * The space the axis takes outside the plot: outer ticks, outside labels and the title.
	 */
	int getOutsideSize() {
		float size = outerTick() + ChartType.dp(GAP);

		if (this.labelPosition == LabelPosition.Outside && !this.labels.isEmpty()) {
			size += this.position.IsVertical ? widestLabel() : textHeight(this.labelPaint);
			size += ChartType.dp(GAP);
		}

		if (!TextUtils.isEmpty(this.title)) {
			size += textHeight(this.titlePaint) + ChartType.dp(GAP);
		}

		return (int) Math.ceil(size);
	}

	/**
	 * How far the end labels reach past the plot along the axis.
	 */
	int getOverhang() {
		if (this.labels.isEmpty()) {
			return 0;
		}
		float size = this.position.IsVertical ? textHeight(this.labelPaint) : widestLabel();
		return (int) Math.ceil(size / 2);
	}

	void drawGrid(Canvas canvas, Rect plot) {
		for (int i = 0, ic = this.labels.size(); i < ic; ++i) {
			float p = toPixel(this.labels.get(i).value, plot);

			if (this.position.IsVertical) {
				canvas.drawLine(plot.left, p, plot.right, p, this.gridLinePaint);
			} else {
				canvas.drawLine(p, plot.top, p, plot.bottom, this.gridLinePaint);
			}
		}
	}

	/**
	 * Draws the ticks, the labels, the axis line and the title.
	 */
	void draw(Canvas canvas, Rect plot) {
		float outer = outerTick();
		float inner = (this.tickMarkMode == TickMarkMode.Inner || this.tickMarkMode == TickMarkMode.Cross) ? ChartType.dp(TICK_LENGTH) : 0;
		float gap = ChartType.dp(GAP);
		Paint.FontMetrics metrics = this.labelPaint.getFontMetrics();
		boolean outside = this.labelPosition == LabelPosition.Outside;

		for (int i = 0, ic = this.labels.size(); i < ic; ++i) {
			ChartAxisLabelsAdapter.Label label = this.labels.get(i);
			float p = toPixel(label.value, plot);
			float width = this.labelPaint.measureText(label.text);
			float x;
			float y;

			if (this.position.IsVertical) {
				if (this.tickMarkMode != TickMarkMode.None) {
					canvas.drawLine(plot.left - outer, p, plot.left + inner, p, this.linePaint);
				}
				x = outside ? plot.left - outer - gap - width : plot.left + inner + gap;
				if (this.labelAlignment == Alignment.Near) {
					y = p - metrics.ascent;
				} else if (this.labelAlignment == Alignment.Far) {
					y = p - metrics.descent;
				} else {
					y = p - (metrics.ascent + metrics.descent) / 2;
				}
			} else {
				if (this.tickMarkMode != TickMarkMode.None) {
					canvas.drawLine(p, plot.bottom - inner, p, plot.bottom + outer, this.linePaint);
				}
				y = outside ? plot.bottom + outer + gap - metrics.ascent : plot.bottom - inner - gap - metrics.descent;
				if (this.labelAlignment == Alignment.Near) {
					x = p;
				} else if (this.labelAlignment == Alignment.Far) {
					x = p - width;
				} else {
					x = p - width / 2;
				}
			}

			canvas.drawText(label.text, x, y, this.labelPaint);
		}

		if (this.position.IsVertical) {
			canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, this.linePaint);
		} else {
			canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, this.linePaint);
		}

		if (!TextUtils.isEmpty(this.title)) {
			drawTitle(canvas, plot, outer, gap, outside);
		}
	}

	private void drawTitle(Canvas canvas, Rect plot, float outer, float gap, boolean outside) {
		Paint.FontMetrics metrics = this.titlePaint.getFontMetrics();
		float width = this.titlePaint.measureText(this.title);
		boolean labelsOutside = outside && !this.labels.isEmpty();

		if (this.position.IsVertical) {
			// Turned to read upwards; the baseline is the right edge of the text.
			float labelsWidth = labelsOutside ? widestLabel() + gap : 0;
			float baseline = plot.left - outer - gap - labelsWidth - metrics.descent;
			float centre = plot.exactCenterY();

			canvas.save();
			canvas.rotate(-90, baseline, centre);
			canvas.drawText(this.title, baseline - width / 2, centre, this.titlePaint);
			canvas.restore();
		} else {
			float labelsHeight = labelsOutside ? textHeight(this.labelPaint) + gap : 0;
			float baseline = plot.bottom + outer + gap + labelsHeight - metrics.ascent;

			canvas.drawText(this.title, plot.exactCenterX() - width / 2, baseline, this.titlePaint);
		}
	}

	/**
	 * The pixel of a value along the plot: from the left edge on the X axis, up from the bottom
	 * edge on the Y axis.
	 */
	float toPixel(double value, Rect plot) {
		float coefficient = (float) this.scale.valueToCoefficient(value);

		if (this.position.IsVertical) {
			return plot.bottom - coefficient * plot.height();
		}
		return plot.left + coefficient * plot.width();
	}

	private float outerTick() {
		return (this.tickMarkMode == TickMarkMode.Outer || this.tickMarkMode == TickMarkMode.Cross) ? ChartType.dp(TICK_LENGTH) : 0;
	}

	private float widestLabel() {
		float width = 0;

		for (int i = 0, ic = this.labels.size(); i < ic; ++i) {
			width = Math.max(width, this.labelPaint.measureText(this.labels.get(i).text));
		}
		return width;
	}

	private static float textHeight(Paint paint) {
		Paint.FontMetrics metrics = paint.getFontMetrics();
		return metrics.descent - metrics.ascent;
	}

	/**
	 * Which side of the axis line the labels are drawn on: Outside away from the plot, Inside over
	 * it.
	 */
	public enum LabelPosition {
		Inside,
		Outside
	}

	/**
	 * Tick marks: none, into the plot, away from it, or across the axis line.
	 */
	public enum TickMarkMode {
		None,
		Inner,
		Outer,
		Cross
	}

	enum Position {
		Left(true),
		Bottom(false);

		final boolean IsVertical;

		Position(boolean isVertical) {
			this.IsVertical = isVertical;
		}
	}
}

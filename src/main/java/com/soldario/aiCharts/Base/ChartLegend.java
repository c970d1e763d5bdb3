/*
 * Lays out and draws a chart legend whose entries come from a pluggable adapter. The item list is
 * fetched lazily from the adapter and cached until one of three things drops it: a chart
 * notification the adapter cares about, an adapter change, or invalidate. measure sizes every
 * item, then either wraps items into rows by the offered width (Flow) or picks column and row
 * counts for a grid. layout must follow measure, since it reuses the item size, spacings and grid
 * counts that measure stored, and it places each item within the bounds set by the base class.
 * draw then paints the background and the items.
 */
package com.soldario.aiCharts.Base;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;

import java.util.ArrayList;
import java.util.List;

public final class ChartLegend extends ChartLayoutElement implements Measurable {
	/**
	 * Registered with the current chart in setChart; kept in a field so the same instance can be
	 * removed when the chart changes.
	 */
	private final ChangeListener changeListener;

	private LayoutMode layoutMode;
	private String name;
	/**
	 * Pixel gap used both as the inset from the bounds and between items and rows.
	 */
	private int padding;

	private int contentWidth;
	private int contentHeight;

	private Drawable backDrawable;

	private ChartLegendAdapter adapter;
	private List<ChartLegendItem> cachedItems;
	
	/**
	 * Filled by each item's measure; in grid mode their sum becomes the common item width and is
	 * passed on to every item's layout.
	 */
	private final ArrayList<Integer> itemSpacings;
	private Point itemSize;
	private TextPaint textPaint;
	private int rowCount;
	private int columnCount;

	public ChartLegend() {
		this(new ChartLegendAdapter.SmartItemsAdapter());
	}

	public ChartLegend(ChartLegendAdapter provider) {
		this.layoutMode = LayoutMode.Auto;
		this.name = null;
		this.padding = 4;
		this.contentWidth = 0;
		this.contentHeight = 0;
		this.backDrawable = null;
		this.cachedItems = null;
		this.itemSpacings = new ArrayList<Integer>();
		this.itemSize = new Point();
		this.textPaint = new TextPaint();

		// Only change types the adapter reports as relevant drop the cache and request a fresh
		// layout; all others are ignored.
		this.changeListener = new ChangeListener() {
			@Override
			public final void onNotify(int changeType) {
				if (adapter.shouldInvalidate(changeType)) {
					cachedItems = null;
					m_chart.invalidate(ChartEngine.INVALIDATE_LAYOUT);
				}
			}
		};

		this.textPaint.setColor(Color.WHITE);
		this.textPaint.setAntiAlias(true);
		this.adapter = provider;
		this.adapter.setLegend(this);
	}

	/**
	 * The adapter is asked at most once per cache lifetime; a null answer throws and leaves the
	 * cache empty.
	 */
	private List<ChartLegendItem> resolveItems() {
		if (null == this.cachedItems) {
			this.cachedItems = this.adapter.getLegendItems();

			if (null == this.cachedItems) { throw new NullPointerException("Legend items provider cannot return null for legend items"); }
		}

		return this.cachedItems;
	}

	/**
	 * Items are drawn in list order after the background, so they paint over it; their bounds come
	 * from the last layout.
	 */
	public void draw(Canvas graphics) {
		final List<ChartLegendItem> items = resolveItems();

		if (null != this.backDrawable) {
			this.backDrawable.setBounds(this.m_bounds);
			this.backDrawable.draw(graphics);
		}

		for (int i = 0, ic = items.size(); i < ic; ++i) {
			items.get(i).draw(graphics);
		}
	}

	public ChartLegendAdapter getAdapter() {
		return this.adapter;
	}

	public Drawable getBackDrawable() {
		return this.backDrawable;
	}

	public LayoutMode getLayoutMode() {
		return this.layoutMode;
	}

	@Override
	public String getName() {
		return this.name;
	}

	public TextPaint getTextPaint() {
		return this.textPaint;
	}

	/**
	 * Returns the first item in list order whose bounds, as set by the last layout, contain the
	 * point, or null.
	 */
	protected ChartLegendItem hitTest(int x, int y) {
		ChartLegendItem hitItem = null;
		final List<ChartLegendItem> items = resolveItems();

		for (int i = 0, ic = items.size(); i < ic; ++i) {
			if (items.get(i).m_bounds.contains(x, y)) {
				hitItem = items.get(i);
				break;
			}
		}

		return hitItem;
	}

	@Override
	protected void inflateAttributes(Resources resources, String name, int index, AttributeSet parser) {
		if ("name".equalsIgnoreCase(name)) {
			this.setName(parser.getAttributeValue(index));
		} else if ("background".equalsIgnoreCase(name)) {
			// -1 marks a missing or non-resource value; the drawable is also skipped when no
			// Resources are given.
			int imageId = parser.getAttributeResourceValue(index, -1);

			if (-1 != imageId && null != resources) {
				this.backDrawable = resources.getDrawable(imageId);
			}
		}

		super.inflateAttributes(resources, name, index, parser);
	}
	
	protected void invalidate() {
		this.cachedItems = null;
	}

	@Override
	public void layout(Rect output) {
		super.layout(output);

		final List<ChartLegendItem> items = resolveItems();
		final Rect padding = new Rect();
		final boolean isFlow = this.layoutMode == LayoutMode.Flow;

		// The inner area is the bounds inset by the legend padding on each side and, when there is
		// a background, by the background's own padding too.
		int ax1 = this.m_bounds.left + this.padding;
		int ay1 = this.m_bounds.top + this.padding;
		int ax2 = this.m_bounds.right - this.padding;
		int ay2 = this.m_bounds.bottom - this.padding;

		if (null != this.backDrawable) {
			this.backDrawable.getPadding(padding);

			ax1 += padding.left;
			ay1 += padding.top;
			ax2 -= padding.right;
			ay2 -= padding.bottom;
		}

		if (items.size() > 0) {
			// Flow mode reuses the padding Rect as a moving cursor. Items go left to right, and
			// when the next one would pass ax2 the cursor wraps back to ax1 one row lower; each
			// row step is the tallest item height plus padding.
			if (isFlow) {
				padding.set(ax1, ay1, ax2, ay2);

				for (int i = 0, ic = items.size(); i < ic; ++i) {
					ChartLegendItem item = items.get(i);

					if (padding.left + item.m_size.x > ax2) {
						padding.left = ax1;
						padding.top += this.padding + this.itemSize.y;
					}

					padding.right = padding.left + item.m_size.x;
					padding.bottom = padding.top + this.itemSize.y;

					item.layout(padding, null, false);

					padding.left += item.m_size.x + this.padding;
				}
			} else {
				// Each grid cell gets an equal share of the inner area. With a 196-pixel width and
				// 4 columns a cell is 49 pixels wide, and item i lands at column i % 4, row i / 4.
				final int cellWidth = (ax2 - ax1) / this.columnCount;
				final int cellHeight = (ay2 - ay1) / this.rowCount;

				for (int i = 0, ic = items.size(); i < ic; ++i) {
					final ChartLegendItem item = items.get(i);

					final int column = i % this.columnCount;
					final int row = i / this.columnCount;

					padding.left = column * cellWidth + ax1;
					padding.top = row * cellHeight + ay1;
					padding.right = padding.left + cellWidth;
					padding.bottom = padding.top + cellHeight;

					// Centres a box the size of the common item size in the cell and writes it
					// straight into the item's own bounds, which layout then receives.
					Gravity.apply(Gravity.CENTER, this.itemSize.x, this.itemSize.y, padding, item.m_bounds);

					item.layout(item.m_bounds, this.itemSpacings, true);
				}
			}
		}
	}

	@Override
	public void measure(Point output) {
		final List<ChartLegendItem> items = resolveItems();
		final Rect padding = new Rect();
		final Point size = new Point();

		if (null != this.backDrawable) {
			this.backDrawable.getPadding(padding);
		}

		final boolean isFlow = this.layoutMode == LayoutMode.Flow;


		// Both are rebuilt from scratch each pass so that results from a previous item list do not
		// linger.
		this.itemSpacings.clear();
		this.itemSize.set(0, 0);
		for (int i = 0, ic = items.size(); i < ic; ++i) {
			final ChartLegendItem item = items.get(i);

			item.measure(size, this.itemSpacings);

			// The common item size is the largest width and height seen across all items.
			this.itemSize.x = Math.max(size.x, this.itemSize.x);
			this.itemSize.y = Math.max(size.y, this.itemSize.y);
		}

		if (isFlow) {
			this.contentWidth = this.contentHeight = 0;

			int currentWidth = 0;

			for (int i = 0, ic = items.size(); i < ic; ++i) {
				final ChartLegendItem item = items.get(i);

				final int itemWidth = item.m_size.x + this.padding;

				// This uses output.x, less the paddings that layout takes off, as the available
				// width; in flow mode output must be pre-set by the caller.
				if (currentWidth + itemWidth > output.x - this.padding - padding.left - padding.right) {
					this.contentWidth = Math.max(currentWidth, this.contentWidth);
					this.contentHeight += this.itemSize.y + this.padding;

					currentWidth = itemWidth;
				} else {
					currentWidth += itemWidth;
				}
			}

			this.contentWidth = Math.max(currentWidth, this.contentWidth);
			this.contentHeight += this.itemSize.y + this.padding;

		} else {
			// Auto mode lays items out horizontally unless the legend is docked on a vertical
			// side.
			final boolean isHorizontal = (this.layoutMode == LayoutMode.Horizontal) || ((this.layoutMode == LayoutMode.Auto) && !this.m_dock.vertical);

			// The grid item width becomes the sum of the spacings collected from the items,
			// replacing the maximum width found above.
			this.itemSize.x = 0;
			for (int spacing : this.itemSpacings) {
				this.itemSize.x += spacing;
			}

			if (isHorizontal) {
				// Columns are how many item-plus-padding widths fit in the offered width, clamped
				// between 1 and the item count. With 200 offered, padding 4, no background padding
				// and an item width of 44, (200 - 4) / 48 gives 4 columns, and 10 items then need
				// ceil(10 / 4) = 3 rows.
				this.columnCount = MathUtils.clamp((output.x - this.padding - padding.left - padding.right) / (this.itemSize.x + this.padding), 1, items.size());
				this.rowCount = (int) Math.ceil(items.size() / (float) this.columnCount);
				this.rowCount = MathUtils.clamp(this.rowCount, 1, items.size());
			} else {
				// The vertical case mirrors this, fitting rows into the offered height and
				// deriving the column count from them.
				this.rowCount = MathUtils.clamp((output.y - this.padding - padding.top - padding.bottom) / (this.itemSize.y + this.padding), 1, items.size());
				this.columnCount = (int) Math.ceil(items.size() / (float) this.rowCount);
				this.columnCount = MathUtils.clamp(this.columnCount, 1, items.size());
			}

			this.contentWidth = this.columnCount * (this.itemSize.x + this.padding);
			this.contentHeight = this.rowCount * (this.itemSize.y + this.padding);
		}

		// The content already includes one padding per column or row, so adding one more padding
		// plus the background padding gives equal insets; 4 columns of 48 plus 4 gives 196.
		this.m_measuredWidth = this.contentWidth + this.padding + padding.left + padding.right;
		this.m_measuredHeight = this.contentHeight + this.padding + padding.top + padding.bottom;

		output.set(this.m_measuredWidth, this.m_measuredHeight);
	}

	/**
	 * Detaches the old adapter before attaching the new one, then drops the cached items so the
	 * next use fetches from the new adapter.
	 */
	public void setAdapter(ChartLegendAdapter adapter) {
		if (null == adapter) { throw new IllegalArgumentException("provider"); }

		this.adapter.setLegend(null);
		this.adapter = adapter;
		this.adapter.setLegend(this);

		invalidate();
	}

	public void setBackDrawable(Drawable backDrawable) {
		// Only an actual change of drawable triggers a chart invalidation.
		if (this.backDrawable != backDrawable) {
			this.backDrawable = backDrawable;

			this.invalidateChart(true);
		}
	}

	@Override
	protected void setChart(ChartEngine value) {
		// Moves the change listener from the old chart to the new one so that notifications follow
		// the legend.
		if (null != m_chart) {
			m_chart.removeNotificationListener(this.changeListener);
		}

		super.setChart(value);

		if (null != m_chart) {
			m_chart.addNotificationListener(this.changeListener);
		}
	}

	public void setLayoutMode(LayoutMode value) {
		this.layoutMode = value;
	}

	@Override
	public void setName(String value) {
		// The chart's legend collection checks the new name before it is stored; with no chart,
		// the name is stored unchecked.
		if (MathUtils.hasChanged(this.name, value)) {
			if (null != m_chart) {
				m_chart.getLegends().validateName(value);
			}

			this.name = value;
			this.invalidateChart(true);
		}
	}

	public enum LayoutMode {
		Vertical,
		Horizontal,
		Auto,
		Flow
	}
}

package com.soldario.aiCharts.Base;

import java.util.AbstractList;
import java.util.ArrayList;

/**
 * A list of chart parts. Every change goes through add, set or remove, so the owner attaches and
 * detaches each item and hears about each change.
 */
public class ChartCollection<T> extends AbstractList<T> {
	private final ArrayList<T> items = new ArrayList<T>();

	ChartCollection() {
	}

	@Override
	public T get(int index) {
		return this.items.get(index);
	}

	@Override
	public int size() {
		return this.items.size();
	}

	@Override
	public void add(int index, T item) {
		if (null == item) { throw new NullPointerException("item"); }

		attach(item);
		this.items.add(index, item);
		this.modCount++;
		changed();
	}

	@Override
	public T set(int index, T item) {
		if (null == item) { throw new NullPointerException("item"); }

		T old = this.items.get(index);
		detach(old);
		attach(item);
		this.items.set(index, item);
		changed();
		return old;
	}

	@Override
	public T remove(int index) {
		T old = this.items.remove(index);
		this.modCount++;
		detach(old);
		changed();
		return old;
	}

	void attach(T item) {
	}

	void detach(T item) {
	}

	void changed() {
	}
}

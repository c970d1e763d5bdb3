package com.soldario.aiCharts.Base;

final class MathUtils {

	private MathUtils() {
	}

	/**
	 * Limits value to minimum..maximum; when the range is inverted, minimum wins.
	 */
	static int clamp(int value, int minimum, int maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}

	static boolean hasChanged(Object oldValue, Object newValue) {
		return oldValue == null ? newValue != null : !oldValue.equals(newValue);
	}
}

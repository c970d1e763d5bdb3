package com.soldario.aiCharts.Base;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;

/**
 * A label pattern with fields in braces: {YVALUE0}, {YVALUE1}, ... for a point's y values and
 * {XVALUE} for its x, each optionally with a DecimalFormat pattern after a comma, as in
 * "{YVALUE0,#.##} %". Other text, and braces that name no field, stay as they are.
 */
public final class LabelFormat {
	private static final MathContext SIGNIFICANT = new MathContext(12);

	private final String format;

	LabelFormat(String format) {
		this.format = format;
	}

	String format(ChartPoint point) {
		StringBuilder output = new StringBuilder();
		int position = 0;

		while (position < this.format.length()) {
			int open = this.format.indexOf('{', position);
			int close = open < 0 ? -1 : this.format.indexOf('}', open);

			if (close < 0) {
				output.append(this.format, position, this.format.length());
				break;
			}

			output.append(this.format, position, open);
			String field = this.format.substring(open + 1, close);
			String value = formatField(field, point);
			output.append(null == value ? "{" + field + "}" : value);
			position = close + 1;
		}

		return output.toString();
	}

	/**
	 * Returns the field's text, or null when it names no field of the point.
	 */
	private static String formatField(String field, ChartPoint point) {
		int comma = field.indexOf(',');
		String name = (comma < 0 ? field : field.substring(0, comma)).trim().toUpperCase();
		String pattern = comma < 0 ? null : field.substring(comma + 1);
		double value;

		if (name.equals("XVALUE")) {
			value = point.getX();
		} else if (name.startsWith("YVALUE")) {
			String digits = name.substring("YVALUE".length());
			int index;

			try {
				index = digits.isEmpty() ? 0 : Integer.parseInt(digits);
			} catch (NumberFormatException e) {
				return null;
			}

			if (index < 0 || index >= point.getY().length) {
				return null;
			}
			value = point.getY(index);
		} else {
			return null;
		}

		if (null == pattern) {
			return Double.toString(normalize(value));
		}
		return new DecimalFormat(pattern).format(value);
	}

	/**
	 * Rounds to 12 significant digits, which drops the binary noise of sums such as 0.1 + 0.2.
	 */
	static double normalize(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value) || value == 0) {
			return value;
		}
		return new BigDecimal(value).round(SIGNIFICANT).doubleValue();
	}
}

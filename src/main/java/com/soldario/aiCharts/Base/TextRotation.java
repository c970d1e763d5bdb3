package com.soldario.aiCharts.Base;

/**
 * A text angle in degrees, clockwise, about the centre of the text.
 */
final class TextRotation {
	final float angle;

	TextRotation(float angle) {
		this.angle = angle;
	}
}

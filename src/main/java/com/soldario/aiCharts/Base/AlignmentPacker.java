package com.soldario.aiCharts.Base;

import com.soldario.aiCharts.Enums.Alignment;

/**
 * Packs a horizontal and a vertical alignment into one int: horizontal in the low four bits,
 * vertical in the next four.
 */
final class AlignmentPacker {

	private AlignmentPacker() {
	}

	static int pack(Alignment horizontal, Alignment vertical) {
		return (vertical.ordinal() << 4) | horizontal.ordinal();
	}

	static Alignment getHorizontal(int packed) {
		return Alignment.values()[packed & 0x0F];
	}

	static Alignment getVertical(int packed) {
		return Alignment.values()[(packed >> 4) & 0x0F];
	}
}

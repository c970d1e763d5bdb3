package com.soldario.aiCharts.Enums;

/**
 * Where a text sits against its anchor: Near is towards the start (left, or down on a vertical
 * axis), Far towards the end.
 */
public enum Alignment {
	Near,
	Center,
	Far
}

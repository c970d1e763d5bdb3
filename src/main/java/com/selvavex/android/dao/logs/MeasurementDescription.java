package com.selvavex.android.dao.logs;

/**
 * The name and unit of one measurement type, as MEASUREMENT_TYPES stores them.
 */
public class MeasurementDescription {

	private String type;
	private String units;

	public MeasurementDescription(String type, String units) {
		this.type = type;
		this.units = units;
	}

	public String getType() {
		return type;
	}

	public String getUnits() {
		return units;
	}
}

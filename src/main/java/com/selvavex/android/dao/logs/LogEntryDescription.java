/*
 * Serializable holder for a reading's descriptive data: a description id, subtype text, arrays of
 * measurement descriptions and units, a reading type id and a measurement type id. The array
 * setters and getters store and return the same references, so callers share them.
 */
package com.selvavex.android.dao.logs;

import java.io.Serializable;

public class LogEntryDescription implements Serializable {

	private static final long serialVersionUID = 7695983392720586675L;

	private int descriptionId;

	private String readingSubType;
	private String[] measurementDescriptions;
	private String[] measurementUnits;

	/**
	 * Fixed lookup table for getReadingType; only ids 0 and 1 have an entry.
	 */
	private String[] readingTypes = { "BG", "vf" };
	private int readingTypeId;
	private int measurementTypeId;

	public int getDescriptionId() {
		return descriptionId;
	}

	public void setDescriptionId(int descriptionId) {
		this.descriptionId = descriptionId;
	}

	/**
	 * An id outside 0 to 1 throws ArrayIndexOutOfBoundsException; the default id 0 returns the
	 * first entry.
	 */
	public String getReadingType() {
		return readingTypes[readingTypeId];
	}

	public String getReadingSubType() {
		return readingSubType;
	}

	public void setReadingSubType(String readingSubType) {
		this.readingSubType = readingSubType;
	}

	public String[] getMeasurementDescriptions() {
		return measurementDescriptions;
	}

	public void setMeasurementDescriptions(String[] measurementDescriptions) {
		this.measurementDescriptions = measurementDescriptions;
	}

	public String[] getMeasurementUnits() {
		return measurementUnits;
	}

	public void setMeasurementUnits(String[] measurementUnits) {
		this.measurementUnits = measurementUnits;
	}

	public int getReadingTypeId() {
		return readingTypeId;
	}

	public void setReadingTypeId(int readingTypeId) {
		this.readingTypeId = readingTypeId;
	}

	public int getMeasurementTypeId() {
		return measurementTypeId;
	}

	public void setMeasurementTypeId(int measurementTypeId) {
		this.measurementTypeId = measurementTypeId;
	}

}

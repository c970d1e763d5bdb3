/*
 * Holds one logged reading: its time, offset and time zone, parallel lists of measurement values
 * and measurement type ids, reading type and subtype codes, tag, range, device, user and
 * server-side ids, and a free-text note. The Cursor constructor fills an entry from a database row
 * by column name. toContentValues writes those columns back, adding device, user and day/hour
 * fields. toJsonString renders a JSON object and looks up text descriptions through
 * SelvavexContentProvider. The two lists share indices, and the numbered measurement accessors map
 * to slots 0, 1 and 2.
 */
package com.selvavex.android.dao.logs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.selvavex.android.DateHelper;
import com.selvavex.android.dao.Entry;
import com.selvavex.android.dao.SelvavexContentProvider;
import com.selvavex.android.util.Ln;
import com.selvavex.android.util.SelvavexEnumerations;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogEntry implements Entry {

	/***********************************
	 * Instance variables
	 **********************************/
	private Date date;
	private int offset;
	private String timeZone;
	/**
	 * Index i here pairs with index i in measurementTypes. setMeasurement and setMeasurementType
	 * grow each list on its own, so the two sizes can differ.
	 */
	private List<Float> measurements = new ArrayList<Float>();
	private List<Integer> measurementTypes = new ArrayList<Integer>();
	private LogEntryDescription led;
	private int readingType;
	private int readingSubType = 0;
	private String deviceId;
	private int deviceType;
	private int range;
	private int tag;
	private int telserveID;
	private int userID;
	/**
	 * Stays -1 until setId is called; neither the Cursor constructor nor toContentValues reads or
	 * writes it.
	 */
	private int id = -1;
	private String note;
	
	public static String DEVICE_NAME = "Android Device";
	public static String IMEI = "";

	/*******************************************
	 * Constructors
	 ******************************************/
	// Every entry starts with three zeroed measurements and measurement types
	public LogEntry() {
		super();

		measurements.add(0f);
		measurements.add(0f);
		measurements.add(0f);

		measurementTypes.add(0);
		measurementTypes.add(0);
		measurementTypes.add(0);
	}

	/**
	 * Reads the cursor's current row, so the caller must have positioned it first. It starts from
	 * the same three zeroed slots as the no-argument constructor, then overwrites all three from
	 * the MEASUREMENT columns.
	 */
	public LogEntry(Cursor c) {
		super();

		measurements.add(0f);
		measurements.add(0f);
		measurements.add(0f);

		measurementTypes.add(0);
		measurementTypes.add(0);
		measurementTypes.add(0);
		this.setDate(new Date(c.getLong(c
				.getColumnIndex("READING_TIME"))));
		// READING_OFFSET and READING_TZ may be null; when they are, the fields keep their defaults
		// of 0 and null.
		if (!c.isNull(c.getColumnIndex("READING_OFFSET"))) {
			this.setOffset(c.getInt(c
					.getColumnIndex("READING_OFFSET")));
		}
		if (!c.isNull(c.getColumnIndex("READING_TZ"))) {
			this.setTimeZone(c.getString(c.getColumnIndex("READING_TZ")));
		}
		this.setReadingType(c.getInt(c
				.getColumnIndex("READING_TYPE_ID")));
		this.setReadingSubType(c.getInt(c
				.getColumnIndex("READING_SUBTYPE")));
		this.setTag(c.getInt(c.getColumnIndex("TARGET_ID")));
		int tempReadingId = 0;
		if (!c.isNull(c.getColumnIndex("READING_ID"))) {
			tempReadingId = c.getInt(c.getColumnIndex("READING_ID"));
		}
		Ln.d("is null " + c.isNull(c.getColumnIndex("READING_ID"))
				+ " " + tempReadingId);
		// A null READING_ID becomes 0. toJsonString treats 0 as no id, and toContentValues writes
		// it back as null, so a missing id stays missing across a load and save.
		this.setTelserveID(c.isNull(c.getColumnIndex("READING_ID")) ? 0
				: c.getInt(c.getColumnIndex("READING_ID")));
		this.setRange(c.getInt(c.getColumnIndex("RANGE")));
		this.setMeasurement(c.getFloat(c
				.getColumnIndex("MEASUREMENT")));
		this.setMeasurementType(c.getInt(c
				.getColumnIndex("MEASUREMENT_TYPE_ID")));
		this.setMeasurement2(c.getFloat(c
				.getColumnIndex("MEASUREMENT_2")));
		this.setMeasurementType2(c.getInt(c
				.getColumnIndex("MEASUREMENT_2_TYPE_ID")));
		this.setMeasurement3(c.getFloat(c
				.getColumnIndex("MEASUREMENT_3")));
		this.setMeasurementType3(c.getInt(c
				.getColumnIndex("MEASUREMENT_3_TYPE_ID")));
		this.setNote(c.getString(c.getColumnIndex("NOTE")));
	}

	/**
	 * @return the date
	 */
	@Override
	public Date getDate() {
		return date;
	}

	/**
	 * @param date
	 *            the date to set
	 */
	@Override
	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * @return the measurement
	 */
	public float getMeasurement() {
		return getMeasurement(0);
	}

	/**
	 * @param measurement
	 *            the measurement to set
	 */
	public void setMeasurement(float measurement) {
		setMeasurement(0, measurement);
	}

	/**
	 * @return the measurementType
	 */
	public int getMeasurementType() {
		return getMeasurementType(0);
	}

	/**
	 * @param measurementType
	 *            the measurementType to set
	 */
	public void setMeasurementType(int measurementType) {
		setMeasurementType(0, measurementType);
	}

	/**
	 * @return the measurement2
	 */
	public float getMeasurement2() {
		return getMeasurement(1);
	}

	/**
	 * @param measurement2
	 *            the measurement2 to set
	 */
	public void setMeasurement2(float measurement2) {
		setMeasurement(1, measurement2);
	}

	/**
	 * @return the measurementType2
	 */
	public int getMeasurementType2() {
		return getMeasurementType(1);
	}

	/**
	 * @param measurementType2
	 *            the measurementType2 to set
	 */
	public void setMeasurementType2(int measurementType2) {
		setMeasurementType(1, measurementType2);
	}

	/**
	 * @return the measurement3
	 */
	public float getMeasurement3() {
		return getMeasurement(2);
	}

	/**
	 * @param measurement3
	 *            the measurement3 to set
	 */
	public void setMeasurement3(float measurement3) {
		setMeasurement(2, measurement3);
	}

	/**
	 * @return the measurementType3
	 */
	public int getMeasurementType3() {
		return getMeasurementType(2);
	}

	/**
	 * @param measurementType3
	 *            the measurementType3 to set
	 */
	public void setMeasurementType3(int measurementType3) {
		setMeasurementType(2, measurementType3);
	}

	/**
	 * The index must be non-negative. Within the list the value is overwritten; past the end the
	 * list is padded with zeros up to the index and the value is appended. For example, with size
	 * 3 and index 5, zeros go into slots 3 and 4 and the value into slot 5.
	 */
	public void setMeasurement(int index, float measurement) {
		if (measurements.size() > index) {
			measurements.set(index, measurement);
		} else {
			while (measurements.size() < index) {
				measurements.add(0f);
			}
			measurements.add(measurement);
		}
	}

	/**
	 * Any slot at or past the list size reads as 0 instead of throwing.
	 */
	public float getMeasurement(int index) {
		if (measurements.size() < (index + 1)) {
			return 0f;
		} else {
			return measurements.get(index);
		}
	}

	/**
	 * Follows the same growth rule as setMeasurement, padding with type id 0.
	 */
	public void setMeasurementType(int index, int measurementType) {
		if (measurementTypes.size() > index) {
			measurementTypes.set(index, measurementType);
		} else {
			while (measurementTypes.size() < index) {
				measurementTypes.add(0);
			}
			measurementTypes.add(measurementType);
		}
	}

	/**
	 * Slots never set read as type 0.
	 */
	public int getMeasurementType(int index) {
		if (measurementTypes.size() < (index + 1)) {
			return 0;
		} else {
			return measurementTypes.get(index);
		}
	}

	/**
	 * @return the range
	 */
	public int getRange() {
		return range;
	}

	/**
	 * @param range
	 *            the range to set
	 */
	public void setRange(int range) {
		this.range = range;
	}

	/**
	 * @return the telserveID
	 */
	@Override
	public int getTelserveID() {
		return telserveID;
	}

	/**
	 * @param telserveID
	 *            the telserveID to set
	 */
	@Override
	public void setTelserveID(int telserveID) {
		this.telserveID = telserveID;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the note
	 */
	@Override
	public String getNote() {
		return note;
	}

	/**
	 * @param note
	 *            the note to set
	 */
	@Override
	public void setNote(String note) {
		this.note = note;
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public String getTagText() {
		// tag is used as a direct index into TAGS, so it must lie within that array.
		return SelvavexEnumerations.TAGS[tag];
	}

	public String getRangeText() {
		// range is shifted by one before indexing RANGES, so range -1 reads element 0 and range 0
		// reads element 1.
		return SelvavexEnumerations.RANGES[range + 1];
	}

	public int getReadingType() {
		return readingType;
	}
	
	@Override
	public int getUserID() {
		return userID;
	}

	@Override
	public void setUserID(int userID) {
		this.userID = userID;
	}

	public void setReadingType(int readingType) {
		this.readingType = readingType;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getReadingSubType() {
		return readingSubType;
	}

	public void setReadingSubType(int readingSubType) {
		this.readingSubType = readingSubType;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public LogEntryDescription getLogEntryDescription() {
		return led;
	}

	public void setLogEntryDescription(LogEntryDescription led) {
		this.led = led;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	/**
	 * Builds one JSON object with these fields: logType from READING_CODES, a description from the
	 * subtype, date in epoch milliseconds, offset, tz, and the escaped note. It also writes
	 * telcareId when telserveID is non-zero, then tag and a values array. A null note becomes an
	 * empty string.
	 */
	public String toJsonString(Context context) {
		// escape backslashes, control characters, quotes and slashes in the note entered by the user.
		String tempNote = "";
		if (this.note != null) {
			tempNote = this.note.replace("\\", "\\\\").replace("\t", "\\t")
					.replace("\r", "\\r").replace("\n", "\\n")
					.replace("\"", "\\\"").replace("/", "\\/");
		}

		Ln.d("Subtype: " + this.getReadingSubType() + "Type: "
				+ this.getReadingType());
		// readingType indexes READING_CODES directly. selvavexId is only written when telserveID is
		// non-zero. date must not be null.
		String jsonString = "{ \"logType\""
				+ ":\""
				+ SelvavexEnumerations.READING_CODES[this.readingType]
				+ "\",\"description\":\""
				+ SelvavexContentProvider.getReadingTypeDescription(
						this.getReadingSubType(), context) + " " + "\"" + ",\"date\": "
				+ this.date.getTime() + ", \"offset\": " + this.getOffset()
				+ ", \"tz\":\"" + this.getTimeZone() + "\", \"note\":\"" + tempNote + "\", "
						+ ((telserveID == 0)?"":("\"telcareId\":"
						+ telserveID + ","))+ "\"tag\":" + this.tag + ", \"values\":[ ";

		// Only slots whose type id is at least 0 and whose value is above 0 are written, so the
		// default zero slots are skipped. For example, values [120.5, 0, 0] yield one element.
		for (int x = 0; x < this.measurements.size(); x++) {
			if (( getMeasurementType(x) >= 0)
					&& (measurements.get(x) > 0)) {
				MeasurementDescription md = SelvavexContentProvider
						.getMeasurementDescription(getMeasurementType(x), context);
				// Without units, the subtype description becomes "type" and the measurement type
				// name becomes "unit". With units, "unit" is left out when it equals the type
				// name.
				if (md.getUnits() == null) {
					jsonString += "{\"type\": \""
							+ SelvavexContentProvider.getReadingTypeDescription(
									this.getReadingSubType(), context) + "\""
							+ ", \"unit\":\"" + md.getType() + "\""
							+ ", \"value\":" + measurements.get(x) + "},";
				} else {
					jsonString += "{\"type\": \"" + md.getType() + "\""
							+ ", "
							+ (md.getUnits().equals(md.getType()) ? ""
									: ("\"unit\":\"" + md.getUnits() + "\","))
							+ " \"value\":" + measurements.get(x) + "},";
				}
				
				
			}
		}

		// Each value element ends with a comma, so the last one is trimmed here. With no elements
		// the array stays "[ " and closes as "[ ]".
		if (jsonString.endsWith(",")) {
			jsonString = jsonString.substring(0, jsonString.length() - 1);
		}

		jsonString += "]}";

		return jsonString;
	}

	public static final String getMeasurementTypeString(int typeId) {

		return null;
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();

		// Only a positive server id is stored; 0 or a negative value becomes NULL, which the
		// Cursor constructor reads back as 0.
		if (this.getTelserveID() > 0) {
			cv.put("READING_ID", getTelserveID());
		} else {
			cv.put("READING_ID", (Integer) null);
		}

		cv.put("DEVICE_ID", this.getDeviceId());
		cv.put("DEVICE_TYPE", this.getDeviceType());
		cv.put("USER_ID", this.getUserID());

		cv.put("READING_TYPE_ID", this.getReadingType());
		cv.put("READING_SUBTYPE", this.getReadingSubType());

		// getDate() must be non-null here and for READING_DAY and READING_HOUR below.
		cv.put("READING_TIME", this.getDate().getTime());

		cv.put("READING_OFFSET", this.getOffset());
		cv.put("READING_TZ", this.getTimeZone());

		// Only slots 0 to 2 are persisted. A measurement set at a higher index exists in memory
		// and in the JSON, but it is gone after a save and reload.
		cv.put("MEASUREMENT", this.getMeasurement(0));
		cv.put("MEASUREMENT_TYPE_ID", this.getMeasurementType(0));
		cv.put("MEASUREMENT_2", this.getMeasurement(1));
		cv.put("MEASUREMENT_2_TYPE_ID", this.getMeasurementType(1));
		cv.put("MEASUREMENT_3", this.getMeasurement(2));
		cv.put("MEASUREMENT_3_TYPE_ID", this.getMeasurementType(2));

		cv.put("TARGET_ID", this.getTag());
		cv.put("RANGE", this.getRange());
		cv.put("READING_DAY", DateHelper.getDay(this.getDate()));
		cv.put("READING_HOUR", DateHelper.getHour(this.getDate()));
		cv.put("NOTE", this.getNote());

		return cv;
	}

	@Override
	public String toString() {
		return "LogEntry [date=" + date + "  offset=" + offset + "  tz=" + timeZone
				+ ", measurements=" + measurements + ", measurementTypes="
				+ measurementTypes + ", led=" + led + ", readingType="
				+ readingType + ", readingSubType=" + readingSubType
				+ ", deviceId=" + deviceId + ", deviceType=" + deviceType
				+ ", range=" + range + ", tag=" + tag + ", telserveID="
				+ telserveID + ", userID=" + userID + ", id=" + id + ", note="
				+ note + "]";
	}
}

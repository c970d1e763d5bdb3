/*
 * Collects one server message through its setters and turns it into ContentValues for the MESSAGES
 * table through the Entry interface. Only the id, user, TelServe id, date and note can be read
 * back; the other fields are written only by toContentValues.
 */
package com.selvavex.android.dao.messages;

import android.content.ContentValues;

import com.selvavex.android.dao.Entry;

import java.util.Date;

/**
 * A message from the TelServe server, stored as one row of the MESSAGES table.
 */
public class MessageEntry implements Entry {

	/**
	 * Stays -1 until setId is called.
	 */
	private int id = -1;
	private int userID;
	private int telserveID;
	private int readingId;
	private Date date;
	/**
	 * getNote returns it, but toContentValues writes no column for it.
	 */
	private String note;
	private int status;
	private int priority;
	private boolean highPriority;
	private int type;
	private String typeString;
	private int subType;
	private String message;

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public int getUserID() {
		return userID;
	}

	@Override
	public void setUserID(int id) {
		this.userID = id;
	}

	@Override
	public int getTelserveID() {
		return telserveID;
	}

	@Override
	public void setTelserveID(int id) {
		this.telserveID = id;
	}

	@Override
	public Date getDate() {
		return date;
	}

	@Override
	public void setDate(Date date) {
		this.date = date;
	}

	@Override
	public String getNote() {
		return note;
	}

	@Override
	public void setNote(String note) {
		this.note = note;
	}

	public void setReadingId(int readingId) {
		this.readingId = readingId;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setHighPriority(boolean highPriority) {
		this.highPriority = highPriority;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Held with the message; the MESSAGES table has no column for it.
	 */
	public void setTypeString(String typeString) {
		this.typeString = typeString;
	}

	public void setSubType(int subType) {
		this.subType = subType;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();

		// The id is not among the values, so inserting them does not set the row id.
		cv.put("UID", userID);
		cv.put("TELSERVE_ID", telserveID);
		cv.put("READING_ID", readingId);
		// A null date leaves TIMESTAMP null; otherwise it is stored as milliseconds since the
		// epoch.
		cv.put("TIMESTAMP", date == null ? null : date.getTime());
		cv.put("STATUS", status);
		cv.put("PRIORITY", priority);
		// SQLite has no boolean type, so this is stored as 1 or 0.
		cv.put("PRIORITY_HIGH", highPriority);
		cv.put("TYPE", type);
		cv.put("SUBTYPE", subType);
		cv.put("PAYLOAD", message);

		return cv;
	}
}

/*
 * Declares the accessors shared by stored entries, covering local, user and TelServe ids, date and
 * note, plus conversion to a ContentValues row.
 */
package com.selvavex.android.dao;

import android.content.ContentValues;

import java.util.Date;

/**
 *
 * Common accessors for stored entries
 * 
 * 
 */
public interface Entry {

  public int getId();

  public void setId(int id);

  public int getUserID();

  public void setUserID(int id);

  public int getTelserveID();

  public void setTelserveID(int id);

  public Date getDate();

  public void setDate(Date date);

  public String getNote();

  public void setNote(String note);

  public ContentValues toContentValues();

}

/*
 * Shows a date picker whose starting date comes from a "dob" argument in yyyy-MM-dd form, or 1
 * January 1970 when there are no arguments or the text does not parse. The picked date goes to the
 * hosting activity, which must implement DatePickerDialog.OnDateSetListener or the cast throws
 * ClassCastException.
 */
package com.selvavex.android.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DatePickerFragment extends DialogFragment{
	
	public DatePickerFragment(){
		setRetainInstance(true);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		int year;
		int month;
		int day;
		
		year = 1970;
		month = 0;
		day = 1;
		
		Bundle args = getArguments();
		if(args != null){
			String dob = args.getString("dob", "");
			DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
			try{
				LocalDate date = fmt.parseLocalDate(dob);
				year = date.getYear();
				// Joda months run 1 to 12 and DatePickerDialog months 0 to 11, so "1985-07-04"
				// opens on month 6.
				month = date.getMonthOfYear() - 1;
				day = date.getDayOfMonth();
			}catch(IllegalArgumentException e){
				// Allow us to silently fail at this level, since we'll still want the default date
			}
		}
		return new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener) getActivity(), year, month, day);
	}
	
}

package com.selvavex.android.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvavex.android.client.AddLogActivity_;
import com.selvavex.android.client.LogActivity;
import com.selvavex.android.client.R;
import com.selvavex.android.dao.SelvavexContentProvider;
import com.selvavex.android.dao.SelvavexContract;
import com.selvavex.android.dao.logs.MeasurementDescription;
import com.selvavex.android.receivers.SyncReceiver;
import com.selvavex.android.util.Ln;
import com.selvavex.android.util.SelvavexEnumerations;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.androidannotations.annotations.EFragment;

/**
 * Lists the user's logs, newest first, of the reading types whose filter is on. A tap opens the
 * log for editing; a long press on a log not read from a meter asks, then deletes it.
 */
@EFragment
public class LogFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * DESCRIPTION makes the provider join the reading subtypes, which hold the description.
	 */
	final static String[] LOG_DISPLAY_PROJECTION = new String[] {
			"_id",
			"DESCRIPTION",
			"READING_TIME",
			"MEASUREMENT",
			"MEASUREMENT_TYPE_ID",
			"MEASUREMENT_2",
			"MEASUREMENT_2_TYPE_ID",
			"MEASUREMENT_3",
			"MEASUREMENT_3_TYPE_ID",
			"TARGET_ID",
			"DEVICE_TYPE",
	};
	final static String[] VALUE_COLUMNS = {"MEASUREMENT", "MEASUREMENT_2", "MEASUREMENT_3"};
	final static String[] TYPE_COLUMNS = {"MEASUREMENT_TYPE_ID", "MEASUREMENT_2_TYPE_ID", "MEASUREMENT_3_TYPE_ID"};

	LogCursorAdapter cursorAdapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setEmptyText(getString(R.string.log_list_empty));

		cursorAdapter = new LogCursorAdapter(getActivity());
		setListAdapter(cursorAdapter);
		setListShown(false);

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
				// The provider keeps meter readings (DEVICE_TYPE 1), so they are not offered.
				Cursor c = (Cursor) parent.getItemAtPosition(position);
				if (c.getInt(c.getColumnIndex("DEVICE_TYPE")) == 1) {
					return true;
				}
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.log_delete_title)
						.setMessage(R.string.log_delete_message)
						.setPositiveButton(R.string.log_delete_confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										deleteLog(id);
									}
								})
						.setNegativeButton(R.string.log_delete_cancel, null)
						.show();
				return true;
			}
		});
	}

	/**
	 * Loads on every start, so a log edited or added meanwhile shows on return.
	 */
	@Override
	public void onStart() {
		super.onStart();
		updateCursor();
	}

	/**
	 * Reloads the list with the filters as they are stored now.
	 */
	public void updateCursor() {
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Ln.d("Edit log " + id);
		Intent intent = new Intent(getActivity(), AddLogActivity_.class);
		intent.putExtra("id", id);
		startActivity(intent);
	}

	/**
	 * Records the deletion through the provider and asks the server to delete it too.
	 */
	private void deleteLog(long id) {
		Context context = getActivity().getApplicationContext();
		int count = context.getContentResolver().delete(
				SelvavexContract.Logs.URI.buildUpon().appendPath("" + id).build(), null, null);
		Ln.d("Deleted " + count + " log(s) with id " + id);
		context.sendBroadcast(new Intent("com.selvavex.android.DELETE_LOGS", null,
				context, SyncReceiver.class));
		updateCursor();
	}

	/**
	 * Each filter's index in LogActivity.getFilters() is its reading type id.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		SharedPreferences prefs = getActivity().getSharedPreferences(
				SelvavexEnumerations.COMMON_PREF_NAME, 0);
		String[] filters = LogActivity.getFilters();
		List<String> types = new ArrayList<String>();
		StringBuilder placeholders = new StringBuilder();
		for (int i = 1; i < filters.length; i++) {
			if (prefs.getBoolean("FILTER_" + filters[i], true)) {
				placeholders.append(types.isEmpty() ? "?" : ",?");
				types.add(String.valueOf(i));
			}
		}
		// With every filter off no row is selected.
		String selection = types.isEmpty() ? "0"
				: "DEVICE_READINGS.READING_TYPE_ID IN (" + placeholders + ")";
		return new CursorLoader(getActivity(), SelvavexContract.Logs.URI, LOG_DISPLAY_PROJECTION,
				selection, types.toArray(new String[types.size()]), "READING_TIME desc");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		cursorAdapter.swapCursor(c);
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		cursorAdapter.swapCursor(null);
	}

	private class LogCursorAdapter extends CursorAdapter {

		/**
		 * READING_TIME holds the wall-clock time of the log written as if it were UTC, so it is
		 * shown in UTC.
		 */
		private final SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy hh:mm a");

		public LogCursorAdapter(Context context) {
			super(context, null, 0);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.log_row, parent, false);
		}

		@Override
		public void bindView(View v, Context context, Cursor c) {
			((TextView) v.findViewById(R.id.logRowDate)).setText(
					sdf.format(c.getLong(c.getColumnIndex("READING_TIME"))));
			((TextView) v.findViewById(R.id.logRowDescription)).setText(
					c.getString(c.getColumnIndex("DESCRIPTION")));

			// The first value is always shown; the others only where a measurement type is set.
			StringBuilder values = new StringBuilder();
			for (int i = 0; i < VALUE_COLUMNS.length; i++) {
				int typeIndex = c.getColumnIndex(TYPE_COLUMNS[i]);
				if (i > 0 && (c.isNull(typeIndex) || c.getInt(typeIndex) <= 0)) {
					continue;
				}
				if (values.length() > 0) {
					values.append(", ");
				}
				float value = c.getFloat(c.getColumnIndex(VALUE_COLUMNS[i]));
				values.append(value == Math.round(value) ? String.valueOf(Math.round(value))
						: String.valueOf(value));
				MeasurementDescription md = SelvavexContentProvider.getMeasurementDescription(
						c.getInt(typeIndex), context);
				if (md != null && md.getUnits() != null) {
					values.append(" ").append(md.getUnits());
				}
			}
			((TextView) v.findViewById(R.id.logRowValue)).setText(values.toString());

			int tag = c.getInt(c.getColumnIndex("TARGET_ID"));
			((TextView) v.findViewById(R.id.logRowTag)).setText(
					tag > 0 && tag < SelvavexEnumerations.TAGS.length ? SelvavexEnumerations.TAGS[tag] : "");
		}
	}
}

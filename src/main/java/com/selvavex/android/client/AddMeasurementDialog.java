/*
 * Shows a dialog for adding a measurement type under the hosting screen's reading type. When
 * submitted, it reads the type and unit text fields and inserts a row through the activity's
 * content resolver. It then re-queries the types for that reading type and rebinds the activity's
 * list. A duplicate row raises SQLiteConstraintException, which is shown as a toast. The dialog
 * must be hosted by MeasurementTypeActivity, because it casts getActivity() to that class.
 */
package com.selvavex.android.client;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvavex.android.dao.SelvavexContract;

// TODO: Factor this all out.
public class AddMeasurementDialog extends DialogFragment {
    public AddMeasurementDialog() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.add_measurement, container, false);

        // The cast throws ClassCastException under any other host; measurementType and
        // contentResolver are read once, when the view is built.
        final MeasurementTypeActivity activity = (MeasurementTypeActivity) getActivity();
        final int mType = activity.measurementType;
        final ContentResolver contentResolver = activity.contentResolver;
        // The list is in the activity's layout, not the dialog's, so it is found through the
        // activity.
        final ListView mt = (ListView) activity.findViewById(R.id.measurementTypeList);
        final Button cancel = (Button) v.findViewById(R.id.cancel);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final Button submit = (Button) v.findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // v is the captured dialog root, not the clicked view passed to onClick.
                CharSequence type = ((TextView) v.findViewById(R.id.type)).getText();
                CharSequence unit = ((TextView) v.findViewById(R.id.unit)).getText();

                // If either field is empty, nothing happens and the dialog stays open.
                if (type.length() != 0 && unit.length() != 0) {
                    ContentValues cv = new ContentValues();
                    cv.put("READING_TYPE_ID", mType);
                    cv.put("MEASUREMENT_STRING", unit.toString());
                    cv.put("DESCRIPTION", type.toString());

                    try {
                        contentResolver.insert(SelvavexContract.MeasurementType.URI, cv);
                        // The reading type id becomes a path segment (type 3 gives .../3), and a
                        // fresh adapter over the new cursor replaces the list's old one.
                        mt.setAdapter(activity.createAdapter(contentResolver.query(
                                SelvavexContract.MeasurementType.URI.buildUpon().appendPath(mType + "").build(), null,
                                null, null, null)));
                    }
                    catch (SQLiteConstraintException e) {
                        Toast errorToast = Toast.makeText(getActivity(),
                                "That measurement type already exists!", Toast.LENGTH_LONG);
                        errorToast.setGravity(Gravity.CENTER, 0, 0);
                        errorToast.show();
                    }

                    // Reached after both a successful insert and a duplicate error, so either way
                    // the dialog closes.
                    dismiss();
                }
            }
        });

        // The superclass result is discarded; the inflated layout is what the dialog shows.
        super.onCreateView(inflater, container, savedInstanceState);
        return v;
    }
}

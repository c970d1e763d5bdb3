/*
 * Lists the measurement types the content provider returns for the type id passed in the
 * "measurementType" extra, one checkbox per row, and hands the chosen entries back to the caller.
 * Each checkbox click toggles that row's LogEntryDescription in the shared values map, keyed by
 * the row's _id. Adding an entry immediately sets the map as the "selectedItems" result and
 * finishes. The button1 handler returns whatever the map holds at that moment. The newEntryButton
 * opens AddMeasurementDialog instead of returning.
 */
package com.selvavex.android.client;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.selvavex.android.dao.SelvavexContract;
import com.selvavex.android.dao.logs.LogEntryDescription;
import com.selvavex.android.util.Ln;

import java.util.Hashtable;

/**
 * Produces the Activity to allow selection of a measurement type.  
 * Includes an Add option to add a new measurement type to use.
 */
public class MeasurementTypeActivity extends SelvavexBaseActivity {

	/**
	 * Adapter built in onCreate; kept so the activity can reach the list's cursor.
	 */
	MeasurementTypeCursorAdapter cursorAdapter;
	/**
	 * Type id taken from the launching intent, or -1 when no extras were supplied.
	 */
	int measurementType;
	
	/** Columns in the DB to query */
	public static final String MT_COLUMNS[] = new String[] {
		"_id", 
		"MEASUREMENT_STRING",
		"MEASUREMENT_UNIT"
	};

	ContentResolver contentResolver;

	/**
	 * Last known checked state per row _id, written by every checkbox click.
	 */
	private SparseBooleanArray checked = new SparseBooleanArray();

	/**
	 * Selected rows keyed by _id; this map is the payload returned under "selectedItems".
	 */
	private Hashtable<Integer,LogEntryDescription> values = new Hashtable<Integer,LogEntryDescription>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "Add New Measurement Type", true);
		Ln.d("onCreate measurement type activity");
		setContentView(R.layout.measurement_types);
		
		Ln.d("Get the content resolver");
		contentResolver = getContentResolver();
		
		// Stays -1 when there are no extras, so the query URI then ends in "/-1"; when extras
		// exist but lack the key, Bundle.getInt yields 0.
		int mtType = -1;
		// Get the extras
		Bundle extras = this.getIntent().getExtras(); 
		if(extras != null) {
			mtType =  extras.getInt("measurementType");
		}
		measurementType = mtType;

		final ListView mt = (ListView) findViewById(R.id.measurementTypeList);
		// The query passes a null projection, so column positions come from the provider and not
		// from MT_COLUMNS; the adapter reads them by index 0 to 4.
		MeasurementTypeCursorAdapter rows = new MeasurementTypeCursorAdapter(this,
		        R.layout.measurement_type_item,
		        contentResolver.query(SelvavexContract.MeasurementType.URI.buildUpon().appendPath(""+mtType).build(), null, null, null, null),
		        MT_COLUMNS, null);
		
		this.cursorAdapter = rows;

	    // Single choice mode affects only the ListView's own checked state; the checkboxes keep
	    // their selection in values.
	    mt.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    mt.setAdapter(rows);

	    Button button = (Button) findViewById(R.id.button1);
	    button.setOnClickListener(new View.OnClickListener() {
	        @TargetApi(Build.VERSION_CODES.DONUT)
			@Override
	        public void onClick(View v) {
	            Ln.d("Button to add clicked");
	            Intent result = new Intent();
	            // The checked ids are only logged; the result is built from values.
	            long[] ids = mt.getCheckItemIds();
	            Ln.d("Number of Selections "+ ids.length);
	            values.keys();
	            result.putExtra("selectedItems", values);
	            setResult(RESULT_OK, result);
	            ((MeasurementTypeCursorAdapter) mt.getAdapter()).getCursor().close();
	            finish();
	        }
	    });
	    
	    Button newEntryButton = (Button) findViewById(R.id.newEntryButton);
	    newEntryButton.setOnClickListener(new View.OnClickListener() {
	    	@Override
			public void onClick(View v) {
	    		// The dialog is shown through the support fragment manager under the tag "amd".
	    		AddMeasurementDialog amd = new AddMeasurementDialog();
	    		amd.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
	    		amd.show(getSupportFragmentManager(), "amd");
	    	}
	    });
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// Home finishes this activity, returning to the caller with whatever result was last set.
		case android.R.id.home :
			// Let's go home and clear away the top of the stack
			this.finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	protected MeasurementTypeCursorAdapter createAdapter(Cursor c) {
		return new MeasurementTypeCursorAdapter(this, R.layout.measurement_type_item, c, MT_COLUMNS, null);
	}
	
    /**
     * Builds each row's checkbox and its click handling directly from cursor columns: 0 _id, 1
     * description id, 2 reading subtype, 3 description, 4 unit.
     */
    public class MeasurementTypeCursorAdapter extends SimpleCursorAdapter {

        public MeasurementTypeCursorAdapter(Context context, int layout, Cursor c,
        		String from[], int to[]) {
            super(context, layout, c, from, to);
        }

    	@Override
        public void bindView(View view, Context context, Cursor cursor) {
            // A new description object is captured by this row's click listener at bind time.
            final LogEntryDescription desc = new LogEntryDescription();
            desc.setMeasurementTypeId(cursor.getInt(0));
            desc.setDescriptionId(cursor.getInt(1));
            desc.setReadingSubType(cursor.getString(2));
            desc.setMeasurementDescriptions( new String[] { cursor.getString(3) });
            desc.setMeasurementUnits(new String[] { cursor.getString(4) });
            
    	    final CheckBox line = (CheckBox) view.findViewById(R.id.itemName);
        	line.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                	Ln.d("Setting "+line.getTag() +" to "+line.isChecked());
                	// The tag is read at click time, so the id is the one set when the row was
                	// last bound.
                	checked.append((int)((Integer)line.getTag()), line.isChecked());
                	// A second click on an id already in values removes it; the first click adds
                	// it and ends the activity at once.
                	if(values.containsKey((int)((Integer)line.getTag()))) {
                    	values.remove((int)((Integer)line.getTag()));
                	} else {
                		values.put((int)((Integer)line.getTag()),desc);
                		Intent result = new Intent();
                		result.putExtra("selectedItems", values);
                		setResult(RESULT_OK, result);
            			finish();
                	}
                }

            });
        	// The label is "subtype (unit)", falling back to the description when the unit is
        	// null, blank or the text "null"; for example a unit of "  " shows column 3 in the
        	// brackets instead.
        	String t = cursor.getString(4);
        	if(t == null || t.trim().length() == 0 || "null".equals(t.trim())) {
        		t = cursor.getString(3);
        	}
	        line.setText(cursor.getString(2)+" ("+t+")");
	        // The tag is set after the listener, which reads it only when clicked, so the order is
	        // harmless.
	        line.setTag(cursor.getInt(0));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
        	// Reads from the adapter's own cursor, which CursorAdapter has already moved to the
        	// row being created.
        	Cursor c = getCursor();
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.measurement_type_item, null);
            final LogEntryDescription desc = new LogEntryDescription();
            desc.setMeasurementTypeId(c.getInt(0));
            desc.setDescriptionId(c.getInt(1));
            desc.setReadingSubType(c.getString(2));
            desc.setMeasurementDescriptions( new String[] { c.getString(3) });
            desc.setMeasurementUnits(new String[] { c.getString(4) });
    	    final CheckBox line = (CheckBox) v.findViewById(R.id.itemName);
        	line.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                	Ln.d("Setting "+line.getTag() +" to "+line.isChecked());
                	checked.append((int)((Integer)line.getTag()), line.isChecked());
                	if(values.containsKey((int)((Integer)line.getTag()))) {
                    	values.remove((int)((Integer)line.getTag()));
                	} else {
                		values.put((int)((Integer)line.getTag()),desc);
                		Intent result = new Intent();
                		result.putExtra("selectedItems", values);
                		setResult(RESULT_OK, result);
            			finish();
                	}
                }

            });
            
            Ln.d(">>Row: "+c.getString(2)+" "+c.getString(3)+" *"+c.getString(4)+"*");
            String t = c.getString(4);
        	// Same fallback as bindView; prefixing "" makes the "null" comparison work on a
        	// concrete string.
        	if(t == null || t.trim().length() == 0 || "null".equals((""+t).trim())) {
        		t = c.getString(3);
        	}
	        line.setText(c.getString(2)+" ("+t+")");
	        line.setTag(c.getInt(0));
            return v;
        }

    }
    
    @Override
	protected void onDestroy() {
		// However the screen ends, the list's cursor is closed; closing it again is harmless.
		cursorAdapter.getCursor().close();
		super.onDestroy();
	}

}

/*
 * Lets the user add a new health log entry or edit an existing one, then saves it through the
 * content resolver's Logs URI and broadcasts a push-logs request. The form changes with the log
 * type: a navigation list in the action bar when adding, or the stored reading type when editing,
 * drives configureforLogType, which sets labels, tag choices, extra fields and the current type
 * rType. Date and time are picked through chained date then time dialogs and kept as display text
 * in addLogDate, which the save handler parses back in the selected time zone. A description
 * picker fills descs[0] and the label for medication, food and activity. Form state is saved on
 * rotation and replayed through configureforLogType with isRestored set.
 */
package com.selvavex.android.client;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import com.selvavex.android.dao.ProfileDAO;
import com.selvavex.android.dao.SelvavexContract;
import com.selvavex.android.dao.logs.LogEntry;
import com.selvavex.android.dao.logs.LogEntryDescription;
import com.selvavex.android.receivers.SyncReceiver;
import com.selvavex.android.util.Ln;
import com.selvavex.android.util.SelvavexEnumerations;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Screen for creating or editing one log entry; the layout is bound by the annotation processor,
 * and init runs once the views exist, before any state restore.
 */
@EActivity(R.layout.add_log)
public class AddLogActivity extends SelvavexBaseActivity {
    /**
     * Log types (blood glucose, A1C, blood pressure, weight) for which tapping the add-entry text
     * never opens the description picker; init fills it.
     */
    List<Integer> blocked = new ArrayList<Integer>(4);
    /**
     * Shared display and parse format for addLogDate; its time zone is changed in several places,
     * so each parse or format sets the zone it needs first.
     */
    static SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy hh:mm a");

    static {
	sdf.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Injected by the annotation processor by matching view IDs, so they are null until init runs.
     */
    @ViewById
    EditText measurement, measurement2, measurement3, notes;
    @ViewById
    TextView diastolicLabel, systolicLabel, heartLabel, measurementLabel,
	    addEntry, addLogDate;
    @ViewById
    Spinner tagSpinner, tzSpinner;

    /**
     * Set only while saving: the raw text and its parsed value, which is converted to mg/dL for
     * glucose when the profile uses mmol/L.
     */
    CharSequence measurementText;
    float measurementValue;
    private String reading, reading2, reading3;

    private Date pendingDate = null;

    /**
     * Only index 0 is read or written; it holds the description picked in the picker, or the
     * edited row's own, and is null when there is none, which selects the per-type defaults on
     * save.
     */
    private LogEntryDescription[] descs = { null, null, null, null };
    private int rType = 1; // 1=BG, 2=Weight, 3 = BP
    private int rTag = 0; // use standard 0 tag unless user overrides it

    private ProfileDAO pd;
    private Map<String, Object> profile;
    /**
     * Date chosen in the date dialog, held until the time dialog completes; month is zero-based as
     * delivered by DatePicker.
     */
    private int year;
    private int month;
    private int day;
    private int hours;
    private int minutes;
    private Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"),
	    java.util.Locale.US);
    private Calendar calendar = Calendar.getInstance(TimeZone.getDefault(),
	    java.util.Locale.US);
    /**
     * Row ID of the log being edited, or -1 for a new entry; it also decides between update and
     * insert on save.
     */
    private long editId = -1L;

    private int selected = 0; // navigation position (log type - 1), kept
			      // across orientation changes
    private int selectedTag = 0; // remember selected tag
    /**
     * Position in the time zone spinner; -1 means no position was saved, so restore leaves the
     * spinner alone.
     */
    private int selectedTz = -1; // remember selected tz
    /**
     * Custom measurement label built from a picked description; empty means the type's default
     * label is used.
     */
    private String subTypeText = "";
    private int readingType = -1; // to help if user rotates with no log type
				  // selected
    private boolean isEdit = false;
    /**
     * Set by onRestoreInstanceState so the next configureforLogType refills fields from saved
     * values instead of clearing them; that method resets it to false at its end.
     */
    private boolean isRestored = false;
    /**
     * True when the profile stores "uses_mmol" as "1"; glucose is then shown in mmol/L and
     * converted to mg/dL by a factor of 18 when saved.
     */
    private boolean usesMmol = false;
    /**
     * Request IDs for showDialog/onCreateDialog; the date dialog chains into the time dialog.
     */
    static final int TIME_DIALOG_ID = 998;
    static final int DATE_DIALOG_ID = 999;

    /**
     * Time zone spinner entry: the ID is what is saved with the log, and the label is what the
     * ArrayAdapter shows through toString.
     */
    private static class TzSpinnerItem {
	private String tzId;
	private String tzLabel;

	/**
	 * Builds a lookup key with no label, used only to find a matching entry through
	 * ArrayAdapter.getPosition, which relies on equals.
	 */
	public TzSpinnerItem(String tzId) {
	    this.tzId = tzId;
	}

	public TzSpinnerItem(String tzId, String tzLabel) {
	    this.tzId = tzId;
	    this.tzLabel = tzLabel;
	}

	public String getTzId() {
	    return tzId;
	}

	public String getTzLabel() {
	    return tzLabel;
	}

	/**
	 * Two entries are equal when their zone IDs match ignoring case; the label is ignored, so a
	 * label-less key finds the full spinner entry.
	 */
	@Override
	public boolean equals(Object obj) {
	    boolean res = false;
	    if (obj != null && obj instanceof TzSpinnerItem) {
		TzSpinnerItem other = (TzSpinnerItem) obj;
		res = tzId.equalsIgnoreCase(other.getTzId());
	    }
	    return res;
	}

	/**
	 * ArrayAdapter renders items with toString, so this is the text shown in the spinner.
	 */
	@Override
	public String toString() {
	    return tzLabel;
	}

    }

    /**
     * Decides add or edit mode from the "id" extra before the views are injected, so init can read
     * isEdit.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState, "", true);

	Bundle extras = getIntent().getExtras();
	// A missing bundle or missing "id" gives -1, which means a new entry.
	editId = extras != null ? extras.getLong("id", -1)
		: -1;
	isEdit = editId > -1;
	Ln.d("AddLogActivity: isEdit " + isEdit);
	// The title only changes when editing; add mode keeps the default title because the navigation
	// list replaces it.
	if (isEdit) {
	    ActionBar ab = getSupportActionBar();
	    ab.setTitle(isEdit ? "Edit Log" : "Add Log");
	}

    }

    /**
     * Saves everything needed to rebuild the form after rotation: log type, navigation and spinner
     * positions, the picked description, the custom label, all three measurement texts, date text,
     * notes and the edit ID.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	Ln.d("Save instance started");
	outState.putInt("type", readingType);
	outState.putInt("selected", getSupportActionBar()
		.getSelectedNavigationIndex());
	outState.putInt("selectedTag", tagSpinner.getSelectedItemPosition());
	outState.putInt("selectedTz", tzSpinner.getSelectedItemPosition());
	outState.putSerializable("descs", descs);
	outState.putString("measurementLabel", measurementLabel.getText()
		.toString().trim());
	outState.putString("reading", measurement.getText().toString());
	outState.putString("reading2", measurement2.getText().toString());
	outState.putString("reading3", measurement3.getText().toString());
	outState.putString("logDate", addLogDate.getText().toString());
	Ln.d("Reading2 " + measurement2.getText().toString());
	Ln.d("Reading3 " + measurement3.getText().toString());
	outState.putString("reading2", measurement2.getText().toString());
	outState.putString("reading3", measurement3.getText().toString());
	outState.putString("notes", notes.getText().toString().trim());
	outState.putLong("id", editId);

    }

    /**
     * Runs after init, so the views and adapters already exist; it copies the saved values into
     * fields and then reconfigures the form with isRestored set, so configureforLogType refills
     * inputs rather than clearing them.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
	Ln.d("Instance restored");
	isRestored = true;

	// Field restore order matters: reading, reading2, reading3, subTypeText and selectedTag must
	// be set before configureforLogType reads them.
	if (savedInstanceState != null) {
	    readingType = savedInstanceState.getInt("type");
	    editId = savedInstanceState.getLong("id");
	    int oldSelected = selected;
	    selected = savedInstanceState.getInt("selected");
	    selectedTag = savedInstanceState.getInt("selectedTag");
	    selectedTz = savedInstanceState.getInt("selectedTz");
	    addLogDate.setText(savedInstanceState.getString("logDate"));
	    descs = (LogEntryDescription[]) savedInstanceState
		    .getSerializable("descs");
	    // The time zone spinner is restored here because configureforLogType never touches it.
	    if (selectedTz >= 0) {
		tzSpinner.setSelection(selectedTz);
	    }
	    reading = savedInstanceState.getString("reading");
	    reading2 = savedInstanceState.getString("reading2");
	    reading3 = savedInstanceState.getString("reading3");

	    subTypeText = savedInstanceState.getString("measurementLabel");
	    Ln.d("Restored measurement label: " + subTypeText);
	    notes.setText(savedInstanceState.getString("notes"));

	    Ln.d("Set selected tag to: " + selectedTag);
	    // In edit mode there is no navigation list, so the stored reading type configures the form
	    // directly.
	    if (editId > 0 && readingType > 0) {
		configureforLogType(readingType);
	    } else if (selected > -1) {
		// Changing the navigation position routes through the navigation listener, which calls
		// configureforLogType; when the position is unchanged the method is called directly.
		if (selected != oldSelected) {
		    getSupportActionBar().setSelectedNavigationItem(selected);
		} else {
		    configureforLogType(selected + 1);
		}
	    } else {
		Ln.e("should never end up here.");
	    }
	    Ln.d("onRestore finished");
	}
    }
    
    /**
     * Builds a label for the supplied TimeZone from its current offset and
     * its ID, e.g. GMT+5:30 Asia/Kolkata.
     */

    private static String displayTimeZone(TimeZone tz) {

	long now = new Date().getTime();
	// toHours truncates toward zero, so the minute part is what is left after removing whole
	// hours. Example: +5:30 is 330 minutes, hours 5, minutes 330 - 300 = 30, giving "GMT+5:30
	// Asia/Kolkata"; -4:30 gives hours -4 and minutes -30, made 30 below.
	long hours = TimeUnit.MILLISECONDS.toHours(tz.getOffset(now));
	long minutes = TimeUnit.MILLISECONDS.toMinutes(tz.getOffset(now))
		- TimeUnit.HOURS.toMinutes(hours);
	// avoid -4:-30 issue
	minutes = Math.abs(minutes);

	String result = "";
	// Negative hours already carry their minus sign from %d, so only positive offsets need an
	// explicit "+"; zero offset shows as "GMT0:00".
	if (hours > 0) {
	    result = String.format("GMT+%d:%02d %s", hours, minutes, tz.getID());
	} else {
	    result = String.format("GMT%d:%02d %s", hours, minutes, tz.getID());
	}

	return result;

    }

    /**
     * One-time setup after view injection: reads the glucose unit preference, fills the time zone
     * spinner, sets up the tag spinner and, in add mode, the log type navigation list, then either
     * loads the row being edited or stamps the current time and default zone.
     */
    @AfterViews
    public void init() {
	Ln.d("Initialize after views inflated");
	subTypeText = "";
	pd = new ProfileDAO(getBaseContext());
	profile = (Map<String, Object>) pd.getBaseProfile();
	
	try{
	    // A missing profile value ends in NullPointerException, which leaves usesMmol false,
	    // meaning mg/dL.
	    usesMmol = (profile.get("uses_mmol").toString().equals("1")) ? true : false;
	}catch(NullPointerException npe){
	    //Default do nothing as false means use mg/dL
	}

	// These types show no add-entry text in configureforLogType, and this list also stops the
	// picker launching for them.
	blocked.add(1);
	blocked.add(7);
	blocked.add(3);
	blocked.add(2);

	addLogDate.setTextColor(Color.WHITE);

	// dynamically create timezone spinner
	List<String> tzIdList = Arrays
		.asList(TimeZone.getAvailableIDs());
	// Orders zone IDs by their current UTC offset, from most negative to most positive, so the
	// spinner lists them west to east.
	Collections.sort(tzIdList, new Comparator<String>() {

	    @Override
	    public int compare(String tz1, String tz2) {
		TimeZone timeZone1 = TimeZone.getTimeZone(tz1);
		TimeZone timeZone2 = TimeZone.getTimeZone(tz2);
		long now = new Date().getTime();
		return timeZone1.getOffset(now) - timeZone2.getOffset(now);
	    }
	});

	// One entry per available zone ID, labeled with its current offset and ID.
	List<TzSpinnerItem> tzSpinnerItemList = new ArrayList<TzSpinnerItem>();

	Iterator<String> iter = tzIdList.iterator();
	while (iter.hasNext()) {
	    String anId = iter.next();
	    TimeZone tz = TimeZone.getTimeZone(anId);
	    TzSpinnerItem spinnerItem = new TzSpinnerItem(anId,
		    displayTimeZone(tz));
	    tzSpinnerItemList.add(spinnerItem);
	}

	// Adapter positions match tzIdList order, which is what getPosition lookups and the saved
	// selectedTz index rely on.
	ArrayAdapter<TzSpinnerItem> idAdapter = new ArrayAdapter<TzSpinnerItem>(
		this, android.R.layout.simple_spinner_item, tzSpinnerItemList);
	idAdapter
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	tzSpinner.setAdapter(idAdapter);

	// A first tag adapter so the spinner is usable before any log type is configured;
	// configureforLogType replaces it per type.
	tagSpinner.setAdapter(configureSpinner(tagSpinner, R.array.bg_tags));
	tagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view,
		    int position, long id) {
		Ln.d("Current selected item: "
			+ parent.getSelectedItem().toString());

	    }

	    @Override
	    public void onNothingSelected(AdapterView<?> arg0) {
		// do nothing for now
	    }
	});

	// Only show the selector if adding a new log.
	if (!isEdit) {

	    // The log type list's positions map to type IDs as position + 1, for example position 0 is
	    // type 1, blood glucose.
	    SpinnerAdapter logTypesSpinner = ArrayAdapter.createFromResource(
		    this, R.array.logTypes, R.layout.selvavex_spinner_light);
	    ((ArrayAdapter<?>) logTypesSpinner)
		    .setDropDownViewResource(R.layout.selvavex_spinner_dropdown_light);

	    // Set spinner for Nav Bar
	    getSupportActionBar().setListNavigationCallbacks(logTypesSpinner,
		    new ActionBar.OnNavigationListener() {
			// Respond to item selection changes
			@Override
			public boolean onNavigationItemSelected(
				final int itemPosition, long itemId) {
			    // Selecting a type updates both the remembered position and the reading type, then
			    // rebuilds the form for that type.
			    Ln.d("Navigation item selected is " + itemPosition);
			    Ln.d("Nav spinner business as usual");
			    selected = itemPosition;
			    readingType = itemPosition + 1;
			    configureforLogType(readingType);
			    return true;
			}
		    });
	    // set Navigation Bar Tabs for spinner
	    getSupportActionBar().setNavigationMode(
		    ActionBar.NAVIGATION_MODE_LIST);

	    // set currently selected item
	    getSupportActionBar().setSelectedNavigationItem(selected);
	}

	// Load existing data if editing a log
	if (isEdit) {
	    Ln.d("Editing log ID: " + editId);
	    // Loads the single row for editId through the Logs URI with the ID appended; the cursor is
	    // closed after the fields are copied into the views.
	    Cursor c = getContentResolver()
		    .query(SelvavexContract.Logs.URI.buildUpon()
			    .appendPath("" + editId).build(), null, null,
			    null, null);
	    // If no row matches, the form stays in its default empty state, but the cursor is still
	    // closed below.
	    if (c.moveToNext()) {

		float meas = c.getFloat(c
			.getColumnIndex("MEASUREMENT"));
		readingType = c.getInt(c
			.getColumnIndex("READING_TYPE_ID"));
		int type = c.getInt(c
			.getColumnIndex("DEVICE_TYPE"));
		int tag = c.getInt(c
			.getColumnIndex("TARGET_ID"));

		switch (readingType) {
		case 1:
		    // blood glucose
		    if(usesMmol){
			// Stored glucose is mg/dL; dividing by 18 shows it in mmol/L, for example 99 becomes
			// 5.5.
			meas /= SelvavexEnumerations.MMOL_FACTOR;
		    }
		    configureforLogType(1);
		    break;
		case 2:
		    // weight
		    configureforLogType(2);
		    break;
		case 3:
		    // blood pressure
		    Ln.d("Configuring edits for Blood Pressure");
		    configureforLogType(3);
		    float m2 = c.getFloat(c
			    .getColumnIndex("MEASUREMENT_2"));
		    Ln.d("Diastolic is " + m2);
		    float m3 = c.getFloat(c
			    .getColumnIndex("MEASUREMENT_3"));
		    Ln.d("Heart rate is " + m3);
		    // Zero means the value was not stored, so the field is left empty instead of showing
		    // 0.
		    if (m2 > 0)
			measurement2.setText(String.valueOf(Math.round(m2)));
		    if (m3 > 0)
			measurement3.setText(String.valueOf(Math.round(m3)));
		    break;
		case 4:
		    // medication
		    configureforLogType(4);
		    break;
		case 5:
		    // food
		    configureforLogType(5);
		    break;
		case 6:
		    // activity
		    configureforLogType(6);
		    break;
		case 7:
		    // a1c
		    configureforLogType(7);
		    break;
		}
		// Medication, food and activity keep the row's measurement type and subtype as their
		// description, so a save without a new pick leaves them as stored.
		if (readingType >= 4 && readingType <= 6) {
		    descs[0] = new LogEntryDescription();
		    descs[0].setMeasurementTypeId(c.getInt(c.getColumnIndex("MEASUREMENT_TYPE_ID")));
		    descs[0].setDescriptionId(c.getInt(c.getColumnIndex("READING_SUBTYPE")));
		}

		// The stored time is the local wall-clock time written as if it were UTC (see the save
		// path), so formatting it in UTC shows the same clock time the user entered.
		long readingTime = c.getLong(c
			.getColumnIndex("READING_TIME"));
		Ln.d("Reading time is " + readingTime);

		SimpleDateFormat sdfUtc = new SimpleDateFormat(
			"MMM d, yyyy hh:mm a");
		sdfUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
		addLogDate.setText(sdfUtc.format(new Date(readingTime)));
		// Rows without a stored zone fall back to the device's default zone for the spinner
		// selection.
		String tzId = "";
		if (!c.isNull(c
			.getColumnIndex("READING_TZ"))) {
		    tzId = c.getString(c
			    .getColumnIndex("READING_TZ"));
		} else {
		    tzId = TimeZone.getDefault().getID();
		}

		// Finds the spinner entry by zone ID through TzSpinnerItem.equals.
		TzSpinnerItem item = new TzSpinnerItem(tzId);
		tzSpinner.setSelection(((ArrayAdapter<TzSpinnerItem>) tzSpinner
			.getAdapter()).getPosition(item));

		Ln.d("Index tag is " + tag + " for reading type " + readingType);

		if (readingType == 5) {
		    // food tags above 14 are stored with an offset of 14
		    int foodTagIndex = 0;
		    // Inverse of the save path: a saved tag of 16 maps back to spinner position 2; any tag
		    // of 14 or less selects position 0.
		    if (tag > 14) {
			foodTagIndex = tag - 14;
		    }

		    // Guards against stored tags past the end of the meal tag list, falling back to the
		    // first tag.
		    if (foodTagIndex < tagSpinner.getAdapter().getCount()) {
			tagSpinner.setSelection(foodTagIndex);
		    } else {
			Ln.w("Food tag index out of bounds " + foodTagIndex);
			tagSpinner.setSelection(0);
		    }
		} else {
		    // Stored glucose tags above 12 are shown as position 12, the last position this code
		    // allows for glucose.
		    if (readingType == 1
			    && tag > 12) {
			// bg tags only go to 12
			tagSpinner.setSelection(12);
		    } else {
			// otherwise it is the same
			tagSpinner.setSelection(tag);
		    }
		}
		
		// mg/dL values show without a decimal point when whole, for example 120.0 shows as "120";
		// mmol/L always shows one decimal place, with the decimal point the save path parses.
		if(!usesMmol){
		    if (meas == Math.round(meas)) {
			measurement.setText(String.valueOf(Math.round(meas)));
		    } else {
			measurement.setText(String.valueOf(meas));
		    }
		} else {
		    measurement.setText(String.format(java.util.Locale.US, "%.1f", meas));
		}
		

		String note = c.getString(c
			.getColumnIndex("NOTE"));
		if (note != null && note.length() > 0) {
		    TextView noteView = (TextView) findViewById(R.id.notes);
		    noteView.setText(note);
		}

		// Device type 1 rows are shown read-only: the measurement, tags, zone and date cannot be
		// changed, though notes stay editable.
		if (type == 1) {
		    // don't allow editing of imported records
		    measurement.setEnabled(false);
		    measurement.setInputType(InputType.TYPE_NULL);
		    tagSpinner.setEnabled(false);
		    tzSpinner.setEnabled(false);
		    addLogDate.setEnabled(false);
		    addLogDate.setClickable(false);
		}
	    }
	    c.close();
	} else {
	    // New entry: shows the current time in the default zone and selects that zone in the
	    // spinner.
	    TimeZone tz = TimeZone.getDefault();
	    sdf.setTimeZone(tz);
	    addLogDate.setText(sdf.format(new Date().getTime()));
	    TzSpinnerItem tzItem = new TzSpinnerItem(tz.getID(),
		    displayTimeZone(tz));
	    tzSpinner.setSelection(((ArrayAdapter<TzSpinnerItem>) tzSpinner
		    .getAdapter()).getPosition(tzItem));
	}
    }

    /**
     * Opens the description picker for the current type with request code 1; the result arrives in
     * onActivityResult.
     */
    @Click(R.id.add_entry_text)
    void addEntryClick() {
	if (!blocked.contains(rType)) {
	    Intent getMeasType = new Intent(this, MeasurementTypeActivity.class);
	    getMeasType.putExtra("measurementType", rType);
	    Ln.d("Start measurement type activity");
	    startActivityForResult(getMeasType, 1);
	}

    }

    /**
     * Starts the date then time picker chain.
     */
    @Click(R.id.log_date)
    void dateClicked() {
	showDialog(DATE_DIALOG_ID);
    }

    /**
     * Builds the picker dialogs seeded from calendar, which holds the time the activity was
     * created since nothing else moves it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
	calendar.setTimeZone(TimeZone.getDefault());
	switch (id) {
	case TIME_DIALOG_ID:
	    // set time picker as current time
	    hours = calendar.get(Calendar.HOUR_OF_DAY);
	    minutes = calendar.get(Calendar.MINUTE);
	    return new TimePickerDialog(this, timePickerListener, hours,
		    minutes, false);
	case DATE_DIALOG_ID:
	    year = calendar.get(Calendar.YEAR);
	    month = calendar.get(Calendar.MONTH);
	    day = calendar.get(Calendar.DAY_OF_MONTH);
	    return new DatePickerDialog(this, datePickerListener, year, month,
		    day);
	}
	return null;
    }

    /**
     * Final step of the picker chain: combines the stored date with the chosen time and writes it
     * to addLogDate in the display format.
     */
    private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
	@Override
	public void onTimeSet(TimePicker view, int selectedHour,
		int selectedMinute) {
	    hours = selectedHour;
	    minutes = selectedMinute;

	    // Month is stored zero-based, so 1 is added; for example month 0, day 5 and 14:07 give "1
	    // 5,<year> 14:7", parsed by the "M d,yyyy HH:mm" pattern.
	    String mm = (month + 1) + " " + day + "," + year + " " + hours
		    + ":" + minutes;
	    Ln.d("Date picker date set to: " + mm);
	    try {
		SimpleDateFormat newDf = new SimpleDateFormat("M d,yyyy HH:mm",
			java.util.Locale.US);
		newDf.setTimeZone(TimeZone.getDefault());
		// On a parse failure addLogDate keeps its previous text.
		Date now = newDf.parse(mm);
		sdf.setTimeZone(TimeZone.getDefault());
		addLogDate.setText(sdf.format(now));
	    } catch (ParseException e) {
		// do nothing
	    }
	}
    };

    /**
     * Stores the picked date and then opens the time dialog, so the date is only applied once a
     * time is picked.
     */
    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
	@Override
	public void onDateSet(DatePicker view, int selectedYear,
		int selectedMonth, int selectedDay) {

	    // store the date for later
	    year = selectedYear;
	    month = selectedMonth;
	    day = selectedDay;

	    // show the time picker
	    showDialog(TIME_DIALOG_ID);
	}
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.log_save_options, menu);
	return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles back, save, cancel and help; save returns false and keeps the screen open when
     * validation fails.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

	switch (item.getItemId()) {
	case android.R.id.home: // back arrow
	    this.finish();
	    return true;

	// Builds a LogEntry from the form, validates the measurement per type, inserts or updates the
	// row, asks SyncReceiver to push logs, and closes the screen.
	case R.id.save_log:
	    LogEntry e = new LogEntry();
	    int readingId = 0;
	    String deviceId = null;
	    String deviceType = "4";
	    int range = 0;

	    // For edits, the server reading ID, range, device type and device ID are read from the
	    // existing row so the update keeps them; new entries use 0, 0, "4" and the device ID
	    // preference.
	    if (isEdit) {
		Cursor c = getContentResolver().query(
			SelvavexContract.Logs.URI.buildUpon()
				.appendPath("" + editId).build(), null, null,
			null, null);
		if (c.moveToNext()) {
		    readingId = c.getInt(c
			    .getColumnIndex("READING_ID"));
		    range = c.getInt(c.getColumnIndex("RANGE"));
		    deviceType = c.getString(c
			    .getColumnIndex("DEVICE_TYPE"));
		    Ln.d("existing device type is: " + deviceType);
		    deviceId = c.getString(c
			    .getColumnIndex("DEVICE_ID"));
		    int dirty = c.getInt(c
			    .getColumnIndex("IS_DIRTY"));
		    Ln.d("Record dirty setting is " + dirty);
		}
		c.close();
	    }

	    // set up the basic LogEntry
	    int id = new ProfileDAO(AddLogActivity.this)
		    .getUserId();

	    e.setUserID(id);
	    e.setTelserveID(readingId);
	    e.setRange(range);

	    // deviceType is a String read from the cursor, so this parse throws if the stored value is
	    // not numeric.
	    e.setDeviceType(Integer.parseInt(deviceType));
	    // editId values of 0 or -1 leave the entry ID unset, which is what a new insert expects.
	    if (editId > 0) {
		e.setId((int) editId);
	    }
	    // The reading subtype set here is the default; each type case below overwrites it.
	    e.setReadingType(rType);
	    e.setReadingSubType(1);
	    // set up date and timezone

	    // get selected tz from spinner
	    TzSpinnerItem tzItem = (TzSpinnerItem) tzSpinner.getSelectedItem();
	    // The date text is read as wall-clock time in the zone chosen in the spinner, not the
	    // device zone, so sdf's zone must be set before parsing.
	    TimeZone tz = TimeZone.getTimeZone(tzItem.getTzId());
	    sdf.setTimeZone(tz);
	    Date parsedDate;
	    try{
		parsedDate = sdf.parse(addLogDate.getText().toString());
	    }catch(ParseException pe){
		Ln.e("Parsing date failed, using current time");
		//Should not happen, default to today
		parsedDate = new Date();
	    }
	    
	    // Adds the zone offset so the stored Date holds the wall-clock time as if it were UTC.
	    // Example: 10:00 AM in a zone at GMT-5 parses to 15:00 UTC, the offset is -18,000,000 ms,
	    // and the stored time reads 10:00 UTC, which the edit path formats back as 10:00 AM.
	    int offset = tz.getOffset(parsedDate.getTime());
	    Date d = new Date(parsedDate.getTime() + offset);
	    Ln.d("offset:" + offset + " and reading time:" + d.getTime());
	    e.setDate(d);
	    e.setOffset(offset);
	    e.setTimeZone(tzItem.getTzId());

	    // Default tag; every type case below replaces it with the tag spinner's selection.
	    e.setTag(rTag);

	    TextView noteView = (TextView) findViewById(R.id.notes);
	    String note = noteView.getText().toString().trim();
	    // Blank notes after trimming are stored as null rather than an empty string.
	    if (note == null || note.length() == 0 || note == "") {
		note = null;
	    }
	    e.setNote(note);

	    // New entries take their device ID from the "imei" preference, or an empty string if it is
	    // not set.
	    if (deviceId == null) {
		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(getApplicationContext());
		deviceId = prefs.getString("imei", "");
		Ln.d("Device ID set to: " + deviceId);
	    }

	    e.setDeviceId(deviceId);
	    measurementText = measurement.getText();

	    // Only a value that Float.parseFloat accepts reaches the per-type checks; anything else
	    // falls through to the "Input must be a number" error below.
	    if (validateMeasurement(measurementText.toString())) {
		measurementValue = Float.parseFloat(measurementText.toString());

		if (measurementText.length() == 0)
		    measurementText = "0";

		switch (rType) {
		case 1:
		    // blood glucose
		    
		    if(usesMmol){
			// Converts mmol/L input to mg/dL for the range check and storage; for example 5.5
			// becomes 99.
			measurementValue = Float.parseFloat(measurementText.toString()) * SelvavexEnumerations.MMOL_FACTOR;
		    }
		    
		    // The range check is always made in mg/dL, so mmol/L input is checked against 20 to
		    // 600 after conversion.
		    if ((measurementValue < 20) || (measurementValue > 600)) {
			String errorMessage = "Input must be a value between 20 and 600";
			if(usesMmol){
			    errorMessage = "Input must be a value between 1.1 and 33.4";
			}
			measurement.setError(errorMessage);
			return false;
		    }
		    Ln.d("Measurement: " + measurementValue);
		    e.setMeasurement(0, measurementValue);
		    e.setMeasurementType(0, 0);
		    e.setReadingSubType(0);
		    e.setTag(tagSpinner.getSelectedItemPosition());
		    // Every type case ends the same way: update the edited row by its ID when editId is
		    // positive, otherwise insert a new row.
		    if (editId > 0) {
			int updatectr = getContentResolver().update(
				SelvavexContract.Logs.URI.buildUpon()
						.appendPath("" + editId).build(),
			     e.toContentValues(), null, null);
			Ln.d("MTA-86 Update count: " +updatectr);
		    } else {
			getContentResolver().insert(
			     SelvavexContract.Logs.URI, e.toContentValues());
		    }
		    break;
		case 2:
		    // weight
		    Ln.d("Save new Weight Log");
		    if (measurementValue < 1) {
			measurement
				.setError("Input must be greater than zero.");
			return false;
		    }
		    Ln.d("Measurement: " + measurementValue);
		    e.setMeasurement(0, measurementValue);
		    e.setMeasurementType(14);
		    e.setReadingSubType(11);
		    e.setTag(tagSpinner.getSelectedItemPosition());
		    if (editId > 0) {
			int updatectr = getContentResolver().update(
				SelvavexContract.Logs.URI.buildUpon()
				.appendPath("" + editId).build(),
				e.toContentValues(), null, null);
			Ln.d("MTA-86 Update count: " +updatectr);
					
		    } else {
			getContentResolver().insert(
				SelvavexContract.Logs.URI, e.toContentValues());
		    }
		    break;
		case 3:
		    // blood pressure

		    if (measurementValue < 1) {
			measurement
				.setError("Input must be greater than zero.");
			return false;
		    }
		    // Both extra blood pressure fields must parse as numbers; a failure marks the failing
		    // field and keeps the screen open.
		    float val2 = 0, val3 = 0;

		    try {
			val2 = Float.parseFloat(measurement2.getText()
				.toString());
		    } catch (NumberFormatException nfe) {
			measurement2
				.setError("Input must be a number greater than zero.");
			return false;
		    }

		    try {
			val3 = Float.parseFloat(measurement3.getText()
				.toString());
		    } catch (NumberFormatException nfe) {
			measurement3
				.setError("Input must be a number greater than zero.");
			return false;
		    }
		    e.setMeasurement(0, measurementValue);
		    e.setMeasurement2(val2);
		    e.setMeasurement3(val3);
		    e.setMeasurementType(7); // systolic
		    e.setMeasurementType2(8);
		    e.setMeasurementType3(12);
		    e.setReadingSubType(10); // generic BP
		    e.setTag(tagSpinner.getSelectedItemPosition());
		    if (editId > 0) {
				int updatectr = getContentResolver().update(
				SelvavexContract.Logs.URI.buildUpon()
				.appendPath("" + editId).build(),
			    e.toContentValues(), null, null);
				Ln.d("MTA-86 Update count: " +updatectr);
		    } else {
				getContentResolver().insert(
				SelvavexContract.Logs.URI, e.toContentValues());
		    }
		    break;
		case 4:
		    // medication

		    if (measurementValue < 1) {
			measurement
				.setError("Input must be greater than zero.");
			return false;
		    }
		    e.setMeasurement(0, measurementValue);

		    e.setTag(tagSpinner.getSelectedItemPosition());

		    // With no picked or stored description, the entry gets the medication defaults and no
		    // description object; otherwise that description supplies both the measurement type
		    // and the subtype.
		    if (descs[0] == null) {
			e.setMeasurementType(0, 1);
			e.setReadingSubType(1); // generic medication
			e.setLogEntryDescription(null);
		    } else {

			e.setMeasurementType(0, descs[0].getMeasurementTypeId());
			e.setReadingSubType(descs[0].getDescriptionId());
			e.setLogEntryDescription(descs[0]);
		    }

		    if (editId > 0) {
			getContentResolver().update(
				SelvavexContract.Logs.URI.buildUpon()
						.appendPath("" + editId).build(),
				e.toContentValues(), null, null);
		    } else {
			getContentResolver().insert(
				SelvavexContract.Logs.URI, e.toContentValues());
		    }
		    break;

		case 5:
		    // food

		    if (measurementValue < 1) {
			measurement
				.setError("Input must be greater than zero.");
			return false;
		    }

		    e.setMeasurement(0, measurementValue);
		    // offset every tag but the first one by 14
		    e.setTag(tagSpinner.getSelectedItemPosition() == 0 ? 0
			    : (tagSpinner.getSelectedItemPosition() + 14));
		    if (descs[0] == null) {

			e.setMeasurementType(0, 4);
			e.setReadingSubType(4);
			e.setLogEntryDescription(null);
		    } else {
			
			e.setMeasurementType(0, descs[0].getMeasurementTypeId());
			e.setReadingSubType(descs[0].getDescriptionId());
			e.setLogEntryDescription(descs[0]);
		    }
		
		    if (editId > 0) {
			getContentResolver().update(
				SelvavexContract.Logs.URI.buildUpon()
						.appendPath("" + editId).build(),
				e.toContentValues(), null, null);
		    } else {
			getContentResolver().insert(
				SelvavexContract.Logs.URI, e.toContentValues());
		    }
		    break;

		case 6:
		    // activity
		    Ln.d("Save new Activity Log");
		    if (measurementValue < 1) {
			measurement
				.setError("Input must be greater than zero.");
			return false;
		    }
		    e.setTag(tagSpinner.getSelectedItemPosition());
		    e.setMeasurement(0, measurementValue);

		    // Same default or picked description rule as medication and food, with activity's own
		    // defaults.
		    if (descs[0] == null) {
			Ln.d("null desc[0] so setting defaults");
			e.setMeasurementType(9);
			e.setReadingSubType(8);
			e.setLogEntryDescription(null);
		    } else {
			Ln.d("setting defaults");
			e.setMeasurementType(0, descs[0].getMeasurementTypeId());
			e.setReadingSubType(descs[0].getDescriptionId());
			e.setLogEntryDescription(descs[0]);
		    }

		    if (editId > 0) {
			getContentResolver().update(
				SelvavexContract.Logs.URI.buildUpon()
						.appendPath("" + editId).build(),
				e.toContentValues(), null, null);
		    } else {
			getContentResolver().insert(
				SelvavexContract.Logs.URI, e.toContentValues());
		    }
		    break;
		case 7:
		    // A1C% 
		    if ((measurementValue < 4) || (measurementValue > 20)) {
			
			    measurement.setError("Input must be between 4 and 20.");
				return false;
		    }
		    
		    e.setMeasurement(0, measurementValue);
		   e.setMeasurementType(13);
		   e.setReadingSubType(12);
		    e.setTag(tagSpinner.getSelectedItemPosition());
		   
		   if (editId > 0) {
				getContentResolver().update(
				SelvavexContract.Logs.URI.buildUpon()
				.appendPath("" + editId).build(),
				e.toContentValues(), null, null);
		                }else {
				getContentResolver().insert(
				SelvavexContract.Logs.URI, e.toContentValues());
		    }
	    break;
		}
		// Runs only after a successful insert or update; the explicit intent goes to SyncReceiver
		// with the push-logs action.
		Ln.d("Add New Log: " + e.toString());
		Ln.d("MTA-86 sending update broadcast intent");
		Intent sy = new Intent("com.selvavex.android.PUSH_LOGS",
				null, getApplicationContext(), SyncReceiver.class);
				sendBroadcast(sy);

		finish();
		return true;

	    }
	    // set error on view and don't close
	    measurement.setError("Input must be a number");
	    // Reached when the measurement text is not a number; the error is shown on the field and
	    // the screen stays open.
	    return false;

	case R.id.cancel:
	    this.finish();
	    return true;
	// Opens help with the add-log topic passed as a string resource ID.
	case R.id.help_menu_log_save:
	    Intent intent = new Intent(AddLogActivity.this, HelpActivity_.class);
	    intent.putExtra("help_topic", R.string.help_topic_add_log);

	    startActivity(intent);
	    return true;

	}

	return super.onOptionsItemSelected(item);
    }

    /**
     * Resets the form to a neutral state, then applies one log type: sets rType, the tag adapter,
     * the measurement label and which extra fields show. When isRestored is set it refills inputs
     * from the saved values; otherwise it clears them. It always clears isRestored at the end, so
     * only the first call after a restore reuses saved values.
     */
    private void configureforLogType(int logTypeId) {
	// Load Add Entry spinners and labels for proper amount input
	// apply contextual restictions

	addEntry.setVisibility(View.GONE);
	addEntry.setText("");

	// A1C and every other type need the tag spinner, so it is made visible each time.
	if (tagSpinner.getVisibility() == View.GONE) {
	    tagSpinner.setVisibility(View.VISIBLE);
	}

	if (measurement2.getVisibility() == View.VISIBLE) {
	    measurement2.setVisibility(View.GONE);
	}

	if (measurement3.getVisibility() == View.VISIBLE) {
	    measurement3.setVisibility(View.GONE);
	}

	if (systolicLabel.getVisibility() == View.VISIBLE) {
	    systolicLabel.setVisibility(View.GONE);
	}

	if (diastolicLabel.getVisibility() == View.VISIBLE) {
	    diastolicLabel.setVisibility(View.GONE);
	}

	if (heartLabel.getVisibility() == View.VISIBLE) {
	    heartLabel.setVisibility(View.GONE);
	}

	// clear data arrays to prepare for log types to be assigned
	if (!isRestored)
	    descs[0] = null;
	// Clearing the measurement here means any value must be written after this call, which is why
	// the edit path in init sets measurement text only after configuring the type.
	measurement.setText("");
	measurement.setHint("0");
	measurement.setInputType(InputType.TYPE_CLASS_NUMBER);
	measurement.setError(null);

	Ln.d("Moving into configure for log with restored = " + isRestored
		+ " and reading of " + reading);

	// Each case reinstalls the tag adapter, which resets the spinner's choices, so the tag
	// selection has to be reapplied afterwards.
	switch (logTypeId) {
	case 1:
	    // blood glucose
	    rType = 1;
	    tagSpinner.setAdapter(configureSpinner(tagSpinner,
		    R.array.bg_tags));

	    if (subTypeText.length() > 0) {
		subTypeText = "";
	    }
	    
	    if(usesMmol){
		measurement.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	    }
	    String msg;
	    if(usesMmol){
		msg = "Reading (mmol/L)";
	    } else {
		msg = "Reading (mg/dL)";
	    }
	    
	    measurementLabel.setText(msg);
	    

	    // selectedTag must already be restored here; a reused position beyond the new adapter's
	    // size would not match any tag.
	    if (isRestored) {
		measurement.setText(reading);
		tagSpinner.setSelection(selectedTag);
	    } else {
		measurement.setText("");
		notes.setText("");
		tagSpinner.setSelection(0);
	    }
	    break;

	case 2:
	    rType = 2;
	    tagSpinner.setAdapter(configureSpinner(tagSpinner,
		    R.array.bg_tags));
	    subTypeText = "";
	    measurementLabel.setText("Weight (Units)");
	    if (isRestored) {
		measurement.setText(reading);
		tagSpinner.setSelection(selectedTag);
	    } else {
		tagSpinner.setSelection(0);
		notes.setText("");
	    }
	    break;

	case 3:
	    // blood pressure
	    rType = 3;
	    tagSpinner.setAdapter(configureSpinner(tagSpinner,
		    R.array.bg_tags));

	    subTypeText = "";
	    measurementLabel.setText("Blood Pressure (bars)");

	    measurement3.setVisibility(View.VISIBLE);
	    measurement3.setText("");
	    measurement3.setError(null);
	    measurement3.setHint("0");
	    measurement2.setVisibility(View.VISIBLE);
	    measurement2.setText("");
	    measurement2.setError(null);
	    measurement2.setHint("0");

	    systolicLabel.setVisibility(View.VISIBLE);
	    diastolicLabel.setVisibility(View.VISIBLE);
	    heartLabel.setVisibility(View.VISIBLE);

	    // Restored blood pressure refills all three inputs; the extra fields were made visible and
	    // cleared just above.
	    if (isRestored) {

		measurement.setText(reading);
		measurement2.setText(reading2);
		measurement3.setText(reading3);
		tagSpinner.setSelection(selectedTag);

	    } else {
		measurement.setText("");
		tagSpinner.setSelection(0);
		notes.setText("");
	    }
	    break;

	case 4:
	    // medication
	    rType = 4;
	    // Medication, food and activity show the add-entry text that opens the description picker.
	    addEntry.setVisibility(View.VISIBLE);
	    tagSpinner.setAdapter(configureSpinner(tagSpinner,
		    R.array.bg_tags));
	    tagSpinner.setSelection(0);
	    String defLabel = "Dosage (Units)";
	    if (isRestored) {
		measurement.setText(reading);
		// A restored custom label from a picked description wins over the default label.
		if (subTypeText.equalsIgnoreCase("")) {
		    measurementLabel.setText(defLabel);
		} else {
		    measurementLabel.setText(subTypeText);
		}
		tagSpinner.setSelection(selectedTag);
	    } else {
		subTypeText = "";
		measurementLabel.setText(defLabel);
		tagSpinner.setSelection(0);
		notes.setText("");
	    }
	    addEntry.setText("Change Medicine");
	    break;

	case 5:
	    // food
	    rType = 5;
	    addEntry.setVisibility(View.VISIBLE);
	    // Food uses the meal tag list, whose positions are stored with the food offset of 14 on
	    // save.
	    tagSpinner
		    .setAdapter(configureSpinner(tagSpinner, R.array.meal_tags));
	    tagSpinner.setSelection(0);
	    defLabel = "Carbohydrates (Grams)";
	    if (isRestored) {
		measurement.setText(reading);
		if (subTypeText.equalsIgnoreCase("")) {
		    measurementLabel.setText(defLabel);
		} else {
		    measurementLabel.setText(subTypeText);
		}
		tagSpinner.setSelection(selectedTag);

	    } else {
		subTypeText = "";
		measurementLabel.setText(defLabel);
		tagSpinner.setSelection(0);
		notes.setText("");
	    }
	    addEntry.setText("Change Food");

	    break;

	case 6:
	    // activity
	    rType = 6;
	    addEntry.setVisibility(View.VISIBLE);
	    tagSpinner.setAdapter(configureSpinner(tagSpinner,
		    R.array.bg_tags));

	    defLabel = "Duration (minutes)";

	    if (isRestored) {
		measurement.setText(reading);
		if (subTypeText.equalsIgnoreCase("")) {
		    measurementLabel.setText(defLabel);
		} else {
		    measurementLabel.setText(subTypeText);
		}
		tagSpinner.setSelection(selectedTag);
	    } else {
		measurement.setText("");
		subTypeText = "";
		measurementLabel.setText(defLabel);
		tagSpinner.setSelection(0);
		notes.setText("");
	    }
	    addEntry.setText("Add Activity");
	    break;
	    
	case 7:
	    // A1C
	    rType = 7;
	    tagSpinner.setVisibility(View.VISIBLE);
	    
	    tagSpinner.setAdapter(configureSpinner(tagSpinner,
	    R.array.bg_tags));
	
	    subTypeText = "";
	    measurementLabel.setText("A1C (%)");
	    // A1C takes decimal input, as do glucose values when the profile uses mmol/L.
	    measurement.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	
	    if (isRestored) {
		measurement.setText(reading);
		tagSpinner.setSelection(selectedTag);
	    } else {
		notes.setText("");
	    }
	    break;
	}
	// Restore state is used once; later type changes from the navigation list clear the inputs.
	isRestored = false;
    }

    /**
     * Receives the picker result as a map of selected positions to descriptions; each entry
     * overwrites descs[0] and the label, so the last entry iterated wins.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	if (data != null && data.hasExtra("selectedItems")) {
	    Ln.d("onActivityResult: data returned.");
	    HashMap<Integer, LogEntryDescription> values = (HashMap<Integer, LogEntryDescription>) data
		    .getSerializableExtra("selectedItems");
	    Iterator<Integer> iter = values.keySet().iterator();
	    Ln.d("Count of items returned: " + values.size());
	    while (iter.hasNext()) {
		int curPos = iter.next();
		LogEntryDescription desc = values.get(curPos);

		// Stored in descs[0] so the save path can take the measurement type and subtype from it,
		// and so it survives rotation through the saved state.
		descs[0] = desc; // set the persistent object

		String type = desc.getMeasurementUnits()[0];
		String txt = desc.getMeasurementDescriptions()[0];

		String readingType = desc.getReadingType();
		String readingSubType = desc.getReadingSubType();
		Ln.d("Returned type: " + readingType + " subType: "
			+ readingSubType);
		// The label is the first description and its first unit, plus the subtype when it differs
		// from the description; for example "Dose", "mg" and "Tablet" give "Dose (mg) Tablet".
		subTypeText = txt + " (" + type + ") ";
		if (!readingSubType.equalsIgnoreCase(txt)) {
		    subTypeText += readingSubType;
		}
		Ln.d("New label: " + subTypeText);
		measurementLabel.setText(subTypeText);

	    }

	    if (descs[0] == null) {
		Ln.d("NULL found in the log descs array!");
	    }

	}
    }

    /**
     * Builds a tag adapter from a string array resource with the custom spinner layouts; callers
     * install the result with setAdapter.
     */
    private BaseAdapter configureSpinner(Spinner spinner, int arrayID) {
	ArrayAdapter<CharSequence> ad = ArrayAdapter.createFromResource(this,
		arrayID, R.layout.selvavex_spinner);
	ad.setDropDownViewResource(R.layout.selvavex_spinner_dropdown);
	return ad;
    }

    /**
     * Returns true only when the text parses as a float; empty or non-numeric text returns false.
     */
    private static boolean validateMeasurement(String measure) {
	boolean result = false;
	try {
	    Float.parseFloat(measure);
	    result = true;
	} catch (NumberFormatException nfe) {
	    // do nothing
	}
	return result;
    }

}

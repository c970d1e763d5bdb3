/*
 * Lets the user edit their profile. onCreate loads the base profile map from ProfileDAO; after
 * views are injected, init sets spinner adapters, fills every view from the map and wires the
 * manufacturer spinners. Picking a manufacturer reloads its model spinner from an array resource
 * found by name. Save validates the birth date, copies the views back into the same map and saves
 * it through ProfileDAO. Focusing the birth date opens a date picker whose callback writes the
 * date back as yyyy-MM-dd.
 */
package com.selvavex.android.client;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.selvavex.android.dao.ProfileDAO;
import com.selvavex.android.fragments.DatePickerFragment;
import com.selvavex.android.util.Ln;
import com.selvavex.android.util.SelvavexUtilities;

import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@EActivity(R.layout.edit_profile)
public class EditProfileActivity extends SelvavexBaseActivity implements DatePickerDialog.OnDateSetListener,
    View.OnFocusChangeListener {
	
    /**
     * Header entry of manufacturer lists; it is mapped to "none" before the model arrays are
     * looked up.
     */
    private final String MODEL_SELECT = "Select Manufacturer";
    /**
     * Needed by getIdentifier to resolve model array names at run time.
     */
    private String packageName;

    /**
     * One map is shared: updateActivity and updateSpinners read it, updateProfile writes it, and
     * this same instance goes to saveProfile.
     */
    private Map profile;
    private ProfileDAO pd;

    @ViewById(R.id.FIRST_NAME) EditText first_name;
    @ViewById(R.id.LAST_NAME) EditText last_name;
    @ViewById(R.id.MIDDLE_INITIAL) EditText middle_initial;
    @ViewById(R.id.STREET_ADDRESS) EditText street_address;
    @ViewById(R.id.CITY) EditText city;
    @ViewById(R.id.STATE) Spinner states;
    @ViewById(R.id.ZIPCODE) EditText zip_code;
    @ViewById(R.id.PHONE_HOME) EditText phone_home;
    @ViewById(R.id.PHONE_WORK) EditText phone_work;
    @ViewById(R.id.PHONE_CELL) EditText phone_cell;
    @ViewById(R.id.PHONE_OTHER) EditText phone_other;
    @ViewById(R.id.EMAIL_HOME) EditText email_home;
    @ViewById(R.id.EMAIL_WORK) EditText email_work;
    @ViewById(R.id.EMAIL_OTHER) EditText email_other;
    @ViewById(R.id.meterMan) Spinner meterMan;
    @ViewById(R.id.meterMod) Spinner meterMod;
    @ViewById(R.id.pumpMan) Spinner pumpMan;
    @ViewById(R.id.pumpMod) Spinner pumpMod;
    @ViewById(R.id.cgmsMan) Spinner cgmsMan;
    @ViewById(R.id.cgmsMod) Spinner cgmsMod;
    @ViewById(R.id.DOB) EditText birthdate;
    @ViewById(R.id.Primary_Condition) Spinner primaryCond;
    @ViewById(R.id.Tests_Per_Day) EditText test_per_day;
    @ViewById(R.id.Gender) Spinner gender;
    @ViewById(R.id.Height) EditText height;

    @Override
	public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, "Edit Profile", true);

        packageName = this.getApplicationContext().getPackageName();

        // The "devices" entry is dropped from the in-memory map, and updateProfile never adds it
        // back, so the saved map lacks it.
        pd = new ProfileDAO(this);
        profile = pd.getBaseProfile();
        if (profile.containsKey("devices")) {
            Ln.d("Edit: profile has devices!");
            profile.remove("devices");
        }
    }

    @AfterViews
	public void init() {
        // Adapters must be set before updateActivity, which casts getAdapter() to ArrayAdapter to
        // look up positions.
        states.setAdapter(configureSpinner(R.array.states));
        meterMan.setAdapter(configureSpinner(R.array.meters_manufacturer));
        pumpMan.setAdapter(configureSpinner(R.array.pumps_manufacturer));
        cgmsMan.setAdapter(configureSpinner(R.array.cgms_manufacturer));
        gender.setAdapter(configureSpinner(R.array.genders));
        primaryCond.setAdapter(configureSpinner(R.array.primary_conditions));

        // Both names are "none", so there is no fallback to another manufacturer: either
        // prefix+"none" exists or the adapter is null.
        meterMod.setAdapter(getModelsAdapter("meters_", "none", "none"));
        pumpMod.setAdapter(getModelsAdapter("pumps_", "none", "none"));
        cgmsMod.setAdapter(getModelsAdapter("cgms_", "none", "none"));

        // The tag holds the last handled manufacturer position. Listeners rebuild the model list
        // only when the selection differs from it, so the initial selection callback does not wipe
        // what updateSpinners restored.
        meterMan.setTag(0);
        pumpMan.setTag(0);
        cgmsMan.setTag(0);

        // Fill currently configured values into proper members of the views
        Ln.d("Calling updateActivity");
        updateActivity(profile);

        birthdate.setOnFocusChangeListener(this);

        meterMan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapter, final View selView,
                final int selPos,
                final long selID) {
                Ln.d("onCreateOptionsMenu: meterMan setup: call getModelsAdapter for meters");
                Ln.d("Current selected item: " + adapter.getSelectedItem().toString());
                int newPos = meterMan.getSelectedItemPosition();
                // Example: tag 0, and the user picks position 2, so the models are rebuilt and the
                // tag becomes 2; choosing position 2 again does nothing.
                if (newPos != (Integer) meterMan.getTag()) {
                    String manItemStr = meterMan.getSelectedItem().toString();
                    if (manItemStr.equalsIgnoreCase(MODEL_SELECT))
                        manItemStr = "none";
                    // ACCU-CHEK is the fallback when no array exists for the chosen manufacturer;
                    // the hyphen becomes an underscore, giving meters_ACCU_CHEK.
                    meterMod.setAdapter(getModelsAdapter("meters_", manItemStr, "ACCU-CHEK"));
                    meterMan.setTag(newPos);
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });

        pumpMan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapter, final View selView,
                final int selPos,
                final long selID) {
                int newPos = pumpMan.getSelectedItemPosition();
                if (newPos != (Integer) pumpMan.getTag()) {
                    String manItemStr = pumpMan.getSelectedItem().toString();
                    if (manItemStr.equalsIgnoreCase(MODEL_SELECT))
                        manItemStr = "none";
                    pumpMod.setAdapter(getModelsAdapter("pumps_", manItemStr, "ACCU-CHEK"));
                    pumpMan.setTag(newPos);
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });

        cgmsMan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapter, final View selView,
            				final int selPos,
                            final long selID) {
                int newPos = cgmsMan.getSelectedItemPosition();
                if (newPos != (Integer) cgmsMan.getTag()) {
                    String manItemStr = cgmsMan.getSelectedItem().toString();
                    if (manItemStr.equalsIgnoreCase(MODEL_SELECT))
                        manItemStr = "none";
                    // The CGMS fallback manufacturer is DexCom, not ACCU-CHEK.
                    cgmsMod.setAdapter(getModelsAdapter("cgms_", manItemStr, "DexCom"));
                    cgmsMan.setTag(newPos);
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });
    }

    /**
     * Builds the resource name prefix+manufacturer with hyphens replaced by underscores ("pumps_"
     * with "ACCU-CHEK" gives pumps_ACCU_CHEK). getIdentifier returns 0 when no such array exists,
     * so the default manufacturer is tried next. If that also fails, null is returned; the
     * listeners pass that straight to setAdapter, while updateSpinners checks for it.
     */
    private ArrayAdapter<CharSequence> getModelsAdapter(final String prefix,
        final String manufacturer,
        final String defManufacturer) {

        String manKey = manufacturer.replace("-", "_");
        String defKey = defManufacturer.replace("-", "_");

        int modArrayID = this.getResources().getIdentifier(prefix + manKey, "array",
                packageName);
        Ln.d("[getModelsAdapter] prefix: " + prefix + " manufacturer: " + manKey + " and ID: "
                + modArrayID);

        ArrayAdapter<CharSequence> adapter = null;

        // default option to make sure it is checked and works
        if (modArrayID == 0) {
            modArrayID = this.getResources().getIdentifier(prefix + defKey, "array", packageName);

            // final failure
            if (modArrayID == 0) {
                Ln.e("Default array name invalid: " + prefix + defKey);
                return null;
            }
        }

        // Unlike configureSpinner, no dropdown view resource is set here.
        adapter = ArrayAdapter.createFromResource(this, modArrayID, R.layout.selvavex_spinner);

        return adapter;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.profile_save_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean rval = true;
        switch (item.getItemId()) {
        // Cancel and home finish without running updateProfile, so edits never reach the map or
        // storage.
        case R.id.cancel:
        case android.R.id.home:
            finish();
            break;
        case R.id.save_profile:
            // On failure, validate has already shown a toast and focused the field, and the screen
            // stays open.
            if (validate()) {
                updateProfile(profile);
                pd.saveProfile(profile);
                finish();
            }
            break;
        default:
            rval = super.onOptionsItemSelected(item);
        }
        return rval;
    }

    /**
     * Restores a stored "Manufacturer, Model" value: "ACCU-CHEK, Aviva" splits into the
     * manufacturer and model to select. An empty value, which updateProfile writes for the header
     * entry, leaves both spinners as they are. An unknown manufacturer selects position 0, while
     * its model list falls back to the default manufacturer's.
     */
    private void updateSpinners(final String key, final String prefix,
        final String defManufacturer,
        final Spinner manufacturer, final Spinner model) {
        String val = SelvavexUtilities.getProfileValue(profile, key);
        Ln.d("Primary Meter Type: " + val);

        if (!val.equalsIgnoreCase("")) {
            String[] parts = val.split(", ");

            ArrayAdapter<CharSequence> adapter = getModelsAdapter(prefix, parts[0], defManufacturer);
            if (adapter != null) {
                model.setAdapter(adapter);
                int pos = ((ArrayAdapter) (manufacturer.getAdapter())).getPosition(parts[0]);
                manufacturer.setSelection((pos == -1) ? 0 : pos);
                if (pos == -1)
                    pos = 0;
                // The tag matches the restored position, so the selection callback that follows
                // keeps this model adapter and selection.
                manufacturer.setTag(pos);

                pos = -1;
                // A value without ", " names only a manufacturer, so the model stays at position
                // 0.
                if (parts.length > 1)
                    pos = ((ArrayAdapter) (model.getAdapter())).getPosition(parts[1]);

                model.setSelection((pos != -1) ? pos : 0);
            }
        }
    }

    /**
     * Copies the map into the views; spinner adapters must already be set because they are cast
     * and searched here.
     */
    private void updateActivity(final Map<String,?> profile) {
        first_name.setText(SelvavexUtilities.getProfileValue(profile, "FIRST_NAME"));
        last_name.setText(SelvavexUtilities.getProfileValue(profile, "LAST_NAME"));
        middle_initial.setText(SelvavexUtilities.getProfileValue(profile, "MIDDLE_INITIAL"));
        street_address.setText(SelvavexUtilities.getProfileValue(profile, "STREET_ADDRESS"));
        city.setText(SelvavexUtilities.getProfileValue(profile, "CITY"));
        zip_code.setText(SelvavexUtilities.getProfileValue(profile, "ZIPCODE"));
        phone_home.setText(SelvavexUtilities.getProfileValue(profile, "PHONE_HOME"));
        phone_work.setText(SelvavexUtilities.getProfileValue(profile, "PHONE_WORK"));
        phone_cell.setText(SelvavexUtilities.getProfileValue(profile, "PHONE_CELL"));
        phone_other.setText(SelvavexUtilities.getProfileValue(profile, "PHONE_OTHER"));
        email_home.setText(SelvavexUtilities.getProfileValue(profile, "EMAIL_HOME"));
        email_work.setText(SelvavexUtilities.getProfileValue(profile, "EMAIL_WORK"));
        email_other.setText(SelvavexUtilities.getProfileValue(profile, "EMAIL_OTHER"));
        birthdate.setText(SelvavexUtilities.getProfileValue(profile, "DOB"));
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) (states.getAdapter());

        int pos = 0;
        String val = ProfileActivity.getProfileValue(profile, "STATE");
        states.setSelection(adapter.getPosition(val));

        val = SelvavexUtilities.getProfileValue(profile, "GENDER");
        adapter = (ArrayAdapter<String>) (gender.getAdapter());

        Ln.d("Gender in profile is: " + val);
        // Gender is stored as one letter: updateProfile keeps the label's first character, so
        // "Female" gives F, "Male" gives M and "Undetermined" gives U, which lands in the default
        // case here.
        switch (val) {
        case "F":
            pos = adapter.getPosition("Female");
            break;
        case "M":
            pos = adapter.getPosition("Male");
            break;
        default:
            pos = adapter.getPosition("Undetermined");
            break;
        }

        gender.setSelection(pos);

        adapter = (ArrayAdapter<String>) (primaryCond.getAdapter());
        // These spaced keys must match those written in updateProfile.
        val = SelvavexUtilities.getProfileValue(profile, "Primary Condition");
        primaryCond.setSelection(adapter.getPosition(val));

        val = SelvavexUtilities.getProfileValue(profile, "Target Tests Per Day");
        test_per_day.setText(val);

        // Optional profile data goes here
        val = SelvavexUtilities.getProfileValue(profile, "Height");
        height.setText(val);


        // The three device spinner pairs are restored last, each with its own stored key, array
        // prefix and fallback manufacturer.
        updateSpinners("primary_meter_type", "meters_", "ACCU-CHEK", meterMan, meterMod);
        updateSpinners("insulin_type", "pumps_", "ACCU-CHEK", pumpMan, pumpMod);
        updateSpinners("cgms", "cgms_", "DexCom", cgmsMan, cgmsMod);
    }

    /**
     * Only the birth date is checked. Empty input or text that Joda cannot parse as yyyy-MM-dd
     * (for example "01/02/1980" or a month of 13) shows a toast, focuses the field and returns
     * false.
     */
    private boolean validate() {
        // TODO Do data validation here and fail validation if necessary.
        // Return false if any data validation fails.
        // Also, add a Toast call stating which data failed validation
        boolean validatesSuccessfully = false;
        String dob = birthdate.getText().toString().trim();
        if (dob.length() < 1) {
            SelvavexUtilities.showToast(this, "Date of birth is required.");
            // If the field gains focus, onFocusChange opens the date picker.
            birthdate.requestFocus();
        }
        else {
            DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd");
            try {
                dtf.parseLocalDate(dob);
                validatesSuccessfully = true;
            }
            catch (IllegalArgumentException e) {
                SelvavexUtilities.showToast(this, "Date of birth format must be yyyy-mm-dd.");
                birthdate.requestFocus();
            }
        }
        return validatesSuccessfully;
    }

    // TODO - Use valueOf bool for success?
    private void updateProfile(final Map<String,String> profile) {
        // TODO Should we have a generic function here to handle the spinners?
        // We have quite a few of them.
        profile.put("FIRST_NAME", first_name.getText().toString().trim());
        // Text fields are stored trimmed, and spinners store their selected label.
        profile.put("LAST_NAME", last_name.getText().toString().trim());
        profile.put("MIDDLE_INITIAL", middle_initial.getText().toString().trim());
        profile.put("STREET_ADDRESS", street_address.getText().toString().trim());
        profile.put("CITY", city.getText().toString().trim());
        profile.put("STATE", states.getSelectedItem().toString());
        profile.put("ZIPCODE", zip_code.getText().toString().trim());
        profile.put("PHONE_HOME", phone_home.getText().toString().trim());
        profile.put("PHONE_WORK", phone_work.getText().toString().trim());
        profile.put("PHONE_CELL", phone_cell.getText().toString().trim());
        profile.put("PHONE_OTHER", phone_other.getText().toString().trim());
        profile.put("EMAIL_HOME", email_home.getText().toString().trim());
        profile.put("EMAIL_WORK", email_work.getText().toString().trim());
        profile.put("EMAIL_OTHER", email_other.getText().toString().trim());
        profile.put("DOB", birthdate.getText().toString().trim());
        profile.put("Primary Condition", primaryCond.getSelectedItem().toString());
        profile.put("Target Tests Per Day", test_per_day.getText().toString().trim());
        // Only the first letter of the gender label is kept, matching the switch in
        // updateActivity.
        profile.put("GENDER", gender.getSelectedItem().toString().substring(0, 1));

        // Height is optional: empty input removes the key rather than storing "", and the text is
        // not trimmed.
        String temp = height.getText().toString();
        if (temp.length() > 0) {
            profile.put("Height", temp);
        }
        else {
            profile.remove("Height");
        }
        // Optional profile data
        String manItemStr = meterMan.getSelectedItem().toString();
        String modItemStr = meterMod.getSelectedItem().toString();

        // Position 0 is the header entry and is stored as "", which updateSpinners skips;
        // otherwise "Manufacturer, Model" is written, the form updateSpinners splits.
        if (meterMan.getSelectedItemPosition() > 0) {
            profile.put("primary_meter_type", manItemStr + ", " + modItemStr);
        } else {
            profile.put("primary_meter_type", "");
        }

        manItemStr = pumpMan.getSelectedItem().toString();
        modItemStr = pumpMod.getSelectedItem().toString();

        if (pumpMan.getSelectedItemPosition() > 0) {
            profile.put("insulin_type", manItemStr + ", " + modItemStr);
        } else {
            profile.put("insulin_type", "");
        }

        manItemStr = cgmsMan.getSelectedItem().toString();
        modItemStr = cgmsMod.getSelectedItem().toString();

        if (cgmsMan.getSelectedItemPosition() > 0) {
            profile.put("cgms", manItemStr + ", " + modItemStr);
        } else {
            profile.put("cgms", "");
        }
    }

    /**
     * Array id 0 yields a null adapter; otherwise the adapter gets both the closed and the
     * dropdown layouts.
     */
    private BaseAdapter configureSpinner(final int arrayID) {
        ArrayAdapter<CharSequence> ad;

        if (arrayID == 0) {
            ad = null;
        }
        else {
            ad = ArrayAdapter.createFromResource(this, arrayID, R.layout.selvavex_spinner);
            ad.setDropDownViewResource(R.layout.selvavex_spinner_dropdown);
        }

        return ad;
    }

    /**
     * DatePicker months count from 0, so 1 is added and month and day are zero-padded to match
     * validate's pattern: 1980, 0, 5 gives "1980-01-05".
     */
    @Override
    public void onDateSet(final DatePicker view, final int year, final int monthOfYear,
        final int dayOfMonth) {
        // @formatter:off
        int displayMonth = monthOfYear + 1;
        birthdate.setText(""
            + year
            + "-"
            + ((displayMonth < 10) ? "0" + displayMonth : "" + displayMonth)
            + "-"
            + ((dayOfMonth < 10) ? "0" + dayOfMonth : dayOfMonth));
        // @formatter:on
    }

    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        Ln.v("onFocusChange");
        switch (v.getId()) {
        case R.id.DOB:
            if (hasFocus) {
                // Opens only when focus is gained, and passes the current trimmed text under
                // "dob".
                DialogFragment dp = new DatePickerFragment();
                Bundle args = new Bundle();
                args.putString("dob", birthdate.getText().toString().trim());
                dp.setArguments(args);
                dp.show(this.getSupportFragmentManager(), "datePicker");
            }
            break;
        default:
            break;
        }
    }
}

/*
 * Shows an insurance form prefilled from the stored base profile, with a birthdate picker and a
 * provider spinner that reveals a free-text row for "other". Submitting disables the button,
 * checks the fields in a fixed order and writes the formatted phone into the shared phone field,
 * then builds a JSON string by hand and sends it on a background thread. The result returns on the
 * UI thread: an error message re-enables the button, while success shows a confirmation and starts
 * MySelvavex with FLAG_ACTIVITY_CLEAR_TOP. The date dialog is built in init once views are bound
 * and dismissed in onDestroyView.
 */
package com.selvavex.android.fragments;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.selvavex.android.client.MySelvavex;
import com.selvavex.android.client.R;
import com.selvavex.android.dao.ProfileDAO;
import com.selvavex.android.objects.TelServeClientException;
import com.selvavex.android.sync.TelServeClient;
import com.selvavex.android.util.Ln;
import com.selvavex.android.util.SelvavexUtilities;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.ItemSelect;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.insurance)
public class InsuranceFragment extends SelvavexBaseFragment{

    /**
     * Bound from the insurance layout by AndroidAnnotations before init runs, so none of these may
     * be touched earlier, such as in onCreate.
     */
    @ViewById TableRow otherInsCoRow;
    @ViewById Spinner insPrimCoSpinner;
    @ViewById TextView insPrimCoOther;
    @ViewById EditText insFirstName;
    @ViewById EditText insLastName;
    @ViewById EditText insZip;
    @ViewById EditText insPhone;
    @ViewById EditText insEmail;
    @ViewById TextView insBirthdate;
    @ViewById EditText insPrimMem;
    @ViewById EditText insPrimGrp;
    @ViewById TextView insSubmit;

    /**
     * Holds the digits-only profile phone after initFields; once validation passes it holds the
     * "(###) ###-####" form that goes into the JSON.
     */
    private String phone;
    /**
     * Set to the current date when the fragment is created and never changed, so it only seeds the
     * dialog and the first birthdate text.
     */
    private Calendar dateCal = Calendar.getInstance(TimeZone.getDefault(), Locale.US);
    static SimpleDateFormat sdf;
    static {
        // The day is not zero-padded, so 4 July 1985 formats as "1985-07-4". Both init and the
        // date listener format through this one shared instance.
        sdf = new SimpleDateFormat("yyyy-MM-d");
        sdf.setTimeZone(TimeZone.getDefault());
    }
    /**
     * Created in init, shown on each birthdate click and dismissed in onDestroyView, which
     * therefore relies on init having run.
     */
    DatePickerDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(false);
    }

    @AfterViews
    void init() {

        insPrimCoSpinner.setAdapter(configureSpinner(insPrimCoSpinner, R.array.insuranceProviders));

        // The dialog opens on today's date, not on the profile DOB that initFields later puts into
        // the birthdate text.
        dialog = new DatePickerDialog(getActivity(), datePickerListener, dateCal.get(Calendar.YEAR), dateCal.get(Calendar.MONTH), dateCal.get(Calendar.DAY_OF_MONTH));
        insBirthdate.setText(sdf.format(dateCal.getTime()));

        // Other insurance company edit field:
        otherInsCoRow.setVisibility(View.GONE); // Initially hidden

        // Runs after the default birthdate text is set, so a stored DOB replaces today's date in
        // the field.
        initFields();

    }


    private void initFields(){
        ProfileDAO pd = new ProfileDAO(getActivity());
        Map profile = pd.getBaseProfile();
        insFirstName.setText(SelvavexUtilities.getProfileValue(profile,"FIRST_NAME"));
        insLastName.setText(SelvavexUtilities.getProfileValue(profile,"LAST_NAME"));
        insEmail.setText(SelvavexUtilities.getProfileValue(profile,"EMAIL_HOME"));
        insZip.setText(SelvavexUtilities.getProfileValue(profile,"ZIPCODE"));
        insBirthdate.setText(SelvavexUtilities.getProfileValue(profile,"DOB"));
        phone = SelvavexUtilities.getProfileValue(profile,"PHONE_HOME");
        // Removes every non-digit, so "(555) 123-4567" becomes "5551234567" and can pass the
        // ten-character check in validation.
        phone = phone.replaceAll("[^0-9]","");
        Ln.d("Phone number stripped to " + phone);
        insPhone.setText(phone);
    }

    @Override
    public void onDestroyView() {
        // The date picker is built with each view, so it is closed with it.
        dialog.dismiss();
        super.onDestroyView();
    }

    @Click(R.id.insBirthdate)
    void onInsBirthdateClicked() {
        // Each click reuses the one dialog built for the current view.
        dialog.show();
    }

    // Primary Insurance Company spinner:

    @ItemSelect void insPrimCoSpinnerItemSelected(boolean selected, String item) {
        Ln.d("Primary Insurance Company: " + item);
        // The match ignores case, so a provider entry reading "Other" or "OTHER" reveals the
        // free-text row.
        if (item.equalsIgnoreCase("other")) {
            otherInsCoRow.setVisibility(View.VISIBLE);
            insPrimCoOther.requestFocus();
            Toast myToast = Toast.makeText(getActivity(), "Please enter the name of your primary insurance company.", Toast.LENGTH_SHORT);
            myToast.setGravity(Gravity.CENTER, 0 ,0);
            myToast.show();
        } else {
            if (otherInsCoRow.getVisibility() == View.VISIBLE) {
                otherInsCoRow.setVisibility(View.GONE);
                // Clearing the text keeps a name typed for "other" from being sent as
                // primary_insurance_company after a listed provider is picked.
                insPrimCoOther.setText("");
            };
        }
    }

    @Click(R.id.insSubmit)
    void insSubmitClicked() {
        Ln.d("Submit button clicked for insurance check");
        // The button is enabled again when validation or the request fails. On success the screen
        // is replaced instead.
        insSubmit.setEnabled(false); // disabled while the form is checked and sent

        boolean done = validateInsuranceForm();

        if (done) {
            // Every user value passes through escapeJson so quotes and backslashes stay inside
            // their string values.
            StringBuilder sb = new StringBuilder("");
            sb.append("{ \"firstName\":\"" + escapeJson(SelvavexUtilities.getValueForField(insFirstName)));
            sb.append("\",\"lastName\":\"" + escapeJson(SelvavexUtilities.getValueForField(insLastName)));
            sb.append("\",\"zip\":\"" + escapeJson(SelvavexUtilities.getValueForField(insZip)));
            // Uses the phone field, not insPhone, so the number sent is the "(###) ###-####" form
            // set by validation.
            sb.append("\",\"phone\":\"" + escapeJson(phone));
            sb.append("\",\"email\":\"" + escapeJson(SelvavexUtilities.getValueForField(insEmail)));
            sb.append("\",\"birthDate\":\"" + escapeJson(SelvavexUtilities.getValueForField(insBirthdate)));
            sb.append("\",\"primaryInsCompany\":\"" + escapeJson(SelvavexUtilities.getValueForField(insPrimCoSpinner)));
            sb.append("\",\"primaryInsMemberID\":\"" + escapeJson(SelvavexUtilities.getValueForField(insPrimMem)));
            sb.append("\",\"primaryInsGroupNum\":\"" + escapeJson(SelvavexUtilities.getValueForField(insPrimGrp)));
            sb.append("\",\"requestSource\":\"Insurance Form - Android\"");
            // The requestSource value closes its own quote, so this key starts with a comma rather
            // than a closing quote.
            sb.append(",\"primary_insurance_company\":\"" + escapeJson(SelvavexUtilities.getValueForField(insPrimCoOther)));
            sb.append("\"}");

            Ln.d("JSON to submit: " + sb.toString());
            // This runs on a background thread and returns at once; formSubmitted then tells the
            // user whether the request succeeded.
            submitInsuranceForm(sb.toString());
        } else {
            insSubmit.setEnabled(true);
        }
    }

    // Skipped when the form's view is gone by the time the answer comes.
    @UiThread
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    void formSubmitted(String error) {
        // A null error means the request succeeded.
        if (error != null) {
            // The form stays, with its button enabled again, so the user can send it once more.
            invalidInputResponse(insSubmit, error);
            insSubmit.setEnabled(true);
            return;
        }
        Toast myToast = Toast.makeText(getActivity(),"Done! A Selvavex Representative will be in contact in 1 - 2 business days.", Toast.LENGTH_LONG);
        myToast.setGravity(Gravity.CENTER, 0 ,0);
        myToast.show();

        // Reset the MySelvavex activity, so the user cannot just hit back arrow
        Intent intent = new Intent(getActivity(), MySelvavex.class);
        // Clears the activities above MySelvavex, so the back button does not return to this
        // form.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    // Escapes characters that would otherwise break out of a JSON string value
    private static String escapeJson(String value) {
        // A null is returned as is; string concatenation then writes the four letters null inside
        // the quotes.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added for quotes are not doubled again:
        // a"b becomes a\"b, not a\\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    /**
     * AndroidAnnotations runs this off the UI thread; either outcome is passed to formSubmitted,
     * which runs back on the UI thread.
     */
    @Background
    void submitInsuranceForm(String jsonForm) {
        try {
            TelServeClient.getInstance(getContext()).submitInsuranceForm(jsonForm);
            formSubmitted(null);
        } catch (TelServeClientException e) {
            Ln.e(e.getMessage());
            // A TelServeClientException becomes a user-facing message; other exception types are
            // not caught here.
            formSubmitted(e.getToastMessage(getContext()));
        }
    }

    private boolean validateInsuranceForm(){
    	// Fields are checked in order: first name, last name, email, zip, phone, provider. The
    	// first failure shows a toast, moves focus and returns false, so one submit shows at most
    	// one message.
    	boolean formPass = false;
    	String inputValue;
        Ln.d("Validation on insurance form inputs");

    	//First name:
        inputValue = SelvavexUtilities.getValueForField(insFirstName);
        if (!SelvavexUtilities.hasText(inputValue)) {
        	invalidInputResponse(insFirstName, "First name is required");
        	insFirstName.requestFocus();
        	return formPass;
        }

        //Last name:
        inputValue = SelvavexUtilities.getValueForField(insLastName);
        if (!SelvavexUtilities.hasText(inputValue)) {
        	insLastName.requestFocus();
        	invalidInputResponse(insFirstName, "Last name is required");
        	return formPass;
        }
        
        //Email:
        inputValue = SelvavexUtilities.getValueForField(insEmail);
        // The whitespace-free value is used only for these checks; the JSON reads the field again.
        inputValue = inputValue.replaceAll("\\s+", ""); // strip any whitespace
        if (!SelvavexUtilities.hasText(inputValue)) {
        	insEmail.requestFocus();
        	invalidInputResponse(insFirstName, "Email is required");
        	return formPass;
        }
        if (!SelvavexUtilities.isEmailValid(inputValue))
    	{
        	insEmail.requestFocus();
    		invalidInputResponse(insEmail, "This does not appear to be a valid email address. Unable to submit.");
    		return formPass;
    	}
        
        // Zip Code:
        inputValue = SelvavexUtilities.getValueForField(insZip);
        if (!SelvavexUtilities.hasText(inputValue)) {
        	insZip.requestFocus();
        	invalidInputResponse(insZip, "Zip is required");
        	return formPass;
        }
        
        // Phone:
        inputValue = SelvavexUtilities.getValueForField(insPhone);
        // The raw text is stored before the checks, so after a failed check phone holds the
        // rejected text until the next pass.
        phone = inputValue;
        if (!SelvavexUtilities.hasText(inputValue)) {
        	insPhone.requestFocus();
        	invalidInputResponse(insPhone, "Phone number is required");
        	return formPass;
        }
        
        // The length is taken from the field text as typed, so "555-123-4567" (12 characters)
        // fails while the digits-only prefill passes.
        if (inputValue.length() != 10){
        	insPhone.requestFocus();
        	invalidInputResponse(insPhone, "Invalid phone number, should be 10 digits");
        	return formPass;
        } else {
        	// make sure the first char is not a 1
        	String firstChar = inputValue.substring(0,1);
        	if (firstChar.equals("1")) {
        		insPhone.requestFocus();
        		invalidInputResponse(insPhone, "Invalid phone number, cannot begin with 1");
        		return formPass;
        	} else {
        		// format phone to (###) ###-####
        		MessageFormat form = new MessageFormat("({0}) {1}-{2}");
        		// For "5551234567" the parts are "555", "123" and "4567", giving "(555) 123-4567";
        		// string arguments go into MessageFormat unchanged.
        		Object[] parts = {inputValue.substring(0,3), inputValue.substring(3,6), inputValue.substring(6)};
        		inputValue = form.format(parts);
        		phone = inputValue;
        		Ln.d("Final formatted phone number: " + inputValue);
        	}
        }

        inputValue = SelvavexUtilities.getValueForField(insPrimCoSpinner);
        Ln.d("Primary Insurance Company: " + inputValue);
        // Fails only when the selected spinner item has no text.
        if (!SelvavexUtilities.hasText(inputValue)) {
        	insPrimCoSpinner.requestFocus();
        	invalidInputResponse(insPrimCoSpinner, "Primary Insurance Company is required");
        	return formPass;
        }

        formPass=true;
    	return formPass;
    }

    /**
     * Java picks this overload for EditText arguments and the View one for TextView and Spinner
     * arguments; both show the message as a long toast centered on screen.
     */
    private void invalidInputResponse(EditText view, String message) {
        Toast myToast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
        myToast.setGravity(Gravity.CENTER, 0 ,0);
        myToast.show();
    }

    private void invalidInputResponse(View view, String message) {
        Toast myToast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
        myToast.setGravity(Gravity.CENTER, 0 ,0);
        myToast.show();
    }

    /**
     * Builds the adapter from a string-array resource, using selvavex_spinner for the closed item;
     * the dropdown layout set below is the same on every API level.
     */
    private BaseAdapter configureSpinner(Spinner spinnerType, int valuesID) {
        Ln.d("Configuring spinner");
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                valuesID, R.layout.selvavex_spinner);

        Ln.d("Configuring spinner dropdown for " + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            adapter.setDropDownViewResource(R.layout.selvavex_spinner_dropdown);
        } else {
            adapter.setDropDownViewResource(R.layout.selvavex_spinner_dropdown);
        }

        return adapter;
    }

    /**
     * DatePicker months are 0-based, so 4 July 1985 arrives as (1985, 6, 4), is built as "7
     * 4,1985", is parsed with "M d,yyyy" and is shown as "1985-07-4" through the shared format. A
     * ParseException is only logged and leaves the previous text.
     */
    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int selYear, int selMonth, int selDay) {
            Ln.d("onDateSet called for listener");
            String newDateStr = String.valueOf(selMonth + 1) + " " + selDay + "," + selYear;
            Ln.d(newDateStr);
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("M d,yyyy", Locale.US);
                sdf.setTimeZone(TimeZone.getDefault());
                Date newDate = sdf.parse(newDateStr);
                Ln.d("New date: " + sdf.format(newDate));
                insBirthdate.setText(InsuranceFragment.sdf.format(newDate));
            } catch (ParseException e) {
                Ln.e(e);
            }
        }
    };

}

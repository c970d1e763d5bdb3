/*
 * Shows the user's stored profile as read-only text fields, plus a dialog that lists their
 * devices. onResume runs getProfile and then updateActivity, and so does any change to the
 * USER_PROFILE shared preferences. getProfile loads the base profile from ProfileDAO and parses
 * its JSON device list into userDevices; updateActivity copies the profile values and the first
 * device into the views. The dialog's adapter is built in onCreateView over that same list, so
 * refilling the list and notifying the adapter updates the dialog. The preference listener is
 * removed in onStop, as is the sync receiver registered in onStart.
 */
package com.selvavex.android.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selvavex.android.adapters.DeviceAdapter;
import com.selvavex.android.client.R;
import com.selvavex.android.client.SelvavexBaseActivity;
import com.selvavex.android.dao.ProfileDAO;
import com.selvavex.android.objects.Device;
import com.selvavex.android.util.Ln;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.profile_table)
public class ProfileFragment extends SelvavexBaseFragment implements View.OnClickListener {

	
    
    @ViewById(R.id.firstName)
    TextView firstName;
    @ViewById(R.id.lastName)
    TextView lastName;
    @ViewById(R.id.emailHome)
    TextView emailHome;
    @ViewById(R.id.emailWork)
    TextView emailWork;
    @ViewById(R.id.emailOther)
    TextView emailOther;
    @ViewById(R.id.primaryMeter)
    TextView primaryMeter;
    @ViewById(R.id.insulinPump)
    TextView insulinPump;
    @ViewById(R.id.cgms)
    TextView cgms;
    @ViewById(R.id.dob)
    TextView dob;
    @ViewById(R.id.gender)
    TextView gender;
    @ViewById(R.id.height)
    TextView height;
    @ViewById(R.id.address)
    TextView address;
    @ViewById(R.id.city)
    TextView city;
    @ViewById(R.id.state)
    TextView state;
    @ViewById(R.id.zipCode)
    TextView zipCode;
    @ViewById(R.id.phoneHome)
    TextView phoneHome;
    @ViewById(R.id.phoneWork)
    TextView phoneWork;
    @ViewById(R.id.phoneCell)
    TextView phoneCell;
    @ViewById(R.id.phoneOther)
    TextView phoneOther;
    @ViewById(R.id.deviceFirstName)
    TextView deviceFirstName;
    @ViewById(R.id.deviceFirstSerial)
    TextView deviceFirstSerial;

	@ViewById
	Button showAllDevicesBtn;
	
	@ViewById(R.id.primaryCondition)
	TextView primaryCondition; 
	@ViewById(R.id.targetTestNum)
	TextView targetTestNum;
	    
	
	
	private ListView devicesListView;
	private Button dialogDevicesClose;
	private Dialog dialog;
	
	
	/**
	 * Stays null until getProfile runs, and updateActivity dereferences it, so updateActivity must
	 * only be called after getProfile.
	 */
	private Map<String,?> profile = null;
	private int deviceCount = 0;
    /**
     * parseDevicesJson also assigns this while it builds each entry, and getProfile then
     * overwrites it with the first kept device or null.
     */
    private Device device;
    
	private ProfileDAO pd; 
	
	private DeviceAdapter devAdapter;
	/**
	 * The adapter holds this exact list, so getProfile clears and refills it in place; assigning a
	 * new list here would leave the dialog showing stale rows.
	 */
	private List<Device> userDevices;

	protected static final String PREF_NAME = "USER_PROFILE";
	SharedPreferences prefs;
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{
		Ln.v("ProfileFragment: onCreateView called");
		prefs = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		// The dialog's close button routes to this fragment's onClick, which recognises it by
		// identity.
		dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.profile_device_list);
		dialogDevicesClose = (Button) dialog.findViewById(R.id.dialogDevicesClose);
		dialogDevicesClose.setOnClickListener(this);
		
		devicesListView = (ListView) dialog.findViewById(R.id.deviceListView);
		
		userDevices = new ArrayList<Device>();
		devAdapter = new DeviceAdapter(getActivity(), R.layout.profile_device_row,
				userDevices);
		devicesListView.setAdapter(devAdapter);
		
		// Any key change in the USER_PROFILE preferences triggers a full reload and redraw, not
		// just the changed field.
		listener =  new SharedPreferences.OnSharedPreferenceChangeListener() {
				  @Override
				  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
						Ln.v("Firing preferences changed listener update");
						getProfile();
						updateActivity();
				  }
				};


		
		return null;
	}

	private SharedPreferences.OnSharedPreferenceChangeListener listener;
	
	
	@Override
	public void onResume() {
		Ln.v("onResume called - checking for profile");
		super.onResume();
		// Registration here is paired with unregistration in onStop.
		prefs.registerOnSharedPreferenceChangeListener(listener);
		getProfile();
		updateActivity();
	}
	
	SelvavexBaseActivity act = new SelvavexBaseActivity();
	SelvavexBaseActivity.SyncingReceiver syncingReceiver = act.new SyncingReceiver();
	@Override
	public void onStart() {
		super.onStart();
		
		// The receiver only hears the profile-sync RUNNING action, and only between onStart and
		// onStop.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				syncingReceiver,
				new IntentFilter("com.selvavex.android.sync.profile.RUNNING"));
	}
	
	@Override
	public void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				syncingReceiver);
		prefs.unregisterOnSharedPreferenceChangeListener(listener);
	}

	@Override
	public void onDestroyView() {
		// The device list dialog is built with each view, so it is closed with it.
		dialog.dismiss();
		super.onDestroyView();
	}
	
	@Click
	void showAllDevicesBtn() {	
		dialog.show();
	}
	
	@Override
	public void onClick(View v) {
		if (dialogDevicesClose == v) // Closes profile listing dialog
		{
			// Cancelling is skipped when the dialog is not showing, so a repeated click does
			// nothing.
			if (dialog.isShowing())
				dialog.cancel();
		}
	}
	

	
	
	private void getProfile() {
		Ln.v("Getting base profile");
		pd = new ProfileDAO(getActivity());
		profile = pd.getBaseProfile();
		userDevices.clear();
		// First try to parse out the devices
		JSONArray jDevices;
		try {
			// Devices arrive as one JSON string under "devices"; the key is removed only after a
			// successful parse, so it is not shown as an ordinary profile value. If new JSONArray
			// throws, nothing is added and the dialog list stays empty.
			String sDevices = (String) profile.get("devices");
			if (sDevices != null) {
				jDevices = new JSONArray(sDevices);
				userDevices.addAll(parseDevicesJson(jDevices));
				profile.remove("devices");
			}
		} catch (JSONException e) {
			Ln.e("Error building JSONArray of devices: device list will be empty. ", e);
		}
			
		
		deviceCount = userDevices.size();
		// The first parsed device is the one shown in the summary fields; with no devices this is
		// null and those fields are cleared.
		device = userDevices.size() > 0 ? userDevices.get(0) : null;
		// Needed because the adapter's list was changed in place rather than replaced.
		devAdapter.notifyDataSetChanged();
		Ln.d("user has " + deviceCount + " devices");
	}
		

	private void updateActivity() {
		// Throws if profile is null, which only happens before the first getProfile.
		Ln.d("Update Activity: Profile has "+profile.size());
		firstName.setText(getProfileValue(profile, "FIRST_NAME"));
		lastName.setText(getProfileValue(profile, "LAST_NAME"));
		emailHome.setText(getProfileValue(profile, "EMAIL_HOME"));
		emailWork.setText(getProfileValue(profile, "EMAIL_WORK"));
		emailOther.setText(getProfileValue(profile, "EMAIL_OTHER"));
		primaryMeter.setText(getProfileValue(profile, "primary_meter_type"));
		insulinPump.setText(getProfileValue(profile, "insulin_type"));
		cgms.setText(getProfileValue(profile, "cgms"));
		dob.setText(getProfileValue(profile, "DOB"));
		gender.setText(getProfileValue(profile, "GENDER"));
		height.setText(getProfileValue(profile, "Height"));
		address.setText(getProfileValue(profile, "STREET_ADDRESS"));
		city.setText(getProfileValue(profile, "CITY"));
		state.setText(getProfileValue(profile, "STATE"));
		zipCode.setText(getProfileValue(profile, "ZIPCODE"));
		phoneHome.setText(getProfileValue(profile, "PHONE_HOME"));
		phoneWork.setText(getProfileValue(profile, "PHONE_WORK"));
		phoneCell.setText(getProfileValue(profile, "PHONE_CELL"));
		phoneOther.setText(getProfileValue(profile, "PHONE_OTHER"));

		if(device != null)
		{
			Ln.d("Set first device details: " + device.toString());
			deviceFirstName.setText(device.getDeviceTypeDescription()); // NAME
			deviceFirstSerial.setText(device.getSerialNumber()); // SERIAL
		}
		else
		{
			deviceFirstName.setText("");
			deviceFirstSerial.setText("");
		}
		
		

		// Unlike the fields above, these are written only when the key is present, so an absent
		// key leaves whatever text the view already had.
		if (profile.get("Primary Condition") != null)
		{
			primaryCondition.setText(getProfileValue(profile, "Primary Condition"));
		}
		if (profile.get("Target Tests Per Day") != null)
		{
			targetTestNum.setText(getProfileValue(profile, "Target Tests Per Day"));
		}
		if (profile.get("Height") != null)
		{
			height.setText(getProfileValue(profile, "Height"));
		}
		// For example, three devices give "Show All 3 Devices", one gives "Show Device" and zero
		// gives "No devices found".
		if (deviceCount > 1) {
			showAllDevicesBtn.setText("Show All " + deviceCount + " Devices");			
		} else if (deviceCount == 1) 
			showAllDevicesBtn.setText("Show Device");
		else  
			showAllDevicesBtn.setText("No devices found");
	}
	
	/**
	 * Returns "" when the key is missing or its value's trimmed text is the word null. For
	 * example, " null " gives "", while " 42 " is returned untrimmed.
	 */
	static String getProfileValue(Map <String,?> profile, String key)
	{
		Ln.d("Get value for key: "+key);
		return profile.get(key)!=null && !profile.get(key).toString().trim().equals("null") ? profile.get(key).toString() : "";
 	
	}	 
	
	/**
	 * Each array element becomes a new Device. Only the first element of type 4 is kept; later
	 * ones are skipped, so types [4, 1, 4] give two devices. A missing or mistyped field throws
	 * JSONException, which stops the loop but returns the devices already added; the element that
	 * failed is dropped.
	 */
	private List<Device> parseDevicesJson(JSONArray array) {
		List<Device> deviceList = new ArrayList<Device>();
		boolean androidDeviceFound = false;
		
		try {
			for (int i=0; i<array.length(); i++) {
				device = new Device();
				JSONObject obj = array.getJSONObject(i);
				device.setName(obj.getString("name"));
				device.setSerialNumber(obj.getString("serialNumber"));
				device.setDeviceTypeDescription(obj.getString("deviceTypeDescription"));
				device.setId(obj.getInt("id"));
				
				int type = obj.getInt("type");
				// A skipped element has already been built and assigned to device, but it is never
				// added to the list.
				if (type == 4 && androidDeviceFound)
					continue;
				if (type == 4)
					androidDeviceFound = true;
				device.setType(obj.getInt("type"));
				
				device.setStatus(obj.getInt("status"));
				device.setDeviceClass(obj.getInt("deviceClass"));
				deviceList.add(device);
			}
		}
		catch (JSONException e) {
			Ln.e("Error parsing JSON Devices: " + e);
		}
		
		return deviceList;
	}

	    
    
}

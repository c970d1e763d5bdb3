/*
 * Binds a list of Device objects to list rows, showing each device's type description and serial
 * number in an inflated row layout. Rows are recycled through a holder stored in the view tag. As
 * a result, lookups by id happen only when a row is first inflated.
 */
package com.selvavex.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selvavex.android.client.R;
import com.selvavex.android.objects.Device;

import java.util.List;

public class DeviceAdapter extends ArrayAdapter<Device> {
	Context context;
	int layoutResourceId;
	List<Device> devices = null;

	public DeviceAdapter(Context context, int layoutResourceId, List<Device> devices) {
		super(context, layoutResourceId, devices);

		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.devices = devices;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		DeviceHolder holder = null;

		Device device = devices.get(position);

		// A null convertView means no recycled row is available, so a new one is inflated and its
		// holder is attached; otherwise the cached holder is reused.
		if (row == null) {
			// The context must be an Activity, or this cast throws ClassCastException.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new DeviceHolder();
			holder.deviceName = (TextView) row.findViewById(R.id.deviceName);
			holder.deviceSerial = (TextView) row.findViewById(R.id.deviceSerial);

			row.setTag(holder);
		} else {
			holder = (DeviceHolder) row.getTag();
		}

		holder.deviceName.setText(device.getDeviceTypeDescription());
		holder.deviceSerial.setText(device.getSerialNumber());

		return row;
	}

	/**
	 * Caches the two TextViews of a row so that recycled rows skip findViewById.
	 */
	private static class DeviceHolder {
		TextView deviceName;
		TextView deviceSerial;
	}
}

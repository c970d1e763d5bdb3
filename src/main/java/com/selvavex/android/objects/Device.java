/*
 * Holds the fields of one profile device as the setters fill them. Only the serial number and type
 * description can be read back; toString prints every field.
 */
package com.selvavex.android.objects;

/**
 * A device of the user's profile, as the server lists it.
 */
public class Device {

	private String name;
	private String serialNumber;
	private String deviceTypeDescription;
	private int id;
	private int type;
	private int status;
	private int deviceClass;

	public void setName(String name) {
		this.name = name;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getDeviceTypeDescription() {
		return deviceTypeDescription;
	}

	public void setDeviceTypeDescription(String deviceTypeDescription) {
		this.deviceTypeDescription = deviceTypeDescription;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setDeviceClass(int deviceClass) {
		this.deviceClass = deviceClass;
	}

	@Override
	public String toString() {
		// A field that was never set prints as "null" for strings and 0 for ints.
		return "Device [name=" + name + ", serialNumber=" + serialNumber
				+ ", deviceTypeDescription=" + deviceTypeDescription + ", id=" + id
				+ ", type=" + type + ", status=" + status + ", deviceClass="
				+ deviceClass + "]";
	}
}

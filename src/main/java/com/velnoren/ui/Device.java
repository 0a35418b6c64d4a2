/*
 * Holds one device as the web service stores it: identity, manufacturing data, read time, header
 * and readings. There is no constructor or setter, so only the JSON reader fills the fields, and
 * any field absent from the JSON stays null.
 */
package com.velnoren.ui;

import com.velnoren.blob.BlobDeviceHeader;
import com.velnoren.blob.BlobManufacturing;
import com.velnoren.blob.BlobTemperatureReading;

import java.util.List;

/**
 * A device as the web service stores it, read from its JSON.
 */
public class Device {
	private String serialNumber;
	private BlobManufacturing manufacturing;
	/**
	 * Kept as the text from the JSON; it is not parsed into a time here.
	 */
	private String readTime;
	private BlobDeviceHeader deviceHeader;
	private List<BlobTemperatureReading> temperatureReadings;

	public String getSerialNumber() {
		return serialNumber;
	}
	public BlobManufacturing getManufacturing() {
		return manufacturing;
	}
	public String getReadTime() {
		return readTime;
	}
	public BlobDeviceHeader getDeviceHeader() {
		return deviceHeader;
	}
	public List<BlobTemperatureReading> getTemperatureReadings() {
		return temperatureReadings;
	}
}

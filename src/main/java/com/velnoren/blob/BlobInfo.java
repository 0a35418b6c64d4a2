/*
 * Top-level record for one read of a device: serial number, manufacturing and header sub-records,
 * a data length, checksum indices text, a debug trace and the ordered list of temperature
 * readings. Besides plain accessors, it derives the first and last data point timestamps from that
 * list.
 */
package com.velnoren.blob;

import java.util.List;

public class BlobInfo 
{
	private String DebugTrace;
	private List<BlobTemperatureReading> TemperatureReadings;
	private String SerialNumber;
	private BlobManufacturing ManufacturingInfo;
	private BlobDeviceHeader DeviceHeader;
	private Integer DataLength;
	private String BadChecksumIndices;
	
	public String getDebugTrace() 
	{
		return DebugTrace;
	}
	public void setDebugTrace(String debugTrace) 
	{
		this.DebugTrace = debugTrace;
	}
	public List<BlobTemperatureReading> getTemperatureReadings() 
	{
		return TemperatureReadings;
	}
	/**
	 * Keeps the caller's list reference, so later changes to that list show up in the first and
	 * last data point results.
	 */
	public void setTemperatureReadings(List<BlobTemperatureReading> temperatureReadings) 
	{
		this.TemperatureReadings = temperatureReadings;
	}
	/**
	 * Returns the timestamp of the reading at index 0, chosen by list position and not by time
	 * value; a null or empty list gives null.
	 */
	public String getFirstDataPoint() 
	{
		String firstDataPoint = null;
		
		if((TemperatureReadings != null) && (TemperatureReadings.size() > 0))
			firstDataPoint = TemperatureReadings.get(0).getTs();
		
		return firstDataPoint;
	}
	/**
	 * Does the same at the end of the list: for three readings it reads index 3 - 1 = 2, and a
	 * null or empty list gives null.
	 */
	public String getLastDataPoint() 
	{
		String lastDataPoint = null;
		
		if((TemperatureReadings != null) && (TemperatureReadings.size() > 0))
			lastDataPoint = TemperatureReadings.get((TemperatureReadings.size() - 1)).getTs();
		
		return lastDataPoint;
	}
	public String getSerialNumber() 
	{
		return SerialNumber;
	}
	public void setSerialNumber(String serialNumber) 
	{
		this.SerialNumber = serialNumber;
	}
	public BlobManufacturing getManufacturingInfo() 
	{
		return ManufacturingInfo;
	}
	public void setManufacturingInfo(BlobManufacturing manufacturingInfo) 
	{
		this.ManufacturingInfo = manufacturingInfo;
	}
	public BlobDeviceHeader getDeviceHeader() 
	{
		return DeviceHeader;
	}
	public void setDeviceHeader(BlobDeviceHeader deviceHeader) 
	{
		this.DeviceHeader = deviceHeader;
	}
	public Integer getDataLength() 
	{
		return DataLength;
	}
	public void setDataLength(Integer dataLength) 
	{
		this.DataLength = dataLength;
	}
	public String getBadChecksumIndices() 
	{
		return BadChecksumIndices;
	}
	public void setBadChecksumIndices(String badChecksumIndices) 
	{
		this.BadChecksumIndices = badChecksumIndices;
	}
}

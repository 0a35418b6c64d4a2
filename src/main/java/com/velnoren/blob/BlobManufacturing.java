/*
 * Holds a device's manufacturing identity as four plain Strings, with direct getters and setters
 * and no checks, so unset fields read as null. BlobInfo carries one as its manufacturing info.
 */
package com.velnoren.blob;

public class BlobManufacturing 
{
	private String bornOn;
	private String partNumber;
	private String firmware;
	private String boxSerialNumber;

	public String getBornOn() 
	{
		return bornOn;
	}
	public void setBornOn(String bornOn) 
	{
		this.bornOn = bornOn;
	}
	public String getPartNumber() 
	{
		return partNumber;
	}
	public void setPartNumber(String partNumber) 
	{
		this.partNumber = partNumber;
	}
	public String getFirmware() 
	{
		return firmware;
	}
	public void setFirmware(String firmware) 
	{
		this.firmware = firmware;
	}
	public String getBoxSerialNumber() 
	{
		return boxSerialNumber;
	}
	public void setBoxSerialNumber(String boxSerialNumber) 
	{
		this.boxSerialNumber = boxSerialNumber;
	}
}

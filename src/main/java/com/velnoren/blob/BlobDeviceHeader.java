/*
 * Plain holder for a device's header settings: alert limits and types, per-side activation flags
 * and timeouts, sensor and radio details, and identity strings. It has no logic. Each field has a
 * getter and setter that read or write it directly, with no checks on range or order, so a lower
 * limit above the upper limit is stored as given. BlobInfo reaches it as its device header.
 */
package com.velnoren.blob;

public class BlobDeviceHeader
{
	/**
	 * Every field uses a boxed type, so a field never set reads as null rather than 0 or false;
	 * callers that unbox one into an int, double or boolean must check for null first.
	 */
	private Integer waitBeforeAlert_min;
	private Double upperLimit_degC;
	private Double lowerLimit_degC;
	private Integer upperAlertType;
	private Integer lowerAlertType;
	/**
	 * These Boolean flags have three states: true, false, and null when never set. The upper and
	 * lower flags are set independently of each other.
	 */
	private Boolean upperAlertActivated;
	private Boolean lowerAlertActivated;
	private Integer upperTimeOut_min;
	private Integer lowerTimeOut_min;
	private Integer maxTimeBetween_min;
	private Integer sensorBitResolution;
	private Double variationLimit_degC;
	private String radioType;
	private Integer softDataPointsCount;
	private Integer labelReset;
	/**
	 * Times and the firmware value are kept as raw Strings; nothing here parses or validates them,
	 * so their format is whatever the setter was given.
	 */
	private String activationTime;
	private String bornOn;
	private String firmware;
	
	public Integer getWaitBeforeAlert_min() 
	{
		return waitBeforeAlert_min;
	}
	/**
	 * Setters accept null, which puts a field back into its unset state.
	 */
	public void setWaitBeforeAlert_min(Integer waitBeforeAlert_min) 
	{
		this.waitBeforeAlert_min = waitBeforeAlert_min;
	}
	public Double getUpperLimit_degC() 
	{
		return upperLimit_degC;
	}
	public void setUpperLimit_degC(Double upperLimit_degC) 
	{
		this.upperLimit_degC = upperLimit_degC;
	}
	public Double getLowerLimit_degC() 
	{
		return lowerLimit_degC;
	}
	public void setLowerLimit_degC(Double lowerLimit_degC) 
	{
		this.lowerLimit_degC = lowerLimit_degC;
	}
	public Integer getUpperAlertType() 
	{
		return upperAlertType;
	}
	public void setUpperAlertType(Integer upperAlertType) 
	{
		this.upperAlertType = upperAlertType;
	}
	public Integer getLowerAlertType() 
	{
		return lowerAlertType;
	}
	public void setLowerAlertType(Integer lowerAlertType) 
	{
		this.lowerAlertType = lowerAlertType;
	}
	public Boolean getUpperAlertActivated() 
	{
		return upperAlertActivated;
	}
	public void setUpperAlertActivated(Boolean upperAlertActivated) 
	{
		this.upperAlertActivated = upperAlertActivated;
	}
	public Boolean getLowerAlertActivated() 
	{
		return lowerAlertActivated;
	}
	public void setLowerAlertActivated(Boolean lowerAlertActivated) 
	{
		this.lowerAlertActivated = lowerAlertActivated;
	}
	public Integer getUpperTimeOut_min() 
	{
		return upperTimeOut_min;
	}
	public void setUpperTimeOut_min(Integer upperTimeOut_min) 
	{
		this.upperTimeOut_min = upperTimeOut_min;
	}
	public Integer getLowerTimeOut_min() 
	{
		return lowerTimeOut_min;
	}
	public void setLowerTimeOut_min(Integer lowerTimeOut_min) 
	{
		this.lowerTimeOut_min = lowerTimeOut_min;
	}
	public Integer getMaxTimeBetween_min() 
	{
		return maxTimeBetween_min;
	}
	public void setMaxTimeBetween_min(Integer maxTimeBetween_min) 
	{
		this.maxTimeBetween_min = maxTimeBetween_min;
	}
	public Integer getSensorBitResolution() 
	{
		return sensorBitResolution;
	}
	public void setSensorBitResolution(Integer sensorBitResolution) 
	{
		this.sensorBitResolution = sensorBitResolution;
	}
	public Double getVariationLimit_degC() 
	{
		return variationLimit_degC;
	}
	public void setVariationLimit_degC(Double variationLimit_degC) 
	{
		this.variationLimit_degC = variationLimit_degC;
	}
	public String getRadioType() 
	{
		return radioType;
	}
	public void setRadioType(String radioType) 
	{
		this.radioType = radioType;
	}
	public Integer getSoftDataPointsCount() 
	{
		return softDataPointsCount;
	}
	public void setSoftDataPointsCount(Integer softDataPointsCount) 
	{
		this.softDataPointsCount = softDataPointsCount;
	}
	public Integer getLabelReset() 
	{
		return labelReset;
	}
	public void setLabelReset(Integer labelReset) 
	{
		this.labelReset = labelReset;
	}
	public String getActivationTime() 
	{
		return activationTime;
	}
	public void setActivationTime(String activationTime) 
	{
		this.activationTime = activationTime;
	}
	public String getBornOn() 
	{
		return bornOn;
	}
	public void setBornOn(String bornOn) 
	{
		this.bornOn = bornOn;
	}
	public String getFirmware() 
	{
		return firmware;
	}
	public void setFirmware(String firmware) 
	{
		this.firmware = firmware;
	}
}

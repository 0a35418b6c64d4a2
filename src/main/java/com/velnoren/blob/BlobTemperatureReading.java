/*
 * One temperature sample: a temperature value, its timestamp text and an integer field, each boxed
 * and null until set.
 */
package com.velnoren.blob;

public class BlobTemperatureReading 
{
	private Double tempC;
	private String ts;
	private Integer slLoss;
	
	public BlobTemperatureReading()
	{
		//Empty
	}
	
	/**
	 * Sets only the temperature and the timestamp; the integer field stays null.
	 */
	public BlobTemperatureReading(Double tempC, String timeStamp)
	{
		setTempC(tempC);
		setTs(timeStamp);
	}
	public Double getTempC() 
	{
		return tempC;
	}
	public void setTempC(Double tempC) 
	{
		this.tempC = tempC;
	}
	public String getTs() 
	{
		return ts;
	}
	public void setTs(String ts) 
	{
		this.ts = ts;
	}
	public Integer getSlLoss() 
	{
		return slLoss;
	}
	public void setSlLoss(Integer slLoss) 
	{
		this.slLoss = slLoss;
	}
}

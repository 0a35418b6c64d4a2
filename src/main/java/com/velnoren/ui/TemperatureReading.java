/*
 * Holds one temperature sample: Celsius value, epoch-millisecond timestamp, local Date, limit
 * flags, and a Fahrenheit value computed in the constructor.
 */
package com.velnoren.ui;

import java.util.Date;

public class TemperatureReading {
	private float tempC;
	private long timeStampMs;
	private float tempF;
	private boolean isUpper;
	private boolean isLower;
	private Date timestampLocal;
	
	public TemperatureReading(float tempC, long timeStampMs) {
		this.tempC = tempC;
		this.timeStampMs = timeStampMs;
		// tempF is fixed here, for example 20 °C gives 68 °F. A later setTempC does not recompute
		// it, so the two can drift apart.
		this.setTempF(1.8f * this.tempC + 32);
	}
	
	public Date getTimestampLocal() {
		return timestampLocal;
	}
	public void setTimestampLocal(Date timestampLocal) {
		this.timestampLocal = timestampLocal;
	}
	public boolean isUpper() {
		return isUpper;
	}
	public void setUpper(boolean isUpper) {
		this.isUpper = isUpper;
	}
	public boolean isLower() {
		return isLower;
	}
	public void setLower(boolean isLower) {
		this.isLower = isLower;
	}
	public float getTempF() {
		return tempF;
	}
	private void setTempF(float tempF) {
		this.tempF = tempF;
	}
	public float getTempC() {
		return tempC;
	}
	public void setTempC(float tempC) {
		this.tempC = tempC;
	}
	public void setTimeStampMs(long timeStampMs) {
		this.timeStampMs = timeStampMs;
	}
	public long getTimeStampMs() {
		return timeStampMs;
	}
}

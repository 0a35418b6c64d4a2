/*
 * Holds one table row of preformatted texts: a timestamp plus Celsius and Fahrenheit values. This
 * class parses and converts nothing.
 */
package com.velnoren.ui;

public class TemperaturesDisplay {
	private String timeStamp;
	private String degreesC;
	private String degreesF;
	
	public String getTimeStamp() {
		return timeStamp;
	}
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}
	public String getDegreesC() {
		return degreesC;
	}
	public void setDegreesC(String degreesC) {
		this.degreesC = degreesC;
	}
	public String getDegreesF() {
		return degreesF;
	}
	public void setDegreesF(String degreesF) {
		this.degreesF = degreesF;
	}

}

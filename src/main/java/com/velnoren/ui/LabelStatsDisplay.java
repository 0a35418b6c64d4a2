/*
 * Holds one statistics row: a description with Celsius and Fahrenheit texts. No conversion is done
 * here, so callers must keep the two strings in agreement.
 */
package com.velnoren.ui;

public class LabelStatsDisplay {
	private String description;
	private String degreesC;
	private String degreesF;
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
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

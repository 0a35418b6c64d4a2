/*
 * Holds an upload site number and a preferred language as a Serializable object, so both fields
 * are written out when it is stored.
 */
package com.velnoren.ui;

import java.io.Serializable;

public class UserPreferences implements Serializable {
	private int uploadSiteNumber;
	private String preferredLanguage;
	
	public int getUploadSiteNumber() {
		return uploadSiteNumber;
	}
	public void setUploadSiteNumber(int uploadSiteNumber) {
		this.uploadSiteNumber = uploadSiteNumber;
	}
	public String getPreferredLanguage() {
		return preferredLanguage;
	}
	public void setPreferredLanguage(String preferredLanguage) {
		this.preferredLanguage = preferredLanguage;
	}

}

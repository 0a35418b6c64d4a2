package com.velnoren.ui;

import java.io.Serializable;

/**
 * Serializable application settings kept between starts: the language chosen on the login screen.
 */
public class ApplicationPreferences implements Serializable {
	/**
	 * Null until a language is chosen, so readers must handle a missing value.
	 */
	private String defaultLanguage;

	public String getDefaultLanguage() {
		return defaultLanguage;
	}
	public void setDefaultLanguage(String defaultLanguage) {
		this.defaultLanguage = defaultLanguage;
	}
}

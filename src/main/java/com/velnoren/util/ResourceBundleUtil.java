package com.velnoren.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 *
 * This class is to take care of the resource bundle, it loads the bundle file once.
 */
public class ResourceBundleUtil {
	
	private static Locale DEFAULT_LOCALE = Locale.getDefault();
	private static ResourceBundle rb = ResourceBundle.getBundle("resources/bundles/EmersonBundle", DEFAULT_LOCALE);
	
	private static Map<String, Locale> languagesMap = new HashMap<>();
	
	/**
	 * Keys are the language names as displayed in the JVM's default locale, so lookups must use
	 * those same strings, such as those from getSupportedLanguages.
	 */
	private static final String ENGLISH = Locale.ENGLISH.getDisplayLanguage();
	public static final String CHINESE = Locale.CHINESE.getDisplayLanguage();
	private static final String FRENCH = Locale.FRENCH.getDisplayLanguage();
	private static final String GERMAN = Locale.GERMAN.getDisplayLanguage();
	private static final String ITALIAN = Locale.ITALIAN.getDisplayLanguage();
	
	private static final String SPANISH = new Locale("es").getDisplayLanguage();
	
	static {
		languagesMap.put(ENGLISH, Locale.ENGLISH);
		languagesMap.put(CHINESE, Locale.CHINESE);
		languagesMap.put(FRENCH, Locale.FRENCH);
		languagesMap.put(GERMAN, Locale.GERMAN);
		languagesMap.put(ITALIAN, Locale.ITALIAN);
		languagesMap.put(SPANISH, new Locale("es"));
	}
	
	// never used
	private ResourceBundleUtil() {
		
	}

	public static List<String> getSupportedLanguages() {
		// The list grows beyond the initial capacity of four to hold all six languages.
		List<String> languages = new ArrayList<String>(4);
		languages.add(ENGLISH);
		languages.add(CHINESE);
		languages.add(FRENCH);
		languages.add(GERMAN);
		languages.add(ITALIAN);
		languages.add(SPANISH);
		return languages;
	}

	public static Locale getDefaultLocale() {
		return DEFAULT_LOCALE;
	}

	public static void setDefaultLocale(String language) {
		// A name not in the map yields a null locale, which makes getBundle throw
		// NullPointerException while the previous bundle stays in place.
		DEFAULT_LOCALE = languagesMap.get(language);
		// Reloads the bundle so later getValue calls use the new language.
		rb = ResourceBundle.getBundle("resources/bundles/EmersonBundle", DEFAULT_LOCALE);
	}
	
	/**
	 * Get the default resource bundle based on the default locale
	 * @return default resource bundle
	 */
	public static ResourceBundle getDefaultRB() {
		return rb;
	}
	
	/**
	 * Get the value for a given key from the current resource bundle
	 * @param key resource key
	 * @return corresponding value
	 */
	public static String getValue(String key) {
		// A missing key throws MissingResourceException rather than returning null.
		return rb.getString(key);
	}
}

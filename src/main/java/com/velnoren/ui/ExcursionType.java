package com.velnoren.ui;

/**
 * Above the upper limit (High) or below the lower limit (Low).
 */
public enum ExcursionType {
	/**
	 * High pairs with the upper time-out and Low with the lower one.
	 */
	High, Low
}

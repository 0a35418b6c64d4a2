package com.velnoren.ui;

/**
 * A run of readings out of range that lasted the alert time-out. The end is 0 while the run is still
 * open at the end of the log.
 */
public class Excursion {
	private ExcursionType alertType;
	private long startTimestampMs;
	/**
	 * 0 means the run was still out of range at the last reading. Check for it before computing a
	 * duration.
	 */
	private long endTimestampMs;

	public Excursion(ExcursionType alertType, long startTimestampMs, long endTimestampMs) {
		this.alertType = alertType;
		this.startTimestampMs = startTimestampMs;
		this.endTimestampMs = endTimestampMs;
	}
	public ExcursionType getAlertType() {
		return alertType;
	}
	public long getStartTimestampMs() {
		return startTimestampMs;
	}
	public long getEndTimestampMs() {
		return endTimestampMs;
	}
}

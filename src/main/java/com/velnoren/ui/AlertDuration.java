package com.velnoren.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the alert excursions of a label: runs of consecutive readings above the upper or below the
 * lower limit, after activation and the wait before alert, that lasted the type's time-out.
 */
public class AlertDuration {
	/** Each reading stands for 5 minutes */
	private static final long READING_MS = 5 * 60 * 1000;

	private final List<Excursion> alerts = new ArrayList<>();

	public AlertDuration(LabelInfo labelInfo) {
		// Readings at or before activation plus the wait never count, even when they are out of
		// range.
		long cooldownCutOff = labelInfo.getActivationTimeMs() + labelInfo.getWaitBeforeAlertMs();
		ExcursionType runType = null;
		long runStart = 0;
		int runCount = 0;
		for (TemperatureReading tr : labelInfo.getTemperatureReadings()) {
			// The same cut-off as LabelStatistics.
			if (tr.getTimeStampMs() <= cooldownCutOff) {
				continue;
			}
			ExcursionType type = null;
			if (tr.getTempC() > labelInfo.getUpperLimitC()) {
				type = ExcursionType.High;
			} else if (tr.getTempC() < labelInfo.getLowerLimitC()) {
				type = ExcursionType.Low;
			}
			// A new run starts whenever the type changes, including from in range (null) to out of
			// range.
			if (type != runType) {
				// The run ends at the first reading that is not part of it.
				closeRun(labelInfo, runType, runStart, runCount, tr.getTimeStampMs());
				runType = type;
				runStart = tr.getTimeStampMs();
				runCount = 0;
			}
			runCount++;
		}
		// A run still open after the last reading is closed with end 0.
		closeRun(labelInfo, runType, runStart, runCount, 0);
	}

	private void closeRun(LabelInfo labelInfo, ExcursionType runType, long runStart, int runCount, long end) {
		if (runType == null) {
			return;
		}
		long timeOutMs = runType == ExcursionType.High ? labelInfo.getUpperTimeOutMs() : labelInfo.getLowerTimeOutMs();
		// For example, a 30 minute time-out needs 6 readings, because 6 x 5 min = 30 min.
		if (runCount * READING_MS >= timeOutMs) {
			alerts.add(new Excursion(runType, runStart, end));
		}
	}

	public List<Excursion> getAlerts() {
		return alerts;
	}
}

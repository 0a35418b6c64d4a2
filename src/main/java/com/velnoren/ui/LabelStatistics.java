/*
 * Summarises a label's readings in one pass inside the constructor: minimum, maximum, average, the
 * summed excess above and below the limits, and mean kinetic temperature. Only readings after the
 * activation time plus the alert wait are counted. Getters return the stored Celsius values or
 * their Fahrenheit conversions.
 */
package com.velnoren.ui;

public class LabelStatistics {
	private float temperatureMaximumDegreesC;
	private float temperatureMinimumDegreesC;
	private float temperatureAverageDegreesC;
	private float overTemperatureDegreesCMin;
	private float underTemperatureDegreesCMin;
	private float mktDegreesC;
	private int readingCount;
	/**
	 * The ratio deltaH / R is 10,000 K, the only form in which the two constants are used below.
	 */
	private static final double deltaH = 83.144;
	private static final double R = 0.0083144;
	private static final float ABSOLUTE_ZERO_DEGREES_C = 273.15f;
	public LabelStatistics(LabelInfo labelInfo) {
		double mktSum = 0;
		double averageSum = 0;
		mktDegreesC = 0;
		overTemperatureDegreesCMin = 0;
		underTemperatureDegreesCMin = 0;
		temperatureAverageDegreesC = 0;
		// These are seeds. With no qualifying readings, the getters return a minimum of 85, a
		// maximum of -40, and an average and MKT of 0.
		temperatureMaximumDegreesC = -40;
		temperatureMinimumDegreesC = 85;
		readingCount = 0;
		long cooldownCutOff = labelInfo.getActivationTimeMs() + labelInfo.getWaitBeforeAlertMs();
		for (TemperatureReading tr : labelInfo.getTemperatureReadings()) {
			// The comparison is strict, so a reading stamped exactly at the cutoff is skipped.
			if (tr.getTimeStampMs() > cooldownCutOff) {
				temperatureMinimumDegreesC = Math.min(temperatureMinimumDegreesC, tr.getTempC());
				temperatureMaximumDegreesC = Math.max(temperatureMaximumDegreesC, tr.getTempC());
				if (tr.getTempC() > labelInfo.getUpperLimitC()) {
					// Each reading adds its excess times 5. For example, 9.5 °C against an 8 °C
					// upper limit adds 1.5 × 5 = 7.5.
					overTemperatureDegreesCMin += ((tr.getTempC() - labelInfo.getUpperLimitC()) * 5);
				}
				if (tr.getTempC() < labelInfo.getLowerLimitC()) {
					underTemperatureDegreesCMin += ((labelInfo.getLowerLimitC() - tr.getTempC()) * 5);
				}
				mktSum += Math.exp(-1 * deltaH / (R * (ABSOLUTE_ZERO_DEGREES_C + tr.getTempC())));
				averageSum += tr.getTempC();
				readingCount++;
			}
		}
		if (readingCount > 0) {
			temperatureAverageDegreesC = (float)(averageSum / readingCount);
			// Computes MKT as (deltaH/R) / −ln(mean of exp(−deltaH/(R·T))), converted back to °C.
			// If every reading is 25 °C, T is 298.15 and the result is 25 again.
			mktDegreesC = ((float)((deltaH / R) / (-1 * Math.log(mktSum / readingCount))) - ABSOLUTE_ZERO_DEGREES_C);
		}
	}
	
	public float getMinimumDegreesC() {
		return temperatureMinimumDegreesC;
	}
	public float getMinimumDegreesF() {
		return convertCtoF(temperatureMinimumDegreesC);
	}

	public float getMaximumDegreesC() {
		return temperatureMaximumDegreesC;
	}
	public float getMaximumDegreesF() {
		return convertCtoF(temperatureMaximumDegreesC);
	}

	public int getReadingCount() {
		return readingCount;
	}

	public float getOverTemperatureDegreesCMin() {
		return overTemperatureDegreesCMin;
	}

	public float getUnderTemperatureDegreesCMin() {
		return underTemperatureDegreesCMin;
	}

	public float getMktDegreesC() {
		return mktDegreesC;
	}
	public float getMktDegreesF() {
		return convertCtoF(mktDegreesC);
	}

	public float getTemperatureAverageDegreesC() {
		return temperatureAverageDegreesC;
	}
	public float getTemperatureAverageDegreesF() {
		return convertCtoF(temperatureAverageDegreesC);
	}
	public void setTemperatureAverageDegreesC(float temperatureAverageDegreesC) {
		this.temperatureAverageDegreesC = temperatureAverageDegreesC;
	}
	
	private float convertCtoF(float c) {
		return 1.8f * c + 32;
	}
}

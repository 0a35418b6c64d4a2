/*
 * Builds labels in memory and checks AlertDuration's excursion list, LabelStatistics and
 * DisplayUtil's duration text. Reading i falls at START + i × 5 minutes, so an index maps straight
 * to minutes: 3 to 15 and 6 to 30. Only JavaFX must be running, because LabelInfo creates a
 * button.
 */
package com.velnoren.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velnoren.Fx;
import com.velnoren.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Excursions, statistics and durations, from readings 5 minutes apart. */
public class ExcursionRulesTest {
    private static final long MIN = 60 * 1000;
    /**
     * A fixed activation time in milliseconds; only offsets from it matter.
     */
    private static final long START = 1_000_000_000_000L;

    static {
        // LabelInfo makes its Details button, which needs the JavaFX toolkit that Fx starts.
        Fx.sleep(0);
    }

    /** A label activated at START, waiting 10 minutes, limits 2..8, time-outs 15 minutes. */
    private static LabelInfo label(float... temps) {
        LabelInfo label = new LabelInfo();
        label.setActivationTimeMs(START);
        label.setWaitBeforeAlertMs(10 * MIN);
        label.setUpperLimitC(8);
        label.setLowerLimitC(2);
        label.setUpperTimeOutMs(15 * MIN);
        label.setLowerTimeOutMs(15 * MIN);
        List<TemperatureReading> readings = new ArrayList<>();
        for (int i = 0; i < temps.length; i++) {
            readings.add(new TemperatureReading(temps[i], START + i * 5 * MIN));
        }
        label.setTemperatureReadings(readings);
        return label;
    }

    @Test
    void closedHighAndOpenLowExcursions() {
        // The 9s at 15, 20 and 25 minutes exceed 8 after the wait. The High runs from 15 until the
        // 5 at 30. The 1s from 35 open a Low that is still open at the last reading, so its end is
        // 0.
        List<Excursion> alerts = new AlertDuration(label(5, 5, 5, 9, 9, 9, 5, 1, 1, 1)).getAlerts();

        assertEquals(2, alerts.size());
        assertEquals(ExcursionType.High, alerts.get(0).getAlertType());
        assertEquals(START + 15 * MIN, alerts.get(0).getStartTimestampMs());
        assertEquals(START + 30 * MIN, alerts.get(0).getEndTimestampMs());
        assertEquals(ExcursionType.Low, alerts.get(1).getAlertType());
        assertEquals(START + 35 * MIN, alerts.get(1).getStartTimestampMs());
        assertEquals(0, alerts.get(1).getEndTimestampMs());
    }

    @Test
    void runsShorterThanTheTimeOutOrBeforeTheWaitAreNoAlerts() {
        // 9, 9 fall in the wait; 9, 9 later last 10 minutes only; a High straight into a Low
        // closes the High.
        assertEquals(0, new AlertDuration(label(9, 9, 9, 5, 9, 9, 5)).getAlerts().size());
        // The 1 at 30 minutes both ends the High at 30 and starts the Low.
        List<Excursion> alerts = new AlertDuration(label(5, 5, 5, 9, 9, 9, 1, 1, 1)).getAlerts();
        assertEquals(START + 30 * MIN, alerts.get(0).getEndTimestampMs());
        assertEquals(ExcursionType.Low, alerts.get(1).getAlertType());
    }

    @Test
    void statisticsLeaveOutReadingsUpToTheCutOff() {
        // The 40s at 0, 5 and 10 minutes are dropped, which leaves three 25s. Their average is 25
        // × 9/5 + 32 = 77 °F, and the MKT of a constant 25 is 25.
        LabelStatistics stats = new LabelStatistics(label(40, 40, 40, 25, 25, 25));

        assertEquals(3, stats.getReadingCount());
        assertEquals(25, stats.getMaximumDegreesC(), 0.001);
        assertEquals(25, stats.getMktDegreesC(), 0.01);
        assertEquals(77, stats.getTemperatureAverageDegreesF(), 0.001);
        // After the cut-off, only 10 and 30 remain. Their mean is 20, but the MKT of 24.6 leans
        // toward the higher reading.
        assertEquals(24.6, new LabelStatistics(label(0, 0, 0, 10, 30)).getMktDegreesC(), 0.05);
    }

    @Test
    void durationsCountDaysHoursAndMinutes() {
        // 90,000,000 ms is 25 hours, which gives 1 day 1 hour. 5,400,000 ms is 90 minutes. A count
        // of 1 takes the singular, and 0 the plural.
        assertEquals("1 day 1 hour 0 minutes", DisplayUtil.buildDurationMessage(90_000_000L));
        assertEquals("0 days 1 hour 30 minutes", DisplayUtil.buildDurationMessage(5_400_000L));
    }
}

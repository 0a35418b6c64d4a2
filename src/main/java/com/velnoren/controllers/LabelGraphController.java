/*
 * Shows a label's readings as a temperature-over-time line chart and saves a picture of it for the
 * PDF report. `initialize` runs first, when the view loads, and sets up the chart and axes. Each
 * `updateView` call then replaces the chart's series with this label's data. For labels that are
 * not data loggers, it adds flat upper and lower limit lines that cover the same time span. It
 * then snapshots the chart into chart.png in the temp directory.
 */
package com.velnoren.controllers;

import com.velnoren.ui.LabelInfo;
import com.velnoren.ui.TemperatureReading;
import com.velnoren.util.DisplayUtil;
import com.velnoren.util.ResourceBundleUtil;
import com.velnoren.util.Utility;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;

import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.util.StringConverter;

/**
 * Draws the readings of a label over time, with the alert limits for labels that are not data
 * loggers, and writes the chart to the temp directory for the PDF report.
 */
public class LabelGraphController implements Initializable {

    @FXML
    private LineChart<Number, Number> temperatureChart;
    @FXML
    private NumberAxis timeAxis;
    @FXML
    private NumberAxis temperatureAxis;

    public void updateView(LabelInfo labelInfo) {
        List<TemperatureReading> readings = labelInfo.getTemperatureReadings();
        // One point per reading: x is the reading's epoch-millisecond timestamp and y its °C
        // value. The series name appears in the legend.
        XYChart.Series<Number, Number> temperatures = new XYChart.Series<>();
        temperatures.setName(DisplayUtil.DEGREES_CENTIGRADE);
        for (TemperatureReading tr : readings) {
            temperatures.getData().add(new XYChart.Data<>(tr.getTimeStampMs(), tr.getTempC()));
        }
        // The old series are cleared first, so a second call for another label does not leave the
        // earlier label's lines on the chart.
        temperatureChart.getData().clear();
        temperatureChart.getData().add(temperatures);

        // The limit lines take their x span from the first and last readings, so they need at
        // least one reading. The isEmpty check keeps get(0) from failing on an empty list.
        if (!labelInfo.isDataLogger() && !readings.isEmpty()) {
            long first = readings.get(0).getTimeStampMs();
            long last = readings.get(readings.size() - 1).getTimeStampMs();
            temperatureChart.getData().add(getLimit(ResourceBundleUtil.getValue("upperLimit"), labelInfo.getUpperLimitC(), first, last));
            temperatureChart.getData().add(getLimit(ResourceBundleUtil.getValue("lowerLimit"), labelInfo.getLowerLimitC(), first, last));
        }

        // The PDF report reads the chart from this file.
        File chartFile = new File(System.getProperty(Utility.JAVA_IO_TMPDIR), "chart.png");
        try {
            // The snapshot is taken right after the data is set. It only shows the final lines
            // because initialize turned animation off. If writing fails, the error is printed and
            // updateView still returns normally.
            ImageIO.write(SwingFXUtils.fromFXImage(temperatureChart.snapshot(null, null), null), "png", chartFile);
        } catch (IOException ioE) {
            ioE.printStackTrace();
        }
    }

    /**
     * Builds a horizontal line as two points at the same y value. With first 1000 and last 9000 at
     * 8.0 °C, the line runs from (1000, 8.0) to (9000, 8.0). With a single reading, first equals
     * last and both points coincide.
     */
    private XYChart.Series<Number, Number> getLimit(String name, float limitC, long first, long last) {
        XYChart.Series<Number, Number> limit = new XYChart.Series<>();
        limit.setName(name);
        limit.getData().add(new XYChart.Data<>(first, limitC));
        limit.getData().add(new XYChart.Data<>(last, limitC));
        return limit;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        temperatureChart.setAnimated(false);
        temperatureChart.setCreateSymbols(false);
        temperatureAxis.setLabel(DisplayUtil.DEGREES_CENTIGRADE);
        timeAxis.setLabel(ResourceBundleUtil.getValue("timestamp"));
        // Without this, the time axis would stretch from 0 to the millisecond timestamps and
        // squeeze every reading against the right edge.
        timeAxis.setForceZeroInRange(false);
        timeAxis.setTickLabelFormatter(new StringConverter<Number>() {
            @Override
            public String toString(Number ms) {
                // Tick values arrive as Number (usually double), so longValue drops any fraction
                // before the date is formatted.
                return DisplayUtil.convertToFormattedDate(ms.longValue());
            }

            @Override
            public Number fromString(String string) {
                return null;
            }
        });
    }
}

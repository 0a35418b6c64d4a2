/*
 * Drives the scan screen as a user would. Each test starts the main window, goes offline, writes a
 * label image to the file at Fx.LABEL and presses Scan. The scan helper then waits for the labels
 * table to reach a given row count rather than checking right after the press. storedLabels counts
 * rows in the nfc_logger table of the Derby database under Fx.HOME to confirm what a scan saved.
 * Later tests open a row's details, press Back, and export CSV and PDF through a save dialog that
 * Fx answers.
 */
package com.velnoren.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnoren.Fx;
import com.velnoren.LabelImages;
import com.velnoren.ui.ExcursionsDisplay;
import com.velnoren.ui.LabelInfo;
import com.velnoren.util.ResourceBundleUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.scene.chart.LineChart;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Scanning with the stand-in reader, the stored labels, details, Back and the exports. */
public class ScanTest {

    @BeforeEach
    void offline() throws Exception {
        // Runs in this order so that every test begins on the scan view reached through the
        // offline button, with no login.
        Fx.reset();
        Fx.startMain();
        Fx.fire("offlineBtn");
    }

    /**
     * Replaces the whole file with the given bytes, so each test sets the label it expects before
     * pressing Scan.
     */
    private static void putLabel(byte[] image) throws Exception {
        Files.write(Paths.get(Fx.LABEL), image);
    }

    private static TableView<LabelInfo> labels() {
        return Fx.find("labelsTable");
    }

    /**
     * Counts the rows directly in the database, so tests can compare counts before and after
     * rather than rely on rows left by other tests.
     */
    private static int storedLabels() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:derby:" + Fx.HOME + "/emersonnfcdb");
                ResultSet rs = c.createStatement().executeQuery("select count(*) from nfc_logger")) {
            // The cursor starts before the single count row, so it must be moved before getInt.
            rs.next();
            return rs.getInt(1);
        }
    }

    private static void scan(int rows) {
        Fx.fire("scanDeviceBtn");
        // The count is cumulative within a test, so a second scan passes 2, not 1.
        Fx.waitFor(() -> labels().getItems().size() == rows);
    }

    @Test
    void scanAddsLabelsAtTheTopAndStoresThem() throws Exception {
        // Taken first so that the check below proves exactly two new rows, whatever earlier tests
        // stored.
        int stored = storedLabels();
        List<Boolean> onFxThread = new CopyOnWriteArrayList<>();
        // Each change to the progress indicator's visibility or to the table's items records
        // whether it happened on the JavaFX application thread.
        Fx.run(() -> {
            Fx.find("progressIndicator").visibleProperty().addListener((o, a, b) -> onFxThread.add(Platform.isFxApplicationThread()));
            labels().itemsProperty().addListener((o, a, b) -> onFxThread.add(Platform.isFxApplicationThread()));
        });
        putLabel(LabelImages.sample(4096, "LT0001", "TL20004C10"));
        scan(1);
        putLabel(LabelImages.sample(4224, "LT0002", "TL20D04C10"));
        scan(2);

        LabelInfo top = labels().getItems().get(0);
        // Index 0 holds the newest scan, so new rows go on top. The part number gains a hyphen
        // after its fifth character: TL20D04C10 shows as TL20D-04C10.
        assertEquals("LT0002 - TL20D-04C10", top.getDevice());
        assertEquals(32, top.getTemperatureReadings().size());
        assertEquals(stored + 2, storedLabels());
        // Fails both when no listener fired, which would prove nothing, and when any fired off the
        // JavaFX thread.
        assertFalse(onFxThread.isEmpty() || onFxThread.contains(false), "controls changed off the JavaFX thread");
    }

    @Test
    void labelsListsStoredLabelsNewestFirstAndBackReturnsToTheSession() throws Exception {
        putLabel(LabelImages.sample(4096, "LT0003", "TL20004C10"));
        scan(1);
        // Keeps the two scans more than a second apart, so the newest-first order does not hang on
        // two times that could coincide.
        Fx.sleep(1100);
        putLabel(LabelImages.sample(4096, "LT0004", "TL20004C10"));
        scan(2);

        Fx.fire("labelsBtn");
        // Copied on the FX thread, so the assertions read a fixed snapshot.
        List<LabelInfo> stored = Fx.call(() -> List.copyOf(labels().getItems()));
        // The stored list is capped at 100: with 150 stored rows it shows 100, and with 7 it shows
        // 7.
        assertEquals(Math.min(100, storedLabels()), stored.size());
        assertEquals("LT0004", stored.get(0).getSerialNumber());
        assertEquals("LT0003", stored.get(1).getSerialNumber());

        details(stored.get(1));
        assertFalse(Fx.<Button>find("backBtn").isDisable());
        Fx.fire("backBtn");
        // Back shows the session table again, holding only the two labels scanned here, not the
        // stored list.
        assertEquals(2, Fx.call(() -> labels().getItems().size()));
        assertTrue(Fx.<Button>find("backBtn").isDisable());
    }

    @Test
    void scanWithoutLabelOrReadingsShowsTheBundleErrors() throws Exception {
        Fx.fire("scanDeviceBtn");
        // Compared by prefix, since the alert may add text after the bundle message. The second
        // alert below is compared whole.
        assertTrue(Fx.alertText().startsWith(ResourceBundleUtil.getValue("loggerNotPresent")));
        Fx.closeAlert();

        putLabel(LabelImages.image(4096, "LT0005", "TL20004C10"));
        Fx.fire("scanDeviceBtn");
        assertEquals(ResourceBundleUtil.getValue("loggerNotActivated"), Fx.alertText());
        Fx.closeAlert();
        // Neither failed scan may add a row.
        assertEquals(0, Fx.call(() -> labels().getItems().size()));
    }

    private static void openDetails() throws Exception {
        putLabel(LabelImages.sample(4096, "LT0006", "TL20004C10"));
        scan(1);
        details(Fx.call(() -> labels().getItems().get(0)));
    }

    /** Presses a row's Details button once the table shows it, as a user would. */
    private static void details(LabelInfo label) {
        // A JavaFX node has a scene only once a table cell shows it, so this waits until the row
        // is on screen.
        Fx.waitFor(() -> label.getDetails().getScene() != null);
        Fx.run(() -> label.getDetails().fire());
    }

    @Test
    void detailsShowsHeaderStatisticsExcursionsGraphAndReadings() throws Exception {
        // File.length gives 0 for a missing file, so deleting first makes the final check prove
        // that this test wrote the chart.
        new File(Fx.TMP, "chart.png").delete();
        openDetails();

        assertEquals("LT0006", Fx.<Label>find("serialNumberTxt").getText());
        assertEquals("TL200-04C10", Fx.<Label>find("partNumberTxt").getText());
        TableView<?> stats = Fx.find("statsTable");
        assertEquals(4, stats.getItems().size());
        TableView<ExcursionsDisplay> excursions = Fx.find("excursionsTable");
        // The second excursion is still open, so its end time shows as N/A.
        assertEquals(2, excursions.getItems().size());
        assertEquals("0 days 0 hours 40 minutes", excursions.getItems().get(0).getDuration());
        assertEquals("N/A", excursions.getItems().get(1).getEndTime());
        assertEquals(3, Fx.<LineChart<?, ?>>find("temperatureChart").getData().size());
        assertEquals(32, Fx.<TableView<?>>find("temperaturesTable").getItems().size());
        assertTrue(new File(Fx.TMP, "chart.png").length() > 0);
    }

    @Test
    void downloadCsvWritesTheReadings() throws Exception {
        openDetails();
        File csv = new File(Fx.HOME, "LT0006.csv");
        // Deleted so that waitFor waits for a file written by this export.
        csv.delete();

        // Fired through runLater so that this thread stays free to answer the save dialog the
        // button opens.
        javafx.application.Platform.runLater(() -> Fx.<Button>find("downloadCSV").fire());
        Fx.acceptSaveDialog(ResourceBundleUtil.getValue("downloadCSVTitle"));
        Fx.waitFor(csv::exists);

        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals("\"LT0006 - TL200-04C10\"", lines.get(0));
        assertEquals("\"Timestamp\",\"Celsius\",\"Fahrenheit\"", lines.get(3));
        assertEquals("\"Dec 01, 2026 10:50 AM\",\"9.5\",\"49.1\"", lines.get(14));
        assertEquals(4 + 32, lines.size());
    }

    @Test
    void downloadPdfInChineseWritesTheReportWithTheCjkFont() throws Exception {
        // Set before the details open, so the report is built with the Chinese strings.
        Fx.run(() -> ResourceBundleUtil.setDefaultLocale(ResourceBundleUtil.CHINESE));
        openDetails();
        File pdf = new File(Fx.HOME, "LT0006.pdf");
        pdf.delete();

        javafx.application.Platform.runLater(() -> Fx.<Button>find("downloadPdf").fire());
        Fx.acceptSaveDialog(ResourceBundleUtil.getValue("downloadPDFTitle"));
        Fx.waitFor(() -> pdf.length() > 0);
        // A non-empty file may still be being written, so the bytes are read a little later.
        Fx.sleep(500);

        // ISO-8859-1 maps every byte to one character, so PDF markers can be searched without
        // decoding errors.
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF"));
        assertTrue(text.contains("ReportCJKsc-Regular-Identity-H"));
        assertTrue(text.contains("/Subtype/Image"));
    }
}

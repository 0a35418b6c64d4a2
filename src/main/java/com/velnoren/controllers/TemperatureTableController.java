/*
 * Shows a label's temperature readings in a three-column table and exports the same readings as a
 * CSV file or a PDF report. updateView stores the LabelInfo and fills the table; both download
 * handlers read that stored LabelInfo, so they work only after updateView has run. Each reading is
 * formatted the same way in all three outputs: a formatted local timestamp plus Celsius and
 * Fahrenheit values passed through DisplayUtil.PRECISION. The PDF is built from small paragraph
 * helpers that all go through constructParagraph, which applies the optional CJK font.
 */
package com.velnoren.controllers;

import com.velnoren.ui.LabelInfo;
import com.velnoren.ui.LabelStatistics;
import com.velnoren.ui.TemperatureReading;
import com.velnoren.ui.TemperaturesDisplay;
import com.velnoren.util.DisplayUtil;
import com.velnoren.util.ResourceBundleUtil;
import com.velnoren.util.Utility;
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class TemperatureTableController implements Initializable {

    @FXML
    private Label title;
    @FXML
    private Button downloadCSV;
    @FXML
    private Button downloadPdf;
    @FXML
    private TableView<TemperaturesDisplay> temperaturesTable;
    @FXML
    private TableColumn<TemperaturesDisplay, String> timeStamp;
    @FXML
    private TableColumn<TemperaturesDisplay, String> degreesC;
    @FXML
    private TableColumn<TemperaturesDisplay, String> degreesF;

    /**
     * Set by updateView and read by getData, both download handlers and the PDF helpers; it stays
     * null until updateView is first called.
     */
    private LabelInfo labelInfo;

    /**
     * Replaces the table rows with one row per reading of the given label, in the order
     * getTemperatureReadings returns them; an empty reading list leaves the table empty.
     */
    public void updateView(LabelInfo labelInfo) {
        this.labelInfo = labelInfo;
        temperaturesTable.getItems().clear();
        temperaturesTable.getItems().setAll(FXCollections.observableArrayList(getData()));
    }

    /**
     * Converts each reading to a TemperaturesDisplay holding only display strings, which the
     * columns bound in initialize read through their property names.
     */
    private List<TemperaturesDisplay> getData() {
        List<TemperaturesDisplay> result = new ArrayList<>();
        for (TemperatureReading temperatureReading : labelInfo.getTemperatureReadings()) {
            TemperaturesDisplay display = new TemperaturesDisplay();
            display.setTimeStamp(DisplayUtil.convertToFormattedDate(temperatureReading.getTimestampLocal()));
            display.setDegreesC(String.format(DisplayUtil.PRECISION, temperatureReading.getTempC()));
            display.setDegreesF(String.format(DisplayUtil.PRECISION, temperatureReading.getTempF()));
            result.add(display);
        }
        return result;
    }

    /**
     * Asks for a target file, starting in the user's home folder and named after the serial
     * number, and writes the readings as CSV with every field in double quotes and lines ending in
     * a bare line feed. The file holds a quoted serial and part number line, a quoted time zone
     * line, an empty line, a header row, then one row per reading. Cancelling the dialog returns
     * null and nothing is written.
     */
    @FXML
    public void downloadCSV(ActionEvent e) {
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter csvFilter = new FileChooser.ExtensionFilter(ResourceBundleUtil.getValue("csvExtensionFilterMessage"), "*.csv");

        fileChooser.setInitialFileName(labelInfo.getSerialNumber() + ".csv");
        fileChooser.setTitle(ResourceBundleUtil.getValue("downloadCSVTitle"));
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        // The event source is cast to Node, so the handler must be fired from a control inside a
        // shown scene; the dialog is owned by that window.
        Stage detailsStage = (Stage) ((Node) e.getSource()).getScene().getWindow();
        fileChooser.getExtensionFilters().add(csvFilter);
        File file = fileChooser.showSaveDialog(detailsStage);
        if (file != null) {
            char comma = ',';
            char doubleQuote = '"';
            try {
                StringBuilder sb = new StringBuilder();
                //Serial number and part number
                sb.append(doubleQuote);
                // For serial AB12 and part P7 this line reads "AB12 - P7", quotes included.
                sb.append(labelInfo.getSerialNumber()).append(" - ").append(labelInfo.getPartNumber());
                sb.append(doubleQuote).append("\n");

                //Current time zone
                sb.append(doubleQuote);
                // The zone is the JVM default, written with its long name for daylight-saving or
                // standard time, whichever is in effect now. The PDF uses the same rule.
                TimeZone zone = Calendar.getInstance().getTimeZone();
                sb.append(zone.getDisplayName(zone.inDaylightTime(new Date()), TimeZone.LONG));
                sb.append(doubleQuote).append("\n\n");

                //Labels
                sb.append(doubleQuote);
                sb.append(ResourceBundleUtil.getValue("timestamp"));
                sb.append(doubleQuote).append(comma);
                sb.append(doubleQuote);
                sb.append(ResourceBundleUtil.getValue("centigrade"));
                sb.append(doubleQuote).append(comma);
                sb.append(doubleQuote);
                sb.append(ResourceBundleUtil.getValue("fahrenheit"));
                sb.append(doubleQuote).append('\n');

                for (TemperatureReading tr : labelInfo.getTemperatureReadings()) {
                    sb.append(doubleQuote);
                    sb.append(DisplayUtil.convertToFormattedDate(tr.getTimestampLocal()));
                    sb.append(doubleQuote).append(comma);
                    sb.append(doubleQuote);
                    sb.append(String.format(DisplayUtil.PRECISION, tr.getTempC()));
                    sb.append(doubleQuote).append(comma);
                    sb.append(doubleQuote);
                    sb.append(String.format(DisplayUtil.PRECISION, tr.getTempF()));
                    sb.append(doubleQuote).append('\n');
                }

                // The writer uses the platform default encoding; it is closed also when write throws.
                try (FileWriter writer = new FileWriter(file)) {
                    writer.write(sb.toString());
                }
            } catch (FileNotFoundException fnfE) {
                fnfE.printStackTrace();
                Utility.infoBoxError(fnfE.getMessage());
            } catch (IOException ioE) {
                ioE.printStackTrace();
                Utility.infoBoxError(ioE.getMessage());
            }
        }
    }

    /**
     * Asks for a target .pdf file and writes a report: the logo and the chart, each only if it
     * loaded, then on a new page the label details, statistics, time zone, timestamps and trip
     * duration, followed by the reading table.
     */
    @FXML
    public void downloadPdf(ActionEvent e) {
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter pdfFilter = new FileChooser.ExtensionFilter(ResourceBundleUtil.getValue("pdfExtensionFilterMessage"), "*.pdf");

        fileChooser.setInitialFileName(labelInfo.getSerialNumber() + ".pdf");
        fileChooser.setTitle(ResourceBundleUtil.getValue("downloadPDFTitle"));
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.getExtensionFilters().add(pdfFilter);
        Stage detailsStage = (Stage) ((Node) e.getSource()).getScene().getWindow();
        File file = fileChooser.showSaveDialog(detailsStage);
        if (file != null) {
            // Built from the same LabelInfo whose readings fill the table below.
            LabelStatistics stats = new LabelStatistics(labelInfo);

            // The stream is closed when the report is done or building it fails.
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Stays null unless the UI language is Chinese; every helper then falls back to
                // iText's default font.
                Font font = null;
                
                if (ResourceBundleUtil.getDefaultLocale().getDisplayLanguage().equals(ResourceBundleUtil.CHINESE)) {
                    String FONT = "resources/fonts/NotoSansCJKsc-Regular.otf";
                    // Identity-H encoding with embedding enabled lets the PDF show CJK characters
                    // that the default font cannot render.
                    font = FontFactory.getFont(FONT, "Identity-H", true);
                }

                // Both images are loaded before the document opens; either may be null and is then
                // skipped.
                Image logoImg = getLogo();
                Image chartImg = getGraphImage();

                Document document = new Document();
                // The writer must be attached before open.
                PdfWriter.getInstance(document, out);
                document.open();
                if (logoImg != null) {
                    logoImg.scaleToFit(100, 100);
                    document.add(logoImg);
                }
                if (chartImg != null) {
                    chartImg.scaleToFit(600, 400);
                    document.add(chartImg);
                }
                // Puts the details and table after the images, on their own page.
                document.newPage();

                document.add(getSerialNumberParagraph(font));
                document.add(getPartNumberParagraph(font));

                // Upper and lower limits are printed only for labels that are not data loggers.
                if (!labelInfo.isDataLogger()) {
                    document.add(getUpperLimitParagraph(font));
                    document.add(getLowerLimitParagraph(font));
                }
                document.add(getMinimumTemperature(font, stats));
                document.add(getMaximumTemperature(font, stats));
                document.add(getAverageTemperature(font, stats));
                document.add(getMKT(font, stats));
                document.add(getTimeZone(font));
                document.add(getActivationTimestamp(font));
                document.add(getReadTimestamp(font));
                document.add(getTripDuration(font));
                document.add(getNewLine());

                document.add(prepareTemperatureTableParagraph(font));
                document.close();
            } catch (DocumentException dE) {
                dE.printStackTrace();
                // The report could not be completed: the partial file is removed.
                file.delete();
                Utility.infoBoxError(dE.getMessage());
            } catch (IOException ioE) {
                ioE.printStackTrace();
                Utility.infoBoxError(ioE.getMessage());
            }
        }
    }

    /**
     * Each statistic line reads "label: Celsius value with its sign / Fahrenheit value with its
     * sign", both values formatted with DisplayUtil.PRECISION; the three helpers below follow the
     * same pattern.
     */
    private Paragraph getMinimumTemperature(Font font, LabelStatistics stats) {
        return constructParagraph(ResourceBundleUtil.getValue("minimum"), String.format(DisplayUtil.PRECISION, stats.getMinimumDegreesC()) + DisplayUtil.DEGREES_CENTIGRADE + " / " + String.format(DisplayUtil.PRECISION, stats.getMinimumDegreesF()) + DisplayUtil.DEGREES_FAHRENHEIT, font);
    }

    private Paragraph getMaximumTemperature(Font font, LabelStatistics stats) {
        return constructParagraph(ResourceBundleUtil.getValue("maximum"), String.format(DisplayUtil.PRECISION, stats.getMaximumDegreesC()) + DisplayUtil.DEGREES_CENTIGRADE + " / " + String.format(DisplayUtil.PRECISION, stats.getMaximumDegreesF()) + DisplayUtil.DEGREES_FAHRENHEIT, font);
    }

    private Paragraph getAverageTemperature(Font font, LabelStatistics stats) {
        return constructParagraph(ResourceBundleUtil.getValue("average"), String.format(DisplayUtil.PRECISION, stats.getTemperatureAverageDegreesC()) + DisplayUtil.DEGREES_CENTIGRADE + " / " + String.format(DisplayUtil.PRECISION, stats.getTemperatureAverageDegreesF()) + DisplayUtil.DEGREES_FAHRENHEIT, font);
    }

    private Paragraph getMKT(Font font, LabelStatistics stats) {
        return constructParagraph(ResourceBundleUtil.getValue("mkt"), String.format(DisplayUtil.PRECISION, stats.getMktDegreesC()) + DisplayUtil.DEGREES_CENTIGRADE + " / " + String.format(DisplayUtil.PRECISION, stats.getMktDegreesF()) + DisplayUtil.DEGREES_FAHRENHEIT, font);
    }

    /**
     * Reads chart.png from the folder named by the system property Utility.JAVA_IO_TMPDIR; if the
     * file is absent or not an image, the error is printed and the report is made without the
     * chart.
     */
    private Image getGraphImage() {
        try {
            return Image.getInstance(System.getProperty(Utility.JAVA_IO_TMPDIR) + File.separator + "chart.png");
        } catch (IOException | BadElementException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Loads the logo from the classpath; a load error yields null and the report goes on without
     * it.
     */
    private Image getLogo() {
        try {
            String filePath = TemperatureTableController.class.getResource("/resources/images/emerson_helix_blue.png").toString();
            return Image.getInstance(filePath);
        } catch (IOException | BadElementException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * An empty-line paragraph that separates the summary from the table.
     */
    private Paragraph getNewLine() {
        return new Paragraph("\n");
    }

    private Paragraph getActivationTimestamp(Font font) {
        return constructParagraph(ResourceBundleUtil.getValue("activationTimestamp"), labelInfo.getActivationTime(), font);
    }

    private Paragraph getReadTimestamp(Font font) {
        return constructParagraph(ResourceBundleUtil.getValue("readTimestamp"), labelInfo.getReadTime(), font);
    }

    private Paragraph getTripDuration(Font font) {
        return constructParagraph(ResourceBundleUtil.getValue("tripDuration"), labelInfo.getTripDuration(), font);
    }

    /**
     * Daylight time is checked at the moment the report is made, so a report made in summer shows
     * the daylight name even when the readings were taken in winter.
     */
    private Paragraph getTimeZone(Font font) {
        TimeZone zone = Calendar.getInstance().getTimeZone();
        return constructParagraph(ResourceBundleUtil.getValue("timezone"), zone.getDisplayName(zone.inDaylightTime(new Date()), TimeZone.LONG), font);
    }

    private Paragraph getSerialNumberParagraph(Font font) {
        return constructParagraph(ResourceBundleUtil.getValue("serialNumber"), labelInfo.getSerialNumber(), font);
    }

    private Paragraph getPartNumberParagraph(Font font) {
        return constructParagraph(ResourceBundleUtil.getValue("partNumber"), labelInfo.getPartNumber(), font);
    }

    private Paragraph getUpperLimitParagraph(Font font) {
        return constructParagraph(ResourceBundleUtil.getValue("upperLimit"), String.format(DisplayUtil.PRECISION, labelInfo.getUpperLimitC()) + DisplayUtil.DEGREES_CENTIGRADE + " / " + String.format(DisplayUtil.PRECISION, labelInfo.getUpperLimitF()) + DisplayUtil.DEGREES_FAHRENHEIT, font);
    }

    private Paragraph getLowerLimitParagraph(Font font) {
        return constructParagraph(ResourceBundleUtil.getValue("lowerLimit"), String.format(DisplayUtil.PRECISION, labelInfo.getLowerLimitC()) + DisplayUtil.DEGREES_CENTIGRADE + " / " + String.format(DisplayUtil.PRECISION, labelInfo.getLowerLimitF()) + DisplayUtil.DEGREES_FAHRENHEIT, font);
    }

    /**
     * Joins description and value as "description: value" in a single chunk; for "Serial Number"
     * and "AB12" it gives "Serial Number: AB12". A null font means iText's default font.
     */
    private Paragraph constructParagraph(String description, String value, Font font) {
        Chunk c = null;
        String str = description + ": " + value;

        if (font == null) {
            c = new Chunk(str);
        } else {
            c = new Chunk(str, font);
        }
        return new Paragraph(c);
    }

    /**
     * iText fills cells row by row, so the three headers form the first row and each reading adds
     * one row of three cells; two readings give nine cells in three rows.
     */
    private PdfPTable prepareTemperatureTableParagraph(Font font) {
        PdfPTable table = new PdfPTable(3); // 3 columns.
        Chunk c = null;

        if (font == null) {
            c = new Chunk(ResourceBundleUtil.getValue("timestamp"));
        } else {
            c = new Chunk(ResourceBundleUtil.getValue("timestamp"), font);
        }

        PdfPCell timestampHeader = new PdfPCell(new Paragraph(c));
        timestampHeader.setHorizontalAlignment(Phrase.ALIGN_CENTER);
        timestampHeader.setColspan(1);

        table.addCell(timestampHeader);

        // Only the timestamp header and the date cells take the CJK font; the degree headers and
        // numeric cells use the default font.
        PdfPCell centigradeHeader = new PdfPCell(new Paragraph(DisplayUtil.DEGREES_CENTIGRADE));
        centigradeHeader.setColspan(1);
        centigradeHeader.setHorizontalAlignment(Phrase.ALIGN_CENTER);

        table.addCell(centigradeHeader);

        PdfPCell fahrenheitHeader = new PdfPCell(new Paragraph(DisplayUtil.DEGREES_FAHRENHEIT));
        fahrenheitHeader.setColspan(1);
        fahrenheitHeader.setHorizontalAlignment(Phrase.ALIGN_CENTER);

        table.addCell(fahrenheitHeader);

        for (TemperatureReading tr : labelInfo.getTemperatureReadings()) {
            Phrase p = null;

            if (font == null) {
                p = new Phrase(DisplayUtil.convertToFormattedDate(tr.getTimestampLocal()));
            } else {
                p = new Phrase(DisplayUtil.convertToFormattedDate(tr.getTimestampLocal()), font);
            }
            PdfPCell dateCell = new PdfPCell(new Phrase(p));
            dateCell.setHorizontalAlignment(Phrase.ALIGN_CENTER);
            table.addCell(dateCell);

            PdfPCell cCell = new PdfPCell(new Paragraph(String.format(DisplayUtil.PRECISION, tr.getTempC())));
            cCell.setHorizontalAlignment(Phrase.ALIGN_CENTER);
            table.addCell(cCell);

            PdfPCell fCell = new PdfPCell(new Paragraph(String.format(DisplayUtil.PRECISION, tr.getTempF())));
            fCell.setHorizontalAlignment(Phrase.ALIGN_CENTER);
            table.addCell(fCell);
        }
        return table;
    }

    /**
     * Runs when the FXML is loaded, before any updateView call: sets translated texts and binds
     * each column to the TemperaturesDisplay property of the same name.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        title.setText(ResourceBundleUtil.getValue("temperaturesTitle"));
        downloadCSV.setText(ResourceBundleUtil.getValue("downloadCSV"));
        downloadPdf.setText(ResourceBundleUtil.getValue("downloadPdf"));
        timeStamp.setText(ResourceBundleUtil.getValue("timestamp"));
        degreesC.setText(DisplayUtil.DEGREES_CENTIGRADE);
        degreesF.setText(DisplayUtil.DEGREES_FAHRENHEIT);

        timeStamp.setCellValueFactory(new PropertyValueFactory<>("timeStamp"));
        degreesC.setCellValueFactory(new PropertyValueFactory<>("degreesC"));
        degreesF.setCellValueFactory(new PropertyValueFactory<>("degreesF"));
        // Columns are sized to fill exactly the table's width instead of overflowing it.
        temperaturesTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }
}

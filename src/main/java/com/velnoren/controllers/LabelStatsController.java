/*
 * Fills a four-row statistics table for one label. The rows are minimum, maximum, average and MKT,
 * in that fixed order. `updateView` computes a fresh LabelStatistics from the label and turns each
 * value pair into display strings. `initialize` must already have set the headers and bound each
 * column to a LabelStatsDisplay property. The values are shown in both °C and °F, formatted with
 * the same precision.
 */
package com.velnoren.controllers;

import com.velnoren.ui.LabelInfo;
import com.velnoren.ui.LabelStatistics;
import com.velnoren.ui.LabelStatsDisplay;
import com.velnoren.util.DisplayUtil;
import com.velnoren.util.ResourceBundleUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * Fills the statistics table (minimum, maximum, average, MKT) from a label's readings.
 */
public class LabelStatsController implements Initializable {

    @FXML
    private Label title;
    @FXML
    private TableView<LabelStatsDisplay> statsTable;
    @FXML
    private TableColumn<LabelStatsDisplay, String> description;
    @FXML
    private TableColumn<LabelStatsDisplay, String> degreesC;
    @FXML
    private TableColumn<LabelStatsDisplay, String> degreesF;

    public void updateView(LabelInfo labelInfo) {
        // The statistics are recomputed on every call; nothing is cached between labels.
        LabelStatistics stats = new LabelStatistics(labelInfo);
        List<LabelStatsDisplay> rows = new ArrayList<>();
        rows.add(getRow("minimum", stats.getMinimumDegreesC(), stats.getMinimumDegreesF()));
        rows.add(getRow("maximum", stats.getMaximumDegreesC(), stats.getMaximumDegreesF()));
        rows.add(getRow("average", stats.getTemperatureAverageDegreesC(), stats.getTemperatureAverageDegreesF()));
        rows.add(getRow("mkt", stats.getMktDegreesC(), stats.getMktDegreesF()));
        // setItems replaces the whole row list, so repeated calls never add rows on top of old
        // ones.
        statsTable.setItems(FXCollections.observableArrayList(rows));
    }

    /**
     * The key serves as the resource bundle key for the row's caption. Both temperatures are
     * formatted with DisplayUtil.PRECISION, so the °C and °F columns always show the same number
     * of decimals.
     */
    private LabelStatsDisplay getRow(String key, float degreesC, float degreesF) {
        LabelStatsDisplay row = new LabelStatsDisplay();
        row.setDescription(ResourceBundleUtil.getValue(key));
        row.setDegreesC(String.format(DisplayUtil.PRECISION, degreesC));
        row.setDegreesF(String.format(DisplayUtil.PRECISION, degreesF));
        return row;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        title.setText(ResourceBundleUtil.getValue("statisticsTitle"));
        degreesC.setText(DisplayUtil.DEGREES_CENTIGRADE);
        degreesF.setText(DisplayUtil.DEGREES_FAHRENHEIT);

        // These names must match getters on LabelStatsDisplay (getDescription, getDegreesC,
        // getDegreesF). If a name does not match, PropertyValueFactory yields null and the cells
        // in that column stay empty.
        description.setCellValueFactory(new PropertyValueFactory<>("description"));
        degreesC.setCellValueFactory(new PropertyValueFactory<>("degreesC"));
        degreesF.setCellValueFactory(new PropertyValueFactory<>("degreesF"));
        // The constrained policy spreads the three columns across the table width, so no empty
        // filler column appears.
        statsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }
}

/*
 * Shows a list of labels in a table whose columns are localized and bound to LabelInfo properties.
 * Call `setLabels` first to hand in the list, then `updateView` to copy it into the table.
 * `initialize` runs when the view loads and fixes the headers and bindings. The alert columns show
 * Label nodes and the details column shows Button nodes, each taken straight from LabelInfo. The
 * default table cell displays a Node item as its graphic.
 */
package com.velnoren.controllers;

import com.velnoren.ui.LabelInfo;
import com.velnoren.util.ResourceBundleUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * The table of labels: the session's scanned labels or the locally stored ones.
 */
public class LabelsTableController implements Initializable {

    @FXML
    private TableView<LabelInfo> labelsTable;
    @FXML
    private TableColumn<LabelInfo, String> device;
    @FXML
    private TableColumn<LabelInfo, String> readTime;
    @FXML
    private TableColumn<LabelInfo, String> activationTime;
    @FXML
    private TableColumn<LabelInfo, Label> upperAlertButton;
    @FXML
    private TableColumn<LabelInfo, Label> lowerAlertButton;
    @FXML
    private TableColumn<LabelInfo, Button> details;

    /**
     * Starts empty, so updateView before any setLabels shows an empty table instead of failing on
     * null.
     */
    private List<LabelInfo> labels = new ArrayList<>();

    public void setLabels(List<LabelInfo> labels) {
        // Keeps the caller's list itself. The table sees changes to it only at the next
        // updateView, because observableArrayList copies the elements at that moment.
        this.labels = labels;
    }

    public void updateView() {
        // A new observable list is built on each call and replaces the previous items wholesale.
        labelsTable.setItems(FXCollections.observableArrayList(labels));
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        device.setText(ResourceBundleUtil.getValue("device"));
        readTime.setText(ResourceBundleUtil.getValue("readTimestamp"));
        activationTime.setText(ResourceBundleUtil.getValue("activationTimestamp"));
        upperAlertButton.setText(ResourceBundleUtil.getValue("upperAlert"));
        lowerAlertButton.setText(ResourceBundleUtil.getValue("lowerAlert"));
        details.setText(ResourceBundleUtil.getValue("details"));

        // The property names must match getters on LabelInfo.
        device.setCellValueFactory(new PropertyValueFactory<>("device"));
        readTime.setCellValueFactory(new PropertyValueFactory<>("readTime"));
        activationTime.setCellValueFactory(new PropertyValueFactory<>("activationTime"));
        upperAlertButton.setCellValueFactory(new PropertyValueFactory<>("upperAlertButton"));
        lowerAlertButton.setCellValueFactory(new PropertyValueFactory<>("lowerAlertButton"));
        details.setCellValueFactory(new PropertyValueFactory<>("details"));
        // The columns share the table's width, with no leftover filler column.
        labelsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }
}

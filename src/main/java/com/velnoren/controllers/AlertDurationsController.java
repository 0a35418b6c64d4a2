/*
 * Fills a JavaFX table with one row per alert excursion of a label, showing its type, start, end
 * and duration. initialize, called by the FXML loader, sets localized column headers and binds
 * each column to an ExcursionsDisplay property. updateView then rebuilds every row from a
 * LabelInfo, and a data logger gets an empty table.
 */
package com.velnoren.controllers;

import com.velnoren.ui.AlertDuration;
import com.velnoren.ui.Excursion;
import com.velnoren.ui.ExcursionType;
import com.velnoren.ui.ExcursionsDisplay;
import com.velnoren.ui.LabelInfo;
import com.velnoren.ui.LowerAlertLabel;
import com.velnoren.ui.UpperAlertLabel;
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

public class AlertDurationsController implements Initializable {

    @FXML
    private Label title;

    @FXML
    private TableView<ExcursionsDisplay> excursionsTable;
    
    @FXML
    private TableColumn<ExcursionsDisplay, Label> type;

    @FXML
    private TableColumn<ExcursionsDisplay, String> startTime;

    @FXML
    private TableColumn<ExcursionsDisplay, String> endTime;

    @FXML
    private TableColumn<ExcursionsDisplay, String> duration;
    

    /**
     * Replaces the table contents on each call, so calling it again with another label leaves no
     * rows from the previous one.
     */
    public void updateView(LabelInfo labelInfo) {
    	List<ExcursionsDisplay> excursionsList = new ArrayList<>();
    	AlertDuration ad = new AlertDuration(labelInfo);
    	List<Excursion> activations = new ArrayList<>();
    	
    	// For a data logger the list stays empty, so the loop is skipped and the table ends up
    	// cleared.
    	if (!labelInfo.isDataLogger()) {
    		activations = ad.getAlerts();
    	}

    	for (Excursion excursion : activations) {
    		ExcursionsDisplay ed = new ExcursionsDisplay();
    		
    		// Only High and Low set a type label; any other alert type leaves the type cell empty.
    		if (excursion.getAlertType() == ExcursionType.High) {
    			ed.setType(new UpperAlertLabel());
    		}
    		if (excursion.getAlertType() == ExcursionType.Low) {
    			ed.setType(new LowerAlertLabel());
    		}
    		
    		// Stays N/A unless the end timestamp below is positive.
    		ed.setEndTime("N/A");

    		long startTime = excursion.getStartTimestampMs();
    		long endTime = excursion.getEndTimestampMs();
    		
    		// Duration needs both ends positive: start 1000 and end 61000 give 60000 ms for the
    		// message. A zero on either side leaves the duration cell empty, and a zero start also
    		// leaves the start cell empty.
    		if(startTime > 0 && endTime > 0) {
    			ed.setDuration(DisplayUtil.buildDurationMessage(endTime - startTime));
    		}
    		
    		if(startTime > 0) {
    			ed.setStartTime(DisplayUtil.convertToFormattedDate(startTime));
    		}
    		
    		if(endTime > 0) {
    			ed.setEndTime(DisplayUtil.convertToFormattedDate(endTime));
    		}
    		
    		excursionsList.add(ed);
    	}
    	
		excursionsTable.getItems().clear();
    	excursionsTable.setItems(FXCollections.observableArrayList(excursionsList));
    	excursionsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		
		title.setText(ResourceBundleUtil.getValue("alertsDetailsTitle"));
		
		type.setText(ResourceBundleUtil.getValue("type"));
		startTime.setText(ResourceBundleUtil.getValue("startTime"));
		endTime.setText(ResourceBundleUtil.getValue("endTime"));
		duration.setText(ResourceBundleUtil.getValue("duration"));
		
		// PropertyValueFactory looks up each value by property name on ExcursionsDisplay, so these
		// strings must match its property or getter names.
		type.setCellValueFactory(new PropertyValueFactory<ExcursionsDisplay, Label>("type"));
		startTime.setCellValueFactory(new PropertyValueFactory<ExcursionsDisplay, String>("startTime"));
		endTime.setCellValueFactory(new PropertyValueFactory<ExcursionsDisplay, String>("endTime"));
		duration.setCellValueFactory(new PropertyValueFactory<ExcursionsDisplay, String>("duration"));
		
		excursionsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
	}
}

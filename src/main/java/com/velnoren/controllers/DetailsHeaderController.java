/*
 * Shows a label's serial and part numbers under localized captions. initialize sets the captions
 * once, and updateView replaces the two values each time it is called.
 */
package com.velnoren.controllers;

import com.velnoren.ui.LabelInfo;
import com.velnoren.util.ResourceBundleUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;

public class DetailsHeaderController implements Initializable {

    @FXML
    private Label serialNumberLbl;

    @FXML
    private Label serialNumberTxt;

    @FXML
    private Label partNumberLbl;

    @FXML
    private Label partNumberTxt;

    public void updateView(LabelInfo labelInfo) {
    	serialNumberTxt.setText(labelInfo.getSerialNumber());
    	partNumberTxt.setText(labelInfo.getPartNumber());
    }

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Captions get a trailing colon and space so the value label reads right after them.
		serialNumberLbl.setText(ResourceBundleUtil.getValue("serialNumber") + ": ");
		partNumberLbl.setText(ResourceBundleUtil.getValue("partNumber") + ": ");
	}
}

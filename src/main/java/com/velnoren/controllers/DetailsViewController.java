/*
 * Builds the details screen from five FXML sub-views and forwards each new LabelInfo to all of
 * their controllers. initialize loads the stats, alert and temperature views into a left column
 * and puts the header over the graph in the center, all inside the injected details pane.
 * updateView relies on initialize having set every controller field first.
 */
package com.velnoren.controllers;

import com.velnoren.ui.LabelInfo;
import com.velnoren.util.ResourceBundleUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;

public class DetailsViewController implements Initializable {

    @FXML
    private BorderPane details;
    
    /**
     * Each controller is taken from its FXMLLoader after load and stays null until then.
     */
    private DetailsHeaderController dhc;
    private LabelStatsController lsc;
    private AlertDurationsController adc;
    private LabelGraphController lgc;
    private TemperatureTableController ttc;

    public void updateView(LabelInfo labelInfo) {
    	dhc.updateView(labelInfo);
    	lsc.updateView(labelInfo);
    	adc.updateView(labelInfo);
    	lgc.updateView(labelInfo);
    	ttc.updateView(labelInfo);
    }

	@Override
	public void initialize(URL location, ResourceBundle resources) {

		FXMLLoader loader;
		// A new loader is made for each file, since each loader yields the root and controller of
		// one load.
		try {
			loader = new FXMLLoader(getClass().getResource("/resources/detailsHeader.fxml"), ResourceBundleUtil.getDefaultRB());
			BorderPane headerView = loader.load();
			dhc = loader.getController();

			loader = new FXMLLoader(getClass().getResource("/resources/labelStats.fxml"), ResourceBundleUtil.getDefaultRB());
			BorderPane labelStatsView = loader.load();
			lsc = loader.getController();
			
			loader = new FXMLLoader(getClass().getResource("/resources/alertDurations.fxml"), ResourceBundleUtil.getDefaultRB());
			BorderPane alertDurations = loader.load();
			adc = loader.getController();

			loader = new FXMLLoader(getClass().getResource("/resources/temperaturesView.fxml"), ResourceBundleUtil.getDefaultRB());
			BorderPane temperaturesView = loader.load();
			ttc = loader.getController();
			
			// Top padding of 10 sets the temperature table apart from the alert table in the row
			// above.
			temperaturesView.setPadding(new Insets(10.0, 0.0, 0.0, 0.0));
			GridPane left = new GridPane();
			left.setPadding(new Insets(10.0, 10.0, 10.0, 10.0));
			left.add(labelStatsView, 0, 0);
			left.add(alertDurations, 0, 1);
			left.add(temperaturesView, 0, 2);
			
			loader = new FXMLLoader(getClass().getResource("/resources/labelGraph.fxml"), ResourceBundleUtil.getDefaultRB());
			BorderPane labelGraph = loader.load();
			lgc = loader.getController();
			
			BorderPane centerPane = new BorderPane();
			centerPane.setPadding(new Insets(10.0, 10.0, 10.0, 10.0));
			centerPane.setTop(headerView);
			centerPane.setCenter(labelGraph);

			details.setLeft(left);
			details.setCenter(centerPane);
        } catch (IOException ioE) {
           // Reached on any IOException: the remaining loads are skipped, so the views and
           // controllers after the failing file stay unset and details is not filled.
           ioE.printStackTrace();
        }
	}
}

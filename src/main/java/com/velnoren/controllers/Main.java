/*
 * Starts the JavaFX application. It applies the stored language, or picks and stores the first
 * supported one, then shows the main layout with the login view in its centre. It also holds the
 * shared API settings and a last-request timestamp that the login controller updates after each
 * call. Closing the window closes the log and ends the process, and the database is created once
 * the window is shown.
 */
package com.velnoren.controllers;

import com.velnoren.ui.ApplicationPreferences;
import com.velnoren.util.DBUtil;
import com.velnoren.util.ResourceBundleUtil;
import com.velnoren.util.Utility;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

public class Main extends Application {

    /**
     * Can be overridden with the psapi.url system property; otherwise the default address is used.
     */
    public static final String PSAPI_URL = System.getProperty("psapi.url", "https://api.service.example");
    public static Utility.LogHandle logHandle = null;

    //API specific headers
    public static final String X_LT_API_KEY = "YOUR_API_KEY";
    public static final String CONTENT_TYPE = "application/json; charset=utf-8";

    /**
     * Set when the class loads, so before any request it holds the startup time.
     */
    private static long lastRequestTime = System.currentTimeMillis();

    public static void updateLastRequestTime() {
        lastRequestTime = System.currentTimeMillis();
    }

    public static long getLastRequestTime() {
        return lastRequestTime;
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        logHandle = null;

        //Language based stuff
        ApplicationPreferences apr = Utility.getObject("nfcReaderAppPrefs", ApplicationPreferences.class);
        if (apr != null) {
            ResourceBundleUtil.setDefaultLocale(apr.getDefaultLanguage());
        } else {
            // On first run the chosen language is also stored, so the login view's language box
            // finds the same preference.
            String firstLanguage = ResourceBundleUtil.getSupportedLanguages().get(0);
            ResourceBundleUtil.setDefaultLocale(firstLanguage);

            ApplicationPreferences ap = new ApplicationPreferences();
            ap.setDefaultLanguage(firstLanguage);
            Utility.storeObject("nfcReaderAppPrefs", ap);
        }

        //Set title
        primaryStage.setTitle(ResourceBundleUtil.getValue("windowTitle") + " " + ResourceBundleUtil.getValue("version") +
                " 1.1.3");

        //Set main layout
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/resources/main.fxml"), ResourceBundleUtil.getDefaultRB());
        BorderPane mainView = loader.load();

        //Show the login screen on the main view
        AnchorPane loginView = FXMLLoader.load(getClass().getResource("/resources/loginView.fxml"), ResourceBundleUtil.getDefaultRB());
        // The login view is loaded with the same resource bundle, so its labels match the selected
        // locale.
        mainView.setCenter(loginView);

        Scene scene = new Scene(mainView);
        primaryStage.setScene(scene);
        primaryStage.getIcons().add(new Image(Main.class.getResourceAsStream("/resources/images/application_icon.png")));
        primaryStage.show();
        // Implicit exit is turned off below, so closing the window would not end the application
        // by itself; this handler closes the log and calls System.exit.
        primaryStage.setOnCloseRequest(event -> {
            Utility.logClose(logHandle);
            Platform.exit();
            System.exit(0);
        });

        //Keep the application running when its last window is closed
        Platform.setImplicitExit(false);

        //Create the database
        DBUtil dbUtil = new DBUtil();
        dbUtil.createDB();
    }

    public static void main(String[] args) {
        launch(args);
    }
}

/*
 * Runs the login screen. It labels the controls from the current resource bundle, restores the
 * last language and user name from stored objects, and enables the login button only while both
 * fields have text. Pressing login posts the credentials on a background Task. A state listener on
 * the FX thread then stores the response and switches the window to the scan view, or shows an
 * error box. The offline button skips the request and opens the scan view with offline mode set.
 */
package com.velnoren.controllers;

import com.velnoren.psapi.LTApiError;
import com.velnoren.psapi.LoginRequest;
import com.velnoren.psapi.LoginResponse;
import com.velnoren.ui.ApplicationPreferences;
import com.velnoren.ui.UserPreferences;
import com.velnoren.util.ResourceBundleUtil;
import com.velnoren.util.RestUtil;
import com.velnoren.util.Utility;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

public class LoginViewController implements Initializable {
    @FXML
    private AnchorPane loginWindow;
    @FXML
    private Label userNameLbl;
    @FXML
    private Label passwordLbl;
    @FXML
    private TextField userNameTxt;
    @FXML
    private PasswordField passwordField;
    @FXML
    private Button loginBtn;
    @FXML
    private ChoiceBox<String> languages;
    @FXML
    private ProgressIndicator progressIndicator;
    @FXML
    private Button offlineBtn;
    @FXML
    private ImageView helixLogo;

    /**
     * Copied from the fields when login is clicked, so later typing does not change the request
     * being sent.
     */
    private String userName;
    private String password;
    /**
     * Written by the login Task on its worker thread and read by the state listener on the FX
     * thread; a null value is handled the same way as rejected credentials.
     */
    private LoginResponse loginResponse;

    /**
     * Set only by the offline button and handed to the scan view controller; nothing here sets it
     * back to false.
     */
    private boolean offlineMode = false;

    /**
     * Builds a new map on each call from Main's API key and JSON content type, so the request
     * always carries the current constants.
     */
    private Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-LT-ApiKey", Main.X_LT_API_KEY);
        headers.put("Content-Type", Main.CONTENT_TYPE);

        return headers;
    }

    /**
     * Saved under the "credentials" key, which initialize and showScanView read back; an
     * IOException is only printed and the login still continues.
     */
    private void storeCredentials(LoginResponse loginResponse) {
        try {
            Utility.storeObject("credentials", loginResponse);
        } catch (IOException ioE) {
            ioE.printStackTrace();
        }
    }

    /**
     * Replaces the login scene on the same stage with a maximized scan view, then decides whether
     * preferences must open first. With stored credentials it loads "userPrefs" plus the user id,
     * so an id of 42 reads userPrefs42. It opens preferences when that lookup returns null or when
     * the stored upload site number is not among the user's uploadable sites.
     */
    private void showScanView() {
        Stage primaryStage = (Stage) loginWindow.getScene().getWindow();

        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/resources/scanView.fxml"), ResourceBundleUtil.getDefaultRB());
            BorderPane scanView = loader.load();
            ScanViewController svc = loader.getController();
            svc.setOfflineMode(offlineMode);

            primaryStage.hide();
            primaryStage.setScene(new Scene(scanView));
            primaryStage.setMaximized(true);
            primaryStage.show();

            // Reads the stored credentials rather than the field, so offline mode checks the last
            // saved login; with none stored, no preference check happens.
            LoginResponse lr = Utility.getObject("credentials", LoginResponse.class);
            if (lr != null) {
                UserPreferences up = Utility.getObject("userPrefs" + lr.get_id(), UserPreferences.class);
                if (up == null) {
                    svc.showPreferences();
                } else {
                    if (!lr.getUploadableSites().contains(up.getUploadSiteNumber())) {
                        svc.showPreferences();
                    }
                }
            }
        } catch (IOException ioE) {
            ioE.printStackTrace();
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        userNameLbl.setText(ResourceBundleUtil.getValue("userName"));
        passwordLbl.setText(ResourceBundleUtil.getValue("password"));
        loginBtn.setText(ResourceBundleUtil.getValue("login"));
        offlineBtn.setText(ResourceBundleUtil.getValue("offline"));

        List<String> supportedLanguages = ResourceBundleUtil.getSupportedLanguages();
        // Falls back to the first supported language unless stored application preferences name
        // one.
        String previouslySelectedLanguage = supportedLanguages.get(0);
        ApplicationPreferences apr = Utility.getObject("nfcReaderAppPrefs", ApplicationPreferences.class);
        if (apr != null) {
            previouslySelectedLanguage = apr.getDefaultLanguage();
        }

        LoginResponse lr = Utility.getObject("credentials", LoginResponse.class);
        if (lr != null) {
            userNameTxt.setText(lr.getUserName());
        }
        // The value is set before the listener is attached, so restoring the saved language
        // neither resets the locale nor rewrites the preferences.
        languages.setValue(previouslySelectedLanguage);
        languages.setItems(FXCollections.observableArrayList(supportedLanguages));
        // Each new selection changes the default locale and overwrites the stored preferences with
        // a fresh object that holds only this language.
        languages.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            //Update the language through the ResourceBundleUtil class
            ResourceBundleUtil.setDefaultLocale(newValue);

            try {
                ApplicationPreferences ap = new ApplicationPreferences();
                ap.setDefaultLanguage(newValue);
                Utility.storeObject("nfcReaderAppPrefs", ap);
            } catch (IOException ioE) {
                ioE.printStackTrace();
            }
        });

        offlineBtn.setOnAction(e -> {
            offlineMode = true;
            showScanView();
        });

        //Hide the progressbar
        progressIndicator.setVisible(false);

        //Disable the log in button, enable it only if username and password are non-empty
        loginBtn.setDisable(true);
        // Each of the two listeners checks its own new value together with the other field's text.
        // For example, user "a" with an empty password keeps the button disabled.
        userNameTxt.textProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue.isEmpty() && !passwordField.getText().isEmpty()) {
                loginBtn.setDisable(false);
            } else {
                loginBtn.setDisable(true);
            }
        });
        passwordField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue.isEmpty() && !userNameTxt.getText().isEmpty()) {
                loginBtn.setDisable(false);
            } else {
                loginBtn.setDisable(true);
            }
        });

        //When the user clicks the login button or hits 'enter' button on the keyboard, check if credentials are correct and show the next screen.
        loginBtn.setDefaultButton(true);
        // The spinner is shown and the button disabled so that a second click cannot start another
        // request; the SUCCEEDED listener restores both.
        loginBtn.setOnAction(e -> {
            userName = userNameTxt.getText();
            password = passwordField.getText();

            progressIndicator.setVisible(true);
            loginBtn.setDisable(true);

            //Network calls on a separate thread
            Task<Void> loginTask = new Task<Void>() {
                // This field initializer runs when the Task is created on the FX thread, so it
                // captures the values read just above.
                final LoginRequest request = new LoginRequest(userName, password);

                @Override
                protected Void call() {
                    // Runs on the worker thread and POSTs to the users login path on PSAPI_URL,
                    // then records the time of the request in Main.
                    loginResponse = RestUtil.callRestApi(request, LoginResponse.class, "/api/users/login", Main.PSAPI_URL, getHeaders(), "POST");
                    Main.updateLastRequestTime();
                    return null;
                }
            };

            //Show next screen
            Thread thread = new Thread(loginTask);
            thread.start();
            // Task state changes are posted to the FX application thread, which is still running
            // this handler, so a listener attached after start still sees the SUCCEEDED
            // transition.
            showNextScreen(loginTask);
        });

        //Logo on side pane
        Image logoImage = new Image(ScanViewController.class.getResourceAsStream("/resources/images/emerson_helix_white.png"), 150, 75, true, true);
        // The logo is loaded at 150 by 75, keeping its aspect ratio and using smooth scaling.
        helixLogo.setImage(logoImage);
    }

    /**
     * Watches the login task. Once it has succeeded, stores the credentials and shows the scan view,
     * or shows an error message if the login was rejected.
     *
     * @param task the running login task
     */
    private void showNextScreen(Task<?> task) {
        // The listener runs on the FX thread, so it can update controls directly; the spinner and
        // button are reset before the result is checked, so both outcomes leave the form usable
        // again.
        task.stateProperty().addListener((observable, oldState, newState) -> {
            //Switch to the next view only if the login is successful, else pop-up error message.
            if (newState == Worker.State.SUCCEEDED) {
                progressIndicator.setVisible(false);
                loginBtn.setDisable(false);

                //Successful log in call and correct credentials
                if ((loginResponse != null) && (loginResponse.getLTApiError() != LTApiError.InvalidCredentials)) {
                    // A non-null response counts as a successful login unless its error is
                    // InvalidCredentials; any other error value still goes on to the scan view.
                    Utility.logWrite(Main.logHandle, true, true, "Got response:" + loginResponse.toString());

                    // Stored before switching views because showScanView reads "credentials" back
                    // to run its preference check.
                    storeCredentials(loginResponse);

                    showScanView();
                } else {
                    //Invalid credentials
                    Utility.infoBox(ResourceBundleUtil.getValue("loginErrorMessage"), ResourceBundleUtil.getValue("loginErrorTitle"));
                }
            }
        });
    }
}

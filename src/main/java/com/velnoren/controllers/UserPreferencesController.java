/*
 * Lets the signed-in user choose a default upload site and a default language and stores the
 * choice per user. Sign-in data comes from the stored "credentials" LoginResponse, and preferences
 * from a UserPreferences object stored under "userPrefs" followed by the user id. initialize fills
 * both choice boxes and presets them from stored preferences or defaults; the selection listeners
 * copy each choice into defaultSite or defaultLanguage, and savePreferences writes those two
 * fields back and switches the locale.
 */
package com.velnoren.controllers;

import com.velnoren.psapi.Account;
import com.velnoren.psapi.LoginResponse;
import com.velnoren.ui.UserPreferences;
import com.velnoren.util.ResourceBundleUtil;
import com.velnoren.util.Utility;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

public class UserPreferencesController implements Initializable {

    /**
     * Site number picked in the dialog; -1 means no stored preference and no site chosen.
     */
    private int defaultSite;
    private String defaultLanguage;
    /**
     * Account name to site number for the sites the user may upload to; replaced once in
     * initialize and searched both ways by getSiteNumber and getSiteName.
     */
    private Map<String, Number> availableSites = new HashMap<>();

    @FXML
    private BorderPane preferencesDialog;
    @FXML
    private ChoiceBox<String> supportedLanguagesCB;
    @FXML
    private ChoiceBox<String> uploadableSitesCB;
    @FXML
    private Button cancelBtn;
    @FXML
    private Button saveBtn;
    @FXML
    private Label defaultUploadSiteLbl;
    @FXML
    private Label defaultLanguageLbl;
    @FXML
    private Label statusLbl;

    @FXML
    public void closePreferences() {
        Stage prefStage = (Stage) preferencesDialog.getScene().getWindow();
        prefStage.close();
    }

    /**
     * Stores the current choices and disables Save until a choice changes again; on an IOException
     * the message shows in the status label and Save stays enabled.
     */
    @FXML
    public void savePreferences() {
        try {
            UserPreferences up = new UserPreferences();
            up.setPreferredLanguage(defaultLanguage);
            up.setUploadSiteNumber(defaultSite);
            Utility.storeObject("userPrefs" + getUserId(), up);
            // The locale changes only once the preferences are stored.
            ResourceBundleUtil.setDefaultLocale(defaultLanguage);
            statusLbl.setText(ResourceBundleUtil.getValue("preferencesSaved"));
            saveBtn.setDisable(true);
        } catch (IOException ioE) {
            ioE.printStackTrace();
            statusLbl.setText(ioE.getMessage());
        }
    }

    private String getUserId() {
        LoginResponse lr = Utility.getObject("credentials", LoginResponse.class);
        if (lr != null) {
            return lr.get_id();
        }
        return null;
    }

    private List<Number> getUploadableSites() {
        List<Number> result = new ArrayList<>();
        LoginResponse lr = Utility.getObject("credentials", LoginResponse.class);
        if (lr != null) {
            result = lr.getUploadableSites();
        }
        return result;
    }

    private String getPreferredLanguage() {
        String result = null;
        LoginResponse lr = Utility.getObject("credentials", LoginResponse.class);
        UserPreferences up = Utility.getObject("userPrefs" + lr.get_id(), UserPreferences.class);
        if (up != null) {
            result = up.getPreferredLanguage();
        }
        return result;
    }

    /**
     * Returns -1 when no preferences are stored for this user, which initialize reads as no stored
     * site.
     */
    private int getDefaultSite() {
        int result = -1;
        LoginResponse lr = Utility.getObject("credentials", LoginResponse.class);
        UserPreferences up = Utility.getObject("userPrefs" + lr.get_id(), UserPreferences.class);
        if (up != null) {
            result = up.getUploadSiteNumber();
        }
        return result;
    }

    /**
     * Keeps only accounts whose number is an uploadable site and keys them by account name. With
     * uploadable sites 12 and 30 and accounts 12 North, 30 South and 44 East, the result is North
     * to 12 and South to 30. If two accounts share one name, only the last pair put remains.
     */
    private Map<String, Number> getAvailableSites() {
        LoginResponse lr = Utility.getObject("credentials", LoginResponse.class);
        List<Account> accounts = lr.getAccounts();
        List<Number> sites = getUploadableSites();
        Map<String, Number> result = new HashMap<>();
        for (Number site : sites) {
            for (Account account : accounts) {
                if (account.getNumber() == site.intValue()) {
                    result.put(account.getName(), site);
                }
            }
        }
        return result;
    }

    private Number getSiteNumber(String name) {
        return availableSites.get(name);
    }

    /**
     * Compares int values, so an Integer and a Long holding the same number match; returns null
     * when no site matches, and setValue(null) then leaves the site box without a selection.
     */
    private String getSiteName(Number siteNumber) {
        for (Map.Entry<String, Number> value : availableSites.entrySet()) {
            if (value.getValue().intValue() == siteNumber.intValue()) {
                return value.getKey();
            }
        }
        return null;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        availableSites = getAvailableSites();
        // Names come from a HashMap, so their order in the box follows no sorting.
        List<String> siteNames = new ArrayList<>(availableSites.keySet());
        uploadableSitesCB.setItems(FXCollections.observableArrayList(siteNames));
        // The listener is registered before the value is set below, so setting the preset fires
        // it; Save is set again once both presets are in.
        uploadableSitesCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // Maps the chosen name back to its number through availableSites.
            defaultSite = getSiteNumber(newValue).intValue();
            saveBtn.setDisable(false);
            statusLbl.setText("");
        });

        //Prepopulate site from persisted preference
        defaultSite = getDefaultSite();

        //No stored preference; fall back to the first uploadable site, if there is one
        if (defaultSite == -1 && !getUploadableSites().isEmpty()) {
            defaultSite = getUploadableSites().get(0).intValue();
        }
        uploadableSitesCB.setValue(getSiteName(defaultSite));

        supportedLanguagesCB.setItems(FXCollections.observableArrayList(ResourceBundleUtil.getSupportedLanguages()));
        supportedLanguagesCB.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // Only the field changes here; the locale switches when Save is pressed.
            defaultLanguage = newValue;
            saveBtn.setDisable(false);
            statusLbl.setText("");
        });

        //Prepopulate language from persisted preference
        defaultLanguage = getPreferredLanguage();

        //No stored preference; fall back to the first supported language
        if (defaultLanguage == null) {
            defaultLanguage = ResourceBundleUtil.getSupportedLanguages().get(0);
        }
        supportedLanguagesCB.setValue(defaultLanguage);
        // Setting the presets fired the listeners: Save stays disabled while they are the stored
        // preferences, as nothing is changed yet.
        saveBtn.setDisable(getDefaultSite() != -1);

        cancelBtn.setText(ResourceBundleUtil.getValue("cancel"));
        saveBtn.setText(ResourceBundleUtil.getValue("save"));
        defaultUploadSiteLbl.setText(ResourceBundleUtil.getValue("defaultUploadSite"));
        defaultLanguageLbl.setText(ResourceBundleUtil.getValue("defaultLanguage"));
        statusLbl.setText("");
    }

}

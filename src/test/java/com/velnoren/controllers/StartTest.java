/*
 * Starts the program through Main, as its launcher does, and checks the login window, the language
 * choice and entry into offline mode. Fx.reset runs around every test, and the checks read the
 * window's controls, the saved preferences object named nfcReaderAppPrefs and the Derby database
 * under Fx.HOME.
 */
package com.velnoren.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnoren.Fx;
import com.velnoren.ui.ApplicationPreferences;
import com.velnoren.util.ResourceBundleUtil;
import com.velnoren.util.Utility;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Start, language choice and offline mode, through Main as the launcher starts it. */
public class StartTest {

    /**
     * One method carries both annotations, so every test starts from, and leaves behind, the state
     * Fx.reset sets up.
     */
    @BeforeEach
    @AfterEach
    void reset() throws Exception {
        Fx.reset();
    }

    @Test
    void startOpensLoginWindowStoresLanguageAndCreatesDatabase() throws Exception {
        Stage stage = Fx.startMain();

        // The title joins the window title, the word Version and 1.1.3, here in English.
        assertEquals("NFC Label Reader Version 1.1.3", Fx.call(stage::getTitle));
        assertNotNull(Fx.find("userNameTxt"));
        assertNotNull(Fx.find("passwordField"));
        assertNotNull(Fx.find("offlineBtn"));
        assertTrue(Fx.<Button>find("loginBtn").isDisable());
        // Six languages are offered.
        assertEquals(6, Fx.<ChoiceBox<String>>find("languages").getItems().size());
        assertEquals("English", Utility.getObject("nfcReaderAppPrefs", ApplicationPreferences.class).getDefaultLanguage());
        // The query only needs to succeed, which shows that start created the nfc_logger table.
        try (Connection c = DriverManager.getConnection("jdbc:derby:" + Fx.HOME + "/emersonnfcdb");
                ResultSet rs = c.createStatement().executeQuery("select count(*) from nfc_logger")) {
            assertTrue(rs.next());
        }
    }

    @Test
    void languageChoiceSwitchesTheFollowingScreensAndIsRemembered() {
        Fx.startMain();
        Fx.run(() -> Fx.<ChoiceBox<String>>find("languages").setValue("French"));
        Fx.fire("offlineBtn");

        // The screen opened after the choice is French: its scan button reads Lire.
        assertEquals("Lire", Fx.<Button>find("scanDeviceBtn").getText());
        assertEquals("French", Utility.getObject("nfcReaderAppPrefs", ApplicationPreferences.class).getDefaultLanguage());

        // Putting the current locale back to English before restarting shows that start reads the
        // saved preference: the window still opens in French.
        Fx.run(() -> ResourceBundleUtil.setDefaultLocale("English"));
        Stage stage = Fx.startMain();
        ResourceBundle french = ResourceBundle.getBundle("resources/bundles/EmersonBundle", Locale.FRENCH);
        assertEquals(french.getString("windowTitle") + " " + french.getString("version") + " 1.1.3", Fx.call(stage::getTitle));
        assertEquals("Nom d'utilisateur", Fx.<Label>find("userNameLbl").getText());
        assertEquals("French", Fx.<ChoiceBox<String>>find("languages").getValue());
    }

    @Test
    void offlineOpensScanViewWithSettingsDisabled() {
        Fx.startMain();
        Fx.fire("offlineBtn");

        assertNotNull(Fx.find("scanView"));
        // Offline, the preferences menu is disabled.
        assertTrue(Fx.<MenuButton>find("preferencesMB").isDisable());
    }
}

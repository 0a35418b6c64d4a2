/*
 * Drives the whole program against the ServiceStandIn web service: login, upload-site preferences,
 * scanning with upload, and logout. One service instance on port 18089, loaded with the users in
 * stubs/users.json, serves every test. Before each test, Fx.reset removes the stored objects, the
 * label file and the language choice, so the test order does not matter. Results are checked both
 * in the UI and in the objects the program stores. The uploaded device and the token are also
 * checked by calling the service directly through RestUtil.
 */
package com.velnoren.controllers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnoren.Fx;
import com.velnoren.LabelImages;
import com.velnoren.psapi.LTApiError;
import com.velnoren.psapi.LoadDeviceResponse;
import com.velnoren.psapi.LoginResponse;
import com.velnoren.ui.LabelInfo;
import com.velnoren.ui.UserPreferences;
import com.velnoren.util.ResourceBundleUtil;
import com.velnoren.util.RestUtil;
import com.velnoren.util.Utility;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.ServiceStandIn;

/** Log in, preferences, upload and log out against the web-service stand-in. */
public class OnlineTest {
    private static ServiceStandIn service;

    @BeforeAll
    static void startService() throws Exception {
        // Started once before every test and stopped once after all of them, so users and uploaded
        // devices persist across the tests in this class.
        service = new ServiceStandIn(18089, "stubs/users.json");
    }

    @AfterAll
    static void stopService() {
        service.stop();
    }

    @BeforeEach
    void reset() throws Exception {
        Fx.reset();
    }

    /**
     * Both fields are set in one FX-thread call, so the login button's enable check sees them
     * together.
     */
    private static void typeCredentials(String userName, String password) {
        Fx.run(() -> {
            Fx.<TextField>find("userNameTxt").setText(userName);
            Fx.<PasswordField>find("passwordField").setText(password);
        });
    }

    private static void login(String userName, String password) {
        // Old windows are closed first, so Fx.find sees only the newly started program. The wait
        // on scanView is what confirms the login succeeded.
        Fx.closeWindows();
        Fx.startMain();
        typeCredentials(userName, password);
        Fx.fire("loginBtn");
        Fx.waitFor(() -> Fx.find("scanView") != null);
    }

    private static void savePreferences(String userId, int site) throws Exception {
        UserPreferences up = new UserPreferences();
        up.setUploadSiteNumber(site);
        up.setPreferredLanguage("English");
        Utility.storeObject("userPrefs" + userId, up);
    }

    @Test
    void loginNeedsBothFieldsAndRejectsAWrongPassword() {
        Fx.startMain();
        typeCredentials("alice", "");
        // With an empty password the button stays disabled. It is enabled only once both fields
        // are non-empty.
        assertTrue(Fx.<Button>find("loginBtn").isDisable());
        typeCredentials("alice", "wrong");
        assertFalse(Fx.<Button>find("loginBtn").isDisable());
        Fx.fire("loginBtn");
        assertEquals(ResourceBundleUtil.getValue("loginErrorMessage"), Fx.alertText());
        Fx.closeAlert();
        // After a rejected login the scan view must not have appeared.
        assertNull(Fx.find("scanView"));

        typeCredentials("alice", "alice-pass");
        Fx.fire("loginBtn");
        Fx.waitFor(() -> Fx.find("scanView") != null);
        LoginResponse lr = Utility.getObject("credentials", LoginResponse.class);
        assertEquals("u-1001", lr.get_id());
        assertTrue(lr.getUploadableSites().contains(102));
        assertFalse(Fx.<MenuButton>find("preferencesMB").isDisable());
    }

    @Test
    void preferencesOpenUntilASiteIsSavedAndAgainWhenItIsNoLongerUploadable() throws Exception {
        login("alice", "alice-pass");
        Fx.waitFor(() -> Fx.find("preferencesDialog") != null);
        ChoiceBox<String> sites = Fx.find("uploadableSitesCB");
        // The choice box items are compared after sorting, so the order the service sends the
        // accounts in does not matter. The first site is preselected.
        assertEquals(List.of("North Warehouse", "South Depot"), Fx.call(() -> sites.getItems().sorted()));
        assertEquals("North Warehouse", sites.getValue());
        assertEquals(6, Fx.<ChoiceBox<String>>find("supportedLanguagesCB").getItems().size());
        Fx.run(() -> sites.setValue("South Depot"));
        Fx.fire("saveBtn");
        // Choosing South Depot saves its site number, 102.
        assertEquals(102, Utility.getObject("userPrefsu-1001", UserPreferences.class).getUploadSiteNumber());
        assertEquals(ResourceBundleUtil.getValue("preferencesSaved"), Fx.<Label>find("statusLbl").getText());
        Fx.fire("cancelBtn");
        assertNull(Fx.find("preferencesDialog"));

        login("alice", "alice-pass");
        // The absence of the dialog cannot be waited for, so the test pauses briefly and then
        // checks that it did not open.
        Fx.sleep(500);
        assertNull(Fx.find("preferencesDialog"));

        // Site 202 is saved for bruno, whose only site listed is Harbour Store. The dialog opens
        // again with nothing selected.
        savePreferences("u-1002", 202);
        login("bruno", "bruno-pass");
        Fx.waitFor(() -> Fx.find("preferencesDialog") != null);
        assertEquals(List.of("Harbour Store"), Fx.<ChoiceBox<String>>find("uploadableSitesCB").getItems());
        assertNull(Fx.<ChoiceBox<String>>find("uploadableSitesCB").getValue());

        login("carla", "carla-pass");
        Fx.waitFor(() -> Fx.find("preferencesDialog") != null);
        // A user with no uploadable sites still gets the dialog, with an empty list.
        assertTrue(Fx.<ChoiceBox<String>>find("uploadableSitesCB").getItems().isEmpty());
    }

    @Test
    void scanUploadsTheLabelWithTheSavedSite() throws Exception {
        savePreferences("u-1001", 102);
        login("alice", "alice-pass");
        byte[] image = LabelImages.sample(4096, "LT0101", "TL20004C10");
        Files.write(Paths.get(Fx.LABEL), image);
        Fx.fire("scanDeviceBtn");
        TableView<LabelInfo> labels = Fx.find("labelsTable");
        // A non-null id on the single row shows that the upload was answered with a
        // LoadDeviceResponse id.
        Fx.waitFor(() -> labels.getItems().size() == 1 && labels.getItems().get(0).getId() != null);

        String id = Fx.call(() -> labels.getItems().get(0).getId());
        // The stored device is fetched straight from the service by that id, with no authorization
        // header.
        JsonObject device = JsonParser.parseString(RestUtil.callRestApiRaw(null, "/api/devices/historical/" + id,
                Main.PSAPI_URL, null, "GET")).getAsJsonObject();
        assertEquals("LT0101", device.get("serialNumber").getAsString());
        assertEquals(102, device.get("siteNumber").getAsInt());
        assertEquals(102, device.getAsJsonObject("receiver").get("siteNumber").getAsInt());
        // The sample's repeat counts 10 + 8 + 6 + 8 add up to 32 readings.
        assertEquals(32, device.getAsJsonArray("temperatureReadings").size());
        // The source blob is trimmed to the data end (next address 136) plus two bytes.
        assertArrayEquals(Arrays.copyOf(image, 138), Base64.getDecoder().decode(device.get("sourceBlob").getAsString()));

        // A label that is not from this session's scans is downloaded for its details; Back works
        // again once the download has ended.
        LabelInfo label = Fx.call(() -> labels.getItems().get(0));
        // Marking the label as not scanned sends the details button down the download path. The
        // test waits until the button is in a scene before firing it.
        label.setScanned(false);
        Fx.waitFor(() -> label.getDetails().getScene() != null);
        Fx.run(() -> label.getDetails().fire());
        Fx.waitFor(() -> "LT0101".equals(Fx.<Label>find("serialNumberTxt").getText()));
        Fx.waitFor(() -> !Fx.<Button>find("backBtn").isDisable());
    }

    @Test
    void scanAfterTheFirstPreferencesWereCancelledStillListsTheLabel() throws Exception {
        login("alice", "alice-pass");
        Fx.waitFor(() -> Fx.find("preferencesDialog") != null);
        // The first preferences dialog is cancelled, so no upload site is saved. Only the listed
        // serial number is checked.
        Fx.fire("cancelBtn");
        Files.write(Paths.get(Fx.LABEL), LabelImages.sample(4096, "LT0102", "TL20004C10"));
        Fx.fire("scanDeviceBtn");
        TableView<LabelInfo> labels = Fx.find("labelsTable");
        Fx.waitFor(() -> labels.getItems().size() == 1);
        assertEquals("LT0102", labels.getItems().get(0).getSerialNumber());
    }

    @Test
    void logoutDropsTheTokenAndReturnsToLogin() throws Exception {
        savePreferences("u-1001", 101);
        login("alice", "alice-pass");
        String token = Utility.getObject("credentials", LoginResponse.class).getApiToken();

        // Menu items are not nodes, so Fx.find cannot look them up by id; the item is located
        // among the MenuButton's items instead.
        Fx.run(() -> Fx.<MenuButton>find("preferencesMB").getItems().stream()
                .filter(item -> "logoutMI".equals(item.getId())).findFirst().get().fire());
        Fx.waitFor(() -> Fx.find("loginBtn") != null);

        // The token from before logout is reused here. The service must reject it with
        // InvalidAccessToken.
        LoadDeviceResponse rejected = RestUtil.callRestApi(null, LoadDeviceResponse.class, "/api/devices/historical",
                Main.PSAPI_URL, Map.of("Authorization", token), "POST");
        assertEquals(LTApiError.InvalidAccessToken, rejected.getLTApiError());
        assertNotNull(Fx.find("userNameTxt"));
    }
}

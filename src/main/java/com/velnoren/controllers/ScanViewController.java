package com.velnoren.controllers;

import com.velnoren.blob.Blob;
import com.velnoren.blob.BlobInfo;
import com.velnoren.label.ReadLabel;
import com.velnoren.psapi.LTApiError;
import com.velnoren.psapi.LoadDeviceRequest;
import com.velnoren.psapi.LoadDeviceResponse;
import com.velnoren.psapi.LoginResponse;
import com.velnoren.ui.LabelInfo;
import com.velnoren.ui.UserPreferences;
import com.velnoren.util.ResourceBundleUtil;
import com.velnoren.util.RestUtil;
import com.velnoren.util.Utility;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

/**
 * Main dashboard view. It allows the user to read labels.
 *
 */
public class ScanViewController implements Initializable {

	@FXML
	private BorderPane scanView; // Scene with all view which handles the reading of labels.
	@FXML
	private Label companyNameLbl; // Displays the logo.
	@FXML
	private Label applicationTitleLbl; // Displays the application title.
	@FXML
	private Button scanDeviceBtn; // Allows reading the labels.
	@FXML
	private Button backBtn; // Allows coming back to the top level view.
	@FXML
	private Button labelsBtn; // Displays the locally stored labels.
	@FXML
	private MenuButton preferencesMB; // A menu containing the preferences option and the logout option.
	@FXML
	private MenuItem preferencesMI; // Shows the user preferences dialog.
	@FXML
	private MenuItem logoutMI; // Allow signing out.
	@FXML
	private ProgressIndicator progressIndicator; // Indicates when reading activity is ongoing.
	/** Controls the label table */
	private LabelsTableController labelsTableController;
	/** Displays label information */
	private GridPane labelsTableView;

	/** Key word to look for in the card terminal */
	private static final String OMNIKEY_READER = "OMNIKEY";
	/** Determines if tag has NDEF headers */
	private static final String NDEF_FORMATTED = "E240";

	private DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.sss'Z'");

	/** Currently selected card terminal */
	private CardTerminal cardTerminal = null;
	/** Labels detected by the Omnikey reader */
	private List<LabelInfo> labels = new ArrayList<>();

	/** Timer used for checking how long it has been since an application related REST API call has been made */
	private Timer lastRequestCheckTimer;
	/** Timer task for logging out after 30 minutes of inactivity */
	private TimerTask lastRequestCheckTask;
	/** 30 minutes in milliseconds */
	private static final long idlePeriod = 30*60*1000;
	/** One millisecond initial delay for the above timer */
	private static final long delay = 1;
	/** Indicates if the application is in offline mode */
	private boolean offlineMode;

	/** Connection to the local database */
	private Connection connection;
	/** Statement used to execute queries */
	private Statement statement;

	/** Prefix of the local database URL */
	private static final String dbURL ="jdbc:derby:";
	
	/**
	 * Allows signaling if the application is in offline mode or not.
	 * @param offlineMode True if offline. False otherwise.
	 */
	public void setOfflineMode(boolean offlineMode) {
		this.offlineMode = offlineMode;
		// Offline mode disables the settings and logout menu. Setting false does not enable it
		// again.
		if (offlineMode) {
			preferencesMB.setDisable(true);
		}
	}
	
	/**
	 * Reads a Helix NFC label and uploads the corresponding blob to the server,
	 * if not in offline mode.
	 */
	private void readDevice() {
		showScannedLabels();

		Task<Void> scanAndSaveTask = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				// The controls are changed on the JavaFX thread, not on this worker thread.
				Platform.runLater(() -> {
					progressIndicator.setVisible(true);
					scanDeviceBtn.setDisable(true);
				});
				try {
					ReadLabel readLabel = new ReadLabel(OMNIKEY_READER, 5);
					readAndSave(readLabel);					
				} catch (CardException ce) {
					// The CardException is rethrown as a plain Exception that carries only its
					// message.
					throw new Exception(ce.getMessage());
				} finally {
					Platform.runLater(() -> {
						progressIndicator.setVisible(false);
						scanDeviceBtn.setDisable(false);
					});
				}
				return null;
			}
		};
		new Thread(scanAndSaveTask).start();
		// Shows the message of whatever call() threw, for example the "not activated" text from
		// readAndSave.
		scanAndSaveTask.exceptionProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null) {
				Utility.infoBox(newValue.getMessage(), ResourceBundleUtil.getValue("loggerReadingErrorTitle"));
			}
		
		});
	}
	
	/**
	 * Returns the length of the NDEF header if the tag is NDEF formatted, 0 otherwise.
	 */
	private int getOffset(byte[] blobBytes) {
		// Only the first two bytes are checked. They are turned into hex text and compared with
		// NDEF_FORMATTED.
		String formatType = Utility.bytesToHex(blobBytes, 0, 2);
        if (formatType.equals(NDEF_FORMATTED)) {
            return 64;
        }
        return 0;
	}

	/**
	 * Reads a Helix NFC label and uploads the corresponding blob to the server, if
	 * not in offline mode.
	 * 
	 * @param readLabel Label object.
	 */
	private void readAndSave(ReadLabel readLabel) throws CardException {
		byte[] blobBytes = readLabel.read();

		// An empty read saves nothing, updates no table and skips the disconnect.
		if (blobBytes.length > 0) {
			try {
				// Copy exactly 4096 bytes. If the label returned fewer, Arrays.copyOfRange pads the
				// copy with zeros, so the parser always gets a full-size buffer.
				byte [] blobBytesCopy = Arrays.copyOfRange(blobBytes, 0, 4096);
				if (getOffset(blobBytesCopy) > 0) {
					// An NDEF header is 64 bytes, so skip it and keep the next 4096 bytes: indexes 64
					// to 4159, since the end index 4160 is exclusive.
					blobBytesCopy = Arrays.copyOfRange(blobBytes, 64, 4160);
				}
				BlobInfo blobInfo = Blob.parseBlob(Main.logHandle, blobBytesCopy);

				if (blobInfo != null) {
					if (blobInfo.getTemperatureReadings().isEmpty()) {
						// A blob with no temperature readings counts as a logger that was never
						// activated. The exception reaches the user through the task's exception
						// listener.
						throw new CardException (ResourceBundleUtil.getValue("loggerNotActivated"));
					} else {
						LabelInfo label = getLabelFromBlob(blobInfo);
						// Only the server upload depends on offline mode. The label is always saved to
						// the local database.
						if (!offlineMode) {
							saveLabel(blobInfo, blobBytesCopy, readLabel.getProductName(), label);
						}
						saveLabelToLocalDB(label, blobBytesCopy);
						// Update label table on the JavaFX thread.
						Platform.runLater(() -> {
							labels.add(0, label);
							labelsTableController.setLabels(labels);
							labelsTableController.updateView();
						});
					}
				}
			} finally {
				// Disconnect from the label, also when it was never activated or saving failed.
				readLabel.disconnect();
			}
		}

	}
	
	/**
	 * Parses the blob information to get the data that is displayed in the label
	 * table.
	 * 
	 * @param blobInfo Blob parsed from the read label.
	 * @return A LabelInfo object, containing information to display since is the
	 *         one displayed in the labels tables.
	 */
	private LabelInfo getLabelFromBlob(BlobInfo blobInfo) {
		LabelInfo label = new LabelInfo();
		label.setReadTimeUTC(ZonedDateTime.now(ZoneId.of("UTC")).format(DateTimeFormatter.ISO_INSTANT));
		label.setSerialNumber(blobInfo.getSerialNumber());
		label.setPartNumber(blobInfo.getManufacturingInfo().getPartNumber());
		label.setActivationTimeUTC(blobInfo.getDeviceHeader().getActivationTime());
		label.setLastDataPointTime(blobInfo.getLastDataPoint());
		label.setUpperAlertActivated(blobInfo.getDeviceHeader().getUpperAlertActivated());
		label.setLowerAlertActivated(blobInfo.getDeviceHeader().getLowerAlertActivated());
		label.setTemperatureReadings(label.convertTemperatureReadings(blobInfo.getTemperatureReadings()));
		label.setLowerLimitC(blobInfo.getDeviceHeader().getLowerLimit_degC().floatValue());
		label.setUpperLimitC(blobInfo.getDeviceHeader().getUpperLimit_degC().floatValue());
		label.setActivationTimeMs(label.getActivationTimeUTC());
		// Minutes become milliseconds in int arithmetic. For example, 15 min gives 15 * 60 * 1000
		// = 900000 ms.
		label.setWaitBeforeAlertMs(blobInfo.getDeviceHeader().getWaitBeforeAlert_min() * 60 * 1000);
		label.setUpperTimeOutMs(blobInfo.getDeviceHeader().getUpperTimeOut_min() * 60 * 1000);
		label.setLowerTimeOutMs(blobInfo.getDeviceHeader().getLowerTimeOut_min() * 60 * 1000);
		label.setScanned(true);

		return label;
	}


	/**
	 * Saves the label info in the blob to the server.
	 * 
	 * @param blobInfo         Blob parsed from the read label.
	 * @param blobBytes        Raw label bytes.
	 * @param readerName       Product name of the reader.
	 * @param label            Label information; receives the id returned by the server.
	 */
	private void saveLabel(BlobInfo blobInfo, byte[] blobBytes, String readerName, LabelInfo label) {
		String apiDescription = "Load Device";
		
		LoadDeviceResponse loadDeviceResponse = saveBlob(blobInfo, blobBytes, label.getSerialNumber(),
				readerName, label.getReadTimeUTC());
		// Any upload attempt, successful or not, counts as activity for the idle logout.
		Main.updateLastRequestTime();
		// If the response was successful, log the information about it.
		if (loadDeviceResponse != null && loadDeviceResponse.getLTApiError() == LTApiError.Success) {
			Utility.logWrite(Main.logHandle, true, true, "Got response:" + loadDeviceResponse.toString());
			// The server id is set only on success. Failed uploads leave the label without an id.
			label.setId(loadDeviceResponse.getId());
		} else {
			String errorMessage = loadDeviceResponse == null ? "Error in " + apiDescription + " REST API"
					: loadDeviceResponse.getErrorDescription();
			System.out.println(errorMessage);
		}
	}
	
	/**
	 * Save label to the local database.
	 * @param label LabelInfo object.
	 * @param blobBytes Label bytes to be stored.
	 */
	private void saveLabelToLocalDB(LabelInfo label, byte[] blobBytes) {
		// Each save opens its own connection and closes it again, so no connection stays open
		// between scans.
		createConnection();
		insertLabel(label, blobBytes);
		closeConnection();
	}

	/**
	 * Get local SQL database URL.
	 * @return String containing the url location.
	 */
	private String getDbURL() {
		String userHome=System.getProperty("user.home");
		return dbURL+userHome+"/emersonnfcdb";
	}
	
	/**
	 * Creates a connection to the local database.
	 */
	private void createConnection() {
		try {
			Class.forName("org.apache.derby.jdbc.ClientDriver").newInstance();
			connection = DriverManager.getConnection(getDbURL());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Closes a connection to the local database.
	 */
	private void closeConnection() {
		try {
			// statement is only assigned in getLabelsFromDB, so after a save it may still hold the
			// statement from an earlier query.
			if (statement != null) {
				statement.close();
			}

			if (connection != null) {
				connection.close();
			}
		} catch (SQLException sqlExcept) {
			sqlExcept.printStackTrace();
		}
	}

	/**
	 * Inserts label information and bytes into the local database.
	 * @param label  LabelInfo object.
	 * @param blobBytes Label bytes.
	 */
	private void insertLabel(LabelInfo label, byte[] blobBytes) {
		try {
			inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			DateFormat readTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			// SimpleDateFormat.parse reads from the start of the text and ignores what is left
			// over. So the fractional seconds and the trailing Z of the ISO instant are not used.
			Date utcDate = readTimeFormat.parse(label.getReadTimeUTC());
			
			// label_id is not set here, so the database has to supply it.
			String query = "insert into nfc_logger (serial_number, read_time, logger_blob) values (?, ?,?)";
			PreparedStatement pStmt = connection.prepareStatement(query);
			pStmt.setString(1, label.getSerialNumber());
			pStmt.setTimestamp(2, new java.sql.Timestamp(utcDate.getTime()));
			pStmt.setBytes(3, blobBytes);
			pStmt.execute();
			pStmt.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Uploads the blob to the server. Creates the load device request, and calls
	 * the REST API.
	 * 
	 * @param blobInfo           Blob parsed from the read label.
	 * @param blobBytes          Raw label bytes.
	 * @param readerSerialNumber Serial number sent with the request.
	 * @param readerName         Product name of the reader.
	 * @param readTime           Time the label was read.
	 * @return LoadDeviceResponse response for processing.
	 */
	private LoadDeviceResponse saveBlob(BlobInfo blobInfo, byte[] blobBytes, String readerSerialNumber,
			String readerName, String readTime) {
		LoadDeviceRequest loadDeviceRequest = new LoadDeviceRequest(blobInfo, blobBytes, getSiteNumber(),
				readerSerialNumber, readerName, readTime);
		Utility.logWrite(Main.logHandle, true, true, "Making request:" + loadDeviceRequest.toString());

		return RestUtil.callRestApi(loadDeviceRequest, LoadDeviceResponse.class, "/api/devices/historical",
				Main.PSAPI_URL, getHeaders(), "POST");
	}

	/**
	 * Changes the content of the view to display the locally stored labels.
	 */
	private void getLabels() {
		// Back returns from the stored labels to the session's scanned labels.
		backBtn.setDisable(false);
		scanView.setCenter(labelsTableView);
		labelsTableController.setLabels(getLoggersFromLocalDB());
		labelsTableController.updateView();		
	}
	
	/**
	 * Returns the label information stored in the local database.
	 * @return List of labels, most recently read first.
	 */
	public List<LabelInfo> getLoggersFromLocalDB() {
		createConnection();
		List<LabelInfo> result = getLabelsFromDB();
		closeConnection();
		return result;
	}
	
	private List<LabelInfo> getLabelsFromDB() {
		List<LabelInfo> result = new ArrayList<LabelInfo>();
		String query = "select label_id, serial_number, read_time, logger_blob from nfc_logger " + "order by read_time desc";
		try {
			  statement = connection.createStatement();
			 // Combined with the descending order, this keeps only the 100 most recently read
			 // labels.
			 statement.setMaxRows(100);
		     ResultSet rs = statement.executeQuery(query);
		     DateFormat readTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		     
		     while (rs.next()) {
		    	 Timestamp readTime = rs.getTimestamp(3);
		    	 byte [] blob = rs.getBytes(4);
		    	 BlobInfo blobInfo = Blob.parseBlob(Main.logHandle, blob);
				 LabelInfo label = getLabelFromBlob(blobInfo);
		    	 Date readDate = new Date(readTime.getTime());
		    	 // The stored read time replaces the current time that getLabelFromBlob set.
		    	 label.setReadTimeUTC(readTimeFormat.format(readDate));
		    	 result.add(label);
		     }
		     
	         if (rs != null) {
	            rs.close();
	         }

	    } catch (Exception ex) {
	    	ex.printStackTrace();
	     }

		return result;

	}
	

	/**
	 * Shows the user preferences dialog.
	 */
	public void showPreferences () {
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/resources/userPreferencesDialog.fxml"),
					ResourceBundleUtil.getDefaultRB());
			BorderPane userPreferencesDialog = loader.load();

			Stage primaryStage = (Stage) scanView.getScene().getWindow();

			Stage prefStage = new Stage();
			prefStage.setTitle(ResourceBundleUtil.getValue("preferences"));
			prefStage.setScene(new Scene(userPreferencesDialog));
			prefStage.getIcons().add(new Image(
					ScanViewController.class.getResourceAsStream("/resources/images/application_icon.png")));

			// The dialog is owned by the main window.
			prefStage.initOwner(primaryStage);

			prefStage.show();

		} catch (IOException ioE) {
			ioE.printStackTrace();
		}		
	}

	private int getSiteNumber() {
		// -1 is returned when no credentials or no preferences are stored.
		int siteNumber = -1;
		
		LoginResponse lr = Utility.getObject("credentials", LoginResponse.class);
		if (lr != null) {
			UserPreferences up = Utility.getObject("userPrefs"+ lr.get_id(), UserPreferences.class);
			if (up != null) {
				siteNumber = up.getUploadSiteNumber();
			}
		}
		return siteNumber;
	}
	
	private String getApiToken() {
		String apiToken = null;
		
		LoginResponse lr = Utility.getObject("credentials", LoginResponse.class);
		if (lr != null) {
			apiToken = lr.getApiToken();
		}
		
		return apiToken;
	}

	/**
	 * Gets the predefined REST headers.
	 * 
	 * @return A map containing the HTTP headers.
	 */
	private Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<>();
		headers.put("X-LT-ApiKey", Main.X_LT_API_KEY);
		headers.put("Content-Type", Main.CONTENT_TYPE);
		headers.put("Authorization", getApiToken());

		return headers;
	}

	/**
	 * Shows the login view.
	 */
	private void showLoginView() {
		Stage primaryStage = (Stage) scanView.getScene().getWindow();

		try {
			// Load root layout from fxml file.
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/resources/main.fxml"),
					ResourceBundleUtil.getDefaultRB());
			BorderPane mainView = loader.load();

			AnchorPane loginView = FXMLLoader.load(getClass().getResource("/resources/loginView.fxml"),
					ResourceBundleUtil.getDefaultRB());
			// Show the scene containing the root layout.
			mainView.setCenter(loginView);

			// The window is hidden while its scene is replaced and then shown again.
			primaryStage.hide();
			primaryStage.setScene(new Scene(mainView));
			primaryStage.show();

		} catch (IOException ioE) {
			ioE.printStackTrace();
		}
	}

	/**
	 * Calls the REST API to log out. If the logout succeeds, a new login view is
	 * displayed, otherwise the UI stays in the current state.
	 */
	private void logout() {
		String response = RestUtil.callRestApiRaw(null, "/api/users/logout", Main.PSAPI_URL, getHeaders(), "POST");

		if (response != null) {
			JsonElement jsonResponse = new JsonParser().parse(response);
			JsonObject responseObject = jsonResponse.getAsJsonObject();
			// Only an ErrorCode of 0 counts as success. A missing code, another code or a null
			// response leaves the current view as it is.
			if (responseObject.has("ErrorCode") && responseObject.get("ErrorCode").getAsInt() == 0) {
				// The next login view starts its own idle timer.
				lastRequestCheckTimer.cancel();
				showLoginView();
			}
		}
	}

	/**
	 * Initializes the UI Controls and its properties.
	 * 
	 * @param location URL of the location.
	 * @param resources Resource bundle. Used to internationalize the text in the UI.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {

		// The logo is scaled to fit 125 by 50 while keeping its aspect ratio.
		Image logoImage = new Image(ScanViewController.class.getResourceAsStream("/resources/images/emerson_helix_white.png"),
				125, 50, true, true);
		ImageView logoImageView = new ImageView(logoImage);

		try {
			// Load the labels table from fxml file.
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/resources/labelsTable.fxml"),
					ResourceBundleUtil.getDefaultRB());
			labelsTableView = loader.load();
			labelsTableController = loader.getController();
			// The table starts out bound to this session's scanned labels list.
			labelsTableController.setLabels(labels);
			scanView.setCenter(labelsTableView);
		} catch (IOException ioE) {
			ioE.printStackTrace();
		}

		companyNameLbl.setGraphic(logoImageView);
		applicationTitleLbl.setText(ResourceBundleUtil.getValue("applicationTitle"));
		labelsBtn.setText(ResourceBundleUtil.getValue("listLabels"));
		scanDeviceBtn.setText(ResourceBundleUtil.getValue("scanDevice"));
		preferencesMB.setText(ResourceBundleUtil.getValue("settings"));
		preferencesMI.setText(ResourceBundleUtil.getValue("preferences"));
		logoutMI.setText(ResourceBundleUtil.getValue("logout"));
		backBtn.setText(ResourceBundleUtil.getValue("back"));
		progressIndicator.setVisible(false);

		labelsBtn.setOnAction(e -> getLabels());
		scanDeviceBtn.setOnAction(e -> readDevice());
		preferencesMI.setOnAction(e -> showPreferences());
		logoutMI.setOnAction(e -> logout());
		backBtn.setOnAction(e -> showScannedLabels());
		// The session's scanned list is the first view, so there is nothing to go back to yet.
		backBtn.setDisable(true);
		
		// Check how long has it been since the last authenticated call.		
		lastRequestCheckTimer = new Timer("LastRequestCheck");		
		lastRequestCheckTask = new TimerTask() {			
			public void run() {				
				// Main.getLastRequestTime() is refreshed by REST calls such as saveLabel, so any
				// upload restarts the idle period.
				if ((System.currentTimeMillis() - Main.getLastRequestTime()) > idlePeriod) {
					// logout() swaps the scene, so it has to run on the JavaFX thread and not on
					// the timer thread.
					Platform.runLater(() -> { 
						// Cancel task and timer before logging out.
						lastRequestCheckTask.cancel();
						lastRequestCheckTimer.cancel();
						logout();
					});
				}				
			}
		};
		
		// The first check runs 1 ms after start, then every 30 minutes. Because of that, a logout
		// can come up to about 60 minutes after the last request. For example, a request at minute
		// 1 is still under the limit at the minute-30 check and is only caught at minute 60.
		lastRequestCheckTimer.scheduleAtFixedRate(lastRequestCheckTask, delay, idlePeriod);
	}

	/**
	 * Shows the labels scanned in this session.
	 */
	private void showScannedLabels() {
		// Back is disabled here because this is already the view it would return to.
		backBtn.setDisable(true);
		scanView.setCenter(labelsTableView);
		labelsTableController.setLabels(labels);
		labelsTableController.updateView();			
	}
	

	private void continuousLabelRead() {
		Service<Void> service = new Service<Void>() {
			boolean abort = false;
			ReadLabel rl = null;
			CardTerminal ct = null;
			
			@Override
			protected Task<Void> createTask() {
				return new Task<Void>() {
					@Override
					protected Void call() throws Exception {
						// Repeatedly reads a label on the UI thread.
						while (!abort) {
							// The latch makes this background loop wait until the read on the
							// JavaFX thread has finished before it tries again.
							CountDownLatch latch = new CountDownLatch(1);
							Platform.runLater(() -> {
								try {
									rl = new ReadLabel(OMNIKEY_READER, 1);
									ct = rl.getSelectedTerminal();
									readAndSave(rl);
								} catch (CardException ce) {
									// A failed read returns without setting abort, so the loop
									// retries.
									return;
								} finally {
									latch.countDown();
								} 
							});
							latch.await();
						} 
						
						// Polls until the label is removed.
						while (true) {
							try {
								Thread.sleep(10);
							} catch (InterruptedException ie) {
							}
							try {
								// Connecting works only while a card is present. An exception
								// means the label was removed, and that ends the poll, which
								// repeats every 10 ms.
								ct.connect("*").disconnect(false);
							} catch (Exception ex) {
								break;
							}
						}
						
						return null;
					}
				};
			}
		};
		service.start();
	}

	private void automaticLabelRead() {
		Service<Void> service = new Service<Void>() {
			boolean abort = false;

			@Override
			protected Task<Void> createTask() {
				return new Task<Void>() {
					@Override
					protected Void call() throws Exception {
						// Waits for a label on the first terminal, reads it, then waits for its removal.
						TerminalFactory factory = TerminalFactory.getDefault();
						CardTerminals terminalList = factory.terminals();
						// Only the first terminal is used. An empty terminal list makes get(0)
						// throw and ends the task.
						CardTerminal ct = terminalList.list().get(0);

						while (!abort) {

							try {
								// A timeout of 0 waits with no limit until a card is present.
								ct.waitForCardPresent(0);
							} catch (CardException ce) {
							}

							CountDownLatch latch = new CountDownLatch(1);
							// readDevice() starts its own thread, so the latch only waits until
							// that read has started, not until it is saved.
							Platform.runLater(() -> {
								try {
									readDevice();
								} finally {
									latch.countDown();
								}
							});
							latch.await();

							// Polls until the label is removed.
							while (true) {
								try {
									Thread.sleep(10);
								} catch (InterruptedException ie) {
								}
								try {
									ct.connect("*").disconnect(false);
								} catch (Exception ex) {
									break;
								}
							}
						} // while
						return null;
					}
				};
			}
		};
		service.start();
	}

}

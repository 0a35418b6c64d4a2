/*
 * Holds one temperature label's identity, limits, timing and readings, and owns a Details button
 * that swaps the details view into the scene. For a label marked as scanned, the button shows the
 * label's own data at once. Otherwise a background Task fetches the device record over REST and
 * builds a fresh LabelInfo from it, and a listener on the task's state passes that object to the
 * details controller on the UI thread. Time values arrive as UTC strings of the form
 * yyyy-MM-dd'T'HH:mm:ss. The two per-instance formatters carry a time zone that the conversion
 * methods must set before parsing or formatting.
 */
package com.velnoren.ui;

import com.velnoren.blob.BlobTemperatureReading;
import com.velnoren.controllers.DetailsViewController;
import com.velnoren.controllers.Main;
import com.velnoren.psapi.LoginResponse;
import com.velnoren.util.DisplayUtil;
import com.velnoren.util.ResourceBundleUtil;
import com.velnoren.util.RestUtil;
import com.velnoren.util.Utility;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.BorderPane;

/**
 * Setters ending in UTC store the raw string and also a converted string, while getters ending in
 * Local parse the raw string again into a Date each time.
 */
public class LabelInfo {
	private String id;
	private String serialNumber;
	private String partNumber;
	private String readTime;
	private String readTimeUTC;
	private String lastDataPointTime;
	private long readTimeMs;
	private String activationTime;
	private String activationTimeUTC;
	private long activationTimeMs;
	private long waitBeforeAlertMs;
	private float upperLimitC;
	private float lowerLimitC;
	private List<TemperatureReading> temperatureReadings = new ArrayList<TemperatureReading>();
	private boolean isUpperAlertActivated;
	private boolean isLowerAlertActivated;
	private long upperTimeOutMs;
	private long lowerTimeOutMs;
	private Button details;
	private Label upperAlertButton;
	private Label lowerAlertButton;
	private boolean scanned;
	/**
	 * Each LabelInfo has its own formatter, since labels are converted on the worker and UI
	 * threads at once; the conversion methods set it to UTC before each use.
	 */
	private final DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private final DateFormat requiredFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	private DetailsViewController dvc;
	/**
	 * Written by the download task on its worker thread and read by the state listener on the UI
	 * thread once the task has succeeded.
	 */
	private LabelInfo downloadedLabelInfo = null;
	private ProgressIndicator pi = null;
	private Button backBtn = null;

	public LabelInfo() {
		details = new Button(ResourceBundleUtil.getValue("details"));
		details.setOnAction(event -> {
			Scene scene = ((Node)(event.getSource())).getScene();
			pi = (ProgressIndicator)scene.lookup("#progressIndicator");
			backBtn = (Button)scene.lookup("#backBtn");
			// A scanned label already holds its readings, so no request is made and the view is
			// filled directly.
			if (isScanned()) {
				showDetailsView(scene);
				dvc.updateView(this);
				// Re-enable back button. No downloading
				backBtn.setDisable(false);
			} else {
				Task<Void> getLabelDetailsTask = new Task<Void>() {
					@Override
					protected Void call() {
						// call() runs off the JavaFX thread, so every change to scene nodes is
						// posted back with Platform.runLater.
						Platform.runLater(() -> pi.setVisible(true));
						downloadedLabelInfo = getLabelDetails(getId());
						// Disable back button so that user cannot navigate away while downloading;
						// the task's state listener enables it again.
						Platform.runLater(() -> backBtn.setDisable(true));
						return null;
					}
				};
				Thread th = new Thread(getLabelDetailsTask);
				th.start();
				// The listener is attached after the thread starts, but Task state changes are
				// delivered on the JavaFX thread, which is busy running this handler, so the
				// listener still sees SUCCEEDED or FAILED.
				showDetailsView(getLabelDetailsTask, scene);
			}
		});
	}

	private void showDetailsView(Task<?> task, Scene scene) {
		// Show the real details view
		showDetailsView(scene);
		// Update details view in UI thread 
		task.stateProperty().addListener((observable, oldState, newState) -> {
			// Back is enabled again once the download has ended, whether it succeeded or failed.
			if (newState == Worker.State.SUCCEEDED || newState == Worker.State.FAILED) {
				backBtn.setDisable(false);
			}
			// dvc was set by the view load just above, so it is the controller of the view now on
			// screen.
			if (newState == Worker.State.SUCCEEDED) {
				dvc.updateView(downloadedLabelInfo);
				// Hide the progress indicator now that downloading is complete
				pi.setVisible(false);
			}
		});
	}

	public boolean isScanned() {
		return scanned;
	}
	public void setScanned(boolean scanned) {
		this.scanned = scanned;
	}
	public String getReadTimeUTC() {
		return readTimeUTC;
	}
	
	/**
	 * Returns null when the stored UTC string does not parse.
	 */
	public Date getReadTimeLocal() {
		return convertUTCToLocal(readTimeUTC);
	}
	
	public void setReadTimeUTC(String readTimeUTC) {
		this.readTimeUTC = readTimeUTC;
		// readTime gets the same instant, re-formatted by requiredFormat with a literal trailing
		// Z, or null if the input does not parse.
		this.readTime = convertInputDate(readTimeUTC);
	}
	public String getActivationTimeUTC() {
		return activationTimeUTC;
	}
	public void setActivationTimeUTC(String activationTimeUTC) {
		this.activationTimeUTC = activationTimeUTC;
		this.activationTime = convertInputDate(activationTimeUTC);
	}
	public Date getActivationTimeLocal() {
		return convertUTCToLocal(activationTimeUTC);
	}
	public long getUpperTimeOutMs() {
		return upperTimeOutMs;
	}
	public void setUpperTimeOutMs(long upperTimeOutMs) {
		this.upperTimeOutMs = upperTimeOutMs;
	}
	public long getLowerTimeOutMs() {
		return lowerTimeOutMs;
	}
	public void setLowerTimeOutMs(long lowerTimeOutMs) {
		this.lowerTimeOutMs = lowerTimeOutMs;
	}
	/**
	 * Sends a GET to /api/devices/historical/<labelId> and maps the Device JSON into a new,
	 * unscanned LabelInfo. The method returns null both when there is no response and when the
	 * body carries an ErrorCode key.
	 */
	private LabelInfo getLabelDetails(String labelId) {
		LabelInfo labelInfo = null;
		String response = RestUtil.callRestApiRaw(null, "/api/devices/historical/" + labelId, Main.PSAPI_URL, getHeaders(), "GET");
		Main.updateLastRequestTime();
		if (response == null) {
			String errorMessage = "No labels to display.";
			Utility.infoBox(errorMessage, "No Labels");
		} else {
			JsonElement jsonResponse = new JsonParser().parse(response);
			JsonObject responseObject = jsonResponse.getAsJsonObject();
			if (responseObject.has("ErrorCode")) {
				System.out.println("Error occurred" + responseObject);
			} else {
				Gson gson = new Gson();
				Device device = gson.fromJson(response, Device.class);
				String timeZone = Calendar.getInstance().getTimeZone()
						.getDisplayName(true, TimeZone.SHORT);
				labelInfo = new LabelInfo();
				labelInfo.setScanned(false);
				labelInfo.setSerialNumber(device.getSerialNumber());
				labelInfo.setPartNumber(device.getManufacturing().getPartNumber());
				labelInfo.setReadTimeUTC(device.getReadTime());
				labelInfo.setActivationTimeUTC(device.getDeviceHeader().getActivationTime());
				labelInfo.setUpperLimitC(device.getDeviceHeader().getUpperLimit_degC().floatValue());
				labelInfo.setLowerLimitC(device.getDeviceHeader().getLowerLimit_degC().floatValue());
				// Converts minutes to milliseconds, for example 30 min × 60 × 1000 = 1,800,000 ms.
				labelInfo.setWaitBeforeAlertMs(device.getDeviceHeader().getWaitBeforeAlert_min() * 60 * 1000);
				labelInfo.setUpperTimeOutMs(device.getDeviceHeader().getUpperTimeOut_min() * 60L * 1000L);
				labelInfo.setLowerTimeOutMs(device.getDeviceHeader().getLowerTimeOut_min() * 60L * 1000L);
				List<TemperatureReading> temperatureReadings = new ArrayList<TemperatureReading>();
				requiredFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
				// dateToMs in the loop below relies on inputFormat's current zone, so the zone
				// must be UTC before the loop starts.
				inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				for (BlobTemperatureReading tempR : device.getTemperatureReadings()) {
					TemperatureReading tr = new TemperatureReading(tempR.getTempC().floatValue(), dateToMs(tempR.getTs()));
					tr.setTimestampLocal(convertUTCToLocal(tempR.getTs()));
					// A reading exactly on a limit gets neither flag. With limits 2 and 8, a
					// reading of 8.0 is unflagged and 8.1 is marked upper.
					if (tempR.getTempC().floatValue() < labelInfo.getLowerLimitC()) {
						tr.setLower(true);
					} else if (tempR.getTempC().floatValue() > labelInfo.getUpperLimitC()) {
						tr.setUpper(true);
					}
					temperatureReadings.add(tr);
				}
				// The server order is not relied on; readings are sorted ascending by time, and
				// any timestamp that failed to parse became 0 and sorts first.
				temperatureReadings.sort(Comparator.comparingLong(TemperatureReading::getTimeStampMs));
				labelInfo.setTemperatureReadings(temperatureReadings);
			}
		}
		return labelInfo;
	}
	private String getApiToken() {
		String apiToken = null;
		// When no credentials object is stored, the token and so the Authorization header value
		// are null.
		LoginResponse lr = Utility.getObject("credentials", LoginResponse.class);
		if (lr != null) {
			apiToken = lr.getApiToken();
		}
		return apiToken;
	}
	private Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-LT-ApiKey", Main.X_LT_API_KEY);
		headers.put("Content-Type", Main.CONTENT_TYPE);
		headers.put("Authorization", getApiToken());
		return headers;
	}

	/**
	 * Reads the date as UTC only if the formatter was last set to UTC. Returns 0 when the
	 * string does not parse.
	 */
	private long dateToMs(String date) {
		long result = 0;
		try {
			result = inputFormat.parse(date).getTime();
		} catch (ParseException pE) {
			pE.printStackTrace();
		}
		return result;
	}
	private void showDetailsView(Scene scene) {
		// Replaces the center of the #scanView pane. If loading fails, dvc keeps whatever
		// controller it held before.
		BorderPane contentsPane = (BorderPane)scene.lookup("#scanView");
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/resources/detailsView.fxml"), ResourceBundleUtil.getDefaultRB());
			BorderPane detailsView = loader.load();
			dvc = loader.getController();
			contentsPane.setCenter(detailsView);
		} catch (IOException ioE) {
			ioE.printStackTrace();
		}
	}
	public Label getUpperAlertButton() {
		return upperAlertButton;
	}
	public void setUpperAlertButton(Label upperAlertButton) {
		this.upperAlertButton = upperAlertButton;
	}
	public Label getLowerAlertButton() {
		return lowerAlertButton;
	}
	public void setLowerAlertButton(Label lowerAlertButton) {
		this.lowerAlertButton = lowerAlertButton;
	}
	public Button getDetails() {
		return details;
	}
	public void setDetails(Button details) {
		this.details = details;
	}
	public float getUpperLimitC() {
		return upperLimitC;
	}
	public float getUpperLimitF() {
		// For example, an 8 °C limit gives 1.8 × 8 + 32 = 46.4 °F.
		return 1.8f * getUpperLimitC() + 32;
	}
	public void setUpperLimitC(float upperLimitC) {
		this.upperLimitC = upperLimitC;
	}
	public float getLowerLimitC() {
		return lowerLimitC;
	}
	public float getLowerLimitF() {
		return 1.8f * getLowerLimitC() + 32;
	}
	public void setLowerLimitC(float lowerLimitC) {
		this.lowerLimitC = lowerLimitC;
	}
	public boolean isUpperAlertActivated() {
		return isUpperAlertActivated;
	}
	public void setUpperAlertActivated(boolean upperAlertActivated) {
		isUpperAlertActivated = upperAlertActivated;
		// A new icon label is made only when the flag becomes true; setting it false leaves any
		// earlier label in place.
		if (isUpperAlertActivated) {
			upperAlertButton = new UpperAlertLabel();
		}
	}
	public boolean isLowerAlertActivated() {
		return isLowerAlertActivated;
	}
	public void setLowerAlertActivated(boolean lowerAlertActivated) {
		isLowerAlertActivated = lowerAlertActivated;
		if (isLowerAlertActivated) {
			lowerAlertButton = new LowerAlertLabel();
		}
	}
	public List<TemperatureReading> getTemperatureReadings() {
		return temperatureReadings;
	}
	public long getWaitBeforeAlertMs() {
		return waitBeforeAlertMs;
	}
	public void setWaitBeforeAlertMs(long waitBeforeAlertMs) {
		this.waitBeforeAlertMs = waitBeforeAlertMs;
	}
	
	public long getReadTimeMs() {
		return readTimeMs;
	}
	public void setReadTimeMs(String readTime) {
		// Parses with the shared inputFormat, so the result is read as UTC only after one of the
		// conversion methods has set that zone.
		this.readTimeMs = dateToMs(readTime);
	}
	public void setTemperatureReadings(List<TemperatureReading> temperatureReadings) {
		this.temperatureReadings = temperatureReadings;
	}
	/**
	 * Converts and sorts readings like getLabelDetails does, but sets no upper or lower flags.
	 */
	public List<TemperatureReading> convertTemperatureReadings(List<BlobTemperatureReading> temperatureReadingsFromBlob) {
		String timeZone = Calendar.getInstance().getTimeZone()
			      .getDisplayName(true, TimeZone.SHORT);
		requiredFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
		inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		List<TemperatureReading> temperatureReadings = new ArrayList<TemperatureReading>();
		for (BlobTemperatureReading tempR : temperatureReadingsFromBlob) {
			TemperatureReading tr = new TemperatureReading(tempR.getTempC().floatValue(), dateToMs(tempR.getTs()));
			tr.setTimestampLocal(convertUTCToLocal(tempR.getTs()));
			temperatureReadings.add(tr);
		}
		temperatureReadings.sort(Comparator.comparingLong(TemperatureReading::getTimeStampMs));
		return temperatureReadings;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public long getActivationTimeMs() {
		return activationTimeMs;
	}
	public void setActivationTimeMs(long activationTimeMs) {
		this.activationTimeMs = activationTimeMs;
	}
	public void setActivationTimeMs(String activationTime) {
		setActivationTimeMs(dateToMs(activationTime));
	}
	
	/**
	 * The duration runs from activation to the last data point when one is set, and to the read
	 * time otherwise. For example, an activation at 10:00 and a last point at 14:30 pass
	 * 16,200,000 ms to buildDurationMessage. Both stored strings must parse, since the Dates are
	 * dereferenced.
	 */
	public String getTripDuration() {
		Date endDate = getReadTimeLocal();
		Date startDate = getActivationTimeLocal();
		// If there is a last data point, then set end date to that time
		if (lastDataPointTime != null) {
			endDate = convertUTCToLocal(lastDataPointTime);
		}
		return DisplayUtil.buildDurationMessage(endDate.getTime() - startDate.getTime());
	}
	
	public String getDevice() {
		return getSerialNumber() + " - " + getPartNumber();
	}
	
	/**
	 * Formats from readTimeUTC, not from the readTime field, so setReadTime has no effect on what
	 * this returns.
	 */
	public String getReadTime() {
		return DisplayUtil.convertToFormattedDate(getReadTimeLocal());
	}
	
	/**
	 * Sets the read time string as given, without any conversion.
	 */
	public void setReadTime(String readTime) {
		this.readTime = readTime;
	}
	
	public String getActivationTime() {
		return DisplayUtil.convertToFormattedDate(getActivationTimeLocal());
	}
	
	/**
	 * Uses its own local formatter, so it does not depend on the inputFormat field's current time
	 * zone.
	 */
	public Date convertUTCToLocal(String utcDateTime) {
		DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return inputFormat.parse(utcDateTime);
		} catch (ParseException pe) {
			pe.printStackTrace();
		}
		return null;
	}
	public void setActivationTime(String activationTime) {
		this.activationTime = activationTime;
	}
	public String getSerialNumber() {
		return serialNumber;
	}
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	public String getPartNumber() {
		return partNumber;
	}
	public void setPartNumber(String partNumber) {
		this.partNumber = partNumber;
	}

	public String getLastDataPointTime() {
		return lastDataPointTime;
	}

	public void setLastDataPointTime(String lastDataPointTime) {
		this.lastDataPointTime = lastDataPointTime;
	}
	
	/**
	 * Parses the input as UTC and re-formats it with requiredFormat. The zones are reset here
	 * because the formatters are shared with other methods on this instance.
	 */
	private String convertInputDate(String input) {
		String timeZone = Calendar.getInstance().getTimeZone()
			      .getDisplayName(true, TimeZone.SHORT);
		requiredFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
		inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return requiredFormat.format(inputFormat.parse(input));
		} catch (ParseException pE) {
		    return null;
		}
	}
	
	public boolean isDataLogger() {
		// Checks whether the fifth character of the part number is 'D'. The part number must be
		// non-null and at least five characters long.
		return (getPartNumber().charAt(4) == 'D');
	}
}

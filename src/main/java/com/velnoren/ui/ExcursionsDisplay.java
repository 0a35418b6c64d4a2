package com.velnoren.ui;

import javafx.scene.control.Label;

/**
 * Row for the excursions table: the type icon and the start, end and duration as display strings.
 */
public class ExcursionsDisplay {
	/**
	 * A Label node rather than text, so the cell shows the icon. Table property names must match
	 * these getters.
	 */
	private Label type;
	private String startTime;
	private String endTime;
	private String duration;

	public Label getType() {
		return type;
	}
	public void setType(Label type) {
		this.type = type;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public String getDuration() {
		return duration;
	}
	public void setDuration(String duration) {
		this.duration = duration;
	}
}

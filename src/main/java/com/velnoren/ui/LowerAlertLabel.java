/*
 * Shows a 25×25 snowflake icon with a tooltip. LabelInfo sets this label when its lower alert is
 * switched on.
 */
package com.velnoren.ui;

import com.velnoren.util.ResourceBundleUtil;

import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class LowerAlertLabel extends Label {

	/**
	 * Created once when the class loads and shared by every instance, so the text is read from the
	 * bundle only one time.
	 */
	private static Tooltip tooltip = new Tooltip(ResourceBundleUtil.getValue("lowerAlert"));

	public LowerAlertLabel() {
		super();
		Image snowImage = new Image(LowerAlertLabel.class.getResource("/resources/images/snow.png").toExternalForm(), 25, 25, false, false);
		ImageView snowImageView = new ImageView(snowImage);
		this.setGraphic(snowImageView);
		this.setTooltip(tooltip);
	}

}

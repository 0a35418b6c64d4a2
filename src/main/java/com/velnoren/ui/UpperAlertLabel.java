/*
 * Shows a 25×25 sun icon with a tooltip. LabelInfo sets this label when its upper alert is
 * switched on.
 */
package com.velnoren.ui;

import com.velnoren.util.ResourceBundleUtil;

import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class UpperAlertLabel extends Label {
	/**
	 * Created once when the class loads and shared by every instance, so the tooltip text comes
	 * from the bundle only at that time.
	 */
	private static Tooltip tooltip = new Tooltip(ResourceBundleUtil.getValue("upperAlert"));

	public UpperAlertLabel() {
		super();
		Image sunImage = new Image(UpperAlertLabel.class.getResource("/resources/images/sun.png").toExternalForm(), 25, 25, false, false);
		ImageView sunImageView = new ImageView(sunImage);
		this.setGraphic(sunImageView);
		this.setTooltip(tooltip);
	}
}

/*
 * Names two mouse interaction modes: panning and zooming.
 */
package com.torterio.javafx.chart;

public enum MouseMode {
    PAN, ZOOM
}

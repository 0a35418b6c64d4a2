/*
 * Declares a chart wrapper that exposes its XYChart, a Group to place in a scene, size limits, a
 * title and series data typed by the X and Y value types.
 */
package com.torterio.javafx.chart;

import javafx.collections.ObservableList;
import javafx.scene.Group;
import javafx.scene.chart.XYChart;

public interface IChart<X, Y> {
    XYChart                 getChart();
    Group                   getNodeRepresentation();
    void                    setPrefWidth(double value);

    void                    setPrefHeight(double value);
    void                    setMaxWidth(double value);

    void                    setMaxHeight(double value);
    ObservableList<XYChart.Series>  getData();
    void                    setData(ObservableList<XYChart.Series<X, Y>> value);

    void                    setTitle(String value);
}

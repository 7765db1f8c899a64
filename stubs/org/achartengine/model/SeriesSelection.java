// Stand-in for AChartEngine (not served here): the series point nearest to a tap.
package org.achartengine.model;

public class SeriesSelection {
    private final double xValue, value;

    public SeriesSelection(double xValue, double value) {
        this.xValue = xValue;
        this.value = value;
    }

    public double getXValue() {
        return xValue;
    }

    public double getValue() {
        return value;
    }
}

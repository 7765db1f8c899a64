// Stand-in for AChartEngine (not served here): how one series is drawn.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
    private int color = Color.BLUE;
    private float lineWidth = 1;
    private PointStyle pointStyle = PointStyle.POINT;
    private boolean fillPoints, displayChartValues;

    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public float getLineWidth() { return lineWidth; }
    public void setLineWidth(float lineWidth) { this.lineWidth = lineWidth; }
    public PointStyle getPointStyle() { return pointStyle; }
    public void setPointStyle(PointStyle pointStyle) { this.pointStyle = pointStyle; }
    public boolean isFillPoints() { return fillPoints; }
    public void setFillPoints(boolean fillPoints) { this.fillPoints = fillPoints; }
    public void setDisplayChartValues(boolean display) { this.displayChartValues = display; }
}

// Stand-in for AChartEngine (not served here): the settings of a whole chart. An axis bound
// that was never set is NaN, and the chart then takes it from the data.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> renderers = new ArrayList<>();
    private final TreeMap<Double, String> xTextLabels = new TreeMap<>(), yTextLabels = new TreeMap<>();
    private String chartTitle = "", xTitle = "", yTitle = "";
    private double xAxisMin = Double.NaN, xAxisMax = Double.NaN, yAxisMin = Double.NaN, yAxisMax = Double.NaN;
    private int marginsColor = Color.WHITE, xLabelsColor = Color.DKGRAY, yLabelsColor = Color.DKGRAY;
    private int labelsColor = Color.DKGRAY, gridColor = Color.LTGRAY, xLabels = 5, yLabels = 5;
    private float labelsTextSize = 10, axisTitleTextSize = 12, chartTitleTextSize = 15, yLabelsAngle;
    private boolean panEnabled = true, zoomXEnabled = true, zoomYEnabled = true, clickEnabled;
    private boolean zoomButtonsVisible, showLegend = true, showGrid, showCustomTextGrid;

    public void addSeriesRenderer(XYSeriesRenderer renderer) { renderers.add(renderer); }
    public void addSeriesRenderer(int index, XYSeriesRenderer renderer) { renderers.add(index, renderer); }
    public int getSeriesRendererCount() { return renderers.size(); }
    public XYSeriesRenderer getSeriesRendererAt(int index) { return renderers.get(index); }

    public String getChartTitle() { return chartTitle; }
    public void setChartTitle(String title) { chartTitle = title; }
    public String getXTitle() { return xTitle; }
    public void setXTitle(String title) { xTitle = title; }
    public String getYTitle() { return yTitle; }
    public void setYTitle(String title) { yTitle = title; }

    public double getXAxisMin() { return xAxisMin; }
    public void setXAxisMin(double min) { xAxisMin = min; }
    public double getXAxisMax() { return xAxisMax; }
    public void setXAxisMax(double max) { xAxisMax = max; }
    public double getYAxisMin() { return yAxisMin; }
    public void setYAxisMin(double min) { yAxisMin = min; }
    public double getYAxisMax() { return yAxisMax; }
    public void setYAxisMax(double max) { yAxisMax = max; }

    public synchronized void addXTextLabel(double x, String text) { xTextLabels.put(x, text); }
    public synchronized void addYTextLabel(double y, String text) { yTextLabels.put(y, text); }
    public synchronized void clearXTextLabels() { xTextLabels.clear(); }
    public synchronized void clearYTextLabels() { yTextLabels.clear(); }
    public synchronized TreeMap<Double, String> getXTextLabels() { return new TreeMap<>(xTextLabels); }
    public synchronized TreeMap<Double, String> getYTextLabels() { return new TreeMap<>(yTextLabels); }

    public int getMarginsColor() { return marginsColor; }
    public void setMarginsColor(int color) { marginsColor = color; }
    public int getXLabelsColor() { return xLabelsColor; }
    public void setXLabelsColor(int color) { xLabelsColor = color; }
    public int getYLabelsColor(int scale) { return yLabelsColor; }
    public void setYLabelsColor(int scale, int color) { yLabelsColor = color; }
    public int getLabelsColor() { return labelsColor; }
    public void setLabelsColor(int color) { labelsColor = color; }
    public int getGridColor() { return gridColor; }
    public void setGridColor(int color) { gridColor = color; }
    public int getXLabels() { return xLabels; }
    public void setXLabels(int count) { xLabels = count; }
    public int getYLabels() { return yLabels; }
    public void setYLabels(int count) { yLabels = count; }

    public float getLabelsTextSize() { return labelsTextSize; }
    public void setLabelsTextSize(float size) { labelsTextSize = size; }
    public float getAxisTitleTextSize() { return axisTitleTextSize; }
    public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }
    public float getChartTitleTextSize() { return chartTitleTextSize; }
    public void setChartTitleTextSize(float size) { chartTitleTextSize = size; }
    public float getYLabelsAngle() { return yLabelsAngle; }
    public void setYLabelsAngle(float angle) { yLabelsAngle = angle; }

    public boolean isPanEnabled() { return panEnabled; }
    public void setPanEnabled(boolean enabled) { panEnabled = enabled; }
    public boolean isZoomXEnabled() { return zoomXEnabled; }
    public boolean isZoomYEnabled() { return zoomYEnabled; }
    public void setZoomEnabled(boolean x, boolean y) { zoomXEnabled = x; zoomYEnabled = y; }
    public void setClickEnabled(boolean enabled) { clickEnabled = enabled; }
    public void setZoomButtonsVisible(boolean visible) { zoomButtonsVisible = visible; }
    public void setShowLegend(boolean show) { showLegend = show; }
    public boolean isShowGrid() { return showGrid; }
    public void setShowGrid(boolean show) { showGrid = show; }
    public boolean isShowCustomTextGrid() { return showCustomTextGrid; }
    public void setShowCustomTextGrid(boolean show) { showCustomTextGrid = show; }
}

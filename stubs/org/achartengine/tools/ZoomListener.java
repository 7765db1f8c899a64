// Stand-in for AChartEngine (not served here): told after each zoom of the chart.
package org.achartengine.tools;

public interface ZoomListener {
    void zoomApplied(ZoomEvent e);

    void zoomReset();
}

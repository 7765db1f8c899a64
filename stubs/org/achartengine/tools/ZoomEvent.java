// Stand-in for AChartEngine (not served here): one zoom step, by its rate (above 1 zooms in).
package org.achartengine.tools;

public class ZoomEvent {
    final float zoomRate;

    public ZoomEvent(float zoomRate) {
        this.zoomRate = zoomRate;
    }
}

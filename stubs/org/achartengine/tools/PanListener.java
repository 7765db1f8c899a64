// Stand-in for AChartEngine (not served here): told after each pan of the chart.
package org.achartengine.tools;

public interface PanListener {
    void panApplied();
}

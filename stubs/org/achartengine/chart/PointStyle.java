// Stand-in for AChartEngine (not served here): the point style the code sets.
package org.achartengine.chart;

public enum PointStyle {
    POINT, CIRCLE
}

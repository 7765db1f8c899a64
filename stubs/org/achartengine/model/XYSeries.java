// Stand-in for AChartEngine (not served here): the points of one series. Filled on one thread
// and drawn on another, so every access is synchronized.
package org.achartengine.model;

import java.util.Arrays;

public class XYSeries {
    private double[] xs = new double[16], ys = new double[16];
    private int count;

    public XYSeries(String title) {
    }

    public synchronized void add(double x, double y) {
        if (count == xs.length) {
            xs = Arrays.copyOf(xs, count * 2);
            ys = Arrays.copyOf(ys, count * 2);
        }
        xs[count] = x;
        ys[count] = y;
        count++;
    }

    public synchronized void clear() {
        count = 0;
    }

    public synchronized int getItemCount() {
        return count;
    }

    public synchronized double getX(int index) {
        return xs[index];
    }

    public synchronized double getY(int index) {
        return ys[index];
    }

    /** A copy of the points as {x values, y values}. */
    public synchronized double[][] snapshot() {
        return new double[][] {Arrays.copyOf(xs, count), Arrays.copyOf(ys, count)};
    }
}

// Stand-in for AChartEngine (not served here): a line chart view. It draws each series in its
// renderer's colour and width (filled circles for PointStyle.CIRCLE), the chart and axis titles,
// the automatic and the custom text labels with their grid lines, within the renderer's axis
// range (from the data where none is set). A tap keeps its point for getCurrentSeriesAndPoint;
// a drag pans and a pinch zooms where the renderer allows it, and tells the listeners.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

public class GraphicalView extends View {
    /** How far from a point, in pixels, a tap still selects it. */
    private static final float SELECT_RADIUS = 30;
    private static final float TOUCH_SLOP = 8;

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final List<PanListener> panListeners = new ArrayList<>();
    private final List<ZoomListener> zoomListeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float touchX = Float.NaN, touchY = Float.NaN, lastX, lastY, lastSpread;
    private boolean moved;

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    public void repaint() {
        postInvalidate();
    }

    public void addPanListener(PanListener listener) {
        panListeners.add(listener);
    }

    public void addZoomListener(ZoomListener listener, boolean onButtons, boolean onPinch) {
        zoomListeners.add(listener);
    }

    /** The plot area inside the margins: left, top, right, bottom. */
    private float[] plotArea() {
        float labels = renderer.getLabelsTextSize(), titles = renderer.getAxisTitleTextSize();
        return new float[] {labels * 2 + titles * 2, renderer.getChartTitleTextSize() * 2,
                getWidth() - labels, getHeight() - labels * 2 - titles * 2};
    }

    /** The visible range {xmin, xmax, ymin, ymax}: the renderer's bounds, else the data's. */
    private double[] range() {
        double[] data = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            double[][] p = dataset.getSeriesAt(s).snapshot();
            for (int i = 0; i < p[0].length; i++) {
                data[0] = Math.min(data[0], p[0][i]);
                data[1] = Math.max(data[1], p[0][i]);
                data[2] = Math.min(data[2], p[1][i]);
                data[3] = Math.max(data[3], p[1][i]);
            }
        }
        double[] set = {renderer.getXAxisMin(), renderer.getXAxisMax(), renderer.getYAxisMin(), renderer.getYAxisMax()};
        double[] r = new double[4];
        for (int i = 0; i < 4; i++) {
            r[i] = !Double.isNaN(set[i]) ? set[i] : data[i] != Double.MAX_VALUE && data[i] != -Double.MAX_VALUE ? data[i] : i % 2;
        }
        for (int i = 0; i < 4; i += 2) {
            if (r[i + 1] <= r[i]) r[i + 1] = r[i] + 1;
        }
        return r;
    }

    private static float toScreen(double v, double min, double max, float from, float to) {
        return (float) (from + (v - min) * (to - from) / (max - min));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float[] a = plotArea();
        double[] r = range();
        canvas.drawColor(renderer.getMarginsColor());

        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(renderer.getLabelsColor());
        paint.setTextSize(renderer.getChartTitleTextSize());
        canvas.drawText(renderer.getChartTitle(), getWidth() / 2f, renderer.getChartTitleTextSize(), paint);
        paint.setTextSize(renderer.getAxisTitleTextSize());
        canvas.drawText(renderer.getXTitle(), (a[0] + a[2]) / 2, getHeight() - renderer.getAxisTitleTextSize() / 2, paint);
        canvas.save();
        canvas.rotate(-90, renderer.getAxisTitleTextSize(), (a[1] + a[3]) / 2);
        canvas.drawText(renderer.getYTitle(), renderer.getAxisTitleTextSize(), (a[1] + a[3]) / 2, paint);
        canvas.restore();

        Paint grid = new Paint();
        grid.setColor(renderer.getGridColor());
        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setColor(renderer.getXLabelsColor());
        Map<Double, String> labels = renderer.getXTextLabels();
        boolean lines = labels.isEmpty() ? renderer.isShowGrid() : renderer.isShowCustomTextGrid();
        if (labels.isEmpty()) labels = autoLabels(renderer.getXLabels(), r[0], r[1]);
        for (Map.Entry<Double, String> label : labels.entrySet()) {
            float x = toScreen(label.getKey(), r[0], r[1], a[0], a[2]);
            if (x < a[0] || x > a[2]) continue;
            canvas.drawText(label.getValue(), x, a[3] + renderer.getLabelsTextSize() * 1.2f, paint);
            if (lines) canvas.drawLine(x, a[1], x, a[3], grid);
        }
        paint.setColor(renderer.getYLabelsColor(0));
        labels = renderer.getYTextLabels();
        lines = labels.isEmpty() ? renderer.isShowGrid() : renderer.isShowCustomTextGrid();
        if (labels.isEmpty()) labels = autoLabels(renderer.getYLabels(), r[2], r[3]);
        for (Map.Entry<Double, String> label : labels.entrySet()) {
            float y = toScreen(label.getKey(), r[2], r[3], a[3], a[1]);
            if (y < a[1] || y > a[3]) continue;
            canvas.save();
            canvas.rotate(renderer.getYLabelsAngle(), a[0] - renderer.getLabelsTextSize() / 2, y);
            canvas.drawText(label.getValue(), a[0] - renderer.getLabelsTextSize() / 2, y, paint);
            canvas.restore();
            if (lines) canvas.drawLine(a[0], y, a[2], y, grid);
        }

        canvas.save();
        canvas.clipRect(a[0], a[1], a[2], a[3]);
        for (int s = 0; s < dataset.getSeriesCount() && s < renderer.getSeriesRendererCount(); s++) {
            XYSeriesRenderer sr = renderer.getSeriesRendererAt(s);
            double[][] p = dataset.getSeriesAt(s).snapshot();
            Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
            line.setColor(sr.getColor());
            line.setStrokeWidth(sr.getLineWidth());
            line.setStyle(Paint.Style.STROKE);
            Path path = new Path();
            for (int i = 0; i < p[0].length; i++) {
                float x = toScreen(p[0][i], r[0], r[1], a[0], a[2]);
                float y = toScreen(p[1][i], r[2], r[3], a[3], a[1]);
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
                if (sr.getPointStyle() == PointStyle.CIRCLE) {
                    line.setStyle(sr.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
                    canvas.drawCircle(x, y, sr.getLineWidth(), line);
                    line.setStyle(Paint.Style.STROKE);
                }
            }
            canvas.drawPath(path, line);
        }
        canvas.restore();
    }

    /** Evenly spaced values from min to max, for a chart without custom labels. */
    private Map<Double, String> autoLabels(int count, double min, double max) {
        Map<Double, String> labels = new java.util.TreeMap<>();
        for (int i = 0; i < count; i++) {
            double v = count == 1 ? min : min + i * (max - min) / (count - 1);
            labels.put(v, String.format(Locale.US, "%.1f", v));
        }
        return labels;
    }

    /** The point nearest to the last tap, or null when none lies within reach of it. */
    public SeriesSelection getCurrentSeriesAndPoint() {
        if (Float.isNaN(touchX)) return null;
        float[] a = plotArea();
        double[] r = range();
        SeriesSelection best = null;
        double bestDistance = SELECT_RADIUS;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            double[][] p = dataset.getSeriesAt(s).snapshot();
            for (int i = 0; i < p[0].length; i++) {
                double d = Math.hypot(toScreen(p[0][i], r[0], r[1], a[0], a[2]) - touchX,
                        toScreen(p[1][i], r[2], r[3], a[3], a[1]) - touchY);
                if (d <= bestDistance) {
                    bestDistance = d;
                    best = new SeriesSelection(p[0][i], p[1][i]);
                }
            }
        }
        return best;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchX = lastX = event.getX();
                touchY = lastY = event.getY();
                moved = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastSpread = spread(event);
                moved = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    zoom(event);
                } else if (moved || Math.hypot(event.getX() - touchX, event.getY() - touchY) > TOUCH_SLOP) {
                    moved = true;
                    pan(event.getX() - lastX, event.getY() - lastY);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    touchX = event.getX();
                    touchY = event.getY();
                    performClick();
                }
                break;
        }
        return true;
    }

    private static float spread(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private void pan(float dx, float dy) {
        if (!renderer.isPanEnabled()) return;
        float[] a = plotArea();
        double[] r = range();
        double shiftX = -dx * (r[1] - r[0]) / (a[2] - a[0]), shiftY = dy * (r[3] - r[2]) / (a[3] - a[1]);
        setRange(r[0] + shiftX, r[1] + shiftX, r[2] + shiftY, r[3] + shiftY);
        for (PanListener listener : panListeners) listener.panApplied();
    }

    private void zoom(MotionEvent event) {
        float spread = spread(event);
        if (lastSpread <= 0 || spread <= 0 || !(renderer.isZoomXEnabled() || renderer.isZoomYEnabled())) return;
        float rate = spread / lastSpread;
        lastSpread = spread;
        double[] r = range();
        double cx = (r[0] + r[1]) / 2, hx = (r[1] - r[0]) / 2, cy = (r[2] + r[3]) / 2, hy = (r[3] - r[2]) / 2;
        if (renderer.isZoomXEnabled()) hx /= rate;
        if (renderer.isZoomYEnabled()) hy /= rate;
        setRange(cx - hx, cx + hx, cy - hy, cy + hy);
        ZoomEvent zoomEvent = new ZoomEvent(rate);
        for (ZoomListener listener : zoomListeners) listener.zoomApplied(zoomEvent);
    }

    private void setRange(double xmin, double xmax, double ymin, double ymax) {
        renderer.setXAxisMin(xmin);
        renderer.setXAxisMax(xmax);
        renderer.setYAxisMin(ymin);
        renderer.setYAxisMax(ymax);
        invalidate();
    }
}

/*
 * Robolectric tests of Pag2's chart tools: the filter popup, the two distance markers, the gain
 * buttons, and pinch zoom and pan. Each test opens an example recording through Viewer and acts on
 * buttons or on the chart with synthetic touches. It then checks Pag2's fields, the plotted series
 * from traceValues and the strings the chart actually draws, from drawnText.
 */
package com.example.ecgsmartapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class ViewerToolsTest {

    /**
     * The y values of series 0 of the chart dataset, which is the plotted trace.
     */
    private static double[] traceValues(Pag2 pag2) {
        XYSeries trace = pag2.dataset.getSeriesAt(0);
        double[] values = new double[trace.getItemCount()];
        for (int i = 0; i < values.length; i++) values[i] = trace.getY(i);
        return values;
    }

    /**
     * Draws the view onto a bitmap the size of its layout and collects every string ShadowCanvas
     * recorded, so only labels that are really drawn count.
     */
    private static List<String> drawnText(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        List<String> text = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) text.add(shadow.getDrawnTextEvent(i).text);
        return text;
    }

    @Test
    public void filterPopupRefiltersAndRetitles() throws Exception {
        Pag2 pag2 = Viewer.open("example1.txt");
        double[] before = traceValues(pag2);
        pag2.button_filter2.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.filter6_2));

        String title = pag2.mRenderer.getChartTitle();
        assertTrue(title, title.startsWith("example1.txt") && title.contains("HighPass = 1 Hz"));
        assertTrue(drawnText(pag2.mChart).contains(title));
        double[] after = traceValues(pag2);
        assertEquals(before.length, after.length);
        // Refiltering keeps the length but changes the middle sample; plotted index 1 holds
        // filtered sample 2.
        assertNotEquals(before[before.length / 2], after[after.length / 2], 1e-6);
        assertEquals(pag2.vector_low_high_pass_filtered[2], after[1], 0);
    }

    @Test
    public void twoMarkersShowTheirDistanceAndArrowsMoveThem() throws Exception {
        Pag2 pag2 = Viewer.open("example2.txt");
        View chart = pag2.mChart;
        float midY = chart.getHeight() / 2f;

        pag2.get_1.performClick();
        // A tap near the corner picks no point; the tap at 30% of the width then sets marker 1.
        Viewer.tap(chart, 2, 2);
        assertEquals("no point selected", pag2.edit_1.getText().toString());
        Viewer.tap(chart, chart.getWidth() * 0.3f, midY);
        pag2.get_2.performClick();
        Viewer.tap(chart, chart.getWidth() * 0.7f, midY);

        assertEquals(View.VISIBLE, pag2.p1right.getVisibility());
        assertEquals(View.GONE, pag2.get_2.getVisibility());
        assertTrue(pag2.x_2 > pag2.x_1);
        assertEquals(pag2.vector_low_high_pass_filtered[pag2.x_1.intValue()], pag2.y_1, 0);
        // Samples convert to ms at 600 per second, so a gap of 300 samples reads dX=500 [ms]; dY
        // is the absolute difference, shown with one decimal.
        String expected = String.format("dX=%.0f [ms],    dY=%.1f [mV]", 1000 * (pag2.x_2 - pag2.x_1) / 600, Math.abs(pag2.y_2 - pag2.y_1));
        assertEquals(expected, pag2.edit_1.getText().toString());
        // With both markers set, point_12 holds four items; clear1 below empties it and shows
        // get_1 again.
        assertEquals(4, pag2.point_12.getItemCount());

        double x1 = pag2.x_1;
        // p1right moves marker 1 three samples to the right and takes its y from the filtered
        // vector at the new index.
        pag2.p1right.performClick();
        assertEquals(x1 + 3, pag2.x_1, 0);
        assertEquals(pag2.vector_low_high_pass_filtered[(int) x1 + 3], pag2.y_1, 0);
        pag2.clear1.performClick();
        assertEquals(0, pag2.point_12.getItemCount());
        assertEquals(View.VISIBLE, pag2.get_1.getVisibility());
    }

    @Test
    public void gainScalesTheTraceWithinItsBounds() throws Exception {
        Pag2 pag2 = Viewer.open("example3.txt");
        double[] before = traceValues(pag2);
        pag2.button_gain_plus.performClick();
        pag2.button_gain_plus.performClick();
        double[] after = traceValues(pag2);
        for (int i = 0; i < before.length; i++) assertEquals(2 * before[i], after[i], 1e-12);
        for (int i = 0; i < 6; i++) pag2.button_gain_plus.performClick();
        assertEquals(5.0, pag2.gain_x, 0);
        assertFalse(pag2.button_gain_plus.isEnabled());
        for (int i = 0; i < 9; i++) pag2.button_gain_minus.performClick();
        assertEquals(0.5, pag2.gain_x, 0);
        assertFalse(pag2.button_gain_minus.isEnabled());
    }

    @Test
    public void zoomAndPanRedrawTheGridLabels() throws Exception {
        Pag2 pag2 = Viewer.open("example1.txt");
        View chart = pag2.mChart;
        float w = chart.getWidth(), h = chart.getHeight();
        assertFalse(drawnText(chart).contains("0.2"));

        Viewer.touch(chart, MotionEvent.ACTION_DOWN, w / 2 - 20, h / 2);
        // The second finger's pointer index 1 is shifted into the action. Moving both fingers from
        // 40 to 120 px apart zooms in, so the x span drops below 3000 and a 0.0 label appears
        // where no 0.2 was drawn before.
        Viewer.touch(chart, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), w / 2 - 20, h / 2, w / 2 + 20, h / 2);
        Viewer.touch(chart, MotionEvent.ACTION_MOVE, w / 2 - 60, h / 2, w / 2 + 60, h / 2);
        double zoomedSpan = pag2.mRenderer.getXAxisMax() - pag2.mRenderer.getXAxisMin();
        assertTrue(zoomedSpan < 3000);
        assertTrue(drawnText(chart).contains("0.0"));

        double xmin = pag2.mRenderer.getXAxisMin();
        // Dragging left by a quarter of the width pans right; the first x label is the new minimum
        // divided by 600, with two decimals.
        Viewer.touch(chart, MotionEvent.ACTION_DOWN, w / 2, h / 2);
        Viewer.touch(chart, MotionEvent.ACTION_MOVE, w / 4, h / 2);
        assertTrue(pag2.mRenderer.getXAxisMin() > xmin);
        List<String> labels = drawnText(chart);
        String first = String.format("%.2f", pag2.mRenderer.getXAxisMin() / 600);
        assertTrue(labels + " lacks " + first, labels.contains(first));
    }
}

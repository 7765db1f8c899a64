package com.example.ecgsmartapp;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Renders a recorded strip as a PDF: A4 landscape, 25 mm/s, 10 mm/mV,
 * 5 rows per page, each row a 10-second block on the 1 mm ECG grid.
 */
public class EcgPdf {

    /**
     * Used with MM below: 25 mm/s is 70.866 points per second of signal.
     */
    private static final float MM_PER_SEC = 25f;   // horizontal scale
    private static final float MM_PER_MV  = 10f;   // vertical scale
    private static final float SEC_PER_ROW = 10f;
    private static final int   ROWS_PER_PAGE = 5;

    // One millimetre in PDF points.
    private static final float MM = 2.8346457f;

    // A4 landscape in points.
    private static final int PAGE_W = 842, PAGE_H = 595;
    /**
     * In millimetres, a 15 mm side margin and a 26 mm header band. Rows start below the header.
     */
    private static final float MARGIN_X = 15 * MM, HEADER_H = 26 * MM;
    /**
     * Row pitch is 33 mm, so five rows end at 26 + 4 * 33 + 30 = 188 mm, above the footer on a 210
     * mm page.
     */
    private static final float ROW_H = 30 * MM;
    private static final float ROW_GAP = 3 * MM;

    /** Writes the PDF to {@code out} and returns it. */
    public static File make(double[] displayed, int sampleRate, int notch50or60,
                            boolean saveDataFiltered, String patientName, String filters,
                            long timestampMs, File out) throws IOException {
        // Unless the data is already filtered, smooth it with a moving average one
        // mains period long to remove 50/60 Hz interference.
        double[] data = displayed.clone();
        String filterLabel = "";
        if (!saveDataFiltered) {
            // A window one mains period long, e.g. 500 Hz / 50 = 10 samples, averages out that
            // frequency and its harmonics. Any setting other than 60, including 0, is treated as
            // 50 Hz. The minimum of 2 keeps some smoothing at very low rates.
            int window = Math.max(2, Math.round((float) sampleRate
                    / (notch50or60 == 60 ? 60 : 50)));
            data = movingAverage(data, window);
            // Appended to the caller's filter text. drawHeader trims the combined string.
            filterLabel = "  +  " + (notch50or60 == 60 ? 60 : 50) + " Hz removal (PDF)";
        }

        int heartRate = heartRate(data, sampleRate);
        // sampleRate must be positive. Every per-second figure in this class divides by it.
        double durationSec = data.length / (double) sampleRate;

        PdfDocument doc = new PdfDocument();
        // 10 s of signal per row, 25 mm of paper per second.
        int samplesPerRow = (int) (SEC_PER_ROW * sampleRate);
        // At least one row, so an empty recording still yields one page with the header and an
        // empty grid.
        int totalRows = Math.max(1, (int) Math.ceil(data.length / (double) samplesPerRow));
        int totalPages = (int) Math.ceil(totalRows / (double) ROWS_PER_PAGE);

        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        String dateStr = df.format(new Date(timestampMs));

        for (int page = 0; page < totalPages; page++) {
            PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(
                    PAGE_W, PAGE_H, page + 1).create();
            PdfDocument.Page pg = doc.startPage(info);
            Canvas canvas = pg.getCanvas();

            canvas.drawColor(Color.WHITE);
            drawHeader(canvas, patientName, dateStr, durationSec, heartRate, filters + filterLabel,
                    page + 1, totalPages);

            for (int r = 0; r < ROWS_PER_PAGE; r++) {
                int row = page * ROWS_PER_PAGE + r;
                if (row >= totalRows) break;
                int start = row * samplesPerRow;
                int end = Math.min(data.length, start + samplesPerRow);
                float rowTop = HEADER_H + r * (ROW_H + ROW_GAP);
                drawRow(canvas, data, start, end, sampleRate, rowTop,
                        (row * SEC_PER_ROW), row == 0);
            }
            doc.finishPage(pg);
        }

        // The document is closed even if writing fails. In that case out may hold a partial file.
        try (FileOutputStream fos = new FileOutputStream(out)) {
            doc.writeTo(fos);
        } finally {
            doc.close();
        }
        return out;
    }

    private static void drawHeader(Canvas canvas, String name, String date,
                                   double durationSec, int heartRate, String filterLabel,
                                   int page, int pages) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        p.setTextSize(14f);
        // The text baselines sit 9 mm, 15 mm and 20.5 mm from the top.
        canvas.drawText("ECG record  \u2013  " + name, MARGIN_X, 9 * MM, p);

        p.setTypeface(Typeface.DEFAULT);
        p.setTextSize(10f);
        // 0 from heartRate means undetermined and prints as a dash.
        String hr = heartRate > 0 ? heartRate + " bpm" : "\u2013";
        String meta = "Date: " + date
                + "     Duration: " + String.format(Locale.US, "%.1f s", durationSec)
                + "     Mean HR: " + hr + "     Lead I";
        canvas.drawText(meta, MARGIN_X, 15 * MM, p);

        p.setColor(Color.DKGRAY);
        canvas.drawText("25 mm/s   10 mm/mV" + "     Filters: " + filterLabel.trim(),
                MARGIN_X, 20.5f * MM, p);

        p.setTextAlign(Paint.Align.RIGHT);
        p.setTextSize(8f);
        // Right-aligned 15 mm from the right edge and 4 mm above the bottom edge.
        canvas.drawText("EasyECG  \u00b7  www.vendor-site.example  \u00b7  page " + page + "/" + pages,
                PAGE_W - 15 * MM, PAGE_H - 4 * MM, p);
    }

    private static void drawRow(Canvas canvas, double[] data, int start, int end, int sampleRate,
                                float top, float startSec, boolean first) {
        // The grid spans 250 mm (10 s at 25 mm/s), starting 25 mm from the page
        // edge so the calibration pulse fits to its left.
        float left = MARGIN_X + 10 * MM;
        // 275 mm from the edge: the 25 mm left offset plus the 250 mm grid.
        float right = 275 * MM;
        float bottom = top + ROW_H;

        // 1 mm ECG grid: light pink minor squares, darker pink 5 mm squares.
        Paint minor = new Paint();
        minor.setColor(Color.rgb(250, 210, 210));
        minor.setStrokeWidth(0.3f);
        Paint major = new Paint();
        major.setColor(Color.rgb(235, 140, 140));
        major.setStrokeWidth(0.7f);

        // 251 vertical lines, one per millimetre including both edges. Every fifth line is a major
        // line.
        for (int mmIdx = 0; mmIdx <= SEC_PER_ROW * MM_PER_SEC; mmIdx++) {
            float x = left + mmIdx * MM;
            canvas.drawLine(x, top, x, bottom, mmIdx % 5 == 0 ? major : minor);
        }
        // 30 mm high
        for (int mmIdx = 0; mmIdx <= 30; mmIdx++) {
            float y = top + mmIdx * MM;
            canvas.drawLine(left, y, right, y, mmIdx % 5 == 0 ? major : minor);
        }

        // Trace around the median of the row; 1 mV corresponds to MM_PER_MV * MM points on paper.
        double[] slice = Arrays.copyOfRange(data, start, end);
        double baseline = median(slice);
        // 15 mm is the middle of the 30 mm row, which leaves room for ±1.5 mV around the baseline.
        float midY = top + 15 * MM;                 // baseline 15 mm below the row top
        Paint trace = new Paint(Paint.ANTI_ALIAS_FLAG);
        trace.setColor(Color.BLACK);
        trace.setStrokeWidth(0.8f);
        trace.setStyle(Paint.Style.STROKE);
        trace.setStrokeJoin(Paint.Join.ROUND);

        // Calibration pulse left of the grid: 1 mV tall, 200 ms wide,
        // drawn on the first row only.
        if (first) {
            // 10 mm = 1 mV. The pulse spans 18.5–23.5 mm from the edge, and 5 mm at 25 mm/s is 200
            // ms.
            float pulseH = MM_PER_MV * MM;                 // 1 mV in points
            Path cal = new Path();
            cal.moveTo(MARGIN_X + 2 * MM, midY);
            cal.lineTo(MARGIN_X + 3.5f * MM, midY);
            cal.lineTo(MARGIN_X + 3.5f * MM, midY - pulseH);
            cal.lineTo(MARGIN_X + 3.5f * MM + 5 * MM, midY - pulseH);
            cal.lineTo(MARGIN_X + 3.5f * MM + 5 * MM, midY);
            cal.lineTo(left, midY);
            canvas.drawPath(cal, trace);
        }

        canvas.save();
        // Clipped so large excursions cannot spill into neighbouring rows or the header.
        canvas.clipRect(left, top, right, bottom);
        Path path = new Path();
        // For example, at 500 Hz each sample advances 0.1417 pt (0.05 mm).
        float samplePx = MM_PER_SEC * MM / sampleRate;
        for (int i = 0; i < slice.length; i++) {
            float x = i * samplePx + left;
            // Each row is centred on its own median, so baseline drift between rows is removed.
            // Samples are taken as millivolts.
            float y = (float) (midY - (slice[i] - baseline) * MM_PER_MV * MM);
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        canvas.drawPath(path, trace);

        canvas.restore();

        // Elapsed-seconds label in the row's bottom-left corner.
        Paint tick = new Paint(Paint.ANTI_ALIAS_FLAG);
        tick.setColor(Color.GRAY);
        tick.setTextSize(7f);
        // Rows start at whole multiples of 10 s, so rounding to whole seconds loses nothing.
        canvas.drawText(String.format(Locale.US, "%.0f s", startSec),
                left + 1f, bottom - 2, tick);
    }

    private static double median(double[] x) {
        double[] tmp = x.clone();
        Arrays.sort(tmp);
        // Returns the upper median for even lengths and 0 for an empty row.
        return tmp.length > 0 ? tmp[tmp.length / 2] : 0;
    }

    /** Trailing moving average, shifted back by half the window to stay centred. */
    private static double[] movingAverage(double[] data, int window) {
        double[] fwd = new double[data.length];
        double sum = 0;
        for (int i = 0; i < data.length; i++) {
            sum += data[i];
            if (i >= window) sum -= data[i - window];
            // The first window-1 outputs divide by the samples seen so far, so the start is not
            // pulled toward zero.
            fwd[i] = sum / Math.min(i + 1, window);
        }
        // For example, with window 10, out[i] = fwd[i + 5]. The last 5 outputs repeat the final
        // average.
        int advance = window / 2;
        double[] out = new double[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = fwd[Math.min(data.length - 1, i + advance)];
        }
        return out;
    }

    /** Mean heart rate from simple R-peak detection; 0 if it cannot be determined. */
    static int heartRate(double[] data, int sampleRate) {
        // With less than 2 s of data, no rate is reported.
        if (data.length < sampleRate * 2) return 0;
        // High-pass via subtracting a long moving average, then rectify.
        int lp = (int) (0.4 * sampleRate);
        double[] hp = new double[data.length];
        double sum = 0;
        for (int i = 0; i < data.length; i++) {
            sum += data[i];
            if (i >= lp) sum -= data[i - lp];
            hp[i] = data[i] - sum / Math.min(i + 1, lp);
        }
        double[] rect = new double[hp.length];
        for (int i = 0; i < hp.length; i++) rect[i] = Math.abs(hp[i]);
        double[] sorted = rect.clone();
        Arrays.sort(sorted);
        // The threshold is half the 99.5th percentile of the rectified signal, so a few outlier
        // spikes do not set it.
        double thr = sorted[(int) (sorted.length * 0.995)] * 0.5;
        // A flat signal gives a zero threshold and no rate.
        if (thr <= 0) return 0;

        // No two peaks within 250 ms, which caps detection at 240 bpm. last starts at -refractory
        // so the first peak can count.
        int refractory = (int) (0.25 * sampleRate);
        int last = -refractory;
        int peaks = 0, firstIdx = -1, lastIdx = -1;
        for (int i = 1; i < rect.length - 1; i++) {
            if (rect[i] > thr && rect[i] >= rect[i - 1] && rect[i] >= rect[i + 1]
                    && i - last > refractory) {
                if (firstIdx < 0) firstIdx = i;
                lastIdx = i;
                peaks++;
                last = i;
            }
        }
        if (peaks < 2) return 0;
        // Average gap between the first and last peak. For example, 6 peaks spanning 4000 samples
        // at 500 Hz gives 4000 / 5 / 500 = 1.6 s, so 38 bpm.
        double meanIntervalSec = (lastIdx - firstIdx) / (double) (peaks - 1) / sampleRate;
        int hr = (int) Math.round(60.0 / meanIntervalSec);
        // Results outside 30–250 bpm are reported as undetermined (0).
        return (hr < 30 || hr > 250) ? 0 : hr;
    }
}

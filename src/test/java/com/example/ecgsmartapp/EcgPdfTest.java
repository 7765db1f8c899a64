/*
 * Checks EcgPdf's heart-rate estimate and its paged PDF output against synthetic beat trains. It
 * runs under Robolectric so the PDF can be written into the application's cache directory.
 */
package com.example.ecgsmartapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EcgPdfTest {

    /** Narrow 1 mV beats every `interval` samples on a flat line. */
    private static double[] beats(int length, int interval) {
        double[] data = new double[length];
        // Peaks sit at interval/2 and then every interval samples. Each peak is a triangle 13
        // samples wide: for example, k = 3 gives 1 - 3/6 = 0.5. The bounds check drops samples
        // past either end.
        for (int i = interval / 2; i < length; i += interval) {
            for (int k = -6; k <= 6; k++) if (i + k >= 0 && i + k < length) data[i + k] = 1 - Math.abs(k) / 6.0;
        }
        return data;
    }

    @Test
    public void heartRateOfABeatTrain() {
        // At 600 samples per second, 6000 samples are 10 s. A beat every 600 samples is one per
        // second, or 60 bpm, and a beat every 300 samples gives 120 bpm.
        assertEquals(60, EcgPdf.heartRate(beats(6000, 600), 600));
        assertEquals(120, EcgPdf.heartRate(beats(6000, 300), 600));
    }

    @Test
    public void noHeartRateUnderTwoSecondsOrForAFlatLine() {
        // 1199 samples at 600 per second fall just short of two seconds.
        assertEquals(0, EcgPdf.heartRate(beats(1199, 300), 600));
        assertEquals(0, EcgPdf.heartRate(new double[6000], 600));
    }

    @Test
    public void longRecordingsTakeFiveRowsAPage() throws Exception {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "long.pdf");
        EcgPdf.make(beats(600 * 51, 600), 600, 50, true, "long.txt", "none", 0, out);
        // The raw file bytes are searched as text, so these markers must appear uncompressed in
        // the output.
        String pdf = new String(Files.readAllBytes(out.toPath()));
        assertTrue(pdf.contains("== page 2 ==\n"));
        assertTrue(!pdf.contains("== page 3 =="));
        assertTrue(pdf.contains("Mean HR: 60 bpm"));
        assertTrue(pdf.contains("page 2/2"));
        assertTrue(pdf.contains("50 s"));
    }
}

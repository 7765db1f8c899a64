/*
 * Checks the routes by which a recording reaches Pag2: the built-in example list, the system file
 * picker and a VIEW intent from another app. It also checks the one-time copy of the examples. The
 * first three routes end in openAndCheck, which builds Pag2 from the intent MainActivity started.
 * It then compares Pag2's samples, plotted trace and title with the file on disk.
 */
package com.example.ecgsmartapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OpenRecordingTest {

    private static File examples(Activity activity) {
        // The folder in app-specific external storage where the example recordings are copied.
        return new File(activity.getExternalFilesDir(null), "ECG_Files");
    }

    /** Pag2 started with the intent MainActivity sent, checked against the file it names. */
    private static Pag2 openAndCheck(MainActivity main, File file, String name) throws Exception {
        Intent sent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Pag2.class.getName(), sent.getComponent().getClassName());
        Pag2 pag2 = Robolectric.buildActivity(Pag2.class, sent).setup().get();

        List<String> lines = Files.readAllLines(file.toPath());
        // The expected samples drop the file's last 600 lines and subtract the mean of the rest;
        // for example, 1800 lines leave 1200 samples. A file under 600 lines makes subList throw
        // here.
        double[] kept = lines.subList(0, lines.size() - 600).stream().mapToDouble(Double::parseDouble).toArray();
        double mean = Arrays.stream(kept).average().getAsDouble();
        assertEquals(kept.length, pag2.vector.length);
        for (int t = 0; t < kept.length; t++) assertEquals(kept[t] - mean, pag2.vector[t], 1e-9);

        XYSeries trace = pag2.dataset.getSeriesAt(0);
        // The trace plots every second sample, so n samples give (n + 1) / 2 points. For example,
        // 1201 samples give 601 points at x = 0, 2, ..., 1200, taken from the filtered vector.
        assertEquals((kept.length + 1) / 2, trace.getItemCount());
        for (int i = 0; i < trace.getItemCount(); i++) {
            assertEquals(2 * i, trace.getX(i), 0);
            assertEquals(pag2.vector_low_high_pass_filtered[2 * i], trace.getY(i), 0);
        }
        assertTrue(pag2.mRenderer.getChartTitle().startsWith(name));
        assertTrue(pag2.mChart.isShown());
        return pag2;
    }

    @Test
    public void firstRunCopiesTheExamplesOnce() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 1; i <= 3; i++) assertTrue(new File(examples(main), "example" + i + ".txt").length() > 20000);
        new File(examples(main), "example2.txt").delete();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Building a second MainActivity does not restore the deleted file, so the examples are
        // copied only on the first run.
        assertFalse(new File(examples(main), "example2.txt").exists());
    }

    @Test
    public void openListOpensTheChosenRecordingInTheViewer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.buttonOpen.performClick();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Entry 0 is the picker item, so the example is looked up by name, not by position.
        assertEquals("Search on your device...", main.mFileList[0]);
        int index = Arrays.asList(main.mFileList).indexOf("example3.txt");
        shadowOf(list).clickOnItem(index);
        openAndCheck(main, new File(examples(main), "example3.txt"), "example3.txt");
    }

    @Test
    public void pickerResultOpensTheContentUriInTheViewer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.buttonOpen.performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // The chooser wraps a GET_CONTENT intent, which the test unwraps from EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        File file = new File(examples(main), "example1.txt");
        // The picker result carries a content URI from the app's FileProvider. Pag2 must receive
        // that URI unchanged, with external_file set to "1".
        Uri uri = FileProvider.getUriForFile(main, "com.example.ecgsmartapp.provider", file);
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        Pag2 pag2 = openAndCheck(main, file, "example1.txt");
        assertEquals(uri, pag2.uri_input_file);
        assertEquals("1", pag2.external_file);
    }

    @Test
    public void viewIntentFromAnotherAppOpensTheFile() throws Exception {
        File file = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "from_other_app.txt");
        Files.copy(new File("src/main/res/raw/example2.txt").toPath(), file.toPath());
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        openAndCheck(main, file, "from_other_app.txt");
    }

    @Test
    public void recordingShorterThanOneSecondOpensAnEmptyViewer() throws Exception {
        File file = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "short.txt");
        Files.write(file.toPath(), java.util.Collections.nCopies(300, "0.5"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        // Pag2 is built directly because openAndCheck fails on a file of fewer than 600 lines. All
        // 300 lines fall in the dropped part, which leaves an empty vector without closing the
        // activity.
        Pag2 pag2 = Robolectric.buildActivity(Pag2.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(0, pag2.vector.length);
        assertFalse(pag2.isFinishing());
    }
}

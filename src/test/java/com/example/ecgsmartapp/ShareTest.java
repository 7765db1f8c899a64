/*
 * Robolectric tests of Pag2's sharing buttons. Each test opens an example recording through
 * Viewer, clicks a button and inspects the intent Pag2 started. Every attached content URI is read
 * back through the content resolver, as the receiving app would read it. The setup turns on
 * activity checking and installs only a system chooser, so WhatsApp exists only in the test that
 * installs it.
 */
package com.example.ecgsmartapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /** What another app reads through a URI it was handed. */
    private static String read(Uri uri) throws Exception {
        // The content resolver routes a provider URI to the provider's openFile; joining lines
        // with "\n" drops a trailing newline, matching how the expected text is built from
        // readAllLines.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)))) {
            return in.lines().collect(Collectors.joining("\n"));
        }
    }

    /**
     * Registers an activity named pkg.Receiver that accepts the action in the default category.
     * For any action but the chooser it also accepts every MIME type, so send intents that carry a
     * type resolve to it.
     */
    private static void installApp(String pkg, String action) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(pkg, pkg + ".Receiver");
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (!action.equals(Intent.ACTION_CHOOSER)) filter.addDataType("*/*");
        pm.addIntentFilterForActivity(component, filter);
    }

    @Before
    public void onlyInstalledAppsTakeIntents() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        installApp("android", Intent.ACTION_CHOOSER);
    }

    @Test
    public void shareHandsTheRecordingOnThroughTheFileProvider() throws Exception {
        Pag2 pag2 = Viewer.open("example1.txt");
        pag2.button_share_file.performClick();
        Intent chooser = shadowOf(pag2).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent as EXTRA_INTENT; the read grant on that intent
        // lets the chosen app open the URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The path is the root name ecg_files followed by the file's name under that root.
        assertEquals("content://com.example.ecgsmartapp.provider/ecg_files/example1.txt", uri.toString());
        assertEquals(String.join("\n", Files.readAllLines(Paths.get("src/main/res/raw/example1.txt"))), read(uri));
    }

    @Test
    public void whatsAppGetsThePdfAndTheTextFile() throws Exception {
        installApp("com.whatsapp", Intent.ACTION_SEND_MULTIPLE);
        Pag2 pag2 = Viewer.open("example2.txt");
        pag2.button_whatsapp.performClick();
        Intent sent = shadowOf(pag2).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        ArrayList<Uri> uris = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // The PDF comes first, under the share root, then the recording, whose first line is
        // 2.200.
        assertEquals("content://com.example.ecgsmartapp.provider/share/example2.pdf", uris.get(0).toString());
        assertTrue(read(uris.get(1)).startsWith("2.200\n"));

        // Read as text, the PDF's lines are a page marker, a title with the file name, then a line
        // with the mean heart rate. That rate must equal EcgPdf.heartRate on the filtered trace
        // with 600 as the rate argument, 75 bpm here.
        List<String> pdf = List.of(read(uris.get(0)).split("\n"));
        assertEquals("== page 1 ==", pdf.get(0));
        assertEquals("ECG record  \u2013  example2.txt", pdf.get(1));
        int rate = EcgPdf.heartRate(pag2.vector_low_high_pass_filtered, 600);
        assertEquals(75, rate);
        assertTrue(pdf.get(2), pdf.get(2).contains("Mean HR: 75 bpm"));
    }

    @Test
    public void withoutWhatsAppAChooserIsOffered() throws Exception {
        Pag2 pag2 = Viewer.open("example3.txt");
        pag2.button_whatsapp.performClick();
        // Without a WhatsApp activity, the button shows a toast and falls back to a chooser over
        // the same multi-file send, now with no package set.
        assertEquals("WhatsApp not found", ShadowToast.getTextOfLatestToast());
        Intent chooser = shadowOf(pag2).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertNull(send.getPackage());
    }
}

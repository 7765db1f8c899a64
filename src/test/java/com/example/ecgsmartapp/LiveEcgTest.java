/*
 * Drives MainActivity end to end against a simulated EcgDevice. It covers the Bluetooth connect
 * flow, streamed sample frames, plotting with the heart rate, the live filter menu, recording to a
 * file and the suggested next file name. Each test first calls connect, which relies on the
 * permissions and the enabled adapter set up in phoneWithBluetoothOn. It then streams counts built
 * from the example recordings and uses waitFor to let background work reach the UI.
 */
package com.example.ecgsmartapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupMenu;
import android.widget.TextView;

import host.EcgDevice;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveEcgTest {
    private MainActivity main;
    private EcgDevice device;

    @Before
    public void phoneWithBluetoothOn() throws Exception {
        // Grants both Bluetooth permissions and enables the shadow adapter before MainActivity is
        // built and set up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        device = new EcgDevice("00:11:22:33:44:55");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times with a 10 ms sleep, about 10 s in all. Each round idles the main
        // looper so work posted to the UI thread runs. The final assert fails the test on timeout.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Bluetooth button, OK in the connection dialog, and the phone announcing the device found. */
    private void connect() throws Exception {
        // Clicks the dialog's positive button and idles the looper, then checks that discovery is
        // running. It then broadcasts ACTION_FOUND for a device named HC-05.
        main.btnOn.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("START DISCOVERY", ShadowToast.getTextOfLatestToast());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_NAME, "HC-05").putExtra(BluetoothDevice.EXTRA_DEVICE, device.device));
        // Waits for either outcome: Start enabled after a connection, or the Bluetooth button
        // enabled again after a failure.
        waitFor(() -> main.buttonStart.isEnabled() || main.btnOn.isEnabled());
    }

    /** An example recording as the device's counts: mV times gain 1100 over the 5 V, 10-bit range. */
    private static int[] counts(String example, int length) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("src/main/res/raw/" + example));
        int[] counts = new int[length];
        for (int i = 0; i < length; i++) {
            // Converts mV to counts as mV * 1.1 * 1023 / 5; for example, 1 mV gives 225.06,
            // rounded to 225. The modulo repeats the file when length exceeds its line count.
            counts[i] = (int) Math.round(Double.parseDouble(lines.get(i % lines.size())) * 1.1 * 1023 / 5);
        }
        return counts;
    }

    private int plotted() {
        // Returns 0 before any series exists; otherwise returns the point count of the trace at
        // index 0.
        return main.dataset.getSeriesCount() == 0 ? 0 : main.dataset.getSeriesAt(0).getItemCount();
    }

    @Test
    public void connectsToTheDeviceAndEnablesStart() throws Exception {
        connect();
        assertEquals("CONNECTED", ShadowToast.getTextOfLatestToast());
        assertTrue(main.buttonStart.isEnabled());
        assertFalse(main.btnOn.isEnabled());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void failedConnectSaysSoAndReenablesTheButton() throws Exception {
        device.refuseConnect();
        connect();
        assertEquals("Could not connect to the ECG device. Turn it on and try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(main.btnOn.isEnabled());
        assertFalse(main.buttonStart.isEnabled());
    }

    @Test
    public void framesCarryEightSamplesEach() throws Exception {
        connect();
        // These 24 values form three frames of eight and include the range ends 0 and 1023. They
        // must arrive in buffer_bt unchanged and in order.
        int[] samples = {0, 1023, 512, 1, 1022, 255, 256, 768, 3, 4, 5, 6, 7, 8, 9, 1000, 10, 20, 30, 40, 50, 60, 70, 80};
        device.stream(samples);
        waitFor(() -> main.ind_bt == 24);
        assertArrayEquals(samples, Arrays.copyOf(main.buffer_bt, 24));
    }

    @Test
    public void streamedBeatsArePlottedWithTheirHeartRate() throws Exception {
        connect();
        device.stream(counts("example1.txt", 1808));
        waitFor(() -> plotted() == 900);
        assertTrue(main.mChart.isShown());
        assertEquals("60", ((TextView) main.findViewById(R.id.hr_value_text)).getText().toString());

        main.buttonSet.performClick();
        // Returns result code 101 with lead 2 for the activity that buttonSet started. After that,
        // the rate field shows a notice instead of a number.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 101, new Intent().putExtra("lead", 2));
        device.stream(counts("example1.txt", 1800));
        TextView rate = main.findViewById(R.id.hr_value_text);
        waitFor(() -> rate.getText().toString().equals("only for Lead I"));
    }

    @Test
    public void filterMenuChangesTheLiveFilterAndTitle() throws Exception {
        connect();
        main.button_filter.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's item listener directly with filter6, as a tap on that menu item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.filter6));
        assertEquals(1100, main.high_pass_filter_id);
        device.stream(counts("example2.txt", 1808));
        waitFor(() -> plotted() == 900);
        // Only the high-pass part came from the menu. The 40 Hz low-pass, the (LI) tag and the 50
        // Hz notch are settings the activity already had.
        assertEquals(" HighPass = 1 Hz   LowPass = 40 Hz  (LI) ; 50 Hz notch", main.mRenderer.getChartTitle());
    }

    @Test
    public void recordingWritesTheSamplesInMvAndProposesTheNextName() throws Exception {
        connect();
        main.edit_name.setText("rec");
        main.buttonStart.performClick();
        int[] counts = counts("example3.txt", 1808);
        device.stream(counts);
        waitFor(() -> plotted() == 900);
        main.buttonStart.performClick();

        List<String> lines = Files.readAllLines(new File(main.getExternalFilesDir(null), "ECG_Files/rec.txt").toPath());
        // Only 1800 of the 1808 streamed samples are written.
        assertEquals(1800, lines.size());
        // Each saved line must exactly equal the inverse of counts: count * 5 / 1023 * 1000 /
        // 1100. For example, 225 is stored as about 0.99973 mV.
        for (int i = 0; i < 1800; i++) assertEquals(counts[i] * 5.0 / 1023.0 * 1000.0 / 1100, Double.parseDouble(lines.get(i)), 0);
        assertEquals("rec_1", main.edit_name.getText().toString());
        // After stop, Start stays disabled until Restart is pressed.
        assertFalse(main.buttonStart.isEnabled());
        main.buttonRestart.performClick();
        assertTrue(main.buttonStart.isEnabled());
    }

    @Test
    public void stopProposesTheNextNameByItsSuffixRules() {
        String[][] cases = {{"ab", "ab_1"}, {"rec_930", "rec_930_2"}, {"rec_930_2", "rec_930_3"}, {"rec_12", "rec_12_4"},
            {"x", "x_5"}, {"y", "y_6"}, {"z", "z_7"}, {"w", "w_8"}, {"rec_930_8", "rec_930_9"},
            {"rec_930_9", "rec_930_10"}, {"rec_930_10", "rec_930_11"}, {"rec_99", "rec_12"}};
        for (String[] c : cases) {
            // All cases run in table order on one activity. Restart re-enables Start, and the two
            // Start clicks begin and then stop a recording.
            main.buttonRestart.performClick();
            main.edit_name.setText(c[0]);
            main.buttonStart.performClick();
            main.buttonStart.performClick();
            assertEquals(c[1], main.edit_name.getText().toString());
        }
    }
}

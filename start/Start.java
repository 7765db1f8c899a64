/*
 * Runs MainActivity under Robolectric as a program. main executes the launch test through
 * JUnitCore, and launch prepares permissions and Bluetooth before building the activity. print
 * then walks the view tree depth first from the content root.
 */
import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.ecgsmartapp.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The start: Robolectric is the host. It launches MainActivity with the permissions granted and
 * Bluetooth on, and prints what the screen shows: each visible view's id name and text.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * The exit code is 0 when the launch test passes and 1 otherwise.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== " + activity.getTitle() + " ==");
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // isShown is false for a view under a hidden parent, and returning here also skips that
        // view's whole subtree.
        if (!view.isShown()) return;
        // Only ids from the app's own package are printed; framework ids such as
        // android.R.id.content are skipped, though their children are still visited.
        if (view.getId() != View.NO_ID && view.getResources().getResourcePackageName(view.getId()).equals("com.example.ecgsmartapp")) {
            String name = view.getResources().getResourceEntryName(view.getId());
            System.out.println(name + (view instanceof TextView ? ": " + ((TextView) view).getText() : "")
                    + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}

/*
 * Checks the main screen's state right after MainActivity is set up: which buttons are enabled and
 * the form of the default file name.
 */
package com.example.ecgsmartapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void mainScreenStartsWithRecordingDisabledAndDatedName() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.btnOn.isEnabled());
        assertTrue(main.buttonOpen.isEnabled());
        assertTrue(main.buttonSet.isEnabled());
        assertFalse(((ToggleButton) main.findViewById(R.id.Button_start)).isEnabled());
        assertFalse(main.buttonRestart.isEnabled());
        String name = ((EditText) main.findViewById(R.id.edit_file_name)).getText().toString();
        // The name must be ECG_, three lowercase letters, one or two digits, an underscore and two
        // to four digits. The name itself is passed as the failure message.
        assertTrue(name, name.matches("ECG_[a-z]{3}\\d{1,2}_\\d{2,4}"));
    }
}

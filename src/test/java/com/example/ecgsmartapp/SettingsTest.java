/*
 * Robolectric tests of the settings screen Pag1 and its About screen. Pag1 is reached in one of
 * two ways: from MainActivity's set button, whose started intent is replayed into a new Pag1, or
 * built directly with the four extras it reads. Popup menu choices go through pick, and saving
 * writes Settings.txt in the app's files folder and finishes with result code 101. The first test
 * hands that result back to MainActivity, then starts a second MainActivity to show that the
 * values are reloaded from the file.
 */
package com.example.ecgsmartapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Runs the click listener of the most recently shown popup on the item with this id, so it
     * must follow the button click that opened that popup; called later, it would act on whichever
     * popup was shown last.
     */
    private static void pick(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    private static File settingsFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "Settings.txt");
    }

    /**
     * Builds Pag1 directly with lead 1, notch 50 and no filtered saving, so only the gain varies,
     * without going through MainActivity.
     */
    private static Pag1 settingsScreen(int gain) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Pag1.class)
                .putExtra("lead", 1).putExtra("gain_coeff", gain).putExtra("notch50or60", 50).putExtra("saveDataFiltered", 0);
        return Robolectric.buildActivity(Pag1.class, intent).setup().get();
    }

    @Test
    public void savedSettingsReachMainScreenFileAndNextStart() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.buttonSet.performClick();
        Intent sent = shadowOf(main).getNextStartedActivityForResult().intent;
        Pag1 pag1 = Robolectric.buildActivity(Pag1.class, sent).setup().get();
        assertEquals("1100", pag1.edit_gain_coeff.getText().toString());

        pag1.button_lead.performClick();
        pick(R.id.LII);
        pag1.button_notch50or60.performClick();
        pick(R.id.no_notch);
        pag1.button_saveDataFiltered.performClick();
        pick(R.id.savefilteredYes);
        assertTrue(pag1.text_lead.getText().toString().startsWith("LEAD II"));
        assertEquals("  No Filter", pag1.text_notch50or60.getText().toString());
        pag1.edit_gain_coeff.setText("900");
        pag1.button_save.performClick();

        // The file stores lead, notch, filtered flag and gain, separated by spaces, in the order
        // the next asserts read them back; the notch of 0 is written as "00".
        assertEquals("2 00 1 900", new String(Files.readAllBytes(settingsFile().toPath())));
        assertEquals("Settings saved!", ShadowToast.getTextOfLatestToast());
        assertTrue(pag1.isFinishing());
        assertEquals(101, shadowOf(pag1).getResultCode());
        // receiveResult delivers Pag1's result to MainActivity as if the request it started had
        // returned, so the lead, notch, filter and gain fields update without a restart.
        shadowOf(main).receiveResult(sent, 101, shadowOf(pag1).getResultIntent());
        assertEquals(2, main.lead);
        assertEquals("LII", main.text_lead);
        assertEquals(0, main.notch50or60);
        assertEquals(" ; no notch", main.text_notch50or60);
        assertEquals(1, main.saveDataFiltered);
        assertEquals(900, main.gain_coeff);

        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(2, next.lead);
        assertEquals(0, next.notch50or60);
        assertEquals(1, next.saveDataFiltered);
        assertEquals(900, next.gain_coeff);
    }

    @Test
    public void gainMustBeAWholeNumberAndBackReturnsWithoutValues() {
        Pag1 pag1 = settingsScreen(1100);
        pag1.edit_gain_coeff.setText("");
        pag1.button_save.performClick();
        assertEquals(" Please insert a GAIN value (an integer > 0) ", ShadowToast.getTextOfLatestToast());
        pag1.edit_gain_coeff.setText("1.5");
        pag1.button_save.performClick();
        assertEquals(" GAIN must be an integer > 0 ", ShadowToast.getTextOfLatestToast());
        // Neither rejected value finishes the screen or creates the settings file.
        assertFalse(pag1.isFinishing());
        assertFalse(settingsFile().exists());

        // Back also finishes with code 101, but its result carries no extras, so MainActivity gets
        // no new values.
        pag1.onBackPressed();
        assertTrue(pag1.isFinishing());
        assertEquals(101, shadowOf(pag1).getResultCode());
        assertNull(shadowOf(pag1).getResultIntent().getExtras());
    }

    @Test
    public void aboutShowsTheVersionAndOpensLinksOrSaysNoAppCan() {
        Pag1 pag1 = settingsScreen(1100);
        pag1.findViewById(R.id.Button_about).performClick();
        Intent sent = shadowOf(pag1).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, sent).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        about.findViewById(R.id.about_site).performClick();
        Intent link = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("https://www.vendor-site.example"), link.getData());
        about.findViewById(R.id.about_mail).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("EasyECG Version 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // From here on, Robolectric throws ActivityNotFoundException when no activity matches a
        // started intent. The earlier site and mail clicks ran with this check off; the privacy
        // link now finds no match and shows the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        about.findViewById(R.id.about_privacy).performClick();
        assertEquals("No app found to open this link", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Lets the user edit four recording settings (lead, mains filter frequency, whether saved data is
 * filtered, and gain), which arrive as intent extras, and hands them back to the calling activity
 * with result code 101. Popup menus change the lead, notch and filtering fields at once, but gain
 * is read from its text field only when Save is pressed. Saving first checks the gain and puts all
 * four values in intent1. It then writes them as one space-separated line to Settings.txt in
 * internal storage and closes the screen. A failed write is reported but does not stop the result
 * being returned.
 */
package com.example.ecgsmartapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class Pag1 extends Activity {
    /**
     * Lead number 1 to 3; any popup item other than LII or LIII sets 1.
     */
    public int lead;
    public int gain_coeff;
    /**
     * 0 means no filter, otherwise 50 or 60 Hz.
     */
    public int notch50or60;
    /**
     * 1 for filtered, 0 for unfiltered; an unknown popup choice falls back to 1.
     */
    public int saveDataFiltered;

    /**
     * Gets extras only in the Save handler, which always finishes the screen afterwards.
     */
    public Intent intent1 =  new Intent();

    public Button button_lead;
    public TextView text_lead;

    public Button button_notch50or60;
    public TextView text_notch50or60;

    public Button button_saveDataFiltered;
    public TextView text_saveDataFiltered;


    public TextView edit_files_folder;
    public TextView text_files_folder;
    /**
     * Relative path shown when the app-specific external directory cannot be resolved.
     */
    public String files_folder = "Android/data/com.example.ecgsmartapp/files/ECG_Files";
    /**
     * Set from getExternalFilesDir(null) plus "/ECG_Files"; stays empty if that lookup throws.
     */
    public String files_folder_real = "";


    public EditText edit_gain_coeff;
    public TextView text_gain_coeff;

    public Button button_save;

    /**
     * Kept as fields so the IOException handler can still close the stream when the writer was
     * never closed.
     */
    private FileOutputStream fOut_settings;
    private OutputStreamWriter outputStreamWriter_settings;
    public File File_settings;

    public int already_pressed = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.pag1);
        EdgeToEdge.apply(this);

        // getInt yields 0 for any key the caller did not supply, which the label code below treats
        // as no filter or unfiltered.
        Bundle extras = getIntent().getExtras();
        lead = extras.getInt("lead");
        gain_coeff = extras.getInt("gain_coeff");
        notch50or60 = extras.getInt("notch50or60");
        saveDataFiltered = extras.getInt("saveDataFiltered");


        button_lead = findViewById(R.id.Button_lead);
        text_lead= findViewById(R.id.text_view_lead);

        button_notch50or60 = findViewById(R.id.Button_notch50or60);
        text_notch50or60 = findViewById(R.id.text_view_notch50or60);

        button_saveDataFiltered = findViewById(R.id.Button_saveDataFiltered);
        text_saveDataFiltered = findViewById(R.id.text_view_saveDataFiltered);

        edit_files_folder = findViewById(R.id.edit_files_folder);
        text_files_folder = findViewById(R.id.text_view_files_folder);

        edit_gain_coeff= findViewById(R.id.edit_gain_coeff);
        text_gain_coeff = findViewById(R.id.text_view_gain_coeff);

        button_save= findViewById(R.id.Button_save);

        findViewById(R.id.Button_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Pag1.this, AboutActivity.class));
            }
        });


        //RequestPermission Read/Write Memory
        String[] permissions = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // Asks for both storage permissions with request code 1, but only when write access is not
        // already granted.
        if (!(ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }


        // A lead value outside 1 to 3 leaves the label at its layout default.
        if (lead == 1) {
            text_lead.setText("LEAD I (LI) : Green on Left Arm - Red on Right Arm - Yellow on Right Leg");
        } else if (lead == 2) {
            text_lead.setText("LEAD II (LII) : Green on Left Leg - Red on Right Arm - Yellow on Right Leg");
        } else if (lead == 3) {
            text_lead.setText("LEAD III (LIII) : Green on Left Leg - Red on Left Arm - Yellow on Right Leg");
        }

        // Any nonzero value is shown as that frequency, e.g. 50 shows "   50  Hz".
        if (notch50or60 == 0) {
            text_notch50or60.setText("  No Filter");
        } else {
            text_notch50or60.setText("   "+String.valueOf(notch50or60) + "  Hz");
        }

        // Any value other than 1 is shown as unfiltered.
        if (saveDataFiltered == 1){
            text_saveDataFiltered.setText("  Filtered");
        }else {
            text_saveDataFiltered.setText( "  UnFiltered");
        }

        edit_files_folder.setText(files_folder);
        // If getExternalFilesDir returns null the call throws, the exception is swallowed, and the
        // relative default set just above stays visible.
        try {
            files_folder_real = getExternalFilesDir(null).getAbsolutePath() + "/ECG_Files";
            edit_files_folder.setText(files_folder_real);
        }catch (Exception e){}

        // Gain is shown as text here and parsed back only on Save, so edits to the field have no
        // effect until then.
        edit_gain_coeff.setText(String.valueOf(gain_coeff));


        button_lead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking an item updates both the field and its label at once, without writing
                // anything to storage.
                PopupMenu popup = new PopupMenu(Pag1.this,button_lead);
                popup.getMenuInflater().inflate(R.menu.menu_leads, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.LI) {
                            lead = 1;
                            text_lead.setText("LEAD I (LI) : Green on Left Arm - Red on Right Arm - Yellow on Right Leg");
                        } else if (item.getItemId() == R.id.LII){
                            lead = 2;
                            text_lead.setText("LEAD II (LII) : Green on Left Leg - Red on Right Arm - Yellow on Right Leg");
                        } else if (item.getItemId() == R.id.LIII){
                            lead = 3;
                            text_lead.setText("LEAD III (LIII) : Green on Left Leg - Red on Left Arm - Yellow on Right Leg");
                        } else {
                            lead = 1;
                            text_lead.setText("LEAD I (LI) : Green on Left Arm - Red on Right Arm - Yellow on Right Leg");
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });

        button_notch50or60.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the lead menu; an unknown item falls back to 50 Hz.
                PopupMenu popup = new PopupMenu(Pag1.this,button_notch50or60);
                popup.getMenuInflater().inflate(R.menu.menu_notch, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.notch50) {
                            notch50or60 = 50;
                            text_notch50or60.setText("   "+String.valueOf(notch50or60) + "  Hz");
                        } else if (item.getItemId() == R.id.notch60){
                            notch50or60 = 60;
                            text_notch50or60.setText("   "+String.valueOf(notch50or60) + "  Hz");
                        } else if (item.getItemId() == R.id.no_notch){
                            notch50or60 = 0;
                            text_notch50or60.setText("  No Filter");
                        } else {
                            notch50or60 = 50;
                            text_notch50or60.setText("   "+String.valueOf(notch50or60) + "  Hz");
                        }
                        return true;
                    }
                });
                popup.show();
            }

        });



        button_saveDataFiltered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern again; an unknown item falls back to filtered.
                PopupMenu popup = new PopupMenu(Pag1.this,button_saveDataFiltered);
                popup.getMenuInflater().inflate(R.menu.menu_savedatafiltered, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.savefilteredYes) {
                            saveDataFiltered = 1;
                            text_saveDataFiltered.setText("  Filtered");
                        } else if (item.getItemId() == R.id.savefilteredNo){
                            saveDataFiltered = 0;
                            text_saveDataFiltered.setText("  UnFiltered");
                        } else {
                            saveDataFiltered = 1;
                            text_saveDataFiltered.setText("  Filtered");
                        }
                        return true;
                    }
                });
                popup.show();
            }

        });


        button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With an empty field the screen stays open. A non-integer keeps the previous
                // gain_coeff and also stays open, as does a gain below 1.
                if (edit_gain_coeff.getText().toString().length() > 0) {
                    // Zero and negative numbers are turned into a NumberFormatException so both
                    // invalid cases share the one toast-and-return path.
                    try { gain_coeff = Integer.parseInt(edit_gain_coeff.getText().toString()); if (gain_coeff <= 0) throw new NumberFormatException(); }
                    catch (NumberFormatException e) {
                        Toast.makeText(getApplication(), " GAIN must be an integer > 0 " , Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Extras are filled only after the gain passes the check, so the caller never
                    // gets a gain below 1 from Save.
                    intent1.putExtra("lead",lead);
                    intent1.putExtra("gain_coeff",gain_coeff);
                    intent1.putExtra("notch50or60",notch50or60);
                    intent1.putExtra("saveDataFiltered",saveDataFiltered);

                    String newNotch;
                    // Writing 0 as "00" keeps the notch field two characters wide, like 50 and 60.
                    if (notch50or60 == 0) {  newNotch = "00"; }
                    else {    newNotch = String.valueOf(notch50or60);  }

                    try {
                        // Example: lead 2, no notch, filtered, gain 500 gives the line "2 00 1
                        // 500".
                        String stringSettings = String.valueOf(lead) + " " + newNotch + " " + String.valueOf(saveDataFiltered) + " " + String.valueOf(gain_coeff);
                        // getFilesDir is app-private internal storage, separate from the external
                        // folder shown on screen.
                        final File dir = getFilesDir();
                        dir.mkdirs();
                        File_settings = new File(dir, "Settings.txt");
                        // createNewFile does nothing if the file exists; the FileOutputStream
                        // below truncates it, so each save replaces the previous line.
                        File_settings.createNewFile();
                        fOut_settings = new FileOutputStream(File_settings);
                        outputStreamWriter_settings = new OutputStreamWriter(fOut_settings);
                        outputStreamWriter_settings.write(stringSettings);
                        // Closing the writer flushes the text and closes the underlying stream
                        // too.
                        outputStreamWriter_settings.close();
                        Toast.makeText(getApplication(), "Settings saved!" , Toast.LENGTH_LONG).show();
                    }
                    catch (IOException e) {
                        Toast.makeText(getApplication(), "Impossible to save the settings!" , Toast.LENGTH_LONG).show();
                        // Closes the stream if the failure came after it was opened; an error on
                        // that close is ignored.
                        try { if (fOut_settings != null) fOut_settings.close(); } catch (IOException e2) { }
                    }

                    // Reached whether or not the file write succeeded, so the caller still gets
                    // the new values held in memory.
                    setResult(101,intent1);
                    finish();
                }
                else {

                    // No extras are set and no file is written on this path.
                    Toast.makeText(getApplication(), " Please insert a GAIN value (an integer > 0) " , Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Sends the same result code as Save, but intent1 has no extras here, so the caller can
        // tell the two exits apart only by those missing extras.
        setResult(101,intent1);
        finish();
    }

}

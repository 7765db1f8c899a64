/*
 * Connects to a Bluetooth serial ECG board, unpacks its 10-bit samples, filters them, records them
 * to a text file, estimates heart rate and redraws a three-second chart. A reader thread passes
 * raw bytes to mHandler on the main thread. mHandler decodes packets into buffer_bt and, every
 * 1800 samples, copies them to copy_buffer_bt and raises ready_bt. The endless commRunnable thread
 * polls ready_bt and filters each sample through notch, low-pass and high-pass stages. While
 * recording it appends to myOutWriter under fileLock; it also detects beats and posts the chart
 * and HR to the UI. Settings travel to and from Pag1 (request 101), and files open in Pag2
 * (request 102).
 */
package com.example.ecgsmartapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * The buttons form a small state machine. Start is enabled only after a socket connects or Restart
 * is pressed. Unchecking Start disables it again. Open, Restart, Set and the name field are locked
 * while a recording runs, and btnOn is disabled during a connection attempt until it fails.
 */
public class MainActivity extends Activity {

    /**
     * The default adapter may be null on a device without Bluetooth, which is why btnOn tests it
     * before any other call.
     */
    BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();    
	/**
	 * Two instances of the same receiver class let each registration be removed on its own:
	 * myDiscoverer listens for found devices and checkIsConnected for ACL connections.
	 */
	BroadcastReceiver myDiscoverer = new myOwnBroadcastReceiver();
    BroadcastReceiver checkIsConnected = new myOwnBroadcastReceiver();
    /**
     * These flags mirror the registration state. registerBtReceivers never registers a receiver
     * twice, and onDestroy unregisters only what is live. The found-device handler clears
     * discovererRegistered when it unregisters, so a later btnOn press can register it again.
     */
    private boolean discovererRegistered = false;
    private boolean connectedRegistered = false;
	
	private TextView hr_value_TextView;
	private TextView hr_bpm_TextView;
	public ToggleButton buttonStart;
	public Button buttonRestart;
	public Button buttonOpen;
	public Button buttonSet;
	public EditText edit_name;
	private LinearLayout layout_2;
	public Button button_filter;
	public Button btnOn;
	
	/**
	 * The writer is open only between Start being checked and unchecked. The processing thread
	 * appends to it while the UI thread closes it, and both sides null-check and close it only
	 * while holding fileLock. A close therefore cannot interleave with an append.
	 */
	private FileOutputStream fOut;
	private OutputStreamWriter myOutWriter;
	private final Object fileLock = new Object();
	private File myFile; 
	public String name_temp;	
	/**
	 * Counts recordings started in this session. Start increments it, and it becomes the numeric
	 * suffix proposed for the next file name.
	 */
	public int index_name_file;
	public String string_name_file_temp;

	/**
	 * Last accepted heart rate in beats per minute. The processing thread writes it and the UI
	 * runnable reads it; it keeps its old value when no beat yields a rate from 30 to 250.
	 */
	private int HR = 0;
	/**
	 * flag_start makes the processing thread write samples. flag_stop freezes chart updates after
	 * a recording ends, until Restart clears both.
	 */
	public int flag_start = 0;
	public int flag_stop = 0;
	/**
	 * Samples per second assumed throughout: the 3*Fs block length, the HR formula, the detector
	 * windows and the chart label positions all derive from it.
	 */
	public int Fs = 600; 
	/**
	 * Decimation step for the chart. Only every second sample of a block is plotted, giving 900
	 * points per 1800-sample block.
	 */
	public int delta_plot = 2; 			
	private static final int REQ_PERMISSIONS = 50;
	    
	/**
	 * Sliding window over the last 13 received bytes, newest at index 0. A packet is recognised
	 * when marker bytes sit at indices 0, 6 and 12.
	 */
	public byte[] buffer7 = new byte[13];   
	/**
	 * The eight samples decoded from the current packet, each in 0 to 1023 because each is built
	 * from 10 bits.
	 */
	public int[] buffer_value_read = new int[8];
	public byte[] buffer3 = new byte[3];
	public int value_read = 0;
	public int check_byte = 0;
	
	/**
	 * Lead number 1 to 3, from Settings.txt or Pag1. It only changes the title label and whether
	 * HR is displayed.
	 */
	public int lead = 1;
    /**
     * Divisor applied when converting counts to the saved values in commRunnable. It comes from
     * Settings.txt or Pag1.
     */
    public int gain_coeff = 1100;
    public double hw_low_pass_band = 40;
    public double hw_high_pass_band = 0.5;
    /**
     * Mains notch selection: 50, 60, or 0 for none. Settings.txt, Pag1 and the filter menu all set
     * it.
     */
    public int notch50or60 = 50;
    /**
     * 0 saves the raw decoded count; any other value saves the sample after all enabled filters.
     */
    public int saveDataFiltered = 0;
	public Uri uri_input_file;
	private static final int DIALOG_LOAD_FILE = 1000;
	private static final String FTYPE = ".txt";
	/**
	 * Subfolder of the app's external files directory. It holds recordings, the copied examples
	 * and the files listed by Open.
	 */
	public String files_folder = "ECG_Files";
	private String mChosenFile;
    public String[] mFileList;
	public String input_file_complete_Path;
	public String chosen_file;
	/**
	 * Passed to Pag2 as a string: "1" when the data comes through an outside URI, "0" for a file
	 * inside files_folder.
	 */
	public String external_file;
	/**
	 * The connected socket, kept so onDestroy can close it; closing it makes the reader thread's
	 * read throw and end.
	 */
	public BluetoothSocket scSocket;
	/**
	 * Chart sizes chosen from densityDpi in onCreate. They must be set before commRunnable starts,
	 * because the thread reads them once when it builds the renderer.
	 */
	public int pixel_density;	
	public int size_LabelsTextSize;
	public int size_LineWidth; 
	public int size_AxisTitleTextSize; 
	public int size_ChartTitleTextSize;
	public double screenInches;
		
	public AlertDialog.Builder alertDialogBuilder;
	
	/**
	 * Chart model shared by both threads. The processing thread refills xSeries, and the UI
	 * runnable attaches it to dataset and then creates or repaints mChart.
	 */
	public XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
	public XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
	public XYSeries xSeries = new XYSeries("X Series"); 
	public GraphicalView mChart;	
	/**
	 * 0 until the chart view is created after the first completed block, then 1, so later blocks
	 * only repaint.
	 */
	public int control_a = 0;
	public int control_location = 1;
	
	public int control_read_0;
	public int control_read_1;
	public int control_read_2;

	/**
	 * Field initialisers run in textual order and may not refer forward, so Fs must stay declared
	 * above these arrays; each gets 3*600 = 1800 entries. mHandler fills buffer_bt, and
	 * copy_buffer_bt is the finished block the processing thread reads.
	 */
	public int buffer_bt[] = new int [Fs*3];
	public int copy_buffer_bt[] = new int [Fs*3];
	/**
	 * Next write position in buffer_bt. It advances by 8 per packet, and 1800 is a multiple of 8
	 * (225 packets), so it reaches exactly 1800 and never writes past the end.
	 */
	public int ind_bt = 0;
	/**
	 * Hand-off flag. mHandler sets it to 1 after copying a full block, and commRunnable polls it
	 * and sets it back to 0 once the block is processed. volatile makes each change visible to the
	 * other thread.
	 */
	public volatile int ready_bt = 0;
	/**
	 * low_pass_filter_id holds the cutoff in Hz (25, 35, 40, 100 or 150), or 0 to bypass.
	 * high_pass_filter_id uses codes 1010 to 1100 for cutoffs 0.1 to 1 Hz, or 0 to bypass. The
	 * filter menu sets both.
	 */
	public int low_pass_filter_id = 40;
	public int high_pass_filter_id = 0;
	
	/**
	 * Pieces of the chart title. They are joined again on every repaint, so a menu choice shows up
	 * at the next completed block.
	 */
	public String plot_title_1 = " ";
	public String plot_title_2 = "  LowPass = 40 Hz";
	public String text_lead = "LI";
	public String text_notch50or60 = " ; 50 Hz notch";
	public String plot_title_NoFilter = " ";
	
    /**
     * Message codes for mHandler; MESSAGE_READ is the only case its switch handles.
     */
    public static final int MESSAGE_WRITE = 1;
    public static final int MESSAGE_READ = 2;
 	
    /*
     * Handler that works with the SendReceiveBytes class to get the data
     * received
     */
    
	private final Handler mHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{	
			// Runs on the main looper, so buffer_bt, ind_bt, buffer7 and check_byte are only
			// touched on the main thread. arg1 carries the byte count of one read, and obj carries
			// that read's freshly allocated array.
			switch (msg.what)
			{
			case MESSAGE_READ:
			    byte[] readBuf = (byte[]) msg.obj;			    
				  
			    //Each byte received from bt is inserted in a vector of 13 elements
				for(int i = 0; i < msg.arg1; i++)
				{
					// Shifting one place per byte keeps index 12 as the oldest and index 0 as the
					// newest of the last 13 bytes.
					buffer7[12] = buffer7[11];
					buffer7[11] = buffer7[10];
					buffer7[10] = buffer7[9];
					buffer7[9] = buffer7[8];
					buffer7[8] = buffer7[7];
					buffer7[7] = buffer7[6];
					buffer7[6] = buffer7[5];
					buffer7[5] = buffer7[4];
					buffer7[4] = buffer7[3];
					buffer7[3] = buffer7[2];
					buffer7[2] = buffer7[1];
					buffer7[1] = buffer7[0];
					buffer7[0] = readBuf[i];
					
					/*    A packet is recognised when the bytes at positions 0, 6 and 12 are all equal to 255.
						 The 10 bytes in between carry 8 values of 10 bits each,
						 which are appended to buffer_bt	*/
					
					control_read_0 = buffer7[12] & 0xff;
					control_read_1 = buffer7[6] & 0xff;
					control_read_2 = buffer7[0] & 0xff; 
					
					// The markers repeat every 6 bytes, so this test matches at every marker.
					// Three consecutive markers enclose two halves of 5 data bytes each.
					if(control_read_1==0xff && control_read_2==0xff && control_read_0==0xff)
					{
						// check_byte alternates 0 and 1, so only every other match is decoded. The
						// match after a decoded one would reuse that packet's second half as a
						// first half, so it is skipped. Which alternation is used is fixed by the
						// first match seen while check_byte is 0.
						switch(check_byte)
						{
						case 0:
							// Each half of 5 bytes packs four 10-bit values, 40 bits, the oldest
							// byte holding the top bits. Example: buffer7[11] = 0x80 and
							// buffer7[10] = 0x40 give (0x40 >>> 6) = 1 plus (0x80 << 2) = 512, so
							// the value is 513. The masks strip the sign extension Java applies
							// when a byte becomes an int.
							buffer_value_read[0] = ((buffer7[10] & 0xC0)>>>6) + ((buffer7[11]&0xFF)<<2);
							buffer_value_read[1] = ((buffer7[9] & 0xF0)>>>4) + ((buffer7[10]&0x3F)<<4);
							buffer_value_read[2] = ((buffer7[8] & 0xFC)>>>2) + ((buffer7[9]&0xF)<<6);
							// The fourth value takes the low 2 bits of buffer7[8] as its top bits
							// and all 8 bits of buffer7[7] as its low bits.
							buffer_value_read[3] = (buffer7[7]&0xFF) + ((buffer7[8]&0x03)<<8);
							// Second half of the packet: the same layout shifted by 6 bytes,
							// between the markers at indices 6 and 0.
							buffer_value_read[4] = ((buffer7[4] & 0xC0)>>>6) + ((buffer7[5]&0xFF)<<2);
							buffer_value_read[5] = ((buffer7[3] & 0xF0)>>>4) + ((buffer7[4]&0x3F)<<4);
							buffer_value_read[6] = ((buffer7[2] & 0xFC)>>>2) + ((buffer7[3]&0xF)<<6);
							buffer_value_read[7] = (buffer7[1]&0xFF) + ((buffer7[2]&0x03)<<8);
							
							// The hand-off happens before the new packet is stored. When 1800
							// samples are waiting, they are copied out whole and ready_bt is
							// raised, then writing restarts at 0. With 8 samples per packet this
							// runs once every 225 packets, i.e. every 3 s at 600 samples per
							// second.
							if(ind_bt >= (3*Fs))
							{
								ind_bt = 0;
								for(int k=0; k<3*Fs; k++)
								{
									copy_buffer_bt[k] = buffer_bt[k];
								}
								ready_bt = 1;
							}
							
							buffer_bt[ind_bt] = buffer_value_read[0];
							buffer_bt[ind_bt+1] = buffer_value_read[1];
							buffer_bt[ind_bt+2] = buffer_value_read[2];
							buffer_bt[ind_bt+3] = buffer_value_read[3];
							buffer_bt[ind_bt+4] = buffer_value_read[4];
							buffer_bt[ind_bt+5] = buffer_value_read[5];
							buffer_bt[ind_bt+6] = buffer_value_read[6];
							buffer_bt[ind_bt+7] = buffer_value_read[7];

							ind_bt = ind_bt+8;
							check_byte=1; //the next match of the markers is only half a packet later: skip it
							break;
							
						case 1:
							check_byte = 0;	//the next match of the markers starts a new packet
							break;
						} // end of switch
					} // end of if 					
				} // end of for

			  break;			
			} //end of switch  	
		}
	};
	
	 @Override
	 public void onCreate(Bundle savedInstanceState)
	 {		
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_main);
	        EdgeToEdge.apply(this);

	        // Keeps the display on while this activity's window is visible.
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        
            hr_value_TextView = findViewById(R.id.hr_value_text);
            buttonStart = findViewById(R.id.Button_start);
            buttonRestart = findViewById(R.id.Button_restart);
            edit_name = findViewById(R.id.edit_file_name);
            buttonSet = findViewById(R.id.Button_set);
            buttonOpen = findViewById(R.id.Button_open);
            button_filter = findViewById(R.id.filter);
            hr_bpm_TextView = findViewById(R.id.hr_bpm);
            btnOn = findViewById(R.id.btnOn);
            layout_2 = findViewById(R.id.Chart_layout);
            
        	// Initial state: only Set and the connect button are usable. Start waits for a
        	// connection, and the filter menu waits for btnOn.
        	buttonStart.setChecked(false);
        	buttonRestart.setEnabled(false);
        	buttonSet.setEnabled(true);
            buttonStart.setEnabled(false);
            button_filter.setEnabled(false);
                        
            // Asks now for whatever neededPermissions lists as not yet granted, so they are
            // usually in place before the user tries to connect.
            requestNeededPermissions();
            
            try {
            	// When the activity is launched on a file, its data URI is handed straight to
            	// Pag2. Any exception in this block is swallowed, so startup goes on normally.
            	Intent intent = getIntent();
            	uri_input_file = intent.getData();
            	 
            	Log.e("file open_complete", uri_input_file.toString());
            	
              	 if(uri_input_file != null){
                 	 intent.setAction(Intent.ACTION_VIEW);
                 	 intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                      
 	    			//file path
 	    			input_file_complete_Path = getFileName(uri_input_file);
 	    			String fullfile =  getExternalFilesDir(null).getAbsolutePath() + "/" + files_folder + "/" + mChosenFile;
 	    			Log.e("file input", "File Path: " + fullfile);
 	    			Log.e("file input", "File Path: " + input_file_complete_Path);
 	    			
 	    			//start activity pag2
 	    			chosen_file = input_file_complete_Path; 
 	    			external_file = "1"; 
 	    			page2();              
            	 }
            }catch(Exception w) {}

            // Builds a suffix from month abbreviation, day, hour and minute, with no zero padding.
            // A day of 5 with hour 9 and minute 5 gives the month abbreviation followed by 5_95.
            String actual_date_time;
    		try{
                Calendar c = Calendar.getInstance(); 
                int day_month = c.get(Calendar.DATE);
                int month = c.get(Calendar.MONTH);
                int year_current = c.get(Calendar.YEAR);
                int hour_of_day = c.get(Calendar.HOUR_OF_DAY);
                int minute_read = c.get(Calendar.MINUTE);
                String string_month;

                switch (month) {
                    case Calendar.JANUARY:
                        string_month = "jan";
                        break;
                    case Calendar.FEBRUARY:
                        string_month = "feb";
                        break;
                    case Calendar.MARCH:
                        string_month = "mar";
                        break;
                    case Calendar.APRIL:
                        string_month = "apr";
                        break;
                    case Calendar.MAY:
                        string_month = "may";
                        break;
                    case Calendar.JUNE:
                        string_month = "jun";
                        break;
                    case Calendar.JULY:
                        string_month = "jul";
                        break;
                    case Calendar.AUGUST:
                        string_month = "aug";
                        break;
                    case Calendar.SEPTEMBER:
                        string_month = "sep";
                        break;
                    case Calendar.OCTOBER:
                        string_month = "oct";
                        break;
                    case Calendar.NOVEMBER:
                        string_month = "nov";
                        break;
                    case Calendar.DECEMBER:
                        string_month = "dec";
                        break;
                    default:
                        string_month = String.valueOf(month);
                        break;
                }
                actual_date_time = string_month + String.valueOf(day_month) +
                        "_" + String.valueOf(hour_of_day) + String.valueOf(minute_read);

    		}catch(Exception e) 
    		{
    			// Any failure leaves the suffix empty, so the name becomes the field text followed
    			// by a bare underscore.
    			actual_date_time = "";
    		}
            // Numbering restarts at 0 on each launch. Start increments it before use, so the first
            // name proposed after a recording ends in _1.
            index_name_file = 0; 
            // Whatever the name field holds from the layout becomes the prefix, followed by an
            // underscore and the date suffix.
            name_temp = edit_name.getText().toString()+ "_" + actual_date_time;
            edit_name.setText(name_temp);
            
    		alertDialogBuilder = new AlertDialog.Builder(this);
 
    		// Deletes these two PDFs from the recordings folder on every launch, if present, so
    		// loadFileList will not show them.
    		String[] assets = new String[2];
    		assets[0] = "help.pdf";
    		assets[1] = "assembly_manual.pdf";
    		
    		int i;
    		for (i =0 ; i< 2; i++)
    		{
	    		File file = new File(getExternalFilesDir(null), files_folder + "/" + assets[i]);
	    		if (file.exists())
	    		{
		            file.delete();
	    		}
    		}
    		
			try{
			    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			    // The default false marks a launch before the examples were installed; once this
			    // block finishes the key is stored as true and the copy is not repeated.
			    boolean firstTime = prefs.getBoolean("firstTime", false);
		    
			if(!firstTime)
			{
		        int resIds[] = new int[3];
		        resIds[0] = R.raw.example1;
		        resIds[1] = R.raw.example2;
		        resIds[2] = R.raw.example3;

		        try {
		        	String[] paths_files = new String[1];
		        	String[] paths_files1 = new String[1];
		        	String[] paths_files2 = new String[1];
		            // The folder is created first so the three copies can be written into it;
		            // mkdirs does nothing if it already exists.
		            File outFile = new File(getExternalFilesDir(null).getAbsolutePath() + "/" + files_folder);
		            outFile.mkdirs();
		            
		            Copy_examples(resIds[0], outFile + File.separator + "example1.txt");
		                     	 	
		            Copy_examples(resIds[1], outFile + File.separator + "example2.txt");
		            
		            Copy_examples(resIds[2], outFile + File.separator + "example3.txt");
		            
		            File file1 = new File(outFile.getAbsolutePath() + File.separator + "example1.txt");
		            File file2 = new File(outFile.getAbsolutePath() + File.separator + "example2.txt");
		            File file3 = new File(outFile.getAbsolutePath() + File.separator + "example3.txt");
		            
		            // Each copied example is made readable, writable and executable on the file
		            // system.
		            file1.setExecutable(true);
		            file1.setReadable(true);
		            file1.setWritable(true);
		            file2.setExecutable(true);
		            file2.setReadable(true);
		            file2.setWritable(true);
		            file3.setExecutable(true);
		            file3.setReadable(true);
		            file3.setWritable(true);

		            paths_files[0] = outFile.toString()+File.separator+"example1.txt";
	    	        // Each path is handed to the media scanner separately so the new files become
	    	        // visible through the media store.
	    	        MediaScannerConnection.scanFile(MainActivity.this, paths_files, null,null);
		            paths_files1[0] = outFile.toString()+File.separator+"example2.txt";
	    	        MediaScannerConnection.scanFile(MainActivity.this, paths_files1, null,null);
		            paths_files2[0] = outFile.toString()+File.separator+"example3.txt";
	    	        MediaScannerConnection.scanFile(MainActivity.this, paths_files2, null,null);
		            
		        } catch(IOException e)
		        {
		        }	              	             
		          
                    // The flag is saved after the inner try, so it is stored even when a copy
                    // threw. commit writes it synchronously before onCreate continues.
                    SharedPreferences.Editor editor = prefs.edit();
		            editor.putBoolean("firstTime", true);
		            editor.commit(); // Very important to save the preference
		        }
		        }catch(Exception e){}
			
    		// The dialog is only built here; btnOn shows it. Its OK path either asks to enable
    		// Bluetooth, which returns as request 0 in onActivityResult, or registers the
    		// receivers and starts discovery directly.
    		alertDialogBuilder.setTitle("ECG device connection");
    		alertDialogBuilder
    			.setMessage("Turn ON the ECG device, then press OK! " + ". " +
    					" If a bluetooth Pairing code is requested, insert: '1234' " + ". " +
    							" In case of no connection to the ECG device, try to enable Bluetooth and Location on the mobile" +
    							" before running this App! ")
    			.setCancelable(false)
    			.setPositiveButton("OK",new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog,int id) {
    	    	        // Check if Bluetooth is enabled
    	    	        if (!bluetooth.isEnabled()) 
    	    	        {
    	    	        	requestEnableBluetooth();
    	    	        } 
    	    	        else 
    	    	        {      
    	    	        	// btnOn stays disabled while a connection attempt is pending.
    	    	        	// ConnectToBluetooth re-enables it if the socket cannot connect.
    	    	        	btnOn.setEnabled(false);
    	    				if(bluetooth.isEnabled())
    	    				{
    	    					registerBtReceivers();
    	    					if(!bluetooth.isDiscovering())
    	    					{
    	    						// Discovery is started only with the Bluetooth permissions
    	    						// granted; without them only the toast appears.
    	    						if (hasBtPermissions()) {
    	    							bluetooth.startDiscovery();
    	    						}
    	    						ToastMaster("START DISCOVERY");
    	    					}
    	    				}
    	    	        }             
    				}
    			  })
    			.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog,int id) {
    					dialog.cancel();
    					btnOn.setEnabled(true);
    				}
    			});
    		
    		
    		// Getting the user's device dpi and screen's inches
    		try {
    			// Diagonal in inches from pixel counts over dpi. For example, 1080x2340 pixels at
    			// 420 dpi give sqrt(2.571² + 5.571²), about 6.1.
    			DisplayMetrics dm = new DisplayMetrics();
    		    getWindowManager().getDefaultDisplay().getMetrics(dm);
    		     double x = Math.pow((double) dm.widthPixels/dm.densityDpi, 2);
    		     double y = Math.pow((double) dm.heightPixels/dm.densityDpi, 2);
    		     pixel_density = dm.densityDpi;
    		    screenInches = Math.sqrt(x+y); // Screen size
                
            } catch (Exception e) {
            	// If the metrics call throws, 480 dpi is assumed, which falls in the middle size
            	// band below.
            	pixel_density = 480;
            }
            
            // Three size bands: above 650 dpi uses large text and lines, below 330 dpi small ones,
            // and everything between, including 480, medium ones.
            if(pixel_density > 650)
            {          	
            	size_LabelsTextSize = 35;
            	size_LineWidth = 18; 
            	size_AxisTitleTextSize = 40; 
            	size_ChartTitleTextSize = 45; 
            }
            else
            	if(pixel_density < 330)
            	{
	            	size_LabelsTextSize = 13;
	            	size_LineWidth = 5; 
	            	size_AxisTitleTextSize = 13; 
	            	size_ChartTitleTextSize = 18; 
            	}
                else
                {
	            	size_LabelsTextSize = 25;
	            	size_LineWidth = 10; 
	            	size_AxisTitleTextSize = 30; 
	            	size_ChartTitleTextSize = 35; 
                }            

        	// Reads saved settings from internal storage, joining all lines without separators,
        	// then parses fixed positions. Character 0 is the lead, character 2 the notch digit,
        	// character 5 the save mode, and everything from index 7 the gain. Fields are assigned
        	// in order, so a parse error part way keeps the values already read and the defaults
        	// for the rest. A missing file leaves all defaults.
        	try
        	{        	
	            File path_int = this.getFilesDir();
	            File file = new File(path_int,"Settings.txt");
	            InputStream instream = new FileInputStream(file);
	            InputStreamReader inputreader = new InputStreamReader(instream);
	            BufferedReader buffreader = new BufferedReader(inputreader);
	            StringBuilder text = new StringBuilder("");
	            
	            String line1;
	        	while (( line1 = buffreader.readLine()) != null) {
	                text.append(line1);
	            }
	            buffreader.close();
	            instream.close();
	        	
				String temp = text.toString();
				lead = Integer.parseInt(String.valueOf(temp.charAt(0)));
                // Digit 0 means no notch, 6 means 60 Hz, and any other digit 50 Hz.
                int notch_number = Integer.parseInt(String.valueOf(temp.charAt(2)));

                if (notch_number == 0)
                {
                    notch50or60 = 0;
                }
                else if (notch_number == 6)
                {
                    notch50or60 = 60;
                }
                else
                {
                    notch50or60 = 50;
                }
                
                saveDataFiltered = Integer.parseInt(String.valueOf(temp.charAt(5)));
                // If the text from index 7 onward is 1100, gain_coeff becomes 1100. Anything there
                // that is not a plain integer throws and is swallowed, leaving the earlier
                // default.
                gain_coeff = Integer.parseInt(temp.substring(7));
		        
	            // A lead outside 1 to 3 keeps the previous label.
	            if(lead==1)	            	
	            	text_lead = "LI";
	            else
	            	if(lead ==2)
	            		text_lead = "LII";
	            	else
	            		if(lead==3)
	            			text_lead = "LIII";
	           
	            if(notch50or60 == 50)
	            	text_notch50or60 = " ; 50 Hz notch";
	            else
	            	if(notch50or60 == 60)
	            		text_notch50or60 = " ; 60 Hz notch";
	            	else
	            		 if(notch50or60 == 0)
	            			 text_notch50or60 = " ; no notch";
	        	}
	        	catch(Exception e)
	        	{        		
	        	}         
            
            // Starts the endless processing thread once per activity instance. It only processes
            // data after mHandler raises ready_bt, and it reads the chart size fields set above
            // when it starts.
            Thread thread = new Thread(null, commRunnable, "tag");
    		thread.start(); 		

        	// Checking the toggle starts a recording into files_folder under the name field's text
        	// with spaces removed. Unchecking it closes the file and proposes the next name.
        	buttonStart.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					File sdcard_folder = new File(getExternalFilesDir(null).getAbsolutePath() + "/" +
	                        files_folder);
					
						if(buttonStart.isChecked())
						{								
							flag_start = 1;
							buttonOpen.setEnabled(false);
							buttonRestart.setEnabled(false);
							buttonSet.setEnabled(false);
							edit_name.setEnabled(false);
							
							name_temp = edit_name.getText().toString(); 
							name_temp = name_temp.replaceAll(" ", ""); 
	                        // The counter rises at each start, so the suffix proposed when this
	                        // recording stops equals the number of recordings started this
	                        // session.
	                        index_name_file += 1;
	                        edit_name.setText(name_temp);
							sdcard_folder.mkdirs();	

							// A file with the same name is reused. createNewFile leaves an
							// existing file alone, and FileOutputStream then truncates it to
							// empty.
							myFile = new File(sdcard_folder, name_temp + FTYPE);
							
							try {							
								myFile.createNewFile();
								// flag_start is already 1 before the writer exists. The processing
								// thread checks myOutWriter for null under fileLock, so samples
								// before this point are simply not written. If opening fails, the
								// writer stays null and nothing is recorded.
								fOut = new FileOutputStream(myFile);
								myOutWriter =
										new OutputStreamWriter(fOut);  
							} catch (IOException e) {	
							    Toast.makeText(getApplication(), "Impossible to write the file!", Toast.LENGTH_LONG).show();
							}
						}
						else //the toggle button is "clicked" again
						{
							// flag_stop freezes chart updates, and flag_start = 0 stops new writes
							// at the next processed sample.
							flag_stop = 1;
							flag_start = 0;
							
							// Closing under fileLock and then nulling the field means a concurrent
							// append either finishes first or sees null afterwards.
							synchronized (fileLock) {
								if (myOutWriter != null) {
									try {
										myOutWriter.flush();
										myOutWriter.close();
									} catch (IOException e) {
										Toast.makeText(getApplication(), "Error while closing the file!", Toast.LENGTH_LONG).show();
									}
									myOutWriter = null;
								}
							}
							buttonOpen.setEnabled(true);
							buttonRestart.setEnabled(true);
							// Start stays disabled after a stop until Restart re-enables it.
							buttonStart.setEnabled(false);
							edit_name.setEnabled(true);
							name_temp = edit_name.getText().toString(); 
							name_temp = name_temp.replaceAll(" ", ""); 
							myFile.setExecutable(true);
							myFile.setReadable(true);
							myFile.setWritable(true);
							MediaScannerConnection.scanFile(MainActivity.this, new String[] {sdcard_folder.toString() + File.separator + name_temp + FTYPE}, null,null);

				             // The next name is proposed from index_name_file N. A name not ending
				             // in _d or _dd gets _N appended, and a single-digit suffix _d is
				             // replaced. A two-digit suffix _dd is replaced only once N exceeds 9.
				             // Examples: rec_930 with N = 1 becomes rec_930_1, and rec_930_1 with
				             // N = 2 becomes rec_930_2. rec_930_9 with N = 10 becomes rec_930_10.
				             // A date ending like _95 also counts as _dd, so with N above 9 it is
				             // replaced too. Names of 3 characters or fewer always get _N.
				             if(name_temp.length() > 3)
				             {
				            	 if(name_temp.charAt(name_temp.length() - 2) != '_' && (name_temp.charAt(name_temp.length() - 3) != '_' || index_name_file <= 9))
				            	 {
						        	  string_name_file_temp = name_temp + "_" +
					        			   String.valueOf(index_name_file);							            	  
						        	  edit_name.setText(string_name_file_temp);				        	  
				            	 }
				            	 else
				            	 {
				            		 if(name_temp.charAt(name_temp.length() - 2) == '_')

							    	 {
				            			 string_name_file_temp = name_temp.substring(0, name_temp.length() - 2) + "_" + 
							        		   String.valueOf(index_name_file);							            	  
								        	 edit_name.setText(string_name_file_temp);

							    	 }
							    	 else
							    	 {			     
							        	 string_name_file_temp = name_temp.substring(0, name_temp.length() - 3) + "_" + 
							        		   String.valueOf(index_name_file);      
								        	 edit_name.setText(string_name_file_temp);
							    	 }
				            	 }
				             }
				             else
				             {
					        	  string_name_file_temp = name_temp + "_" +
				        			   String.valueOf(index_name_file);	            	  						            	  
					        	  edit_name.setText(string_name_file_temp);
				             }
							
						}
				}
			}); 
 
        	// Clears both flags so the chart resumes and Start can be used again. A new file is
        	// opened only when Start is checked.
        	buttonRestart.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				
					flag_stop = 0;
					flag_start = 0;
					buttonStart.setEnabled(true);
				}
			}); 


        	// Each menu item changes ids and title parts that the processing thread reads. New
        	// coefficients take effect from the next processed sample, while the filter history
        	// arrays keep their previous values.
        	button_filter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	
                    //Creating the instance of PopupMenu  
                    PopupMenu popup = new PopupMenu(MainActivity.this, button_filter);
                    //Inflating the Popup using xml file  
                    popup.getMenuInflater()
                            .inflate(R.menu.menu_filter, popup.getMenu());

                    //registering popup with OnMenuItemClickListener  
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {	                         
                           
                        	// filter1 and any unrecognised item turn off every digital stage, the
                        	// notch included, and show the no-filter title.
                        	if(item.getItemId() == R.id.filter1)
	                        {
	                        	high_pass_filter_id = 0;
	                        	low_pass_filter_id = 0;	
	                        	plot_title_NoFilter = "No digital filter";
	                           	plot_title_1 = " ";
	                        	plot_title_2 = "  ";
	                        	text_notch50or60 = " ";
                                notch50or60 = 0;
	                        }
	                        else
	                        	if(item.getItemId() == R.id.filter2)
		                        {
		                        	// High-pass items set only high_pass_filter_id and
		                        	// plot_title_1, leaving the low-pass and notch choices as they
		                        	// were.
		                        	high_pass_filter_id = 1010;
		                        	plot_title_NoFilter = " ";
		                           	plot_title_1 = "HighPass = 0.1 Hz ";
	                        		Toast.makeText(getApplication(), "Please Wait! High Pass filter needs few seconds to work", Toast.LENGTH_LONG).show();
		                        }
	                        	else
	                        		if(item.getItemId() == R.id.filter3)
		                        	{
		                        		high_pass_filter_id = 1015;
		                        		plot_title_NoFilter = " ";
		                        		plot_title_1 = "HighPass = 0.15 Hz ";
		                        		Toast.makeText(getApplication(), "Please Wait! High Pass filter needs few seconds to work", Toast.LENGTH_LONG).show();
		                        	}  
		                        	else
		                            	if(item.getItemId() == R.id.filter4)
			                        	{
			                        		high_pass_filter_id = 1025;
			                        		plot_title_NoFilter = " ";
			                        		plot_title_1 = "HighPass = 0.25 Hz ";
		                            		Toast.makeText(getApplication(), "Please Wait! High Pass filter needs few seconds to work", Toast.LENGTH_LONG).show();
			                        	} 
		                        		else
		  		                        	if(item.getItemId() == R.id.filter5)
		  			                        {
		  			                        	high_pass_filter_id = 1050;
		  			                        	plot_title_NoFilter = " ";
		  			                        	plot_title_1 = "HighPass = 0.5 Hz ";
		  		                        		Toast.makeText(getApplication(), "Please Wait! High Pass filter needs few seconds to work", Toast.LENGTH_LONG).show();
		  			                        }
		  		                        	else
		  		                            	if(item.getItemId() == R.id.filter6)
		  			                        	{
		  			                        		high_pass_filter_id= 1100;
		  			                        		plot_title_NoFilter = " ";
		  			                        		plot_title_1 = "HighPass = 1 Hz ";
		  		                            		Toast.makeText(getApplication(), "Please Wait! High Pass filter needs few seconds to work", Toast.LENGTH_LONG).show();
		  			                        	}  		  		                        		

		  		                        	else
		  		                        		if(item.getItemId() == R.id.filter7)
		  			                        	{
		  			                        		// Low-pass items set only low_pass_filter_id and
		  			                        		// plot_title_2. Choosing 25 or 35 Hz also switches
		  			                        		// an active notch to its moving-average form in
		  			                        		// commRunnable.
		  			                        		low_pass_filter_id = 25;
		  			                        		plot_title_NoFilter = " ";
		  			                        		plot_title_2 = " , LowPass = 25 Hz";
		  			                        	}  	
		  		                        		
		  		                        		else
			  		                        		if(item.getItemId() == R.id.filter8)
			  			                        	{
			  			                        		low_pass_filter_id = 35;
			  			                        		plot_title_NoFilter = " ";
			  			                        		plot_title_2 = " , LowPass = 35 Hz";
			  			                        	}  
			  		                        		else
				  		                        		if(item.getItemId() == R.id.filter9)
				  			                        	{
				  			                        		low_pass_filter_id = 40;
				  			                        		plot_title_NoFilter = " ";
				  			                        		plot_title_2 = " , LowPass = 40 Hz";
				  			                        	}  	
				  		                        		else
					  		                        		if(item.getItemId() == R.id.filter10)
					  			                        	{
					  			                        		low_pass_filter_id = 100;
					  			                        		plot_title_NoFilter = " ";
					  			                        		plot_title_2 = " , LowPass = 100 Hz";
					  			                        	}  
					  		                        		else
						  		                        		if(item.getItemId() == R.id.filter11)
						  			                        	{
						  			                        		low_pass_filter_id = 150;
						  			                        		plot_title_NoFilter = " ";
						  			                        		plot_title_2 = " , LowPass = 150 Hz";
						  			                        	}  	
						  		                        		else
						  		                        			if(item.getItemId() == R.id.filter12)
						  		                        			{
						  		                        				// Notch items change only the notch setting and its
						  		                        				// title part; filter14 turns the notch off without
						  		                        				// clearing the no-filter title text.
						  		                        				text_notch50or60 = " ; 50 Hz notch";
						  		                        				plot_title_NoFilter = " ";
						  		                        				notch50or60 = 50;
						  		                        			}
						  		                        			else
							  		                        			if(item.getItemId() == R.id.filter13)
							  		                        			{
							  		                        				text_notch50or60 = " ; 60 Hz notch";
							  		                        				plot_title_NoFilter = " ";
							  		                        				notch50or60 = 60;
							  		                        			}
                                                                        else
                                                                        	if(item.getItemId() == R.id.filter14)
                                                                        	{
                                                                        		notch50or60 = 0;
								  		                        				text_notch50or60 = " ";
                                                                        	}
                                                                        	else {  		  		                        		
		  		                        	    	high_pass_filter_id = 0;
		  		                        	    	low_pass_filter_id = 0;	
		  		                        	    	plot_title_NoFilter = "No digital filter";
		  		                        	       	plot_title_1 = " ";
		  		                        	    	plot_title_2 = "  ";
		  		                        	    	text_notch50or60 = " ";
                                                        notch50or60 = 0;
                                                        }
	                         
	                            return true;
	                        }
	                    });
	                    popup.show();//showing popup menu
	                }
	          }); 
        	
        	// Shows the app-folder files plus a first entry that opens the system picker; the
        	// picker's result returns as request 108.
        	buttonOpen.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					//On click action for buttonOpen

					buttonOpen.setEnabled(true);
					// Refreshes mFileList before the dialog is built, so files written since the
					// last open are listed.
					loadFileList();

					//I will display the list on an AlertDialog
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			        builder.setTitle("Choose your file");
			        if(mFileList == null) {
			            Log.e("lista", "Showing file picker before loading the file list");
			            builder.create();
			        }
			        builder.setItems(mFileList, new DialogInterface.OnClickListener(){
			            public void onClick(DialogInterface dialog, int which) 
			            {
			                //"which" is the position of the selected entry in "mFileList"; entry 0 opens the system file picker
			                mChosenFile = mFileList[which];
							
			                if (which == 0) 
			                {
								Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			                    intent.setType("*/*");
			                    intent.addCategory(Intent.CATEGORY_OPENABLE);				   	
			                    try {
									startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 108);
			                    } 
			                    catch (ActivityNotFoundException ex) {
			                    	Toast.makeText(getApplicationContext(),"Please install a File Manager.",Toast.LENGTH_LONG).show();
			                    }
			                }
			                else
			                {
				                // A file in the app folder is passed to Pag2 both as an absolute
				                // path and as a file URI; external_file "0" marks this case.
				                chosen_file = getExternalFilesDir(null).getAbsolutePath() + "/" + files_folder + "/" + mChosenFile;
				                
				                try
				                {
					                File file = new File(chosen_file);
				                    uri_input_file = Uri.fromFile(file);
				                }
		                        
				                catch (android.content.ActivityNotFoundException ex)
				                {
							    	Log.e("open file input", "error uri");
				                }

				                //start activity Pag2
			                    external_file = "0"; 
				                page2();

		                    }
			            
			            }
			        });
			        builder.show();            
				}
			});


        	buttonSet.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

	        		// Sends the current settings to Pag1; the returned values are applied under
	        		// request 101.
	        		page1();	                    
				}
			});

        	/*
	        Checks the Bluetooth permissions and the Location, then shows the connection dialog,
	        which enables Bluetooth and starts discovering the ECG device.
	        */
				
			btnOn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Checks for an adapter, then for Bluetooth permissions. With them granted, it
					// enables the filter menu and shows the connection dialog. Below API 31, when
					// both GPS and network location are off, it detours through location settings
					// first.
					if(bluetooth == null)
					{
						/*This block is unlikely to happen because every normal commercial phone has the bluetooth adapter"*/
						ToastMaster("This phone has no Bluetooth");
					}
					else	
						if (!hasBtPermissions()) {
							requestNeededPermissions();
							ToastMaster("Allow the Bluetooth permission, then press the button again");
						} 
						else
						{
							buttonStart.setEnabled(false);
							button_filter.setEnabled(true);
							boolean in = false;
							boolean out = false;
							try{
							    LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
							    in = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
							    out = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
							} catch(Exception ex) {}
		
							// The location prompt appears only below API 31 and only when both
							// providers are off or could not be queried, since both default to
							// false.
							if((Build.VERSION.SDK_INT < 31) && (!in && !out)){
								new AlertDialog.Builder(MainActivity.this)
								.setMessage("Bluetooth has been enabled. For android 10 or higher, the Location needs to be enabled")
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								    @Override
								    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
								        try {
								            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
								        } catch (Exception e) {}
								         // The connection dialog is shown right after location
								         // settings are launched, so it is waiting when the user
								         // returns.
								         alertDialogBuilder.create().show();
								    }
								})
					    		.setNegativeButton("Cancel",null)
								.show();
							}									
							else             	                
								alertDialogBuilder.create().show();
						}
					} 	
			}); 
			
	 }
		
    	////////////////////////////////////////////////end onCreate      ////////////////////////////////////////////////////////////////////////////////////
  	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Handles three request codes: 0 from requestEnableBluetooth, 101 from Pag1 and 108 from
    	// the system file picker. Results for 102 from Pag2 fall through untouched.
    	super.onActivityResult(requestCode, resultCode, data);
    		
    		if (requestCode == 0)
    		{
    			if(resultCode==RESULT_OK)
    			{
					// A successful enable follows the same path as the dialog's OK button when
					// Bluetooth was already on: register the receivers, then start discovery.
					ToastMaster("Bluetooth has been switched ON");
    				btnOn.setEnabled(false);
    				if(bluetooth.isEnabled())
    				{
    					registerBtReceivers();
    					if(!bluetooth.isDiscovering())
    					{
    						if (hasBtPermissions()) {
    							bluetooth.startDiscovery();
    						}
    						ToastMaster("START DISCOVERY");
    					}
    				}
    			}
    			else
    			{
    				ToastMaster("You need to turn Bluetooth ON !!!");
    			}
    		}
    		
            // Pag1's values are applied whenever data is present, without checking resultCode.
            // Each extra falls back to the current value when absent.
            if (   requestCode == 101
                && data != null)
            {
            	//settings returned by the activity pag1
        	    lead    =    data.getIntExtra("lead",lead);
        	    gain_coeff    =    data.getIntExtra("gain_coeff",gain_coeff);
        	    notch50or60    =    data.getIntExtra("notch50or60",notch50or60);
        	    saveDataFiltered    =    data.getIntExtra("saveDataFiltered",saveDataFiltered);
                
	            if(lead==1)	            	
	            	text_lead = "LI";
	            else	            
	            	if(lead ==2)
	            		text_lead = "LII";
	            	else
	            		if(lead==3)
	            			text_lead = "LIII";

	            if(notch50or60 == 50)
	            	text_notch50or60 = " ; 50 Hz notch";
	            else
	            	if(notch50or60 == 60)
	            		text_notch50or60 = " ; 60 Hz notch";
	            	else
	            		 if(notch50or60 == 0)
	            			 text_notch50or60 = " ; no notch";
            }
                                 
            if (   requestCode == 108
                    && resultCode == RESULT_OK
                    && data != null
                    && data.getData() != null) 
             {
				{
					Uri uri = data.getData();
                    data.setAction(Intent.ACTION_VIEW);
                    data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    //file path
				    input_file_complete_Path = getFileName(uri);
	    			uri_input_file = uri;
	    			String fullfile =  getExternalFilesDir(null).getAbsolutePath() + "/" + files_folder + "/" + mChosenFile;
	    			Log.e("file input", "File Path: " + fullfile);
	    			Log.e("file input", "File Path: " + input_file_complete_Path);
	    			// chosen_file receives only the display name here. Pag2 gets the actual
	    			// location through the intent data that page2 sets from uri_input_file.
	    			chosen_file = input_file_complete_Path;
	    			external_file = "1";
                    page2();
                
				}
			}	                
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
    }
 
    /**
     * Unregisters whichever receivers are still registered, closes a running recording and closes
     * the socket, which makes the reader thread's blocking read throw. System.exit(0) then also
     * stops the endless processing thread.
     */
    @Override
    public void onDestroy()
    {

		try{
			// Each receiver is unregistered only if its flag says it is registered; any exception
			// from unregistering is swallowed.
			if(discovererRegistered)
			{
				unregisterReceiver(myDiscoverer);		
			}
		}
		catch(Exception e){}

		try{
			if(connectedRegistered)
			{
				unregisterReceiver(checkIsConnected);	
			}
		}
		catch(Exception e){}

		// A recording still running is closed, so its buffered samples reach the file.
		synchronized (fileLock) {
			try {
				if (myOutWriter != null)
					myOutWriter.close();
			}
			catch(Exception e){}
			myOutWriter = null;
		}

        try 
        {
            if (scSocket != null) 
            {
            	scSocket.close(); //when the app will be closed, also the socket will be closed!
            }
        }
        catch (Exception e) 
        {
        }

        super.onDestroy();
        finish();
        System.exit(0);
   	
    }
    
      
    /**
     * One class serves both registrations; onReceive branches on the action string. The connection
     * object lives in the instance that found the device.
     */
    public class myOwnBroadcastReceiver extends BroadcastReceiver
    {
        ConnectToBluetooth connectBT;

        @Override
        public void onReceive(Context context, Intent intent)           
        {
            String action = intent.getAction();
                                      
            if(BluetoothDevice.ACTION_FOUND.equals(action))
            {

            	BluetoothDevice ECGdevice;
            	// Every found device is announced in a toast, and only the two accepted device
            	// names trigger a connection. A device that reports no name is announced and
            	// skipped.
            	String deviceName = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
            	ToastMaster("Discovered: " + deviceName);
                ECGdevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                ECGdevice.getBondState();

                if(deviceName!=null) 
                {
	                if(deviceName.equals("HC-06") || deviceName.equals("HC-05"))
 	                { 						
 	                	// The discovery receiver is removed before connecting, so later found
 	                	// events cannot start a second attempt. Its flag is cleared, so a retry
 	                	// through btnOn registers it again.
 	                	unregisterReceiver(myDiscoverer); 
 	                	discovererRegistered = false;
 						// The constructor runs here on the main thread and cancels discovery. The
 						// blocking connect then runs on a separate thread.
 						connectBT = new ConnectToBluetooth(ECGdevice);
 						new Thread(connectBT).start();					
 	    			}
                }
            }
 
            if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
            {				
				      
            }         
        }
    }
    
    /**
     * Rebuilds mFileList as a placeholder at index 0 followed by the folder's file names in
     * listFiles order, so dialog position n maps to file n-1. If the folder does not exist after
     * mkdirs, the list is empty.
     */
    public void loadFileList() {
			File mPath = new File(getExternalFilesDir(null).getAbsolutePath() + "/" + files_folder);
			try{
	  		    mPath.mkdirs();
			}
	  		    catch(SecurityException e) 
		    {
	  		}
			if(mPath.exists()) {
				Log.e("lista", mPath.getAbsolutePath());
				File[] files = mPath.listFiles();
				Log.e("lista", String.valueOf(files.length));
				String[] fileList = new String[files.length+1];
				fileList[0] = "Search on your device...";
				for (int i = 0; i < files.length; i++) {
					fileList[i + 1] = files[i].getName();
				}
				Log.e("lista", "mPath ok");
				mFileList = fileList;
			} else {
				mFileList= new String[0];
			}
	}	
    
    /**
     * Returns a name, not a path. The provider's display name is preferred, then the URI's last
     * path segment, then a fixed default. A file URI ending in rec_1.txt yields rec_1.txt.
     */
    public String getFileName(Uri uri) {
		String name = null;
		String scheme = uri.getScheme();

		// content:// URI: ask the provider for the display name
		if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			try (Cursor cursor = getContentResolver().query(
					uri,
					null,
					null,
					null,
					null
			)) {
				if (cursor != null && cursor.moveToFirst()) {
					int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					if (idx >= 0) {
						name = cursor.getString(idx);
					}
				}
			} catch (Exception e) {
				Log.e("getFileName", "query failed", e);
			}
		}

		// Otherwise use the last path segment, or a default name
		if (name == null || name.isEmpty()) {
			name = uri.getLastPathSegment();
		}
		if (name == null || name.isEmpty()) {
			name = "ECG_file.txt";
		}
		return name;
	}
        
    /**
     * Opens Pag2 with chosen_file under key scelta, the external_file marker as an extra and
     * uri_input_file as the intent data, using request 102.
     */
    private void page2()
    {
    	Intent i = new Intent(this,  Pag2.class);
	    Bundle b = new Bundle();
	    b.putString("scelta", chosen_file);
	    b.putString("external_file", external_file);
	    i.putExtras(b);
	    i.setData(uri_input_file);
        startActivityForResult(i,102);
    }

    /**
     * Sends the four current settings to Pag1 as extras; the edited values come back under request
     * 101 and are applied in onActivityResult.
     */
    private void page1()
    {	   	    
    	Intent i = new Intent(this,  Pag1.class);
	    i.putExtra("lead", lead);
	    i.putExtra("gain_coeff", gain_coeff);
	    i.putExtra("notch50or60", notch50or60);
	    i.putExtra("saveDataFiltered", saveDataFiltered);
        startActivityForResult(i,101);

    }

    /**
     * API 31 and later need scan and connect, API 29 and 30 fine location, and older releases fine
     * location plus storage read and write.
     */
    private String[] neededPermissions() {
        if (Build.VERSION.SDK_INT >= 31) {
            return new String[] {Manifest.permission.BLUETOOTH_SCAN,
                                 Manifest.permission.BLUETOOTH_CONNECT};
        } else if (Build.VERSION.SDK_INT >= 29) {
            return new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        }
        return new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                             Manifest.permission.READ_EXTERNAL_STORAGE,
                             Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    /**
     * Checks only the Bluetooth-related subset. Storage permissions on older releases do not block
     * connecting.
     */
    private boolean hasBtPermissions() {
        String[] perms;
        if (Build.VERSION.SDK_INT >= 31) {
            perms = new String[] {Manifest.permission.BLUETOOTH_SCAN,
                                  Manifest.permission.BLUETOOTH_CONNECT};
        } else {
            perms = new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        }
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(this, p)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requests only the permissions not yet granted, under code REQ_PERMISSIONS; nothing is
     * requested when all are present.
     */
    private void requestNeededPermissions() {
        List<String> missing = new ArrayList<>();
        for (String p : neededPermissions()) {
            if (ContextCompat.checkSelfPermission(this, p)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    missing.toArray(new String[0]), REQ_PERMISSIONS);
        }
    }

    /**
     * The user's answer returns as request 0 in onActivityResult. If launching throws a
     * SecurityException, the permissions are requested instead and the user has to press OK again.
     */
    private void requestEnableBluetooth() {
        try {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, 0);
        } catch (SecurityException e) {
            requestNeededPermissions();
        }
    }

    /**
     * Registers each receiver at most once, recording the fact in the flag that onDestroy and the
     * found-device handler consult.
     */
    private void registerBtReceivers() {
        if (!discovererRegistered) {
            ContextCompat.registerReceiver(this, myDiscoverer,
                    new IntentFilter(BluetoothDevice.ACTION_FOUND),
                    ContextCompat.RECEIVER_EXPORTED);
            discovererRegistered = true;
        }
        if (!connectedRegistered) {
            ContextCompat.registerReceiver(this, checkIsConnected,
                    new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED),
                    ContextCompat.RECEIVER_EXPORTED);
            connectedRegistered = true;
        }
    }

    //This thread cycle filters the received ECG signal, saves it, computes the HR and plots it
    
	Runnable commRunnable = new Runnable() {
		// All filter and detector state lives in locals of run(). It persists across blocks for
		// the life of the thread and is not reset when the user changes filters.
		public void run() {	
			
			double sample3 = 0;
			int raw_sample;
			
			//value for HR calculation and peak detection
			int Ntot=Fs*3;
			double[] buffer0HR = new double[Ntot]; 
			// The kernel -2, -1, 0, 1, 2 is a five-point slope estimate. Applying it twice, diff1
			// and then diff2, gives a second-difference signal that peaks sharply on steep turns.
			double[] a = { -2, -1, 0, 1, 2 }; // Differentiator coeffs
			double[] x_R = new double[5]; // First differentiator input buffer
			double[] y_R = new double[5]; // Second differentiator input buffer
			double diff1, diff2;
			
			// Detector window of Fs*2/3 = 400 samples. z_R holds the last 400 second-difference
			// values, newest at index 0.
			int T = Fs*2/3;
			double soglia;
			int cnt2;
			double[] z_R = new double[T]; 
			int cR = 0;     // samples since the last detected beat
			int cspkR = 0;  // samples since the last negative spike
			// Fs*0.04 = 24 samples, i.e. 40 ms at 600 samples per second.
			int lim_spkR;   // maximum distance between the negative spike and the R peak
			int ispkR;
			int mid;
			int m = 0;      // position of the current sample in the 3 seconds window
			
			//value for filtering
			
            ///////////////////////      high pass filtering        ///////////////////////			
            double[] hpIIR12_nb1 = new double[3]; //High-Pass IIR filter - Numerator
            double[] hpIIR12_nb2 = new double[3]; 
            double[] hpIIR12_na1 = new double[3]; //High-Pass IIR filter - Denominator
            double[] hpIIR12_na2 = new double[3]; 
            
            double[] hpIIR12_x1 = new double[3]; //Input Buffer
            double[] hpIIR12_z1 = new double[3]; //Output Buffer
           
            double[] hpIIR12_x2 = new double[3]; //Input Buffer
            double[] hpIIR12_z2 = new double[3]; //Output Buffer

            ///////////////////////      low pass filtering        ///////////////////////			
            double[] lpIIR12_nb1 = new double[3]; //Low-Pass IIR filter - Numerator
            double[] lpIIR12_nb2 = new double[3]; 
            double[] lpIIR12_na1 = new double[3]; //Low-Pass IIR filter - Denominator
            double[] lpIIR12_na2 = new double[3]; 
           
            double[] lpIIR12_x1 = new double[3]; //Low-Pass Input Buffer 
            double[] lpIIR12_x2 = new double[3]; 
            double[] lpIIR12_z1 = new double[3]; //Low-Pass Output Buffer            
            double[] lpIIR12_z2 = new double[3]; 

            // gains of the two sections of the filters
            double g11 = 0, g21 = 0, g13 = 0, g23 = 0;

            ///////////////////////      notch filtering        ///////////////////////
            //50 Hz
            double[] notch50Hist = new double[12]; // moving average history

            // Each mains frequency uses two sections, and each section is applied twice, giving
            // four biquads in cascade. The scalar in front of each difference equation below is
            // that section's gain.
            double[] notch50_nb1 = {1.0, -1.73168804769603, 0.999790560489761};   // 50 Hz section - Numerator
            double[] notch50_na1 = {1.0, -1.695774820284193, 0.958550747036629};  // 50 Hz section - Denominator
            double[] notch50_nb2 = {1.0, -0.99979056048976, 0.999790560489761};   // 100 Hz section - Numerator
            double[] notch50_na2 = {1.0, -0.979056048976068, 0.958550747036629};  // 100 Hz section - Denominator
            
            double[] notch50_x1v = new double[3];
            double[] notch50_y1v = new double[3];
            
            double[] notch50_x2v = new double[3];
            double[] notch50_y2v = new double[3];
            
            double[] notch50_x3v = new double[3];
            double[] notch50_y3v = new double[3];
            
            double[] notch50_x4v = new double[3];
            double[] notch50_y4v = new double[3];

            //60 Hz
            double[] notch60Hist = new double[10]; // moving average history
            
            double[] notch60_nb1 = {1.0, -1.617695108503741, 0.999790560489761};  // 60 Hz section - Numerator
            double[] notch60_na1 = {1.0, -1.58414596413446, 0.958550747036629};   // 60 Hz section - Denominator
            double[] notch60_nb2 = {1.0, -0.61790454801398, 0.999790560489761};   // 120 Hz section - Numerator
            double[] notch60_na2 = {1.0, -0.605089915158392, 0.958550747036629};  // 120 Hz section - Denominator
            
            double[] notch60_x1v = new double[3];
            double[] notch60_y1v = new double[3];
            
            double[] notch60_x2v = new double[3];
            double[] notch60_y2v = new double[3];
            
            double[] notch60_x3v = new double[3];
            double[] notch60_y3v = new double[3];
            
            double[] notch60_x4v = new double[3];
            double[] notch60_y4v = new double[3];

            // outputs of the four notch sections, shared by the 50 Hz and the 60 Hz notch
            double notch_z1 = 0, notch_z2 = 0, notch_z3 = 0, notch_z4 = 0;
            
            // Low-pass coefficients
            double[] lp25_na1 = {1.0, -1.757753609482727, 0.819760442927314};
            // Each low-pass is two cascaded biquads with numerator 1, 2, 1; the section gains g13
            // and g23 are set together with the chosen table.
            double[] lp25_na2 = {1.0, -1.559054301141692, 0.614051781937882};
            double[] lp25_nb1 = {1.0, 2.0, 1.0};
            double[] lp25_nb2 = {1.0, 2.0, 1.0};
            double[] lp35_na1 = {1.0, -1.641977617376592, 0.758796104516994};
            double[] lp35_na2 = {1.0, -1.402731984362635, 0.502529342464571};
            double[] lp35_nb1 = {1.0, 2.0, 1.0};
            double[] lp35_nb2 = {1.0, 2.0, 1.0};
            double[] lp40_na1 = {1.0, -1.581005271466872, 0.730625726656938};
            double[] lp40_na2 = {1.0, -1.328044221785862, 0.453725384627135};
            double[] lp40_nb1 = {1.0, 2.0, 1.0};
            double[] lp40_nb2 = {1.0, 2.0, 1.0};
            double[] lp100_na1 = {1.0, -0.75108142165694, 0.50216284331388};
            double[] lp100_na2 = {1.0, -0.555523722444109, 0.111047444888218};
            double[] lp100_nb1 = {1.0, 2.0, 1.0};
            double[] lp100_nb2 = {1.0, 2.0, 1.0};
            double[] lp150_na1 = {1.0, -0.16058961851103, 0.44646269217169};
            double[] lp150_na2 = {1.0, -0.115415025303165, 0.03956612989658};
            double[] lp150_nb1 = {1.0, 2.0, 1.0};
            double[] lp150_nb2 = {1.0, 2.0, 1.0};

            // High-pass coefficients
            double[] hp010_na1 = {1.0, -1.999197734721228, 0.999198830904549};
            // Each high-pass is two cascaded biquads with numerator 1, -2, 1; the section gains
            // g11 and g21 are set together with the chosen table.
            double[] hp010_na2 = {1.0, -1.998065806264844, 0.998066901827515};
            double[] hp010_nb1 = {1.0, -2.0, 1.0};
            double[] hp010_nb2 = {1.0, -2.0, 1.0};
            double[] hp015_na1 = {1.0, -1.998796021366643, 0.99879848728493};
            double[] hp015_na2 = {1.0, -1.997099290226235, 0.997101754051262};
            double[] hp015_nb1 = {1.0, -2.0, 1.0};
            double[] hp015_nb2 = {1.0, -2.0, 1.0};
            double[] hp025_na1 = {1.0, -1.997991434939058, 0.997998281967313};
            double[] hp025_na2 = {1.0, -1.995167418322513, 0.995174255672988};
            double[] hp025_nb1 = {1.0, -2.0, 1.0};
            double[] hp025_nb2 = {1.0, -2.0, 1.0};
            double[] hp050_na1 = {1.0, -1.995973219799735, 0.996000580481828};
            double[] hp050_na2 = {1.0, -1.990344492411856, 0.990371775935689};
            double[] hp050_nb1 = {1.0, -2.0, 1.0};
            double[] hp050_nb2 = {1.0, -2.0, 1.0};
            double[] hp100_na1 = {1.0, -1.991908009819602, 0.99201723338842};
            double[] hp100_na2 = {1.0, -1.980727460109226, 0.980836070607794};
            double[] hp100_nb1 = {1.0, -2.0, 1.0};
            double[] hp100_nb2 = {1.0, -2.0, 1.0};

            // Setting the chart
            XYSeriesRenderer renderer = new XYSeriesRenderer();
            // Styling is applied once at thread start, using the size fields set in onCreate. Only
            // the title is changed later, on every repaint.
            renderer.setColor(Color.BLUE);
            renderer.setLineWidth(size_LineWidth);
            mRenderer.setMarginsColor(Color.WHITE);
            mRenderer.setXLabelsColor(Color.BLACK);
            mRenderer.setYLabelsColor(0, Color.BLACK);
            mRenderer.setLabelsColor(Color.BLACK);
            mRenderer.setChartTitle(plot_title_NoFilter+plot_title_1+plot_title_2+"  ("+text_lead +")"+text_notch50or60);
            mRenderer.setXTitle("Time [s] ");
            mRenderer.setYTitle("Level");
            mRenderer.setZoomButtonsVisible(false);
            mRenderer.setXLabels(0); //no values on axes
            mRenderer.setPanEnabled(false);
            mRenderer.setClickEnabled(false);
            mRenderer.addSeriesRenderer(renderer);
            mRenderer.setShowLegend(false);// delete name series
            mRenderer.setShowGrid(true);
            // The X label positions are in plotted-point units. With Fs 600 and delta_plot 2 there
            // are 300 points per second, so 150, 300, 450, 600, 750 and 900 mark 0.5 to 3 s.
            int temp1 = (Fs/delta_plot)*3/6;
            int temp2 = (Fs/delta_plot)*6/6;
            int temp3 = (Fs/delta_plot)*9/6;
            int temp4 = (Fs/delta_plot)*12/6;
            int temp5 = (Fs/delta_plot)*15/6;
            mRenderer.addXTextLabel(1, String.valueOf(0));
            mRenderer.addXTextLabel(temp1, String.valueOf(0.5));
            mRenderer.addXTextLabel(temp2, String.valueOf(1));
            mRenderer.addXTextLabel(temp3, String.valueOf(1.5));
            mRenderer.addXTextLabel(temp4, String.valueOf(2));
            mRenderer.addXTextLabel(temp5, String.valueOf(2.5));
            mRenderer.addXTextLabel(3*Fs/delta_plot, String.valueOf(3));
            renderer.setDisplayChartValues(false);
            mRenderer.setLabelsTextSize(size_LabelsTextSize);
            mRenderer.setAxisTitleTextSize(size_AxisTitleTextSize);
            mRenderer.setChartTitleTextSize(size_ChartTitleTextSize);
            mRenderer.setShowCustomTextGrid(true);
            mRenderer.setYLabels(6);
            mRenderer.setShowCustomTextGrid(true);
            mRenderer.setGridColor(Color.BLACK);
            mRenderer.setYLabelsAngle(270);
            
        	// Polls ready_bt continuously. A block is processed only after mHandler raises the
        	// flag, and clearing it at the end waits for the next block.
        	while (true) {		
        	
				if(ready_bt == 1)
				{		
        	 	// Processes the 1800 samples of copy_buffer_bt one at a time in notch, low-pass,
        	 	// high-pass order. The recording write and the beat detector follow for each
        	 	// sample.
        	 	for(int i=0; i < Ntot; i++)
        	 	{
        	 		    raw_sample = copy_buffer_bt[i];
        	 		    sample3 = raw_sample;
        	    		
					//////       band-pass filtering         ///////       
        	    			/* Low-pass filtering */
        	    			
        	    			// Filtering based on the choice made by the user 
        		            switch (low_pass_filter_id) 
        		            {
							// Coefficients are reloaded for every sample, so a menu change
							// mid-block applies from the next sample. The default branch loads the
							// 150 Hz set; with the ids the menu sets, it is reached only for 0,
							// where the stage is bypassed.
							case 150:
								lpIIR12_nb1[0]= lp150_nb1[0];
	        		        	lpIIR12_nb1[1]= lp150_nb1[1];
	        		        	lpIIR12_nb1[2]= lp150_nb1[2];
	        		        	lpIIR12_na1[0]= lp150_na1[0];
	        		        	lpIIR12_na1[1]= lp150_na1[1];
	        		        	lpIIR12_na1[2]= lp150_na1[2];	        		        	
	        		        	lpIIR12_nb2[0]= lp150_nb2[0];
	        		        	lpIIR12_nb2[1]= lp150_nb2[1];
	        		        	lpIIR12_nb2[2]= lp150_nb2[2];
	        		        	lpIIR12_na2[0]= lp150_na2[0];
	        		        	lpIIR12_na2[1]= lp150_na2[1];
	        		        	lpIIR12_na2[2]= lp150_na2[2];
	        		        	g13 = 0.361615673042922;
	        		        	g23 = 0.259891532474145;
								break;	
								
							case 100:
								lpIIR12_nb1[0]= lp100_nb1[0];
	        		        	lpIIR12_nb1[1]= lp100_nb1[1];
	        		        	lpIIR12_nb1[2]= lp100_nb1[2];
	        		        	lpIIR12_na1[0]= lp100_na1[0];
	        		        	lpIIR12_na1[1]= lp100_na1[1];
	        		        	lpIIR12_na1[2]= lp100_na1[2];	        		        	
	        		        	lpIIR12_nb2[0]= lp100_nb2[0];
	        		        	lpIIR12_nb2[1]= lp100_nb2[1];
	        		        	lpIIR12_nb2[2]= lp100_nb2[2];
	        		        	lpIIR12_na2[0]= lp100_na2[0];
	        		        	lpIIR12_na2[1]= lp100_na2[1];
	        		        	lpIIR12_na2[2]= lp100_na2[2];	  
	        		        	g13 = 0.187770355414235;
	        		        	g23 = 0.138880930611027;
								break;	
								
							case 40:
								lpIIR12_nb1[0]= lp40_nb1[0];
	        		        	lpIIR12_nb1[1]= lp40_nb1[1];
	        		        	lpIIR12_nb1[2]= lp40_nb1[2];
	        		        	lpIIR12_na1[0]= lp40_na1[0];
	        		        	lpIIR12_na1[1]= lp40_na1[1];
	        		        	lpIIR12_na1[2]= lp40_na1[2];
	        		        	lpIIR12_nb2[0]= lp40_nb2[0];
	        		        	lpIIR12_nb2[1]= lp40_nb2[1];
	        		        	lpIIR12_nb2[2]= lp40_nb2[2];
	        		        	lpIIR12_na2[0]= lp40_na2[0];
	        		        	lpIIR12_na2[1]= lp40_na2[1];
	        		        	lpIIR12_na2[2]= lp40_na2[2];
	        		        	g13 = 0.037405113797517;
	        		        	g23 = 0.031420290710318;
								break;	
								
							case 35:
								lpIIR12_nb1[0]= lp35_nb1[0];
	        		        	lpIIR12_nb1[1]= lp35_nb1[1];
	        		        	lpIIR12_nb1[2]= lp35_nb1[2];
	        		        	lpIIR12_na1[0]= lp35_na1[0];
	        		        	lpIIR12_na1[1]= lp35_na1[1];
	        		        	lpIIR12_na1[2]= lp35_na1[2];
	        		        	lpIIR12_nb2[0]= lp35_nb2[0];
	        		        	lpIIR12_nb2[1]= lp35_nb2[1];
	        		        	lpIIR12_nb2[2]= lp35_nb2[2];
	        		        	lpIIR12_na2[0]= lp35_na2[0];
	        		        	lpIIR12_na2[1]= lp35_na2[1];
	        		        	lpIIR12_na2[2]= lp35_na2[2];
	        		        	g13 = 0.0292046217851;
	        		        	g23 = 0.024949339525484;
								break;
								
							case 25:
								lpIIR12_nb1[0]= lp25_nb1[0];
	        		        	lpIIR12_nb1[1]= lp25_nb1[1];
	        		        	lpIIR12_nb1[2]= lp25_nb1[2];
	        		        	lpIIR12_na1[0]= lp25_na1[0];
	        		        	lpIIR12_na1[1]= lp25_na1[1];
	        		        	lpIIR12_na1[2]= lp25_na1[2];
	        		        	lpIIR12_nb2[0]= lp25_nb2[0];
	        		        	lpIIR12_nb2[1]= lp25_nb2[1];
	        		        	lpIIR12_nb2[2]= lp25_nb2[2];
	        		        	lpIIR12_na2[0]= lp25_na2[0];
	        		        	lpIIR12_na2[1]= lp25_na2[1];
	        		        	lpIIR12_na2[2]= lp25_na2[2];
	        		        	g13 = 0.015501708361147;
	        		        	g23 = 0.013749370199048;
								break;
	
							default:
								lpIIR12_nb1[0]= lp150_nb1[0];
	        		        	lpIIR12_nb1[1]= lp150_nb1[1];
	        		        	lpIIR12_nb1[2]= lp150_nb1[2];
	        		        	lpIIR12_na1[0]= lp150_na1[0];
	        		        	lpIIR12_na1[1]= lp150_na1[1];
	        		        	lpIIR12_na1[2]= lp150_na1[2];
	        		        	lpIIR12_nb2[0]= lp150_nb2[0];
	        		        	lpIIR12_nb2[1]= lp150_nb2[1];
	        		        	lpIIR12_nb2[2]= lp150_nb2[2];
	        		        	lpIIR12_na2[0]= lp150_na2[0];
	        		        	lpIIR12_na2[1]= lp150_na2[1];
	        		        	lpIIR12_na2[2]= lp150_na2[2];
	        		        	g13 = 0.361615673042922;
	        		        	g23 = 0.259891532474145;
								break;
        		            }    
        		            
        		            // Now the coefficients are correctly settled up
        		            
        					/* High-pass filtering */
        				
        		            switch (high_pass_filter_id) 
        		            {
							// As with the low-pass, the default loads the 1 Hz set; with the
							// menu's ids it is reached only for 0, where the stage is bypassed.
							case 1100:
								hpIIR12_nb1[0]= hp100_nb1[0];
								hpIIR12_nb1[1]= hp100_nb1[1];
								hpIIR12_nb1[2]= hp100_nb1[2];
								hpIIR12_na1[0]= hp100_na1[0];
								hpIIR12_na1[1]= hp100_na1[1];
								hpIIR12_na1[2]= hp100_na1[2];

								hpIIR12_nb2[0]= hp100_nb2[0];
								hpIIR12_nb2[1]= hp100_nb2[1];
								hpIIR12_nb2[2]= hp100_nb2[2];
								hpIIR12_na2[0]= hp100_na2[0];
								hpIIR12_na2[1]= hp100_na2[1];
								hpIIR12_na2[2]= hp100_na2[2];

								g11 = 0.995981310802006;
								g21 = 0.990390882679255;
								break;
								
							case 1050:
								hpIIR12_nb1[0]= hp050_nb1[0];
								hpIIR12_nb1[1]= hp050_nb1[1];
								hpIIR12_nb1[2]= hp050_nb1[2];
								hpIIR12_na1[0]= hp050_na1[0];
								hpIIR12_na1[1]= hp050_na1[1];
								hpIIR12_na1[2]= hp050_na1[2];

								hpIIR12_nb2[0]= hp050_nb2[0];
								hpIIR12_nb2[1]= hp050_nb2[1];
								hpIIR12_nb2[2]= hp050_nb2[2];
								hpIIR12_na2[0]= hp050_na2[0];
								hpIIR12_na2[1]= hp050_na2[1];
								hpIIR12_na2[2]= hp050_na2[2];

								g11 = 0.997993450070391;
								g21 = 0.995179067086886;
								break;
								
							case 1025:
								hpIIR12_nb1[0]= hp025_nb1[0];
								hpIIR12_nb1[1]= hp025_nb1[1];
								hpIIR12_nb1[2]= hp025_nb1[2];
								hpIIR12_na1[0]= hp025_na1[0];
								hpIIR12_na1[1]= hp025_na1[1];
								hpIIR12_na1[2]= hp025_na1[2];

								hpIIR12_nb2[0]= hp025_nb2[0];
								hpIIR12_nb2[1]= hp025_nb2[1];
								hpIIR12_nb2[2]= hp025_nb2[2];
								hpIIR12_na2[0]= hp025_na2[0];
								hpIIR12_na2[1]= hp025_na2[1];
								hpIIR12_na2[2]= hp025_na2[2];

								g11 = 0.998997429226593;
								g21 = 0.997585418498875;
								break;
								
							case 1015:
								hpIIR12_nb1[0]= hp015_nb1[0];
								hpIIR12_nb1[1]= hp015_nb1[1];
								hpIIR12_nb1[2]= hp015_nb1[2];
								hpIIR12_na1[0]= hp015_na1[0];
								hpIIR12_na1[1]= hp015_na1[1];
								hpIIR12_na1[2]= hp015_na1[2];

								hpIIR12_nb2[0]= hp015_nb2[0];
								hpIIR12_nb2[1]= hp015_nb2[1];
								hpIIR12_nb2[2]= hp015_nb2[2];
								hpIIR12_na2[0]= hp015_na2[0];
								hpIIR12_na2[1]= hp015_na2[1];
								hpIIR12_na2[2]= hp015_na2[2];

								g11 = 0.999398627162893;
								g21 = 0.998550261069374;
								break;

							case 1010:		
					          	hpIIR12_nb1[0]= hp010_nb1[0];
					          	hpIIR12_nb1[1]= hp010_nb1[1];
					          	hpIIR12_nb1[2]= hp010_nb1[2];
					         	hpIIR12_na1[0]= hp010_na1[0];
					         	hpIIR12_na1[1]= hp010_na1[1];
					         	hpIIR12_na1[2]= hp010_na1[2];

					         	hpIIR12_nb2[0]= hp010_nb2[0];
					         	hpIIR12_nb2[1]= hp010_nb2[1];
					         	hpIIR12_nb2[2]= hp010_nb2[2];
					         	hpIIR12_na2[0]= hp010_na2[0];
					         	hpIIR12_na2[1]= hp010_na2[1];
					         	hpIIR12_na2[2]= hp010_na2[2];

					         	g11 = 0.999599141406445;
					         	g21 = 0.99903317702309;
								break;

							default:
				                hpIIR12_nb1[0]= hp100_nb1[0];
				                hpIIR12_nb1[1]= hp100_nb1[1];
				                hpIIR12_nb1[2]= hp100_nb1[2];
				                hpIIR12_na1[0]= hp100_na1[0];
				                hpIIR12_na1[1]= hp100_na1[1];
				                hpIIR12_na1[2]= hp100_na1[2];

				                hpIIR12_nb2[0]= hp100_nb2[0];
				                hpIIR12_nb2[1]= hp100_nb2[1];
				                hpIIR12_nb2[2]= hp100_nb2[2];
				                hpIIR12_na2[0]= hp100_na2[0];
				                hpIIR12_na2[1]= hp100_na2[1];
				                hpIIR12_na2[2]= hp100_na2[2];		                
				                
				                g11 = 0.995981310802006;
				                g21 = 0.990390882679255;
								break;
        		            }    
        		            
        		        	//notch50
			         	   if(notch50or60 == 50)
			        	   {
                			   // With low-pass at 25 or 35 Hz, the notch is a 12-sample moving
                			   // average. At 600 samples per second it spans one 50 Hz period (600
                			   // / 12 = 50), so 50 Hz and its harmonics average to zero.
                			   if(low_pass_filter_id == 35 || low_pass_filter_id == 25)
                			   {
                			       // 12 samples moving average removes 50 Hz
                               		  notch50Hist[11] =notch50Hist[10];
                               		  notch50Hist[10] =notch50Hist[9];
                               		  notch50Hist[9] =notch50Hist[8];
                               		  notch50Hist[8] =notch50Hist[7];
                               		  notch50Hist[7] =notch50Hist[6];
                               		  notch50Hist[6] =notch50Hist[5];
                               		  notch50Hist[5] =notch50Hist[4];
                               		  notch50Hist[4] =notch50Hist[3];
                               		  notch50Hist[3] =notch50Hist[2];
                               		  notch50Hist[2] =notch50Hist[1];
                               		  notch50Hist[1] =notch50Hist[0];
                               		  notch50Hist[0] =sample3;
                   				    
                   					notch_z4 = (sample3+notch50Hist[1]+notch50Hist[2]+notch50Hist[3]+notch50Hist[4]+notch50Hist[5]+notch50Hist[6]+notch50Hist[7]+
                   							notch50Hist[8]+notch50Hist[9]+notch50Hist[10]+notch50Hist[11])/12.0;
                   					
                   				    sample3 = notch_z4;

                			   }
                			   else
                			   {
						        	// Otherwise four biquads run in cascade: two 50 Hz sections,
						        	// then two 100 Hz sections. Each keeps its own input history,
						        	// and notch_z1 to notch_z4 hold each section's last output.
						        	notch50_x1v[2] = notch50_x1v[1];
						        	notch50_x1v[1] = notch50_x1v[0];
						        	notch50_x1v[0] = sample3;
						        
						        	notch50_y1v[2] = notch50_y1v[1];
						        	notch50_y1v[1] = notch_z1;
						        
						        	// Difference equation: out = gain*(b0*x0 + b1*x1 + b2*x2) -
						        	// a1*y1 - a2*y2. y1 is the previous notch_z1, still in the
						        	// variable, and y2 is the one before it, in notch50_y1v[2].
						        	notch_z1= 0.9801104055521309*(notch50_nb1[0]*notch50_x1v[0] + notch50_nb1[1]*notch50_x1v[1] + notch50_nb1[2]*notch50_x1v[2]) - 
				        			notch50_na1[1]*notch_z1 - notch50_na1[2]*notch50_y1v[2];

						        	notch50_x2v[2] = notch50_x2v[1];
						        	notch50_x2v[1] = notch50_x2v[0];
						        	notch50_x2v[0] = notch_z1;
						        
						        	notch50_y2v[2] = notch50_y2v[1];
						        	notch50_y2v[1] = notch_z2;
						        
						        	notch_z2= 0.9801104055521309*(notch50_nb1[0]*notch50_x2v[0] + notch50_nb1[1]*notch50_x2v[1] + notch50_nb1[2]*notch50_x2v[2]) -
						        			notch50_na1[1]*notch_z2 - notch50_na1[2]*notch50_y2v[2];

						        	notch50_x3v[2] = notch50_x3v[1];
						        	notch50_x3v[1] = notch50_x3v[0];
						        	notch50_x3v[0] = notch_z2;
						        
						        	notch50_y3v[2] = notch50_y3v[1];
						        	notch50_y3v[1] = notch_z3;
						        
						        	notch_z3 = 0.9794899854086989*(notch50_nb2[0]*notch50_x3v[0] + notch50_nb2[1]*notch50_x3v[1] + notch50_nb2[2]*notch50_x3v[2]) -
						        			notch50_na2[1]*notch_z3 - notch50_na2[2]*notch50_y3v[2];

						        	notch50_x4v[2] = notch50_x4v[1];
						        	notch50_x4v[1] = notch50_x4v[0];
						        	notch50_x4v[0] = notch_z3;
						        
						        	notch50_y4v[2] = notch50_y4v[1];
						        	notch50_y4v[1] = notch_z4;
						        
						        	notch_z4 = 0.9794899854086989*(notch50_nb2[0]*notch50_x4v[0] + notch50_nb2[1]*notch50_x4v[1] + notch50_nb2[2]*notch50_x4v[2]) -
						        			notch50_na2[1]*notch_z4 - notch50_na2[2]*notch50_y4v[2];
						        
						        	sample3 = notch_z4;
                			   }
			        	   }
            			else
            			{
            				//notch60
            			   if(notch50or60 == 60)
                		   {
                   			   // 600 / 10 = 60, so the 10-sample average spans one 60 Hz period
                   			   // and nulls 60 Hz and its harmonics.
                   			   if(low_pass_filter_id == 35 || low_pass_filter_id == 25)
                   			   {
          			            		 // 10 samples moving average removes 60 Hz
           							  notch60Hist[9] = notch60Hist[8];
           							  notch60Hist[8] = notch60Hist[7];
           							  notch60Hist[7] = notch60Hist[6];
           							  notch60Hist[6] = notch60Hist[5];
           							  notch60Hist[5] = notch60Hist[4];
           							  notch60Hist[4] = notch60Hist[3];
           							  notch60Hist[3] = notch60Hist[2];
           							  notch60Hist[2] = notch60Hist[1];
           							  notch60Hist[1] = notch60Hist[0];
           							  notch60Hist[0] = sample3;
        
           					       notch_z4 = (sample3+notch60Hist[1]+notch60Hist[2]+notch60Hist[3]+notch60Hist[4]+notch60Hist[5]+notch60Hist[6]+notch60Hist[7]+
           					       notch60Hist[8]+notch60Hist[9])/10.0;
            			    	   
           					    sample3 = notch_z4; // Out of the filter

            			   }
            			   else
            			   {
						        	// Same four-section cascade with 60 Hz and 120 Hz
						        	// coefficients. notch_z1 to notch_z4 are shared with the 50 Hz
						        	// path, so switching mains frequency carries over the last
						        	// outputs.
						        	notch60_x1v[2] = notch60_x1v[1];
						        	notch60_x1v[1] = notch60_x1v[0];
						        	notch60_x1v[0] = sample3;
						        		                	        	
						        	notch60_y1v[2] = notch60_y1v[1];
						        	notch60_y1v[1] = notch_z1;
						        
						        	notch_z1= 0.9798734714962504*(notch60_nb1[0]*notch60_x1v[0] + notch60_nb1[1]*notch60_x1v[1] + notch60_nb1[2]*notch60_x1v[2]) - 
						        	notch60_na1[1]*notch_z1 - notch60_na1[2]*notch60_y1v[2];

						        	notch60_x2v[2] = notch60_x2v[1];
						        	notch60_x2v[1] = notch60_x2v[0];
						        	notch60_x2v[0] = notch_z1;
						        
						        	notch60_y2v[2] = notch60_y2v[1];
						        	notch60_y2v[1] = notch_z2;
						        
						        	notch_z2= 0.9798734714962504*(notch60_nb1[0]*notch60_x2v[0] + notch60_nb1[1]*notch60_x2v[1] + notch60_nb1[2]*notch60_x2v[2]) - 
						        	notch60_na1[1]*notch_z2 - notch60_na1[2]*notch60_y2v[2];

						        	notch60_x3v[2] = notch60_x3v[1];
						        	notch60_x3v[1] = notch60_x3v[0];
						        	notch60_x3v[0] = notch_z2;
						        
						        	notch60_y3v[2] = notch60_y3v[1];
						        	notch60_y3v[1] = notch_z3;
						        
						        	notch_z3 = 0.9794336030555506*(notch60_nb2[0]*notch60_x3v[0] + notch60_nb2[1]*notch60_x3v[1] + notch60_nb2[2]*notch60_x3v[2]) -
						        			notch60_na2[1]*notch_z3 - notch60_na2[2]*notch60_y3v[2];

						        	notch60_x4v[2] = notch60_x4v[1];
						        	notch60_x4v[1] = notch60_x4v[0];
						        	notch60_x4v[0] = notch_z3;
						        
						        	notch60_y4v[2] = notch60_y4v[1];
						        	notch60_y4v[1] = notch_z4;
						        
						        	notch_z4 = 0.9794336030555506*(notch60_nb2[0]*notch60_x4v[0] + notch60_nb2[1]*notch60_x4v[1] + notch60_nb2[2]*notch60_x4v[2]) -
						        			notch60_na2[1]*notch_z4 - notch60_na2[2]*notch60_y4v[2];
						        
						        	sample3 = notch_z4;
                   			   }
            		   }
            			   else
            			   {
            				   // no notch
            				   notch_z4 = sample3;
            			   }
            		}
        		            
                		  // The output arrays shift before the new value is written to index 0, so
                		  // indices 1 and 2 hold the two previous outputs in each equation. The
                		  // second section takes the first section's newest output.
                		  if(low_pass_filter_id!=0)            
						    {	
							        lpIIR12_x1[2] = lpIIR12_x1[1];
							        lpIIR12_x1[1] = lpIIR12_x1[0];
							        lpIIR12_x1[0] = sample3;
							        
							        lpIIR12_z1[2] = lpIIR12_z1[1];
							        lpIIR12_z1[1] = lpIIR12_z1[0];
							        
							        lpIIR12_z1[0] = g13*(lpIIR12_nb1[0]*lpIIR12_x1[0] + lpIIR12_nb1[1]*lpIIR12_x1[1] + lpIIR12_nb1[2]*lpIIR12_x1[2]) - 
							        	lpIIR12_na1[1]*lpIIR12_z1[1] - lpIIR12_na1[2]*lpIIR12_z1[2];						        
	
							        lpIIR12_x2[2] = lpIIR12_x2[1];
							        lpIIR12_x2[1] = lpIIR12_x2[0];
							        lpIIR12_x2[0] = lpIIR12_z1[0];
							        
							        lpIIR12_z2[2] = lpIIR12_z2[1];
							        lpIIR12_z2[1] = lpIIR12_z2[0];
							        
							        lpIIR12_z2[0] = g23*(lpIIR12_nb2[0]*lpIIR12_x2[0] + lpIIR12_nb2[1]*lpIIR12_x2[1] + lpIIR12_nb2[2]*lpIIR12_x2[2]) - 
							        	lpIIR12_na2[1]*lpIIR12_z2[1] - lpIIR12_na2[2]*lpIIR12_z2[2];						        
	
							        sample3 = lpIIR12_z2[0];	    
            				}
                		  else
                		  {
                			  // filter bypassed: the last output follows the input
                			  lpIIR12_z2[0] = sample3;
                		  }
        		             // The high-pass runs after the low-pass on the low-passed sample,
        		             // with the same two-section shifting scheme.
        		             if(high_pass_filter_id!=0)
      	        		     {
      	        		        	hpIIR12_x1[2] = hpIIR12_x1[1];
      	        		        	hpIIR12_x1[1] = hpIIR12_x1[0];  	      	        		        	
      	        		        	hpIIR12_x1[0] = sample3;      	        			
      	        		        	
      	        		        	hpIIR12_z1[2] = hpIIR12_z1[1];
      	        		        	hpIIR12_z1[1] = hpIIR12_z1[0];
      	        		           
      	        		        	hpIIR12_z1[0] = g11*(hpIIR12_nb1[0]*hpIIR12_x1[0] + hpIIR12_nb1[1]*hpIIR12_x1[1] + hpIIR12_nb1[2]*hpIIR12_x1[2]) - 
      	        		        			hpIIR12_na1[1]*hpIIR12_z1[1] - hpIIR12_na1[2]*hpIIR12_z1[2];

      	        		        	hpIIR12_x2[2] = hpIIR12_x2[1];
      	        		        	hpIIR12_x2[1] = hpIIR12_x2[0];
      	        		        	hpIIR12_x2[0] = hpIIR12_z1[0]; 

      	        		        	hpIIR12_z2[2] = hpIIR12_z2[1];
      	        		        	hpIIR12_z2[1] = hpIIR12_z2[0];
      	        		           
      	        		        	hpIIR12_z2[0] = g21*(hpIIR12_nb2[0]*hpIIR12_x2[0] + hpIIR12_nb2[1]*hpIIR12_x2[1] + hpIIR12_nb2[2]*hpIIR12_x2[2]) - 
      	        		        			hpIIR12_na2[1]*hpIIR12_z2[1] - hpIIR12_na2[2]*hpIIR12_z2[2];						        

      	        		        	sample3 = hpIIR12_z2[0];					        		        
					        	
      	        		     }
        		             else
        		             {
        		            	 // filter bypassed: the last output follows the input
        		            	 hpIIR12_z2[0] = sample3;
        		             }
      	               
                 
                 // Writes one value per line while recording: the raw or filtered count times
                 // 5/1023, times 1000, divided by gain_coeff. Example: raw 512 with gain 1100
                 // gives 512*5/1023 = 2.5024, then 2502.4, then about 2.275.
                 if(flag_start == 1)
                 {          	
	                 synchronized (fileLock)
	                 {
	                 	 if(myOutWriter!=null){
	                 		try {
								if(saveDataFiltered==0)
								{
		                			myOutWriter.append(String.valueOf(raw_sample*5.0/1023.0*1000.0/gain_coeff));   
								}
		              			else
		              			{		              			
		                			myOutWriter.append(String.valueOf(sample3*5.0/1023.0*1000.0/gain_coeff));   
		              			}
		                		myOutWriter.append(System.getProperty("line.separator"));
	        	         	} catch (IOException e) {
	        	         		// The writer is closed and dropped, so the failure is shown once.
	        	         		try { myOutWriter.close(); } catch (IOException e2) { }
	        	         		myOutWriter = null;
	        	         		// The toast goes through runOnUiThread because this code runs on
	        	         		// the processing thread.
	        	         		runOnUiThread(new Runnable() { public void run() { Toast.makeText(getApplication(), "Impossible to write the file!", Toast.LENGTH_LONG).show(); } });
	        	         	}
	                 	}
	         		}
	         	} 
				    
                 	
                //adding value to the plot buffer
				buffer0HR[m] = sample3;	
				// x_R holds the last five filtered samples, newest at index 0, for the first
				// differentiator.
				x_R[4] = x_R[3];
				x_R[3] = x_R[2];
				x_R[2] = x_R[1];
				x_R[1] = x_R[0];
		        x_R[0] = sample3;		       

				// First differentiator
				diff1 = (a[0] * x_R[0]) + (a[1] * x_R[1]) + (a[2] * x_R[2]) + (a[3] * x_R[3]) + (a[4] * x_R[4]);

				y_R[4] = y_R[3];
				y_R[3] = y_R[2];
				y_R[2] = y_R[1];
				y_R[1] = y_R[0];
				y_R[0] = diff1;

				// Second differentiator
				diff2 = (a[0] * y_R[0]) + (a[1] * y_R[1]) + (a[2] * y_R[2]) + (a[3] * y_R[3]) + (a[4] * y_R[4]);

				// Threshold computation and peak detection
				cspkR = cspkR + 1;
				// Both counters advance once per sample, so they count elapsed samples: cR since
				// the last accepted beat, cspkR since the last qualifying negative spike.
				cR = cR + 1; 					

				// Shifts z_R one place toward the end, dropping the oldest value, then stores
				// diff2 at index 0. z_R[mid] is therefore 200 samples (1/3 s) old, which leaves 10
				// neighbours on each side to compare.
				for (cnt2 = 1; cnt2 < T; cnt2++)
				{
					z_R[T - cnt2] = z_R[T - cnt2 - 1];
				}

				z_R[0] = diff2;
				soglia = 0;

				// soglia ends up as twice the mean absolute value over the window. The sum covers
				// indices 0 to T-2 but is divided by T. Values averaging 5 in magnitude give
				// soglia of about 10.
				for (cnt2 = 0; cnt2 < T - 1; cnt2++)
				{
					soglia = soglia + Math.abs(z_R[cnt2]);
				}

				soglia = 2 * soglia / T;
				mid = T / 2;
				lim_spkR = (int)(Fs*0.04);

				// A negative spike is a value below -2*soglia that is smaller than all 10
				// neighbours on each side; it resets cspkR.
				if (-z_R[mid] > 2 * soglia)
				{
					if ((z_R[mid] < z_R[mid - 10]) && (z_R[mid] < z_R[mid - 9]) && (z_R[mid] < z_R[mid - 8]) && (z_R[mid] < z_R[mid - 7]) 
					 && (z_R[mid] < z_R[mid - 6]) && (z_R[mid] < z_R[mid - 5]) && (z_R[mid] < z_R[mid - 4])
					 && (z_R[mid] < z_R[mid - 3]) && (z_R[mid] < z_R[mid - 2]) && (z_R[mid] < z_R[mid - 1])
					 && (z_R[mid] < z_R[mid + 1]) && (z_R[mid] < z_R[mid + 2]) && (z_R[mid] < z_R[mid + 3])
					 && (z_R[mid] < z_R[mid + 4]) && (z_R[mid] < z_R[mid + 5]) && (z_R[mid] < z_R[mid + 6])
					 && (z_R[mid] < z_R[mid + 7]) && (z_R[mid] < z_R[mid + 8]) && (z_R[mid] < z_R[mid + 9])
					 && (z_R[mid] < z_R[mid + 10])) cspkR = 0;
				}

				// A positive peak must exceed soglia and be larger than the 10 newer neighbours
				// and the 9 older ones. The tenth older neighbour is checked next through ispkR.
				if (z_R[mid] > soglia)
				{
					if ((z_R[mid] > z_R[mid - 10]) && (z_R[mid] > z_R[mid - 9]) && (z_R[mid] > z_R[mid - 8]) && (z_R[mid] > z_R[mid - 7]) 
					 && (z_R[mid] > z_R[mid - 6]) && (z_R[mid] > z_R[mid - 5]) && (z_R[mid] > z_R[mid - 4]) 
					 && (z_R[mid] > z_R[mid - 3]) && (z_R[mid] > z_R[mid - 2]) && (z_R[mid] > z_R[mid - 1]) 
					 && (z_R[mid] > z_R[mid + 1]) && (z_R[mid] > z_R[mid + 2]) && (z_R[mid] > z_R[mid + 3]) 
					 && (z_R[mid] > z_R[mid + 4]) && (z_R[mid] > z_R[mid + 5]) && (z_R[mid] > z_R[mid + 6]) 
					 && (z_R[mid] > z_R[mid + 7]) && (z_R[mid] > z_R[mid + 8]) && (z_R[mid] > z_R[mid + 9]))
					{
						ispkR = mid + 10;

						// A beat also needs a negative spike within the last 24 samples and at
						// least 120 samples (0.2 s) since the previous beat. HR = 36000/cR, so cR
						// = 480 gives 75 bpm. cR resets even when the result falls outside 30 to
						// 250 and is discarded; cR = 120 gives 300, which is rejected.
						if ((z_R[mid] > z_R[ispkR]) && (cspkR < lim_spkR) && (cR >= (int)(Fs*0.2)))
						{
							int hr_value = (Fs*60)/cR;
							if ((hr_value >= 30) && (hr_value <= 250))
							{
								HR = hr_value;
							}
							cR = 0;
						}
					}
				}
						
                 m = m+1;
                  
                // Blocks are aligned with m, so this runs at the last sample of each block. The
                // series is rebuilt from f = 1, 3, ... 1799, giving 900 points at x = 1 to 900,
                // which match the label positions; sample 0 of a block is not plotted.
                if(m==Fs*3)
                { 
                    xSeries.clear();					
                			
                	int l = 1;			
	                for(int f=1; f < Ntot; f=f+delta_plot)
	                {
	                	xSeries.add (l, buffer0HR[f]);	
	                	l++;
	                }   

                	runOnUiThread(new Runnable() { 
		                @Override
		                public void run() {		                	
              
		                	// The first completed block creates the chart view and sets control_a,
		                	// so the second test also passes in the same pass and repaints at
		                	// once. While flag_stop is 1 neither runs, so the chart freezes while
		                	// the HR text keeps updating.
		                	if((flag_stop == 0) && (control_a == 0))
		                	{
			                	// first plot: create the chart
						        mRenderer.setChartTitle(plot_title_NoFilter+plot_title_1+plot_title_2+"  ("+text_lead +")"+text_notch50or60);					
						     	dataset.addSeries(xSeries);
								mChart = ChartFactory.getLineChartView(getBaseContext(), dataset, mRenderer);		
								layout_2.addView(mChart);
	
				                control_a=1;
		                	}
	
		                	if((flag_stop == 0) && (control_a == 1))
		                	{
			                	// repaint the chart
			                	dataset.clear();
							    mRenderer.setChartTitle(plot_title_NoFilter+plot_title_1+plot_title_2+"  ("+text_lead +")"+text_notch50or60);					
			                	dataset.addSeries(xSeries);						
	                            mChart.repaint();
                           }	

		                	// Set HR value
                            String heart_rate = String.valueOf(HR);
                           // HR is shown only for lead 1; other leads show a notice and clear the
                           // unit label.
                           if(lead==1)
                            {
                                hr_value_TextView.setText(heart_rate);
                                hr_bpm_TextView.setText("  bpm  ");
                            }
                          else
                            { 
                        	 hr_value_TextView.setText("only for Lead I");
                             hr_bpm_TextView.setText("");
                            }

		                } // end of run method in runOnUiThread
                 });
                    m=0;
                }

            	} //end of for(int i=0; i < Ntot; i++)
				// Marks the block as consumed; the outer loop then waits for mHandler to raise the
				// flag again.
				ready_bt = 0;
				}	//end of if(ready)	
	        }//end of while(true)
		}//end of run()
	};//end of commRunnable	

    /**
     * Runs a blocking read loop on its own thread and forwards each chunk to mHandler on the main
     * thread.
     */
    private class SendReceiveBytes implements Runnable {
        private BluetoothSocket btSocket;
        private InputStream btInputStream = null;
        private OutputStream btOutputStream = null;

        /*
         * Constructor takes the btSocket that is connected and gets the
         * InputStream and OutputStream
         */
        String TAG = "SendReceiveBytes";

        /**
         * If getting the streams throws, the error is logged and the stream fields stay null.
         */
        public SendReceiveBytes(BluetoothSocket socket) {
            btSocket = socket;
            try {
                btInputStream = btSocket.getInputStream();
                btOutputStream = btSocket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "Error when getting input or output Stream");
            }
        }

        /*
         * Reads the bytes coming in from the InputStream into a new byte array,
         * gets a message from the Handler, and puts the number of bytes and the
         * byte array into it that will be sent to the handleMessage method in the Handler.
         */
        @Override
        public void run() {
        	//Manage the data received from the ECG device
            while (true) {
                // A new array per read, because the handler decodes it later on the main thread;
                // reusing one array would let the next read overwrite bytes not yet decoded.
                byte[] readBuffer = new byte[200];
                try {
                    // read blocks until data arrives and returns how many of the 200 bytes were
                    // filled. That count travels as arg1, so the handler decodes only those bytes.
                    int bytesRead = btInputStream.read(readBuffer);
                    mHandler.obtainMessage(MESSAGE_READ, bytesRead, -1, readBuffer).sendToTarget();
                } catch (IOException e) {
                    Log.e(TAG, "Error reading from btInputStream");
                    // An IOException, as when onDestroy closes the socket, ends the loop and with
                    // it the thread.
                    break;
                }
            }
        }

        /*
         * The write method takes an array of bytes as a parameter and writes it
         * to the OutputStream for the connected Socket
         */
        public void write(byte writeBuffer[]) {
            try {
                btOutputStream.write(writeBuffer);
            } catch (IOException e) {
                Log.e(TAG, "Error when writing to btOutputStream");
            }
        }

        public void cancel() {
            try {
                btSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "Error when closing the btSocket");
            }
        }
    }
    

    /**
     * Created by the receiver on the main thread, then run on a worker thread because connect
     * blocks.
     */
    public class ConnectToBluetooth implements Runnable 
    {
        private BluetoothDevice btShield;
        private BluetoothSocket mySocket = null;
        private UUID uuid;

        public ConnectToBluetooth(BluetoothDevice params) {
			// Fixed service UUID from which the RFCOMM socket is created; if socket creation
			// throws, the error is only logged.
			uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
            btShield = params;
        	
            try {
				mySocket = btShield.createRfcommSocketToServiceRecord(uuid);
            } catch (IOException e) {
            	 Log.e("ConnectToBluetooth", "Error with Socket");
            }
            // Discovery is cancelled before the connect attempt in run; the toast is safe here
            // because the constructor runs on the main thread.
            bluetooth.cancelDiscovery();
			ToastMaster("stop discovery");			
        }

    	public void run()		
    	{
    		try
    		{
            	// connect blocks until the link is up or fails. On success the socket is published
            	// to scSocket for onDestroy, and Start is enabled on the UI thread.
            	mySocket.connect();
    			scSocket = mySocket;

    	    	runOnUiThread(new Runnable() {
    				public void run() {		
    					ToastMaster("CONNECTED");

    			        buttonStart.setEnabled(true);
    	            }
    	    	});
    			
    	    	// The reader thread starts only after a successful connect; its decoded bytes
    	    	// reach mHandler.
    	    	SendReceiveBytes sendReceiveBytes = new SendReceiveBytes(scSocket);

                /* Create a new thread and pass the sendReceiveBytes Runnable to it. The sendReceiveBytes
                 * instance will handle Bluetooth communications.
                 */
                Thread readBt = new Thread(sendReceiveBytes);
    			readBt.start();					
    		} 
    		catch (IOException connectException) 
    		{			
    			// On failure the user is told, btnOn is re-enabled so another attempt can start,
    			// and the socket is closed.
    			Log.e("ConnectToBluetooth", "Error with Socket Connection");
    	    	runOnUiThread(new Runnable() {
    				public void run() {		
    					ToastMaster("Could not connect to the ECG device. Turn it on and try again.");
    			        btnOn.setEnabled(true);
    	            }
    	    	});
    			try {
					mySocket.close();
				} catch (IOException closeException) {	
				}				
    		}

    		
    	}
    	

    	/** Will cancel an in-progress connection, and close the socket */
        public void cancel() {
            try {
            	mySocket.close();
            } catch (IOException e) 
            {
            }
        }

    }//end class ConnectToBluetooth    
    
    /**
     * Short toast centred on screen. Callers on worker threads wrap it in runOnUiThread.
     */
    void ToastMaster(String text)
    {	
		Toast toast= Toast.makeText(getApplicationContext(), 
				   text, Toast.LENGTH_SHORT);
				    toast.setGravity(Gravity.CENTER, 0, 0);
				    toast.show();
    }

    /**
     * Streams a raw resource to outFileName in 1 KB chunks, stopping when read returns 0 or -1,
     * and overwrites any existing file. Both streams are closed in finally, even if a write
     * throws.
     */
    public void Copy_examples(int resId, String outFileName) throws IOException {
  
        InputStream inputStream = getResources().openRawResource(resId);
        FileOutputStream fileOutputStream = new FileOutputStream(outFileName);
        int size = -1;
        byte[] buffer = new byte[1024];
        try {
            while ((size = inputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, size);
            }
        } finally {
            inputStream.close();
            fileOutputStream.close();
        }
    }
}

/*
 * Loads a one-column ECG text recording named by the launching intent, removes its mean, runs it
 * through a notch, low-pass and high-pass biquad chain with an optional baseline correction, and
 * plots the result with AChartEngine. filtering_function is the only place the chain runs. It
 * reads vector, rewrites vector_low_high_pass_filtered and PQ_interp, and appends every second
 * sample to xSeries, so callers empty xSeries first and then rebuild the dataset around it. Two
 * markers held in point_12 give a time and voltage difference, and the gain, filter and clear
 * actions all drop them. Pan and zoom events redraw a 0.2 s by 0.5 mV grid, and the share actions
 * export the samples as text, or as a PDF and text pair.
 */
package com.example.ecgsmartapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

/**
 * All state lives in public fields shared by the listeners set up in onCreate, filtering_function
 * and plot_grid_function. Pag2FilterClickListener is constructed with this activity, so it can
 * reach the same fields.
 */
public class Pag2 extends Activity {
    /**
     * done_1 and done_2 are 1 while marker 1 or 2 is placed and 0 otherwise. Every dX/dY readout
     * and every rebuild of point_12 checks them. lead is parsed from the first character of
     * Settings.txt.
     */
    public int done_1, done_2, lead;
    public Button get_1, get_2, clear1, button_filter2, button_gain_plus, button_gain_minus, button_share_file, p1left, p1right, p2left, p2right, button_whatsapp;
    public TextView tx_gain, tx_pt_12;
    public EditText edit_1;
    /**
     * Sample index and plotted value of the two markers. They are boxed Doubles and stay null
     * until a point is first picked; the nudge buttons that read them only become visible after
     * that.
     */
    public Double x_1, y_1, x_2, y_2;
    /**
     * dataset always holds xSeries at index 0 and point_12 at index 1, matching renderer 0 (blue
     * curve) and renderer 1 (red markers) in mRenderer.
     */
    public XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    public XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
    public XYSeries xSeries = new XYSeries("X Series");
    /**
     * Each placed marker is stored as two points one sample apart at the same height, so this
     * series holds 0, 2 or 4 points.
     */
    public XYSeries point_12 = new XYSeries("selection");
    public GraphicalView mChart;
    public LinearLayout layout_graph;
    public OutputStreamWriter myOutWriter;
    public FileOutputStream fOut;
    /**
     * Delta_X is the nudge step in samples: 3 samples at Fs = 600 is 5 ms. A nonzero
     * low_pass_filter_id enables the low-pass stage. high_pass_filter_id starts at 0, so the
     * high-pass stage is bypassed until a filter choice sets it.
     */
    public int numero_step_asse_x = 15, Delta_X = 3, low_pass_filter_id = 40, high_pass_filter_id = 0, x_1_index, x_2_index;
    /**
     * A nonzero wandering_id turns on the PQ baseline search and its subtraction everywhere a
     * plotted or marker value is computed. notch_MA = 1 swaps the notch biquads for a one-period
     * moving average.
     */
    public int wandering_id = 0, notch_MA = 0;
    /**
     * The chart title is plot_title_0 + NoFilter + 1 + 2 + 3 + 50_60 in that order.
     * shareViaWhatsApp reuses titles 1, 2 and 50_60 as its filter description.
     */
    public String plot_title_1 = "  ", plot_title_2 = " LowPass = 40 Hz", plot_title_3 = " ", plot_title_0 = "", plot_title_50_60 = "", plot_title_NoFilter = "", input_file_path = "";

    public String input_file_complete_Path, file_name, file_name_complete, external_file;
    public Uri uri_input_file;
    /**
     * Sampling rate in Hz. Chart x values are sample indexes, so Fs turns them into time: 1000 *
     * dX / Fs ms in the readout, Fs * 8 samples for the initial 8 s window, and the grid steps.
     */
    public int Fs = 600;
    /**
     * vector holds the mean-removed input samples and is what the share actions write out.
     * vector_low_high_pass_filtered holds the chain's output, with the same length and indexing.
     */
    public double[] vector, vector_low_high_pass_filtered;
    /**
     * Display gain, applied only when values go onto the chart or are read back for a marker; the
     * filtered array itself is never scaled. It moves in steps of 0.5 between 0.5 and 5.
     */
    public double gain_x = 1.0;
    /**
     * PQ and PQ_x hold up to n_PQ baseline anchor values and their sample indexes, filled in order
     * by the peak search. PQ_interp is the per-sample baseline interpolated between them and
     * subtracted when wandering_id is nonzero.
     */
    public int n_PQ, ind_PQ, delta_interp_x;
    public double delta_interp_y;
    public double[] PQ, PQ_interp;
    public int[] PQ_x;
    public int pixel_density;
    /**
     * Chart text and line sizes, chosen from densityDpi in onCreate before the renderers are
     * built.
     */
    public int size_LabelsTextSize, size_LineWidth, size_AxisTitleTextSize, size_ChartTitleTextSize;
    public LinearLayout.LayoutParams layoutParams;
    /**
     * screenInches is the diagonal computed from pixel size and densityDpi. It stays 0 if that
     * computation throws, which selects the small-screen widget text sizes.
     */
    public double screenInches, height, width;

    public String files_folder = "ECG_Files";
    /**
     * Active coefficients of the two cascaded high-pass (h) and low-pass (l) biquads. Index 0 of
     * each A array is never read, because the update treats it as 1. Tables are copied in element
     * by element, so the active filter only changes when a copy is made.
     */
    public double filter_hB1[] = new double[3];
    public double filter_hA1[] = new double[3];
    public double filter_hB2[] = new double[3];
    public double filter_hA2[] = new double[3];
    public double filter_lB1[] = new double[3];
    public double filter_lA1[] = new double[3];
    public double filter_lB2[] = new double[3];
    public double filter_lA2[] = new double[3];
    /**
     * Delay lines for those biquads. B buffers hold the current and previous two inputs, and A
     * buffers hold the previous two outputs at [1] and [2]. filtering_function zeroes them before
     * each pass.
     */
    public double buffer_fhB1[] = {0, 0, 0};
    public double buffer_flB1[] = {0, 0, 0};
    public double buffer_fhA1[] = {0, 0, 0};
    public double buffer_flA1[] = {0, 0, 0};
    public double buffer_fhB2[] = {0, 0, 0};
    public double buffer_flB2[] = {0, 0, 0};
    public double buffer_fhA2[] = {0, 0, 0};
    public double buffer_flA2[] = {0, 0, 0};
    /**
     * Scale factors that multiply only the numerator sum, not the feedback terms.
     */
    public double G1_high = 1.0, G2_high = 1.0, G1_low = 1.0, G2_low = 1.0;
    /**
     * Last output of each stage. Each value is shifted into its denominator buffer before the
     * stage recomputes it, so these fields carry y[n-1] from one sample to the next and are part
     * of the filter state.
     */
    public double output_low1 = 0.0, output_low2 = 0.0, output_high1 = 0.0, output_high2 = 0.0, output1_50_60 = 0.0, output2_50_60 = 0.0,output3_50_60 = 0.0, output4_50_60 = 0.0;
    /**
     * 0 means no notch; 50 or 60 selects the matching notch chain. The value is set from
     * Settings.txt.
     */
    public int notch50or60 = 0;
    /**
     * The five-tap kernel is applied newest-first: out = -2 x[n] - x[n-1] + x[n-3] + 2 x[n-4]. A
     * ramp rising by 1 per sample gives -10, so it is a negated slope estimate. Running it twice
     * gives the second-difference signal used to find PQ points.
     */
    public double buffer_der1[] = {0.0, 0.0, 0.0, 0.0, 0.0};
    public double buffer_der2[] = {0.0, 0.0, 0.0, 0.0, 0.0};
    public double der[] = {-2, -1, 0, 1, 2};
    public double output_der1 = 0.0, output_der2 = 0.0;
    /**
     * The last 200 second-difference values, newest at index 0. Index 100 is the value for sample
     * t - 100, at the centre of the window the peak test examines.
     */
    public double buffer_wandering[] = new double[200];
    /**
     * threshold is four times summ / 200, the mean absolute value of the second-difference window.
     */
    public double summ = 0.0, threshold = 0.0;  // peak-detection

    // Filter coefficients for notchfilters at 50 and 100 Hz
    double num_filter_50[] = {1, -1.731688047696030, 0.999790560489761};
    /**
     * Each notch section computes G * (x[n] + b1 x[n-1] + b2 x[n-2]) - a1 y[n-1] - a2 y[n-2] from
     * these arrays; the leading 1 of the den arrays is not read. Every section is applied twice in
     * a row with separate delay lines (buffer_ and buffer2_).
     */
    double den_filter_50[] = {1, -1.695774820284193, 0.958550747036629};
    double G_filter_50 = 0.9801104055521309;
    double num_filter_100[] = {1, -0.999790560489760, 0.999790560489761};
    double den_filter_100[] = {1, -0.979056048976068, 0.958550747036629};
    double G_filter_100 = 0.9794899854086989;

    // Filter coefficients for notch filters at 60 and 120 Hz
    double num_filter_60[] = {1, -1.617695108503741, 0.999790560489761};
    double den_filter_60[] = {1, -1.584145964134460, 0.958550747036629};
    double G_filter_60 = 0.9798734714962504;
    double num_filter_120[] = {1, -0.617904548013980, 0.999790560489761};
    double den_filter_120[] = {1, -0.605089915158392, 0.958550747036629};
    double G_filter_120 = 0.9794336030555506;

    // buffers filter input/output
    double buffer_num_filter_50[] = {0, 0, 0};
    double buffer_den_filter_50[] = {0, 0, 0};
    double buffer_num_filter_60[] = {0, 0, 0};
    double buffer_den_filter_60[] = {0, 0, 0};
    double buffer_num_filter_100[] = {0, 0, 0};
    double buffer_den_filter_100[] = {0, 0, 0};
    double buffer_num_filter_120[] = {0, 0, 0};
    double buffer_den_filter_120[] = {0, 0, 0};
    double buffer2_num_filter_50[] = {0, 0, 0};
    double buffer2_den_filter_50[] = {0, 0, 0};
    double buffer2_num_filter_60[] = {0, 0, 0};
    double buffer2_den_filter_60[] = {0, 0, 0};
    double buffer2_num_filter_100[] = {0, 0, 0};
    double buffer2_den_filter_100[] = {0, 0, 0};
    double buffer2_num_filter_120[] = {0, 0, 0};
    double buffer2_den_filter_120[] = {0, 0, 0};
    /**
     * 12 samples at Fs = 600 span 20 ms, and 10 samples span 1/60 s: one period of 50 Hz and of 60
     * Hz. An average over exactly one period cancels that frequency and its harmonics.
     */
    double buffer0_50[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};  // buffers for moving average filter (12 input samples)
    double buffer0_60[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};        //  buffers for moving average filter (10 input samples)

    // Filter coefficients for  LOW PASS FILTERS - 25 Hz (B1, A1 and B2, A2)
    double A1_low25[] = {1.000000000000000, -1.757753609482727, 0.819760442927314};
    /**
     * All low-pass tables share the numerator {1, 2, 1}, so they differ only in the A arrays and
     * gains. In this class only the 40 Hz set is copied into the active arrays, by onCreate.
     */
    double A2_low25[] = {1.000000000000000, -1.559054301141692, 0.614051781937882};
    double B1_low25[] = {1, 2, 1};
    double B2_low25[] = {1, 2, 1};
    double G1_low25 = 0.015501708361147, G2_low25 = 0.013749370199048;

    // Filter coefficients for  LOW PASS FILTERS -35 Hz (B1, A1 and B2, A2)
    double A1_low35[] = {1.000000000000000, -1.641977617376592, 0.758796104516994};
    double A2_low35[] = {1.000000000000000, -1.402731984362635, 0.502529342464571};
    double B1_low35[] = {1, 2, 1};
    double B2_low35[] = {1, 2, 1};
    double G1_low35 = 0.029204621785100, G2_low35 = 0.024949339525484;

    // Filter coefficients for  LOW PASS FILTERS -40 Hz (B1, A1 and B2, A2)
    double A1_low40[] = {1.000000000000000, -1.581005271466872, 0.730625726656938};
    double A2_low40[] = {1.000000000000000, -1.328044221785862, 0.453725384627135};
    double B1_low40[] = {1, 2, 1};
    double B2_low40[] = {1, 2, 1};
    double G1_low40 = 0.037405113797517, G2_low40 = 0.031420290710318;

    // Filter coefficients for  LOW PASS FILTERS -100 Hz (B1, A1 and B2, A2)
    double A1_low100[] = {1.000000000000000, -0.751081421656940, 0.502162843313880};
    double A2_low100[] = {1.000000000000000, -0.555523722444109, 0.111047444888218};
    double B1_low100[] = {1, 2, 1};
    double B2_low100[] = {1, 2, 1};
    double G1_low100 = 0.187770355414235, G2_low100 = 0.138880930611027;

    // Filter coefficients for  LOW PASS FILTERS -150 Hz (B1, A1 and B2, A2)
    double A1_low150[] = {1.000000000000000, -0.160589618511030, 0.446462692171690};
    double A2_low150[] = {1.000000000000000, -0.115415025303165, 0.039566129896580};
    double B1_low150[] = {1, 2, 1};
    double B2_low150[] = {1, 2, 1};
    double G1_low150 = 0.361615673042922, G2_low150 = 0.259891532474145;


    // Filter coefficients for  HIGH PASS FILTERS (B1, A1 and B2, A2)
    double A1_high1010[] = {1.000000000000000, -1.999197734721228, 0.999198830904549};
    /**
     * All high-pass tables share the numerator {1, -2, 1}. onCreate copies the 1010 set into the
     * active arrays, and the dialog choices copy 1015, 1025 or 1050.
     */
    double A2_high1010[] = {1.000000000000000, -1.998065806264844, 0.998066901827515};
    double B1_high1010[] = {1, -2, 1};
    double B2_high1010[] = {1, -2, 1};
    double G1_high1010 = 0.999599141406445;
    double G2_high1010 = 0.999033177023090;

    // Filter coefficients for  HIGH PASS FILTERS (B1, A1 and B2, A2)
    double A1_high1015[] = {1.000000000000000, -1.998796021366643, 0.998798487284930};
    double A2_high1015[] = {1.000000000000000, -1.997099290226235, 0.997101754051262};
    double B1_high1015[] = {1, -2, 1};
    double B2_high1015[] = {1, -2, 1};
    double G1_high1015 = 0.999398627162893;
    double G2_high1015 = 0.998550261069374;

    // Filter coefficients for  HIGH PASS FILTERS (B1, A1 and B2, A2)
    double A1_high1025[] = {1.000000000000000, -1.997991434939058, 0.997998281967313};
    double A2_high1025[] = {1.000000000000000, -1.995167418322513, 0.995174255672988};
    double B1_high1025[] = {1, -2, 1};
    double B2_high1025[] = {1, -2, 1};
    double G1_high1025 = 0.998997429226593;
    double G2_high1025 = 0.997585418498875;

    // Filter coefficients for  HIGH PASS FILTERS (B1, A1 and B2, A2)
    double A1_high1050[] = {1.000000000000000, -1.995973219799735, 0.996000580481828};
    double A2_high1050[] = {1.000000000000000, -1.990344492411856, 0.990371775935689};
    double B1_high1050[] = {1, -2, 1};
    double B2_high1050[] = {1, -2, 1};
    double G1_high1050 = 0.997993450070391;
    double G2_high1050 = 0.995179067086886;

    // Filter coefficients for  HIGH PASS FILTERS (B1, A1 and B2, A2)
    double A1_high1100[] = {1.000000000000000, -1.991908009819602, 0.992017233388420};
    double A2_high1100[] = {1.000000000000000, -1.980727460109226, 0.980836070607794};
    double B1_high1100[] = {1, -2, 1};
    double B2_high1100[] = {1, -2, 1};
    double G1_high1100 = 0.995981310802006;
    double G2_high1100 = 0.990390882679255;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pag2);
        EdgeToEdge.apply(this);


        // Both markers start unplaced.
        done_1 = 0;
        done_2 = 0;

        // The permission request is asynchronous, so the reads below run whether or not it has
        // been answered.
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }

        // The launcher must supply the full path as extra "scelta", the data URI and the
        // "external_file" flag. file_name_complete and uri_input_file are dereferenced
        // immediately. An external_file of "1" makes the share button write the samples out again
        // instead of sending the original path.
        Intent intent1 = getIntent();
        file_name_complete = intent1.getStringExtra("scelta");
        uri_input_file = intent1.getData();
        external_file = intent1.getStringExtra("external_file");

        // Keeps the text after the last '/', so "/sdcard/ECG_Files/rec1.txt" gives "rec1.txt". A
        // path without '/' is kept whole because lastIndexOf returns -1 and the substring starts
        // at 0.
        file_name = file_name_complete.substring(file_name_complete.lastIndexOf("/") + 1);

        Log.e("file input", file_name);
        Log.e("file input_complete", file_name_complete);
        Log.e(" external_file", external_file);
        Log.e(" uri", uri_input_file.toString());

        edit_1 = findViewById(R.id.edit_value1);
        get_1 = findViewById(R.id.get_value1);
        get_2 = findViewById(R.id.get_value2);
        clear1 = findViewById(R.id.clear1);
        button_filter2 = findViewById(R.id.button_filter2);
        layout_graph = findViewById(R.id.graph2);
        button_gain_plus = findViewById(R.id.gain_plus);
        button_gain_minus = findViewById(R.id.gain_minus);
        tx_gain = findViewById(R.id.textGain);
        button_share_file = findViewById(R.id.button_share);
        button_whatsapp = findViewById(R.id.button_whatsapp);

        // The file name leads the chart title. edit_1 is disabled because it serves only as the
        // dX/dY readout.
        plot_title_0 = file_name + ";  ";
        edit_1.setEnabled(false);
        button_gain_plus.setEnabled(true);
        button_gain_minus.setEnabled(true);


        // Each marker's nudge buttons stay hidden until that marker is placed, and then take the
        // place of its get button.
        p1left = findViewById(R.id.P1_left);
        p1right = findViewById(R.id.P1_right);
        p1left.setVisibility(View.GONE);
        p1right.setVisibility(View.GONE);

        p2left = findViewById(R.id.P2_left);
        p2right = findViewById(R.id.P2_right);
        p2left.setVisibility(View.GONE);
        p2right.setVisibility(View.GONE);


        //---- set text size ---------------------------------------------------------------------
        try {
            // Diagonal in inches from pixel size over densityDpi. For example, 1080 x 2340 at 480
            // dpi gives 2.25 by 4.875 in, about 5.4 in, which picks the middle widget text sizes
            // below.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            width = metrics.widthPixels;
            height = metrics.heightPixels;
            this.pixel_density = metrics.densityDpi;

            double horizontalInches = width / pixel_density;
            double verticalInches = height / pixel_density;
            screenInches = Math.sqrt(Math.pow(horizontalInches, 2) + Math.pow(verticalInches, 2));
        } catch (Exception e) {
            // On failure the 480 default lands in the middle density band, but screenInches stays
            // 0 and so selects the smallest widget text.
            pixel_density = 480;
        }

        // Three density bands: above 650 dpi, below 330 dpi, and everything in between, which
        // includes 480 dpi.
        if (pixel_density > 650) {
            size_LabelsTextSize = 35;
            size_LineWidth = 18;
            size_AxisTitleTextSize = 40;
            size_ChartTitleTextSize = 45;
        } else if (pixel_density < 330) {
            size_LabelsTextSize = 13;
            size_LineWidth = 5;
            size_AxisTitleTextSize = 13;
            size_ChartTitleTextSize = 15;
        } else {
            size_LabelsTextSize = 25;
            size_LineWidth = 10;
            size_AxisTitleTextSize = 30;
            size_ChartTitleTextSize = 35;
        }

        // Widget text sizes follow the diagonal, independently of the chart sizes above: above 6
        // in, below 4 in, or in between.
        if (screenInches > 6) {
            edit_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tx_gain.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

            button_gain_plus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            button_gain_minus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            button_filter2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            clear1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            get_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            get_2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        } else if (screenInches < 4) {
            edit_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
            tx_gain.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);

            button_gain_plus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            button_gain_minus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

            button_filter2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            clear1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            get_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            get_2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

        } else {
            edit_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            tx_gain.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

            button_gain_plus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            button_gain_minus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            button_filter2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            clear1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            get_1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            get_2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }


        // Settings.txt in internal storage is read as one string with its lines joined. Character
        // 0 is the lead digit and character 2 is the notch code, so "1;5" gives lead 1 and a 50 Hz
        // notch. A missing file, a string shorter than three characters or a non-digit throws into
        // the empty catch, which keeps the values set up to that point (notch 0 by default).
        try {
            String filename = "Settings.txt";
            File path_int = this.getFilesDir();
            File file_in = new File(path_int, filename);
            FileInputStream fIn = new FileInputStream(file_in);
            InputStreamReader isr = new InputStreamReader(fIn);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder("");
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            String s = sb.toString();
            // The notch code maps '0' to no notch, '6' to 60 Hz and any other digit to 50 Hz.
            lead = Integer.parseInt(String.valueOf(s.charAt(0)));
            int notch_number = Integer.parseInt(String.valueOf(s.charAt(2)));
            if (notch_number == 0) {
                notch50or60 = 0;
            } else if (notch_number == 6) {
                notch50or60 = 60;
            } else {
                notch50or60 = 50;
            }

            // Both lead branches set the same values, so the baseline correction stays off
            // whatever the lead is.
            if (lead == 1) {
                wandering_id = 0;
                plot_title_3 = "";
            } else {
                wandering_id = 0;
                plot_title_3 = "";
            }
            if (notch50or60 == 50) {
                plot_title_50_60 = " ;  50 Hz notch ";
            } else if (notch50or60 == 60) {
                plot_title_50_60 = " ; 60 Hz notch";
            } else if (notch50or60 == 0) {
                plot_title_50_60 = "  ";
            }

            bufferedReader.close();
            fIn.close();
        } catch (Exception ex) {
        }

        // Marker 1 takes two taps. This button freezes zoom and pan and disables both get buttons,
        // then installs a chart click listener that handles the next tap on the chart.
        get_1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                mRenderer.setZoomEnabled(false, false);
                get_1.setEnabled(false);
                get_2.setEnabled(false);
                mRenderer.setZoomButtonsVisible(false);
                mRenderer.setPanEnabled(false);

                mChart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The selection is the chart point under the last touch, or null when
                        // nothing was hit. Its x is a sample index and its y is the plotted value,
                        // already multiplied by gain_x.
                        SeriesSelection seriesSelection = mChart.getCurrentSeriesAndPoint();
                        // point_12 is rebuilt from the done flags on every tap, so a missed tap
                        // also removes marker 1 from the chart while keeping marker 2.
                        point_12.clear();

                        if (seriesSelection == null) {
                            edit_1.setText("no point selected");
                            done_1 = 0;
                        } else {
                            x_1 = seriesSelection.getXValue();
                            y_1 = seriesSelection.getValue();
                            if (done_2 > 0) {
                                // Readout example: x_1 = 600 and x_2 = 1050 at Fs = 600 give dX =
                                // 1000 * 450 / 600 = 750 ms. Both differences are absolute, so
                                // marker order does not matter. dY uses gained values, so it
                                // scales with gain_x.
                                edit_1.setText("dX=" + String.format("%.0f", (1000 * Math.abs(x_2 - x_1) / Fs)) + " [ms],    dY=" + String.format("%.1f", Math.abs(y_2 - y_1)) + " [mV]");
                            } else {
                                edit_1.setText("");
                            }
                            // Once placed, the marker's get button gives way to its two nudge
                            // buttons.
                            done_1 = 1;
                            get_1.setVisibility(View.GONE);
                            p1right.setVisibility(View.VISIBLE);
                            p1left.setVisibility(View.VISIBLE);
                        }
                        // Zoom, pan and both get buttons come back after any tap, hit or miss.
                        // This chart listener stays installed, so later taps on the chart keep
                        // re-picking marker 1 until get_2 installs its own.
                        mRenderer.setZoomEnabled(true, true);
                        get_1.setEnabled(true);
                        get_2.setEnabled(true);
                        mRenderer.setZoomButtonsVisible(true);
                        mRenderer.setPanEnabled(true);

                        if (done_1 > 0) {
                            // Each marker is drawn as (x, y) and (x + 1, y), a one-sample
                            // horizontal segment in the red renderer.
                            point_12.add(x_1, y_1);
                            point_12.add((x_1 + 1), y_1);
                        }

                        if (done_2 > 0) {
                            point_12.add(x_2, y_2);
                            point_12.add((x_2 + 1), y_2);
                        }

                        mChart.repaint();
                    }
                });
            }
        });

        // Mirror of get_1 for marker 2. It sets done_2 and x_2/y_2 and uses the same readout
        // formula.
        get_2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                mRenderer.setZoomEnabled(false, false);
                get_1.setEnabled(false);
                get_2.setEnabled(false);
                mRenderer.setZoomButtonsVisible(false);
                mRenderer.setPanEnabled(false);

                mChart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        SeriesSelection seriesSelection = mChart.getCurrentSeriesAndPoint();
                        point_12.clear();

                        if (seriesSelection == null) {
                            edit_1.setText("no point selected");
                            done_2 = 0;
                        } else {
                            x_2 = seriesSelection.getXValue();
                            y_2 = seriesSelection.getValue();
                            if (done_1 > 0) {
                                edit_1.setText("dX=" + String.format("%.0f", (1000 * Math.abs(x_2 - x_1) / Fs)) + " [ms],    dY=" + String.format("%.1f", Math.abs(y_2 - y_1)) + " [mV]");
                            } else {
                                edit_1.setText("");
                            }
                            done_2 = 1;
                            get_2.setVisibility(View.GONE);
                            p2right.setVisibility(View.VISIBLE);
                            p2left.setVisibility(View.VISIBLE);
                        }
                        mRenderer.setZoomEnabled(true, true);
                        get_1.setEnabled(true);
                        get_2.setEnabled(true);
                        mRenderer.setZoomButtonsVisible(true);
                        mRenderer.setPanEnabled(true);

                        if (done_1 > 0) {
                            point_12.add(x_1, y_1);
                            point_12.add((x_1 + 1), y_1);
                        }

                        if (done_2 > 0) {
                            point_12.add(x_2, y_2);
                            point_12.add((x_2 + 1), y_2);
                        }

                        mChart.repaint();
                    }
                });
            }
        });


        // Removes both markers and restores the initial button and zoom state, without touching
        // the filtered data or the gain.
        clear1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                mRenderer.setZoomEnabled(true, true);
                get_1.setEnabled(true);
                get_2.setEnabled(true);
                mRenderer.setZoomButtonsVisible(true);
                mRenderer.setPanEnabled(true);
                point_12.clear();
                done_1 = 0;
                done_2 = 0;
                mChart.repaint();

                edit_1.setText("");
                get_1.setVisibility(View.VISIBLE);
                p1right.setVisibility(View.GONE);
                p1left.setVisibility(View.GONE);

                get_2.setVisibility(View.VISIBLE);
                p2right.setVisibility(View.GONE);
                p2left.setVisibility(View.GONE);
            }
        });


        // Moves marker 1 back 3 samples (5 ms at 600 Hz), but only while the new index stays above
        // 1, that is when x_1 > 4. The new y is read from the filtered array with the same
        // baseline and gain as the curve, so the marker can land on odd samples that the curve
        // skips.
        p1left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (x_1 - Delta_X > 1) {
                    x_1 = x_1 - Delta_X;
                    int x_1_index = x_1.intValue();

                    if (wandering_id != 0) {
                        y_1 = gain_x * (vector_low_high_pass_filtered[x_1_index] - PQ_interp[x_1_index]);
                    } else {
                        y_1 = gain_x * vector_low_high_pass_filtered[x_1_index];
                    }
                    if (done_2 > 0) {
                        edit_1.setText("dX=" + String.format("%.0f", (1000 * Math.abs(x_2 - x_1) / Fs)) + " [ms],    dY=" + String.format("%.1f", Math.abs(y_2 - y_1)) + " [mV]");
                    } else {
                        edit_1.setText("");
                    }
                    point_12.clear();
                    if (done_1 > 0) {
                        point_12.add(x_1, y_1);
                        point_12.add((x_1 + 1), y_1);
                    }
                    if (done_2 > 0) {
                        point_12.add(x_2, y_2);
                        point_12.add((x_2 + 1), y_2);
                    }
                    mChart.repaint();
                }
            }
        });

        // Forward nudge. The bound keeps the new index at most length - 1, so with 18000 samples
        // x_1 stops moving once it reaches 17997.
        p1right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (x_1 + Delta_X < vector_low_high_pass_filtered.length) {
                    x_1 = x_1 + Delta_X;
                    int x_1_index = x_1.intValue();
                    if (wandering_id != 0) {
                        y_1 = gain_x * (vector_low_high_pass_filtered[x_1_index] - PQ_interp[x_1_index]);
                    } else {
                        y_1 = gain_x * vector_low_high_pass_filtered[x_1_index];
                    }
                    if (done_2 > 0) {
                        edit_1.setText("dX=" + String.format("%.0f", (1000 * Math.abs(x_2 - x_1) / Fs)) + " [ms],    dY=" + String.format("%.1f", Math.abs(y_2 - y_1)) + " [mV]");
                    } else {
                        edit_1.setText("");
                    }
                    point_12.clear();
                    if (done_1 > 0) {
                        point_12.add(x_1, y_1);
                        point_12.add((x_1 + 1), y_1);
                    }
                    if (done_2 > 0) {
                        point_12.add(x_2, y_2);
                        point_12.add((x_2 + 1), y_2);
                    }
                    mChart.repaint();
                }
            }
        });


        // Backward nudge for marker 2, with the same lower bound as marker 1.
        p2left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (x_2 - Delta_X > 1) {
                    x_2 = x_2 - Delta_X;
                    int x_2_index = x_2.intValue();
                    if (wandering_id != 0) {
                        y_2 = gain_x * (vector_low_high_pass_filtered[x_2_index] - PQ_interp[x_2_index]);
                    } else {
                        y_2 = gain_x * vector_low_high_pass_filtered[x_2_index];
                    }
                    if (done_1 > 0) {
                        edit_1.setText("dX=" + String.format("%.0f", (1000 * Math.abs(x_2 - x_1) / Fs)) + " [ms],    dY=" + String.format("%.1f", Math.abs(y_2 - y_1)) + " [mV]");
                    } else {
                        edit_1.setText("");
                    }
                    point_12.clear();
                    if (done_1 > 0) {
                        point_12.add(x_1, y_1);
                        point_12.add((x_1 + 1), y_1);
                    }
                    if (done_2 > 0) {
                        point_12.add(x_2, y_2);
                        point_12.add((x_2 + 1), y_2);
                    }
                    mChart.repaint();
                }
            }
        });

        // Forward nudge for marker 2, with the same upper bound as marker 1.
        p2right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (x_2 + Delta_X < vector_low_high_pass_filtered.length) {
                    x_2 = x_2 + Delta_X;
                    int x_2_index = x_2.intValue();
                    if (wandering_id != 0) {
                        y_2 = gain_x * (vector_low_high_pass_filtered[x_2_index] - PQ_interp[x_2_index]);
                    } else {
                        y_2 = gain_x * vector_low_high_pass_filtered[x_2_index];
                    }
                    if (done_1 > 0) {
                        edit_1.setText("dX=" + String.format("%.0f", (1000 * Math.abs(x_2 - x_1) / Fs)) + " [ms],    dY=" + String.format("%.1f", Math.abs(y_2 - y_1)) + " [mV]");
                    } else {
                        edit_1.setText("");
                    }
                    point_12.clear();
                    if (done_1 > 0) {
                        point_12.add(x_1, y_1);
                        point_12.add((x_1 + 1), y_1);
                    }
                    if (done_2 > 0) {
                        point_12.add(x_2, y_2);
                        point_12.add((x_2 + 1), y_2);
                    }
                    mChart.repaint();
                }
            }
        });


        // Raises the gain by 0.5. The exact comparison with 5 is reliable because 1.0 plus
        // multiples of 0.5 is exact in binary, so eight presses from 1.0 reach 5.0.
        button_gain_plus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                gain_x = gain_x + 0.5;
                tx_gain.setText("Gain: x" + String.valueOf(gain_x));

                if (gain_x == 5) {
                    button_gain_plus.setEnabled(false);
                }
                button_gain_minus.setEnabled(true);

                // The curve is rebuilt from the stored filtered samples with the new gain rather
                // than filtered again, every second sample, the same stepping as
                // filtering_function.
                xSeries.clear();
                for (int t = 0; t < vector_low_high_pass_filtered.length; t = t + 2) {
                    if (wandering_id != 0) {
                        xSeries.add(t, gain_x * (vector_low_high_pass_filtered[t] - PQ_interp[t]));
                    } else {
                        xSeries.add(t, gain_x * vector_low_high_pass_filtered[t]);
                    }
                }
                // Both series are re-added at indexes 0 and 1 so they keep pairing with renderers
                // 0 and 1. The markers are dropped because their stored y values were scaled with
                // the old gain.
                dataset.clear();
                dataset.addSeries(0, xSeries);
                point_12.clear();
                edit_1.setText("");
                done_1 = 0;
                done_2 = 0;
                dataset.addSeries(1, point_12);
                mChart.repaint();

                get_1.setVisibility(View.VISIBLE);
                p1right.setVisibility(View.GONE);
                p1left.setVisibility(View.GONE);
                get_2.setVisibility(View.VISIBLE);
                p2right.setVisibility(View.GONE);
                p2left.setVisibility(View.GONE);
            }
        });


        button_gain_minus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Mirror of the plus button, stopping at 0.5.
                gain_x = gain_x - 0.5;
                tx_gain.setText("Gain: x " + String.valueOf(gain_x));
                if (gain_x == 0.5) {
                    button_gain_minus.setEnabled(false);
                }
                button_gain_plus.setEnabled(true);

                xSeries.clear();
                for (int t = 0; t < vector_low_high_pass_filtered.length; t = t + 2) {
                    if (wandering_id != 0) {
                        xSeries.add(t, gain_x * (vector_low_high_pass_filtered[t] - PQ_interp[t]));
                    } else {
                        xSeries.add(t, gain_x * vector_low_high_pass_filtered[t]);
                    }
                }
                dataset.clear();
                dataset.addSeries(0, xSeries);
                point_12.clear();
                edit_1.setText("");
                done_1 = 0;
                done_2 = 0;
                dataset.addSeries(1, point_12);
                mChart.repaint();

                get_1.setVisibility(View.VISIBLE);
                p1right.setVisibility(View.GONE);
                p1left.setVisibility(View.GONE);
                get_2.setVisibility(View.VISIBLE);
                p2right.setVisibility(View.GONE);
                p2left.setVisibility(View.GONE);
            }
        });


        // With external_file "1", the mean-removed samples are first written as text into
        // ECG_Files under the app's external files directory, and that copy is shared. Otherwise
        // the original path is shared as it is. Either way the FileProvider authority packageName
        // + ".provider" must cover that directory, or getUriForFile throws.
        button_share_file.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                File file_share;
                if (external_file.equals("1")) {

                    file_share = new File(getExternalFilesDir(null).getAbsolutePath() + "/" + files_folder + "/" + file_name);
                    try {
                        // createNewFile does not create the ECG_Files folder. If the folder is
                        // missing, the IOException ends in the error toast and nothing is shared.
                        file_share.createNewFile();
                        fOut = new FileOutputStream(file_share);
                        myOutWriter = new OutputStreamWriter(fOut);

                        for (int y = 1; y < vector.length; y++) {
                            myOutWriter.append((String.valueOf(vector[y])));
                            myOutWriter.append(System.getProperty("line.separator"));
                        }
                        myOutWriter.flush();
                        myOutWriter.close();

                    } catch (Exception e) {
                        Toast.makeText(getApplication(), "Error while sharing the file!", Toast.LENGTH_LONG).show();
                        try { if (fOut != null) fOut.close(); } catch (IOException e2) { }
                        return;
                    }

                    Toast.makeText(getApplication(), "File saved in:  " + getExternalFilesDir(null).getAbsolutePath() + "/" + files_folder, Toast.LENGTH_LONG).show();
                } else {
                    file_share = new File(file_name_complete);
                }

                // The content URI goes both into EXTRA_STREAM and into ClipData so that
                // FLAG_GRANT_READ_URI_PERMISSION reaches the receiving app. The chooser carries
                // the flag as well.
                Uri contentUri = FileProvider.getUriForFile(Pag2.this, getPackageName() + ".provider", file_share);
                Intent intent_share = new Intent();
                intent_share.setAction(Intent.ACTION_SEND);
                intent_share.putExtra(Intent.EXTRA_STREAM, contentUri);
                intent_share.setType("text/plain");
                intent_share.setClipData(ClipData.newRawUri("", contentUri));
                intent_share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Intent chooserIntent = Intent.createChooser(intent_share, "Share the file ...");
                chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(chooserIntent);
            }
        });

        button_whatsapp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                shareViaWhatsApp();
            }
        });

        // Each high-pass choice copies one table set into filter_h* and sets high_pass_filter_id
        // to 1. "NO Highpass Filter" only sets the id to 0, which leaves the old coefficients in
        // place but bypassed by the chain.
        button_filter2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder b = new AlertDialog.Builder(Pag2.this);
                b.setTitle("High filtering");
                final String[] types = {"DC to 5 Hz (20 dB) 5-15 (60 dB)", "DC to 5 Hz (20 dB) 5-25 (60 dB)", "DC to 5 Hz (20 dB) 5-50 (60 dB)", "NO Highpass Filter"};

                b.setItems(types, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case 0:

                                high_pass_filter_id = 1;

                                filter_hB1[0] = B1_high1015[0];
                                filter_hB1[1] = B1_high1015[1];
                                filter_hB1[2] = B1_high1015[2];
                                filter_hA1[0] = A1_high1015[0];
                                filter_hA1[1] = A1_high1015[1];
                                filter_hA1[2] = A1_high1015[2];

                                filter_hB2[0] = B2_high1015[0];
                                filter_hB2[1] = B2_high1015[1];
                                filter_hB2[2] = B2_high1015[2];
                                filter_hA2[0] = A2_high1015[0];
                                filter_hA2[1] = A2_high1015[1];
                                filter_hA2[2] = A2_high1015[2];

                                G1_high = G1_high1015;
                                G2_high = G2_high1015;

                                break;

                            case 1:

                                high_pass_filter_id = 1;

                                filter_hB1[0] = B1_high1025[0];
                                filter_hB1[1] = B1_high1025[1];
                                filter_hB1[2] = B1_high1025[2];
                                filter_hA1[0] = A1_high1025[0];
                                filter_hA1[1] = A1_high1025[1];
                                filter_hA1[2] = A1_high1025[2];

                                filter_hB2[0] = B2_high1025[0];
                                filter_hB2[1] = B2_high1025[1];
                                filter_hB2[2] = B2_high1025[2];
                                filter_hA2[0] = A2_high1025[0];
                                filter_hA2[1] = A2_high1025[1];
                                filter_hA2[2] = A2_high1025[2];

                                G1_high = G1_high1025;
                                G2_high = G2_high1025;

                                break;

                            case 2:

                                high_pass_filter_id = 1;

                                filter_hB1[0] = B1_high1050[0];
                                filter_hB1[1] = B1_high1050[1];
                                filter_hB1[2] = B1_high1050[2];
                                filter_hA1[0] = A1_high1050[0];
                                filter_hA1[1] = A1_high1050[1];
                                filter_hA1[2] = A1_high1050[2];

                                filter_hB2[0] = B2_high1050[0];
                                filter_hB2[1] = B2_high1050[1];
                                filter_hB2[2] = B2_high1050[2];
                                filter_hA2[0] = A2_high1050[0];
                                filter_hA2[1] = A2_high1050[1];
                                filter_hA2[2] = A2_high1050[2];

                                G1_high = G1_high1050;
                                G2_high = G2_high1050;

                                break;

                            case 3:

                                high_pass_filter_id = 0;
                                break;

                        }
                        // xSeries must be emptied before filtering_function appends to it;
                        // otherwise the new curve's points would be added to the old ones.
                        xSeries.clear();
                        filtering_function();

                        dataset.clear();
                        dataset.addSeries(0, xSeries);

                        // Markers are cleared because their y values came from the previous filter
                        // output.
                        point_12.clear();
                        edit_1.setText("");
                        done_1 = 0;
                        done_2 = 0;
                        dataset.addSeries(1, point_12);
                        mChart.repaint();

                        get_1.setVisibility(View.VISIBLE);
                        p1right.setVisibility(View.GONE);
                        p1left.setVisibility(View.GONE);
                        get_2.setVisibility(View.VISIBLE);
                        p2right.setVisibility(View.GONE);
                        p2left.setVisibility(View.GONE);
                    }
                });
                b.show();
            }
        });
        // The filter popup (Pag2FilterClickListener) covers every choice of the dialog above, and more.
        button_filter2.setOnClickListener(new Pag2FilterClickListener(this));


        // The first pass only counts the lines of the input URI so that the sample array can be
        // sized, and readFromFile opens the URI again. A failed open leaves the count at 0.
        int numero_righe = 0;
        InputStream inputStream1 = null;
        try {
            inputStream1 = getContentResolver().openInputStream(uri_input_file);
            InputStreamReader isr = new InputStreamReader(inputStream1);
            BufferedReader bufferedReader = new BufferedReader(isr);
            String receiveString1;
            while ((receiveString1 = bufferedReader.readLine()) != null) {
                numero_righe = numero_righe + 1;
            }
            bufferedReader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The sample array is 600 lines shorter than the file. readFromFile fills only these
        // slots, so the last 600 lines (one second at Fs = 600) are not loaded. A shorter file, or
        // one that fails to open, gives an empty array.
        numero_righe = Math.max(0, numero_righe - 600);

        // The warning fires above 18000 loaded samples, which is 30 s at 600 Hz.
        if (numero_righe > 18000) {
            Toast.makeText(getApplication(), "File dimension high! The App may slow down!", Toast.LENGTH_LONG).show();
        }

        // The array created here only fixes N. vector is then replaced by readFromFile's array of
        // exactly N values.
        vector = new double[numero_righe];
        int N = vector.length;

        try {
            vector = readFromFile(N, file_name_complete);
            vector_low_high_pass_filtered = new double[vector.length];

            // One baseline anchor slot per 40 samples, by integer division: 18000 samples give
            // n_PQ = 450, and fewer than 40 give 0 slots.
            int riduzione = 40;
            n_PQ = Math.round(vector.length / riduzione);
            PQ = new double[n_PQ];
            PQ_x = new int[n_PQ];
            PQ_interp = new double[vector.length];

            // The mean is subtracted before filtering so the trace is centred on 0, where the
            // symmetric initial y window is. For an empty array the mean is NaN, but no sample is
            // touched.
            double media_segnale = 0.0;
            for (int t = 0; t < vector.length; t++) {
                media_segnale = media_segnale + vector[t];
            }
            media_segnale = media_segnale / vector.length;

            for (int t = 0; t < (vector.length); t++) {
                vector[t] = vector[t] - media_segnale;
            }
            // Renderer 0 draws the signal in blue. Renderer 1 draws the markers in red with filled
            // circles at twice the line width. Their order matches the series indexes in dataset.
            XYSeriesRenderer renderer = new XYSeriesRenderer();
            renderer.setColor(Color.BLUE);
            renderer.setDisplayChartValues(false);
            renderer.setLineWidth(size_LineWidth);
            XYSeriesRenderer renderer2 = new XYSeriesRenderer();
            renderer2.setColor(Color.RED);
            renderer2.setPointStyle(PointStyle.CIRCLE);
            renderer2.setFillPoints(true);
            renderer2.setLineWidth(size_LineWidth * 2);

            mRenderer.setMarginsColor(Color.WHITE);
            mRenderer.setXLabelsColor(Color.BLACK);
            mRenderer.setYLabelsColor(0, Color.BLACK);
            mRenderer.setLabelsColor(Color.BLACK);
            mRenderer.setChartTitle(plot_title_0 + plot_title_NoFilter + plot_title_1 + plot_title_2 + plot_title_3 + plot_title_50_60);
            mRenderer.setXTitle("time [s] ");
            mRenderer.setYTitle("mV");

            mRenderer.setZoomButtonsVisible(true);
            // Zero automatic labels on both axes; plot_grid_function supplies custom text labels
            // instead.
            mRenderer.setXLabels(0);
            mRenderer.setYLabels(0);

            mRenderer.setPanEnabled(true);
            mRenderer.setZoomEnabled(true, true);
            mRenderer.setClickEnabled(false);

            mRenderer.addSeriesRenderer(0, renderer);
            mRenderer.addSeriesRenderer(1, renderer2);

            mRenderer.setShowLegend(false);
            mRenderer.setGridColor(Color.BLACK);
            mRenderer.setYLabelsAngle(270);
            mRenderer.setLabelsTextSize(size_LabelsTextSize);
            mRenderer.setAxisTitleTextSize(size_AxisTitleTextSize);
            mRenderer.setChartTitleTextSize(size_ChartTitleTextSize);


            // Default chain: the 40 Hz low-pass tables, matching plot_title_2. The 1010 high-pass
            // tables are loaded as well, but with high_pass_filter_id still 0 that stage is
            // bypassed until a filter choice turns it on.
            filter_lB1[0] = B1_low40[0];
            filter_lB1[1] = B1_low40[1];
            filter_lB1[2] = B1_low40[2];
            filter_lA1[0] = A1_low40[0];
            filter_lA1[1] = A1_low40[1];
            filter_lA1[2] = A1_low40[2];

            filter_lB2[0] = B2_low40[0];
            filter_lB2[1] = B2_low40[1];
            filter_lB2[2] = B2_low40[2];
            filter_lA2[0] = A2_low40[0];
            filter_lA2[1] = A2_low40[1];
            filter_lA2[2] = A2_low40[2];

            G1_low = G1_low40;
            G2_low = G2_low40;

            filter_hB1[0] = B1_high1010[0];
            filter_hB1[1] = B1_high1010[1];
            filter_hB1[2] = B1_high1010[2];
            filter_hA1[0] = A1_high1010[0];
            filter_hA1[1] = A1_high1010[1];
            filter_hA1[2] = A1_high1010[2];

            filter_hB2[0] = B2_high1010[0];
            filter_hB2[1] = B2_high1010[1];
            filter_hB2[2] = B2_high1010[2];
            filter_hA2[0] = A2_high1010[0];
            filter_hA2[1] = A2_high1010[1];
            filter_hA2[2] = A2_high1010[2];

            G1_high = G1_high1010;
            G2_high = G2_high1010;

            // This call must come after both coefficient sets are copied and after vector is
            // centred. It fills xSeries before the series are added to the dataset.
            filtering_function();

            dataset.addSeries(0, xSeries);
            dataset.addSeries(1, point_12);


            // mChart is assigned only here, and the marker and gain listeners registered above
            // dereference it, so they depend on this block reaching this line. The enclosing catch
            // is empty, so an exception earlier in the block leaves the chart unbuilt.
            mChart = ChartFactory.getLineChartView(getBaseContext(), dataset, mRenderer);
            layout_graph.addView(mChart);


            // Initial window: samples 1 to 4800, which is 8 s at Fs = 600.
            mRenderer.setXAxisMin(1.0);
            mRenderer.setXAxisMax((Fs * 8));

            // Y range from the screen's aspect ratio. 1080 x 2340 gives a ratio of 0.46 and deltaY
            // = 20 / 0.46 ≈ 43.3, so min_y = -21.7 * 0.2 ≈ -4.3 and the axis spans about -4.3 to
            // 4.3 mV.
            double m = 20.0;
            double ratio = width / height;
            double deltaY = m / ratio;
            double min_y = -deltaY / 2.0;
            min_y = (min_y * 0.2);

            mRenderer.setYAxisMin(min_y);
            mRenderer.setYAxisMax(-min_y);


            // Every pan and every zoom step refits the axes and redraws the grid. zoomReset does
            // nothing, so a reset keeps the previous labels.
            mChart.addPanListener(new PanListener() {
                @Override
                public void panApplied() {
                    plot_grid_function();
                }
            });

            mChart.addZoomListener(new ZoomListener() {
                @Override
                public void zoomApplied(ZoomEvent e) {
                    plot_grid_function();
                }

                @Override
                public void zoomReset() {
                }
            }, true, true);


        } catch (Exception e) {
        }


    }


    /**
     * Parses one double per line from uri_input_file into an array of exactly N slots. Reading
     * stops after N lines, or at the first line that fails to parse; that exception is logged and
     * the values read so far are returned, with the remaining slots zero.
     */
    private double[] readFromFile(int N, String variable_name) {
        Log.e("file input_read", variable_name);
        double[] vector1 = new double[N];
        try {
            // Samples come from uri_input_file, and variable_name is used only for logging. If
            // openInputStream returns null, a toast is shown and an all-zero array of length N is
            // returned.
            InputStream inputStream = getContentResolver().openInputStream(uri_input_file);
            if (inputStream != null) {
                int t = 0;
                InputStreamReader isr = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(isr);
                String receiveString;
                // The t < N test runs first, so no line beyond slot N - 1 is read. This is what
                // drops the trailing lines the caller's count excluded.
                while (t < N && (receiveString = bufferedReader.readLine()) != null) {
                    vector1[t] = Double.parseDouble(receiveString);
                    t++;
                }
                inputStream.close();
            } else {
                Toast.makeText(getApplication(), "Error opening file!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e("file input_read", "error filestream");
        }
        return vector1;
    }

    /**
     * Builds a PDF of the displayed waveform and a text list of the samples in the cache's share
     * folder. It then sends both with ACTION_SEND_MULTIPLE, trying each package in
     * whatsappPackages and falling back to a chooser. Any exception, from a failed write to a
     * provider path that does not cover the cache folder, ends in a log entry and an error toast.
     */
    private void shareViaWhatsApp() {
        try {
            File cacheDir = new File(getCacheDir(), "share");
            cacheDir.mkdirs();

            // "rec1.txt" becomes "rec1". The PDF and any generated text file take this base name.
            String baseName = file_name.endsWith(".txt") ? file_name.substring(0, file_name.length() - 4) : file_name;

            // The mean-removed sample list as text.
            File signalTxt;
            // The original file is attached directly only when external_file is not "1" and that
            // local path exists. Otherwise vector is written to the cache copy, overwriting any
            // earlier copy with the same name.
            File original = new File(file_name_complete);
            if (!external_file.equals("1") && original.exists()) {
                signalTxt = original;
            } else {
                signalTxt = new File(cacheDir, baseName + ".txt");
                try (OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(signalTxt))) {
                    for (int y = 1; y < vector.length; y++) {
                        w.append(String.valueOf(vector[y]));
                        w.append(System.getProperty("line.separator"));
                    }
                }
            }

            // The waveform to plot: the processed signal minus the wandering baseline.
            double[] signal = new double[vector_low_high_pass_filtered.length];
            // The waveform is not multiplied by gain_x, so the PDF shows unscaled values whatever
            // gain is on screen.
            for (int i = 0; i < signal.length; i++) {
                signal[i] = (wandering_id != 0 && PQ_interp != null)
                        ? vector_low_high_pass_filtered[i] - PQ_interp[i]
                        : vector_low_high_pass_filtered[i];
            }

            // Example: "  ", " LowPass = 40 Hz" and " ;  50 Hz notch " join with spaces, the ';'
            // becomes a space, and runs of whitespace collapse, giving "LowPass = 40 Hz 50 Hz
            // notch". All-blank titles give "none".
            String filters = (plot_title_1 + " " + plot_title_2 + " " + plot_title_50_60).replace(",", " ").replace(";", " ").replaceAll("\\s+", " ").trim();
            if (filters.isEmpty()) filters = "none";

            // The ECG is shared as a PDF together with the sample list.
            long capturedMillis = original.exists() ? original.lastModified() : System.currentTimeMillis();
            // The capture time is the original file's modification time when that path exists, and
            // the current time otherwise. The file returned by EcgPdf.make, not the one passed in,
            // is what gets shared.
            File pdf = new File(cacheDir, baseName + ".pdf");
            pdf = EcgPdf.make(signal, Fs, 50, notch50or60 != 0, file_name, filters, capturedMillis, pdf);

            // Both files need content URIs under the same provider authority, so the provider
            // configuration must cover the cache share folder as well as the original file's
            // location.
            String authority = getPackageName() + ".provider";
            Uri pdfUri = FileProvider.getUriForFile(this, authority, pdf);
            Uri txtUri = FileProvider.getUriForFile(this, authority, signalTxt);

            ArrayList<Uri> uris = new ArrayList<>();
            uris.add(pdfUri);
            uris.add(txtUri);

            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("*/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // Both URIs go into ClipData as well as EXTRA_STREAM, so the single read-permission
            // flag applies to both files.
            ClipData clip = ClipData.newRawUri("", pdfUri);
            clip.addItem(new ClipData.Item(txtUri));
            intent.setClipData(clip);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Each package is tried in turn. startActivity throws ActivityNotFoundException when
            // that package cannot handle the intent, and the loop moves on; the first success
            // stops it.
            String[] whatsappPackages = {"com.whatsapp", "com.whatsapp.w4b"};
            boolean started = false;
            for (String pkg : whatsappPackages) {
                try {
                    intent.setPackage(pkg);
                    startActivity(intent);
                    started = true;
                    break;
                } catch (ActivityNotFoundException ignored) {
                }
            }
            // Clearing the package lets any app that accepts multiple streams appear in the
            // chooser.
            if (!started) {
                intent.setPackage(null);
                Toast.makeText(getApplication(), "WhatsApp not found", Toast.LENGTH_SHORT).show();
                Intent chooserIntent = Intent.createChooser(intent, "Share the ECG ...");
                chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(chooserIntent);
            }
        } catch (Exception e) {
            Log.e("whatsapp", "share failed", e);
            Toast.makeText(getApplication(), "Error while preparing the ECG for WhatsApp!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called after every pan and zoom step. It refits one axis so a 0.2 s step and a 0.5 mV step
     * are equally long on screen, then clears the custom labels. It redraws the time and voltage
     * grid only when less than 5 s was visible.
     */
    void plot_grid_function() {
        double ymin, ymax, xmin, xmax, dX, dY;
        double media_x, media_y;
        ymin = mRenderer.getYAxisMin();
        ymax = mRenderer.getYAxisMax();
        xmin = mRenderer.getXAxisMin();
        xmax = mRenderer.getXAxisMax();
        // Uses the chart layout's current size, whereas the initial y range in onCreate used the
        // whole screen.
        double ratio = (double) layout_graph.getWidth() / layout_graph.getHeight();
        dY = ymax - ymin;
        media_y = dY / 2.0 + ymin;
        dX = xmax - xmin;
        media_x = dX / 2.0 + xmin;
        double deltax_grid_sec = 0.2;   // grid in x axis
        double deltay_grid_mV = 0.5;   //  grid in y axis

        // stretch one axis so that a 0.2 s grid step matches a 0.5 mV grid step on screen
        if (dY * deltay_grid_mV / deltax_grid_sec < dX / Fs) {
            // Taken when the visible time span is wide compared with the voltage span. The y
            // window is recentred on its midpoint, with its half-height derived from dX and the
            // layout ratio, and x is left as it is.
            double delta1 = dX / (Fs * deltax_grid_sec) / ratio * deltay_grid_mV / 2.0;    // half window height
            mRenderer.setYAxisMin(media_y - delta1);
            mRenderer.setYAxisMax(media_y + delta1);
        } else {
            // Worked case: with 8 s visible (dX = 4800, so dX / Fs = 8) and dY = 8.7 mV, 8.7 * 2.5
            // = 21.7 is not below 8, so x is refitted. With a layout ratio of 2, delta2 = 8.7 /
            // 0.5 * 2 * 0.2 * 600 / 2 ≈ 2080 samples either side of the centre.
            double delta2 = dY / deltay_grid_mV / (1.0 / ratio) * deltax_grid_sec * Fs / 2.0;    // half window width
            mRenderer.setXAxisMin(media_x - delta2);
            mRenderer.setXAxisMax(media_x + delta2);
        }

        // The loops below use xmin, xmax, ymin, ymax and dX read before the refit, so the labels
        // follow the window as it was on entry. When 5 s or more were visible, the labels stay
        // cleared.
        mRenderer.clearXTextLabels();
        mRenderer.clearYTextLabels();

        // plot x grid (time)
        if (dX < (Fs * 5)) {
            // The major time step becomes 0.2 * Fs = 120 samples. Each major position gets a
            // labelled entry at +0.9 samples and blank ones at +1.8 and +2.7, so the custom grid
            // draws a cluster of lines there. Blank minor entries follow every 0.04 * Fs = 24
            // samples.
            deltax_grid_sec = deltax_grid_sec * Fs;
            final double delta_in = 0.0015;
            for (double g = xmin; g <= (xmax); g = g + deltax_grid_sec) {
                // Steps start at xmin, not at a multiple of 120. With xmin = 1 the labels read
                // 0.00 at sample 1, 0.20 at sample 121, and so on, each g / Fs shown to two
                // decimals.
                mRenderer.addXTextLabel(g + delta_in * Fs, String.format("%.2f", (g / Fs)));
            }
            for (double g = xmin; g <= (xmax); g = g + deltax_grid_sec) {
                mRenderer.addXTextLabel(g + Fs * 0.003, "");
            }
            for (double g = xmin; g <= (xmax); g = g + deltax_grid_sec) {
                mRenderer.addXTextLabel(g + Fs * 0.0045, "");
            }

            deltax_grid_sec = 0.04 * Fs;
            for (double g = xmin; g <= (xmax); g = g + deltax_grid_sec) {
                mRenderer.addXTextLabel(g, "");
            }

            // plot y grid (mV)
            for (double g = 0; g <= (ymax); g = g + deltay_grid_mV) {
                // The voltage grid is built outward from 0 mV in both directions, so a line always
                // falls on 0. Labelled entries come every 0.5 mV at +0.003, with blanks at +0.006
                // and +0.009, and blank minor entries every 0.1 mV.
                mRenderer.addYTextLabel(g + 0.003, String.format("%.1f", g));
            }
            for (double g = 0; g <= (ymax); g = g + deltay_grid_mV) {
                mRenderer.addYTextLabel(g + 0.006, "");
            }
            for (double g = 0; g <= (ymax); g = g + deltay_grid_mV) {
                mRenderer.addYTextLabel(g + 0.009, "");
            }

            // Minor step of 0.1 mV. It is set back to 0.5 before the negative half so both halves
            // use the same major spacing.
            deltay_grid_mV = 0.1;
            for (double g = 0; g <= (ymax); g = g + deltay_grid_mV) {
                mRenderer.addYTextLabel(g, "");
            }
            deltay_grid_mV = 0.5;
            for (double g = 0; g >= (ymin); g = g - deltay_grid_mV) {
                mRenderer.addYTextLabel(g + 0.003, String.format("%.1f", g));
            }
            for (double g = 0; g >= (ymin); g = g - deltay_grid_mV) {
                mRenderer.addYTextLabel(g + 0.006, "");
            }
            for (double g = 0; g >= (ymin); g = g - deltay_grid_mV) {
                mRenderer.addYTextLabel(g + 0.009, "");
            }

            deltay_grid_mV = 0.1;
            // This minor loop uses > rather than >=, so a minor entry exactly at ymin is not
            // added.
            for (double g = 0; g > (ymin); g = g - deltay_grid_mV) {
                mRenderer.addYTextLabel(g, "");
            }
            // Turns on drawing of grid lines at the custom label positions added above.
            mRenderer.setShowCustomTextGrid(true);
        }


    }

    /**
     * One causal pass over vector. For each sample the notch stage (or a pass-through) feeds two
     * low-pass biquads, which feed two high-pass biquads, and the result is stored at the same
     * index. If wandering_id is nonzero it then finds PQ anchors and builds PQ_interp. Last, it
     * appends every second sample, times gain_x and minus the baseline when enabled, to xSeries.
     */
    void filtering_function() {

        // Notch, low-pass and high-pass state is cleared so that re-running after a dialog choice
        // starts from rest.
        for (double[] b : new double[][]{buffer_num_filter_50, buffer_den_filter_50, buffer_num_filter_60, buffer_den_filter_60, buffer_num_filter_100, buffer_den_filter_100, buffer_num_filter_120, buffer_den_filter_120,
                buffer2_num_filter_50, buffer2_den_filter_50, buffer2_num_filter_60, buffer2_den_filter_60, buffer2_num_filter_100, buffer2_den_filter_100, buffer2_num_filter_120, buffer2_den_filter_120, buffer0_50, buffer0_60}) {
            java.util.Arrays.fill(b, 0);
        }
        // The stage outputs also hold feedback state (y[n-1]), so they are reset along with the
        // buffers.
        output1_50_60 = output2_50_60 = output3_50_60 = output4_50_60 = 0.0;
        for (int t2 = 0; t2 < 3; t2++) {
            buffer_fhB1[t2] = 0;
            buffer_flB1[t2] = 0;
            buffer_fhA1[t2] = 0;
            buffer_flA1[t2] = 0;
            buffer_fhB2[t2] = 0;
            buffer_flB2[t2] = 0;
            buffer_fhA2[t2] = 0;
            buffer_flA2[t2] = 0;

            output_low1 = 0.0;
            output_low2 = 0.0;
            output_high1 = 0.0;
            output_high2 = 0.0;
        }

        // Whichever notch branch runs, output4_50_60 ends up as the notch stage's result for this
        // sample and is what the low-pass reads.
        for (int t = 0; t < vector.length; t++) {

            // 50-60 Hz notch filters
            if (notch50or60 == 50) {
                if (notch_MA == 1) {    // moving average
                    buffer0_50[11] = buffer0_50[10];
                    buffer0_50[10] = buffer0_50[9];
                    buffer0_50[9] = buffer0_50[8];
                    buffer0_50[8] = buffer0_50[7];
                    buffer0_50[7] = buffer0_50[6];
                    buffer0_50[6] = buffer0_50[5];
                    buffer0_50[5] = buffer0_50[4];
                    buffer0_50[4] = buffer0_50[3];
                    buffer0_50[3] = buffer0_50[2];
                    buffer0_50[2] = buffer0_50[1];
                    buffer0_50[1] = buffer0_50[0];
                    buffer0_50[0] = vector[t];
                    // Mean of the last 12 inputs. For the first 11 samples the zero-filled slots
                    // pull the result toward 0.
                    output4_50_60 = (buffer0_50[0] + buffer0_50[1] + buffer0_50[2] + buffer0_50[3] + buffer0_50[4] + buffer0_50[5] + buffer0_50[6] + buffer0_50[7] + buffer0_50[8] + buffer0_50[9] + buffer0_50[10] + buffer0_50[11]) / 12.0;   // moving average
                } else {    // 4 filter in sequence, 50 Hz and 100 Hz
                    // Each biquad step shifts first: inputs move down a slot with the new sample
                    // in [0], and the previous output goes into den[1]. Then y = G * (b0 x0 + b1
                    // x1 + b2 x2) - a1 y1 - a2 y2. The 50 Hz section runs twice, then the 100 Hz
                    // section twice, each on the previous output.
                    buffer_num_filter_50[2] = buffer_num_filter_50[1];
                    buffer_num_filter_50[1] = buffer_num_filter_50[0];
                    buffer_num_filter_50[0] = vector[t];
                    buffer_den_filter_50[2] = buffer_den_filter_50[1];
                    buffer_den_filter_50[1] = output1_50_60;
                    output1_50_60 = G_filter_50 * (buffer_num_filter_50[0] * num_filter_50[0] + buffer_num_filter_50[1] * num_filter_50[1] + buffer_num_filter_50[2] * num_filter_50[2]) - buffer_den_filter_50[1] * den_filter_50[1] - buffer_den_filter_50[2] * den_filter_50[2];
                    buffer2_num_filter_50[2] = buffer2_num_filter_50[1];
                    buffer2_num_filter_50[1] = buffer2_num_filter_50[0];
                    buffer2_num_filter_50[0] = output1_50_60;
                    buffer2_den_filter_50[2] = buffer2_den_filter_50[1];
                    buffer2_den_filter_50[1] = output2_50_60;
                    output2_50_60 = G_filter_50 * (buffer2_num_filter_50[0] * num_filter_50[0] + buffer2_num_filter_50[1] * num_filter_50[1] + buffer2_num_filter_50[2] * num_filter_50[2]) - buffer2_den_filter_50[1] * den_filter_50[1] - buffer2_den_filter_50[2] * den_filter_50[2];
                    buffer_num_filter_100[2] = buffer_num_filter_100[1];
                    buffer_num_filter_100[1] = buffer_num_filter_100[0];
                    buffer_num_filter_100[0] = output2_50_60;
                    buffer_den_filter_100[2] = buffer_den_filter_100[1];
                    buffer_den_filter_100[1] = output3_50_60;
                    output3_50_60 = G_filter_100 * (buffer_num_filter_100[0] * num_filter_100[0] + buffer_num_filter_100[1] * num_filter_100[1] + buffer_num_filter_100[2] * num_filter_100[2]) - buffer_den_filter_100[1] * den_filter_100[1] - buffer_den_filter_100[2] * den_filter_100[2];
                    buffer2_num_filter_100[2] = buffer2_num_filter_100[1];
                    buffer2_num_filter_100[1] = buffer2_num_filter_100[0];
                    buffer2_num_filter_100[0] = output3_50_60;
                    buffer2_den_filter_100[2] = buffer2_den_filter_100[1];
                    buffer2_den_filter_100[1] = output4_50_60;
                    output4_50_60 = G_filter_100 * (buffer2_num_filter_100[0] * num_filter_100[0] + buffer2_num_filter_100[1] * num_filter_100[1] + buffer2_num_filter_100[2] * num_filter_100[2]) - buffer2_den_filter_100[1] * den_filter_100[1] - buffer2_den_filter_100[2] * den_filter_100[2];
                }
            } else if (notch50or60 == 60) {
                if (notch_MA == 1) {    // moving average, 10 samples
                    buffer0_60[9] = buffer0_60[8];
                    buffer0_60[8] = buffer0_60[7];
                    buffer0_60[7] = buffer0_60[6];
                    buffer0_60[6] = buffer0_60[5];
                    buffer0_60[5] = buffer0_60[4];
                    buffer0_60[4] = buffer0_60[3];
                    buffer0_60[3] = buffer0_60[2];
                    buffer0_60[2] = buffer0_60[1];
                    buffer0_60[1] = buffer0_60[0];
                    buffer0_60[0] = vector[t];
                    output4_50_60 = (buffer0_60[0] + buffer0_60[1] + buffer0_60[2] + buffer0_60[3] + buffer0_60[4] + buffer0_60[5] + buffer0_60[6] + buffer0_60[7] + buffer0_60[8] + buffer0_60[9]) / 10.0;
                } else {    // 4 filter in sequence, 60 Hz and 120 Hz
                    // Same four-stage structure with the 60 and 120 Hz tables, sharing
                    // output1..4_50_60 as the per-stage state.
                    buffer_num_filter_60[2] = buffer_num_filter_60[1];
                    buffer_num_filter_60[1] = buffer_num_filter_60[0];
                    buffer_num_filter_60[0] = vector[t];
                    buffer_den_filter_60[2] = buffer_den_filter_60[1];
                    buffer_den_filter_60[1] = output1_50_60;
                    output1_50_60 = G_filter_60 * (buffer_num_filter_60[0] * num_filter_60[0] + buffer_num_filter_60[1] * num_filter_60[1] + buffer_num_filter_60[2] * num_filter_60[2]) - buffer_den_filter_60[1] * den_filter_60[1] - buffer_den_filter_60[2] * den_filter_60[2];
                    buffer2_num_filter_60[2] = buffer2_num_filter_60[1];
                    buffer2_num_filter_60[1] = buffer2_num_filter_60[0];
                    buffer2_num_filter_60[0] = output1_50_60;
                    buffer2_den_filter_60[2] = buffer2_den_filter_60[1];
                    buffer2_den_filter_60[1] = output2_50_60;
                    output2_50_60 = G_filter_60 * (buffer2_num_filter_60[0] * num_filter_60[0] + buffer2_num_filter_60[1] * num_filter_60[1] + buffer2_num_filter_60[2] * num_filter_60[2]) - buffer2_den_filter_60[1] * den_filter_60[1] - buffer2_den_filter_60[2] * den_filter_60[2];
                    buffer_num_filter_120[2] = buffer_num_filter_120[1];
                    buffer_num_filter_120[1] = buffer_num_filter_120[0];
                    buffer_num_filter_120[0] = output2_50_60;
                    buffer_den_filter_120[2] = buffer_den_filter_120[1];
                    buffer_den_filter_120[1] = output3_50_60;
                    output3_50_60 = G_filter_120 * (buffer_num_filter_120[0] * num_filter_120[0] + buffer_num_filter_120[1] * num_filter_120[1] + buffer_num_filter_120[2] * num_filter_120[2]) - buffer_den_filter_120[1] * den_filter_120[1] - buffer_den_filter_120[2] * den_filter_120[2];
                    buffer2_num_filter_120[2] = buffer2_num_filter_120[1];
                    buffer2_num_filter_120[1] = buffer2_num_filter_120[0];
                    buffer2_num_filter_120[0] = output3_50_60;
                    buffer2_den_filter_120[2] = buffer2_den_filter_120[1];
                    buffer2_den_filter_120[1] = output4_50_60;
                    output4_50_60 = G_filter_120 * (buffer2_num_filter_120[0] * num_filter_120[0] + buffer2_num_filter_120[1] * num_filter_120[1] + buffer2_num_filter_120[2] * num_filter_120[2]) - buffer2_den_filter_120[1] * den_filter_120[1] - buffer2_den_filter_120[2] * den_filter_120[2];
                }
            } else {  // NO  notch50or60  filter
                output4_50_60 = vector[t];
            }

            // ***************    LOW PASS FILTERS  ********************************************************************************
            if (low_pass_filter_id != 0) {  // LOW PASS
                // Same shift-then-compute order as the notch. The old output_low1 has to enter
                // buffer_flA1[1] before it is overwritten, or the feedback term would use the
                // current output instead of y[n-1].
                buffer_flB1[2] = buffer_flB1[1];
                buffer_flB1[1] = buffer_flB1[0];
                buffer_flB1[0] = output4_50_60;
                buffer_flA1[2] = buffer_flA1[1];
                buffer_flA1[1] = output_low1;

                output_low1 = G1_low * (buffer_flB1[0] * filter_lB1[0] + buffer_flB1[1] * filter_lB1[1] + buffer_flB1[2] * filter_lB1[2]) - buffer_flA1[1] * filter_lA1[1] - buffer_flA1[2] * filter_lA1[2];

                buffer_flB2[2] = buffer_flB2[1];
                buffer_flB2[1] = buffer_flB2[0];
                buffer_flB2[0] = output_low1;
                buffer_flA2[2] = buffer_flA2[1];
                buffer_flA2[1] = output_low2;

                output_low2 = G2_low * (buffer_flB2[0] * filter_lB2[0] + buffer_flB2[1] * filter_lB2[1] + buffer_flB2[2] * filter_lB2[2]) - buffer_flA2[1] * filter_lA2[1] - buffer_flA2[2] * filter_lA2[2];

            } else {  // ( lowPassFilter == 0 )
                // The bypass keeps the chain connected, because the high-pass stage always reads
                // output_low2.
                output_low2 = output4_50_60;
            }

            // *************      HIGH PASS FILTERS  *************************************************************************************
            if (high_pass_filter_id != 0) {  // HIGH PASS
                // With the {1, -2, 1} numerator, a constant input makes the numerator sum 1 - 2 +
                // 1 = 0, so the DC offset is removed.
                buffer_fhB1[2] = buffer_fhB1[1];
                buffer_fhB1[1] = buffer_fhB1[0];
                buffer_fhB1[0] = output_low2;
                buffer_fhA1[2] = buffer_fhA1[1];
                buffer_fhA1[1] = output_high1;
                output_high1 = G1_high * (buffer_fhB1[0] * filter_hB1[0] + buffer_fhB1[1] * filter_hB1[1] + buffer_fhB1[2] * filter_hB1[2]) - buffer_fhA1[1] * filter_hA1[1] - buffer_fhA1[2] * filter_hA1[2];

                buffer_fhB2[2] = buffer_fhB2[1];
                buffer_fhB2[1] = buffer_fhB2[0];
                buffer_fhB2[0] = output_high1;
                buffer_fhA2[2] = buffer_fhA2[1];
                buffer_fhA2[1] = output_high2;
                output_high2 = G2_high * (buffer_fhB2[0] * filter_hB2[0] + buffer_fhB2[1] * filter_hB2[1] + buffer_fhB2[2] * filter_hB2[2]) - buffer_fhA2[1] * filter_hA2[1] - buffer_fhA2[2] * filter_hA2[2];

            } else {  // ( HighPassFilter == 0 )
                output_high2 = output_low2;
            }

            vector_low_high_pass_filtered[t] = output_high2;
        }
        // ********************************    end of low and highpass filtering, 50 Hz notch filter 


        ind_PQ = 0;

        // Wandering function: baseline estimated from PQ points and interpolated between them.
        if (wandering_id != 0) {
            // Baseline search. The filtered signal goes through the derivative kernel twice, and
            // the result's 200-sample history is scanned with a 100-sample delay. buffer_der1,
            // buffer_der2 and buffer_wandering are not zeroed here, so they carry over from any
            // previous call.
            for (int t = 0; t < vector_low_high_pass_filtered.length; t++) {
                buffer_der1[4] = buffer_der1[3];
                buffer_der1[3] = buffer_der1[2];
                buffer_der1[2] = buffer_der1[1];
                buffer_der1[1] = buffer_der1[0];
                buffer_der1[0] = vector_low_high_pass_filtered[t];
                output_der1 = buffer_der1[0] * der[0] + buffer_der1[1] * der[1] + buffer_der1[2] * der[2] + buffer_der1[3] * der[3] + buffer_der1[4] * der[4];

                buffer_der2[4] = buffer_der2[3];
                buffer_der2[3] = buffer_der2[2];
                buffer_der2[2] = buffer_der2[1];
                buffer_der2[1] = buffer_der2[0];
                buffer_der2[0] = output_der1;
                output_der2 = buffer_der2[0] * der[0] + buffer_der2[1] * der[1] + buffer_der2[2] * der[2] + buffer_der2[3] * der[3] + buffer_der2[4] * der[4];

                // Shifts by one, with index 199 taking 198 down to index 1 taking 0, so the oldest
                // value drops out.
                for (int n = 0; n < 199; n++) {
                    buffer_wandering[199 - n] = buffer_wandering[198 - n];
                }
                buffer_wandering[0] = output_der2;

                // Only samples more than 200 from either end are tested, and the search stops once
                // n_PQ anchors are stored.
                if ((t > 200) && (t < (vector_low_high_pass_filtered.length - 200)) && (ind_PQ < n_PQ)) {
                    summ = 0.0;
                    // Sums indexes 0 to 198 (199 values) and divides by 200. The threshold is four
                    // times that mean, so a mean magnitude of 0.05 gives 0.2.
                    for (int i = 0; i < 199; i++) {
                        summ = summ + (Math.abs(buffer_wandering[i]));
                    }

                    threshold = 2 * 2 * summ / 200.0;

                    // A candidate at sample t - 100 must dip below -threshold and be strictly
                    // lower than each of the ten values on either side (indexes 90 to 110).
                    if ((-buffer_wandering[100] > threshold) && (buffer_wandering[100] < buffer_wandering[90]) && (buffer_wandering[100] < buffer_wandering[91]) && (buffer_wandering[100] < buffer_wandering[92]) && (buffer_wandering[100] < buffer_wandering[93]) && (buffer_wandering[100] < buffer_wandering[94]) && (buffer_wandering[100] < buffer_wandering[95]) && (buffer_wandering[100] < buffer_wandering[96]) && (buffer_wandering[100] < buffer_wandering[97]) && (buffer_wandering[100] < buffer_wandering[98]) && (buffer_wandering[100] < buffer_wandering[99]) && (buffer_wandering[100] < buffer_wandering[101]) && (buffer_wandering[100] < buffer_wandering[102]) && (buffer_wandering[100] < buffer_wandering[103]) && (buffer_wandering[100] < buffer_wandering[104]) && (buffer_wandering[100] < buffer_wandering[105]) && (buffer_wandering[100] < buffer_wandering[106]) && (buffer_wandering[100] < buffer_wandering[107]) && (buffer_wandering[100] < buffer_wandering[108]) && (buffer_wandering[100] < buffer_wandering[109]) && (buffer_wandering[100] < buffer_wandering[110])) {
                        // The anchor is the lowest filtered value among sample t - 100 and samples
                        // t - 111 to t - 145 (i = 10 to 44); samples t - 101 to t - 110 are not
                        // compared. Because t > 200, the earliest index read is at least 56.
                        PQ[ind_PQ] = vector_low_high_pass_filtered[t - 100];
                        PQ_x[ind_PQ] = t - 100;
                        for (int i = 10; i < 45; i++) {
                            if (PQ[ind_PQ] > vector_low_high_pass_filtered[t - 100 - i - 1]) {
                                PQ[ind_PQ] = vector_low_high_pass_filtered[t - 100 - i - 1];
                                PQ_x[ind_PQ] = t - 100 - i - 1;
                            }
                        }
                        ind_PQ = ind_PQ + 1;
                    }
                }
            }

            // Before the first anchor the baseline is 0. Between anchors it is linear: anchors at
            // 300 (0.2 mV) and 700 (0.6 mV) give 0.2 + 0.4 * 200 / 400 = 0.4 mV at sample 500.
            // From the last anchor onward, PQ_interp keeps its earlier contents, which are zero
            // from allocation on the first call.
            for (int i = 0; i < (PQ_x[0]); i++) {
                PQ_interp[i] = 0.0;
            }
            for (int p = 1; p < ind_PQ; p++) {
                for (int i = PQ_x[p - 1]; i < PQ_x[p]; i++) {
                    delta_interp_x = (PQ_x[p] - PQ_x[p - 1]);
                    delta_interp_y = (PQ[p] - PQ[p - 1]);
                    PQ_interp[i] = PQ[p - 1] + delta_interp_y * (i - PQ_x[p - 1]) / delta_interp_x;
                }
            }


            // Within 1200 samples (2 s at 600 Hz) of either end, any sample whose baseline is
            // exactly 0 is itself set to 0, which blanks the unanchored edges.
            int N = 1200;
            for (int i = 0; i < (vector_low_high_pass_filtered.length); i++) {
                if (PQ_interp[i] == 0) {
                    if ((i < N) || (i > (vector_low_high_pass_filtered.length - N))) {
                        vector_low_high_pass_filtered[i] = 0;
                    }
                }
            }
        }
        //   ---------- end wandering function ----------------------------------------------------------------------------------------------------------------

        for (int t = 0; t < vector_low_high_pass_filtered.length; t = t + 2) {
            // Only even indexes are plotted, which halves the points. The gain buttons rebuild
            // xSeries with the same stepping and the same baseline rule.
            if (wandering_id != 0) {
                xSeries.add(t, gain_x * (vector_low_high_pass_filtered[t] - PQ_interp[t]));
            } else {
                xSeries.add(t, gain_x * vector_low_high_pass_filtered[t]);
            }
        }
    }
}

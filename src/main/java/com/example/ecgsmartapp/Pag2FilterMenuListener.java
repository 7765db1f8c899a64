/*
 * Applies one filter choice from the Pag2 popup menu to the shared state of its Pag2 and redraws
 * the chart. onMenuItemClick first maps the item id to filter ids and title fragments, then uses
 * low_pass_filter_id and high_pass_filter_id to copy one stored coefficient set into the working
 * filter_l* and filter_h* arrays and gains. It then clears xSeries, calls
 * pag2.filtering_function(), rebuilds the dataset with the trace and an emptied point_12 series,
 * sets the chart title and repaints. All state lives in Pag2 fields, so choices from earlier picks
 * carry over unless a branch resets them.
 */
package com.example.ecgsmartapp;

import android.view.MenuItem;
import android.widget.PopupMenu;

class Pag2FilterMenuListener implements PopupMenu.OnMenuItemClickListener {

    /**
     * The screen whose filter ids, coefficient arrays, titles and chart this handler rewrites; set
     * once at construction.
     */
    final Pag2 pag2;

    /**
     * Keeps the Pag2 of the filter button so the handler writes straight to its fields.
     */
    Pag2FilterMenuListener(final Pag2 pag2) {
        this.pag2 = pag2;
    }

        /**
         * One call does the whole update, from item id to repainted chart, so nothing else has to
         * run after a pick.
         */
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The id picks exactly one branch below; each branch touches only the fields it names,
            // so a pick adds to the choices made by earlier picks rather than replacing them all.
            int id = item.getItemId();
            // filter1_2 turns every filter off: all five ids go to 0 and the title fragments are
            // blanked, with plot_title_NoFilter showing the no-filter text. The final else does
            // the same for any other id.
            if (id == R.id.filter1_2) {
                pag2.high_pass_filter_id = 0;
                pag2.low_pass_filter_id = 0;
                pag2.wandering_id = 0;
                pag2.notch50or60 = 0;
                pag2.notch_MA = 0;
                pag2.plot_title_NoFilter = "No digital filter";
                pag2.plot_title_1 = " ";
                pag2.plot_title_2 = "  ";
                pag2.plot_title_3 = "";
                pag2.plot_title_50_60 = "";
            }
            else if (id == R.id.filter_base_line) {
                // Baseline removal only sets wandering_id and appends its note through
                // plot_title_3; the high-pass, low-pass and notch settings stay as they were.
                pag2.wandering_id = 1;
                pag2.plot_title_3  = " - baseline removed";            }
            else if (id == R.id.filter2_2) {
                // Each high-pass item sets high_pass_filter_id to a code matched by the second
                // switch (1010 goes with the 0.1 Hz title) and fills plot_title_1;
                // plot_title_NoFilter becomes a space so the no-filter text drops out of the
                // title.
                pag2.high_pass_filter_id = 1010 ;
                pag2.plot_title_NoFilter =" ";
                pag2.plot_title_1  = "HighPass = 0.1 Hz ,";
            }
            else if (id == R.id.filter3_2) {
                pag2.high_pass_filter_id = 1015 ;
                pag2.plot_title_NoFilter =" ";
                pag2.plot_title_1  = "HighPass = 0.15 Hz ,";
            }
            else if (id == R.id.filter4_2) {
                pag2.high_pass_filter_id = 1025 ;
                pag2.plot_title_NoFilter =" ";
                pag2.plot_title_1  = "HighPass = 0.25 Hz ,";
            }
            else if (id == R.id.filter5_2) {
                pag2.high_pass_filter_id = 1050 ;
                pag2.plot_title_NoFilter =" ";
                pag2.plot_title_1  = "HighPass = 0.5 Hz ,";
            }
            else if (id == R.id.filter6_2) {
                pag2.high_pass_filter_id = 1100 ;
                pag2.plot_title_NoFilter =" ";
                pag2.plot_title_1  = "HighPass = 1 Hz ,";
            }
            else if (id == R.id.filter7_2) {
                // filter7_2 clears plot_title_NoFilter unconditionally, while the other low-pass
                // items below do so only when notch_MA is 0.
                pag2.low_pass_filter_id = 25 ;
                pag2.plot_title_NoFilter =" ";
                pag2.plot_title_2 = " LowPass = 25 Hz";
            }
            else if (id == R.id.filter8_2) {
                pag2.low_pass_filter_id= 35  ;
                // With notch_MA at 1, set only by filter12_2 or filter13_2, plot_title_NoFilter is
                // left untouched here; after either of those picks it has already been set to a
                // space.
                if (pag2.notch_MA == 0){
                    pag2.plot_title_NoFilter =" ";}
                pag2.plot_title_2 = " LowPass = 35 Hz";
            }
            else if (id == R.id.filter9_2) {
                pag2.low_pass_filter_id= 40  ;
                if (pag2.notch_MA == 0){
                    pag2.plot_title_NoFilter =" ";}
                pag2.plot_title_2 = " LowPass = 40 Hz";
            }
            else if (id == R.id.filter10_2) {
                pag2.low_pass_filter_id= 100  ;
                if (pag2.notch_MA == 0){
                    pag2.plot_title_NoFilter =" ";}
                pag2.plot_title_2 = " LowPass = 100 Hz";
            }
            else if (id == R.id.filter11_2) {
                pag2.low_pass_filter_id= 150  ;
                if (pag2.notch_MA == 0){
                    pag2.plot_title_NoFilter =" ";}
                pag2.plot_title_2 = " LowPass = 150 Hz";
            }

            else if (id == R.id.filter12_2) {
                // filter12_2 and filter13_2 set the 50 or 60 Hz notch with notch_MA = 1 and also
                // write the 25 Hz low-pass text into plot_title_2.
                pag2.notch50or60 = 50;
                pag2.notch_MA = 1;
                pag2.plot_title_NoFilter =" ";
                pag2.plot_title_50_60  = " ; 50 Hz Notch";
                pag2.plot_title_2 = " LowPass = 25 Hz";
            }
            else if (id == R.id.filter13_2) {
                pag2.notch50or60 = 60;
                pag2.notch_MA = 1;
                pag2.plot_title_NoFilter =" ";
                pag2.plot_title_50_60 = " ; 60 Hz notch" ;
                pag2.plot_title_2 = " LowPass = 25 Hz";
            }
            else if (id == R.id.filter14_2) {
                // filter14_2 and filter15_2 pick the same notch frequencies with notch_MA = 0,
                // leaving plot_title_2 and the low-pass choice alone.
                pag2.notch50or60 = 50;
                pag2.notch_MA = 0;
                pag2.plot_title_NoFilter =" ";
                pag2.plot_title_50_60 = " ;  50 Hz notch" ;
            }
            else if (id == R.id.filter15_2) {
                pag2.notch50or60 = 60;
                pag2.notch_MA = 0;
                pag2.plot_title_NoFilter =" ";
                pag2.plot_title_50_60 = " ;  60 Hz notch" ;
            }

            else if (id == R.id.filter16_2) {
                // filter16_2 clears both the notch and the low-pass choice along with their title
                // fragments; the high-pass and baseline settings remain.
                pag2.notch50or60 = 0;
                pag2.notch_MA = 0;
                pag2.plot_title_NoFilter =" ";
                pag2.plot_title_50_60 = " ";
                pag2.low_pass_filter_id = 0  ;
                pag2.plot_title_2 = "  ";
            }
            else {
                // Any id not matched above falls back to the same all-off state as filter1_2.
                pag2.high_pass_filter_id = 0;
                pag2.low_pass_filter_id = 0;
                pag2.wandering_id = 0;
                pag2.notch50or60 = 0;
                pag2.plot_title_NoFilter =  "No Digital Filter";
                pag2.plot_title_1 =" ";
                pag2.plot_title_2 ="  ";
                pag2.plot_title_3 = "";
                pag2.plot_title_50_60 ="";
                pag2.notch_MA = 0;

            }

            // Copies the three-element B and A arrays of both stages plus the gains G1 and G2 for
            // the chosen low-pass code. Copying element by element keeps filter_lB1 and the other
            // working arrays as their own objects, so the stored tables such as B1_low25 are never
            // aliased and later writes to the working arrays cannot change them.
            switch (pag2.low_pass_filter_id) {

                case 25:
                    // Only indices 0 to 2 are written, so every working and stored array here must
                    // hold at least three elements.
                    pag2.filter_lB1[0] = pag2.B1_low25[0];
                    pag2.filter_lB1[1] = pag2.B1_low25[1];
                    pag2.filter_lB1[2] = pag2.B1_low25[2];

                    pag2.filter_lA1[0] = pag2.A1_low25[0];
                    pag2.filter_lA1[1] = pag2.A1_low25[1];
                    pag2.filter_lA1[2] = pag2.A1_low25[2];

                    pag2.filter_lB2[0] = pag2.B2_low25[0];
                    pag2.filter_lB2[1] = pag2.B2_low25[1];
                    pag2.filter_lB2[2] = pag2.B2_low25[2];

                    pag2.filter_lA2[0] = pag2.A2_low25[0];
                    pag2.filter_lA2[1] = pag2.A2_low25[1];
                    pag2.filter_lA2[2] = pag2.A2_low25[2];


                    pag2.G1_low = pag2.G1_low25;
                    pag2.G2_low = pag2.G2_low25;

                    break;

                case 35:
                    pag2.filter_lB1[0] = pag2.B1_low35[0];
                    pag2.filter_lB1[1] = pag2.B1_low35[1];
                    pag2.filter_lB1[2] = pag2.B1_low35[2];

                    pag2.filter_lA1[0] = pag2.A1_low35[0];
                    pag2.filter_lA1[1] = pag2.A1_low35[1];
                    pag2.filter_lA1[2] = pag2.A1_low35[2];

                    pag2.filter_lB2[0] = pag2.B2_low35[0];
                    pag2.filter_lB2[1] = pag2.B2_low35[1];
                    pag2.filter_lB2[2] = pag2.B2_low35[2];

                    pag2.filter_lA2[0] = pag2.A2_low35[0];
                    pag2.filter_lA2[1] = pag2.A2_low35[1];
                    pag2.filter_lA2[2] = pag2.A2_low35[2];


                    pag2.G1_low = pag2.G1_low35;
                    pag2.G2_low = pag2.G2_low35;

                    break;

                case 40:
                    pag2.filter_lB1[0] = pag2.B1_low40[0];
                    pag2.filter_lB1[1] = pag2.B1_low40[1];
                    pag2.filter_lB1[2] = pag2.B1_low40[2];

                    pag2.filter_lA1[0] = pag2.A1_low40[0];
                    pag2.filter_lA1[1] = pag2.A1_low40[1];
                    pag2.filter_lA1[2] = pag2.A1_low40[2];

                    pag2.filter_lB2[0] = pag2.B2_low40[0];
                    pag2.filter_lB2[1] = pag2.B2_low40[1];
                    pag2.filter_lB2[2] = pag2.B2_low40[2];

                    pag2.filter_lA2[0] = pag2.A2_low40[0];
                    pag2.filter_lA2[1] = pag2.A2_low40[1];
                    pag2.filter_lA2[2] = pag2.A2_low40[2];


                    pag2.G1_low = pag2.G1_low40;
                    pag2.G2_low = pag2.G2_low40;

                    break;

                case 100:
                    pag2.filter_lB1[0] = pag2.B1_low100[0];
                    pag2.filter_lB1[1] = pag2.B1_low100[1];
                    pag2.filter_lB1[2] = pag2.B1_low100[2];

                    pag2.filter_lA1[0] = pag2.A1_low100[0];
                    pag2.filter_lA1[1] = pag2.A1_low100[1];
                    pag2.filter_lA1[2] = pag2.A1_low100[2];

                    pag2.filter_lB2[0] = pag2.B2_low100[0];
                    pag2.filter_lB2[1] = pag2.B2_low100[1];
                    pag2.filter_lB2[2] = pag2.B2_low100[2];

                    pag2.filter_lA2[0] = pag2.A2_low100[0];
                    pag2.filter_lA2[1] = pag2.A2_low100[1];
                    pag2.filter_lA2[2] = pag2.A2_low100[2];


                    pag2.G1_low = pag2.G1_low100;
                    pag2.G2_low = pag2.G2_low100;

                    break;

                // Every other value lands here, including 150 and also 0 after an all-off or
                // filter16_2 pick, so the 150 Hz set is what the working arrays hold then.
                default:
                    pag2.filter_lB1[0] = pag2.B1_low150[0];
                    pag2.filter_lB1[1] = pag2.B1_low150[1];
                    pag2.filter_lB1[2] = pag2.B1_low150[2];

                    pag2.filter_lA1[0] = pag2.A1_low150[0];
                    pag2.filter_lA1[1] = pag2.A1_low150[1];
                    pag2.filter_lA1[2] = pag2.A1_low150[2];

                    pag2.filter_lB2[0] = pag2.B2_low150[0];
                    pag2.filter_lB2[1] = pag2.B2_low150[1];
                    pag2.filter_lB2[2] = pag2.B2_low150[2];

                    pag2.filter_lA2[0] = pag2.A2_low150[0];
                    pag2.filter_lA2[1] = pag2.A2_low150[1];
                    pag2.filter_lA2[2] = pag2.A2_low150[2];


                    pag2.G1_low = pag2.G1_low150;
                    pag2.G2_low = pag2.G2_low150;

            }


            // Same copy scheme for the high-pass stages, keyed by the codes set in the branches
            // above; for example 1025 loads B1_high1025, A1_high1025, B2_high1025, A2_high1025,
            // G1_high1025 and G2_high1025.
            switch (pag2.high_pass_filter_id) {

                case 1010:
                    pag2.filter_hB1[0] = pag2.B1_high1010[0];
                    pag2.filter_hB1[1] = pag2.B1_high1010[1];
                    pag2.filter_hB1[2] = pag2.B1_high1010[2];

                    pag2.filter_hA1[0] = pag2.A1_high1010[0];
                    pag2.filter_hA1[1] = pag2.A1_high1010[1];
                    pag2.filter_hA1[2] = pag2.A1_high1010[2];

                    pag2.filter_hB2[0] = pag2.B2_high1010[0];
                    pag2.filter_hB2[1] = pag2.B2_high1010[1];
                    pag2.filter_hB2[2] = pag2.B2_high1010[2];

                    pag2.filter_hA2[0] = pag2.A2_high1010[0];
                    pag2.filter_hA2[1] = pag2.A2_high1010[1];
                    pag2.filter_hA2[2] = pag2.A2_high1010[2];


                    pag2.G1_high = pag2.G1_high1010;
                    pag2.G2_high = pag2.G2_high1010;


                    break;

                case 1015:
                    pag2.filter_hB1[0] = pag2.B1_high1015[0];
                    pag2.filter_hB1[1] = pag2.B1_high1015[1];
                    pag2.filter_hB1[2] = pag2.B1_high1015[2];

                    pag2.filter_hA1[0] = pag2.A1_high1015[0];
                    pag2.filter_hA1[1] = pag2.A1_high1015[1];
                    pag2.filter_hA1[2] = pag2.A1_high1015[2];

                    pag2.filter_hB2[0] = pag2.B2_high1015[0];
                    pag2.filter_hB2[1] = pag2.B2_high1015[1];
                    pag2.filter_hB2[2] = pag2.B2_high1015[2];

                    pag2.filter_hA2[0] = pag2.A2_high1015[0];
                    pag2.filter_hA2[1] = pag2.A2_high1015[1];
                    pag2.filter_hA2[2] = pag2.A2_high1015[2];


                    pag2.G1_high = pag2.G1_high1015;
                    pag2.G2_high = pag2.G2_high1015;


                    break;

                case 1025:
                    pag2.filter_hB1[0] = pag2.B1_high1025[0];
                    pag2.filter_hB1[1] = pag2.B1_high1025[1];
                    pag2.filter_hB1[2] = pag2.B1_high1025[2];

                    pag2.filter_hA1[0] = pag2.A1_high1025[0];
                    pag2.filter_hA1[1] = pag2.A1_high1025[1];
                    pag2.filter_hA1[2] = pag2.A1_high1025[2];

                    pag2.filter_hB2[0] = pag2.B2_high1025[0];
                    pag2.filter_hB2[1] = pag2.B2_high1025[1];
                    pag2.filter_hB2[2] = pag2.B2_high1025[2];

                    pag2.filter_hA2[0] = pag2.A2_high1025[0];
                    pag2.filter_hA2[1] = pag2.A2_high1025[1];
                    pag2.filter_hA2[2] = pag2.A2_high1025[2];


                    pag2.G1_high = pag2.G1_high1025;
                    pag2.G2_high = pag2.G2_high1025;


                    break;

                case 1050:
                    pag2.filter_hB1[0] =pag2.B1_high1050[0];
                    pag2.filter_hB1[1] = pag2.B1_high1050[1];
                    pag2.filter_hB1[2] = pag2.B1_high1050[2];

                    pag2.filter_hA1[0] = pag2.A1_high1050[0];
                    pag2.filter_hA1[1] = pag2.A1_high1050[1];
                    pag2.filter_hA1[2] = pag2.A1_high1050[2];

                    pag2.filter_hB2[0] =pag2.B2_high1050[0];
                    pag2.filter_hB2[1] =pag2.B2_high1050[1];
                    pag2.filter_hB2[2] = pag2.B2_high1050[2];

                    pag2.filter_hA2[0] = pag2.A2_high1050[0];
                    pag2.filter_hA2[1] = pag2.A2_high1050[1];
                    pag2.filter_hA2[2] = pag2.A2_high1050[2];


                    pag2.G1_high = pag2.G1_high1050;
                    pag2.G2_high = pag2.G2_high1050;


                    break;

                // 1100 and any unlisted code, including 0 after an all-off pick, load the 1100
                // set.
                default:

                    pag2.filter_hB1[0] =pag2.B1_high1100[0];
                    pag2.filter_hB1[1] = pag2.B1_high1100[1];
                    pag2.filter_hB1[2] = pag2.B1_high1100[2];

                    pag2.filter_hA1[0] = pag2.A1_high1100[0];
                    pag2.filter_hA1[1] = pag2.A1_high1100[1];
                    pag2.filter_hA1[2] = pag2.A1_high1100[2];

                    pag2.filter_hB2[0] =pag2.B2_high1100[0];
                    pag2.filter_hB2[1] =pag2.B2_high1100[1];
                    pag2.filter_hB2[2] = pag2.B2_high1100[2];

                    pag2.filter_hA2[0] = pag2.A2_high1100[0];
                    pag2.filter_hA2[1] = pag2.A2_high1100[1];
                    pag2.filter_hA2[2] = pag2.A2_high1100[2];


                    pag2.G1_high = pag2.G1_high1100;
                    pag2.G2_high = pag2.G2_high1100;
            }

            // xSeries is emptied before filtering_function runs with the coefficients just copied,
            // and the dataset is cleared before the series are added back at indices 0 and 1.
            pag2.xSeries.clear();

            pag2.filtering_function();
            pag2.dataset.clear();
            // The title joins six fragments in fixed order; for example, after filter1_2 then
            // filter2_2 it reads plot_title_0, then a space, then "HighPass = 0.1 Hz ,", then two
            // spaces, with plot_title_3 and plot_title_50_60 both empty.
            pag2.mRenderer.setChartTitle(pag2
                    .plot_title_0 + pag2.plot_title_NoFilter + pag2.plot_title_1 + pag2.plot_title_2 + pag2.plot_title_3 + pag2.plot_title_50_60);
            pag2.dataset.addSeries(0, pag2.xSeries);
            // Filtering again discards the marked points: point_12 is emptied, the edit_1 text
            // cleared and done_1 and done_2 reset to 0 before point_12 is re-added as series 1.
            pag2.point_12.clear();
            pag2.edit_1.setText("");
            pag2.done_1 = 0;
            pag2.done_2 = 0;
            pag2.dataset.addSeries(1, pag2.point_12);

            pag2.mChart.repaint();
            // Returning true tells PopupMenu the click was handled.
            return true;
        }
    }

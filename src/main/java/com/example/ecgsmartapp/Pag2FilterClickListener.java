/*
 * Handles a press on the Pag2 filter button: it shows get_1 and get_2, hides the four p1/p2 left
 * and right views, then opens a popup of filter choices whose picks go to a
 * Pag2FilterMenuListener.
 */
package com.example.ecgsmartapp;

import android.view.View;
import android.widget.PopupMenu;

class Pag2FilterClickListener implements View.OnClickListener {

    final Pag2 pag2;

    Pag2FilterClickListener(final Pag2 pag2) {
        this.pag2 = pag2;
    }

    @Override
    public void onClick(View v)  {

        pag2.get_1.setVisibility(View.VISIBLE);
        pag2.p1right.setVisibility(View.GONE);
        pag2.p1left.setVisibility(View.GONE);
        pag2.get_2.setVisibility(View.VISIBLE);
        pag2.p2right.setVisibility(View.GONE);
        pag2.p2left.setVisibility(View.GONE);

        // filter selection menu
        PopupMenu popup = new PopupMenu(pag2, pag2.button_filter2);

        // R.menu.menu_filter_2 supplies the item ids that Pag2FilterMenuListener compares against.
        popup.getMenuInflater()
                .inflate(R.menu.menu_filter_2, popup.getMenu());

        // A new handler is made per popup.
        popup.setOnMenuItemClickListener(new Pag2FilterMenuListener(pag2));
        popup.show();
    }}

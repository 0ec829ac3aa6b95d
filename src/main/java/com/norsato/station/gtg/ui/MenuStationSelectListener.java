/*
 * Handles a pick from the menu screen's station list dialog by resolving the clicked position to a
 * BookStation and passing its telephone number to MenuActivity.dialPhone.
 */
package com.norsato.station.gtg.ui;

import android.content.DialogInterface;

import com.norsato.ticket.BookStation;

final class MenuStationSelectListener implements DialogInterface.OnClickListener {
    
    final MenuActivity activity;
    private final MenuActivity.StationAdapter adapter;

    MenuStationSelectListener(MenuActivity activity,
            MenuActivity.StationAdapter adapter) {
        super();
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is the list position, so it must be a valid index in the adapter that backs the
        // dialog.
        BookStation station = adapter.getStation(which);
        activity.dialPhone(station.getTelephone());
    }
}

/*
 * Handles a pick from the home screen's station list dialog by resolving the clicked position
 * through HomeActivity.StationAdapter and dialing that station's telephone number through
 * dialPhone.
 */
package com.norsato.station.gtg.ui;

import android.content.DialogInterface;

import com.norsato.ticket.BookStation;

final class StationSelectListener implements DialogInterface.OnClickListener {
    final HomeActivity activity;
    private final HomeActivity.StationAdapter adapter;

    StationSelectListener(HomeActivity activity,
            HomeActivity.StationAdapter stationAdapter) {
        super();
        this.activity = activity;
        adapter = stationAdapter;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // which must be a valid adapter position for the list the dialog shows.
        BookStation stn = adapter.getStation(which);
        activity.dialPhone(stn.getTelephone());
    }
}

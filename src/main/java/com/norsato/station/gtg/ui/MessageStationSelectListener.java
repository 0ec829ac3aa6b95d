/*
 * Records the station picked in the message screen's list dialog by storing its index on the
 * activity and showing the station's name on the select button.
 */
package com.norsato.station.gtg.ui;

import android.content.DialogInterface;

import com.norsato.ticket.BookStation;

final class MessageStationSelectListener implements DialogInterface.OnClickListener {

    final MessageActivity activity;

    MessageStationSelectListener(MessageActivity activity) {
        super();
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        activity.selectedStationIndex = which;
        // The index is used directly on activity.stations, so the dialog's items must follow that
        // list's order.
        activity.selectButton.setText(((BookStation) activity.stations.get(which)).getName());
    }
}

/*
 * Handles a dialog button by calling initViews on the update activity, whichever button was
 * clicked.
 */
package com.norsato.station.gtg.ui;

import android.content.DialogInterface;

final class UpdateDialogListener implements DialogInterface.OnClickListener {

    final UpdateActivity activity;

    UpdateDialogListener(UpdateActivity activity) {
        super();
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        activity.initViews();
    }

}

package com.norsato.station.gtg.ui;

import android.content.DialogInterface;

final class UpdateDialogListener implements DialogInterface.OnClickListener {

    final UpdateActivity activity;

    UpdateDialogListener(UpdateActivity ua) {
        super();
        this.activity = ua;
    }

    public final void onClick(DialogInterface dialog, int which) {
        activity.initViews();
    }

}

package com.norsato.station.gtg.ui;

import android.content.DialogInterface;
import android.widget.Toast;

final class PayCheckListener implements DialogInterface.OnClickListener {
    final AbstractPayActivity activity;

    PayCheckListener(AbstractPayActivity w) {
        super();
        activity = w;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        if (!AbstractPayActivity.installPluginApk(activity, activity)) {
            Toast.makeText(activity, "", Toast.LENGTH_LONG).show();
        }
    }

}

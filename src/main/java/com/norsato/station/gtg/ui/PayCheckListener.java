/*
 * Handles a dialog button by asking AbstractPayActivity.installPluginApk to install the payment
 * plugin, and shows a long toast when that call returns false.
 */
package com.norsato.station.gtg.ui;

import android.content.DialogInterface;
import android.widget.Toast;

final class PayCheckListener implements DialogInterface.OnClickListener {
    final AbstractPayActivity activity;

    PayCheckListener(AbstractPayActivity activity) {
        super();
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        if (!AbstractPayActivity.installPluginApk(activity, activity)) {
            Toast.makeText(activity, "", Toast.LENGTH_LONG).show();
        }
    }

}

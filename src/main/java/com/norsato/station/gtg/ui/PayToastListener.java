/*
 * Handles a dialog button by showing a long toast on the pay activity; no payment state is
 * changed.
 */
package com.norsato.station.gtg.ui;

import android.content.DialogInterface;
import android.widget.Toast;

final class PayToastListener implements DialogInterface.OnClickListener {
    
    final AbstractPayActivity activity;

    PayToastListener(AbstractPayActivity activity) {
        super();
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        Toast.makeText(activity, "", Toast.LENGTH_LONG).show();
    }
}

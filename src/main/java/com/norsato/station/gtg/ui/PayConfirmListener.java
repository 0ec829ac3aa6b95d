/*
 * Handles a dialog button by reporting the payment as successful through onPaySucceeded on the pay
 * activity.
 */
package com.norsato.station.gtg.ui;

import android.content.DialogInterface;

final class PayConfirmListener implements DialogInterface.OnClickListener {
    
    final AbstractPayActivity activity;

    PayConfirmListener(AbstractPayActivity activity) {
        super();
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        activity.onPaySucceeded();
    }
}

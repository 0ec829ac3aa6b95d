/*
 * Handles a dialog button by reporting the payment as cancelled through onPayCancelled on the pay
 * activity.
 */
package com.norsato.station.gtg.ui;

import android.content.DialogInterface;

final class PayCloseListener implements DialogInterface.OnClickListener {
    
    final AbstractPayActivity activity;

    PayCloseListener(AbstractPayActivity activity) {
        super();
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        activity.onPayCancelled();
    }
}

/*
 * Handles a dialog button by reporting the payment as failed through onPayFailed on the pay
 * activity.
 */
package com.norsato.station.gtg.ui;

import android.content.DialogInterface;

final class PayCancelListener implements DialogInterface.OnClickListener {
    
    final AbstractPayActivity activity;

    PayCancelListener(AbstractPayActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.onPayFailed();
    }
}

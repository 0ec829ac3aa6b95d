/*
 * Creates and executes a new OrderRefreshTask bound to the pay activity with an empty argument
 * array; a fresh instance is needed each time because an AsyncTask can run only once.
 */
package com.norsato.station.gtg.ui;

import android.content.DialogInterface;

final class PayRetryListener implements DialogInterface.OnClickListener {
    
    final AbstractPayActivity activity;

    PayRetryListener(AbstractPayActivity activity) {
        super();
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        activity.new OrderRefreshTask(activity).execute(new Boolean[0]);
    }
}

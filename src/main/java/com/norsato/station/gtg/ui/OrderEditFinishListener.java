/*
 * Handles a dialog button by finishing the order-edit activity, whichever button or item index
 * triggered it.
 */
package com.norsato.station.gtg.ui;

import android.content.DialogInterface;

final class OrderEditFinishListener implements DialogInterface.OnClickListener {
    final AbstractOrderEditActivity activity;

    OrderEditFinishListener(AbstractOrderEditActivity activity) {
        super();
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }

}

/*
 * Finishes the order-edit activity, then dismisses the dialog and removes managed dialog 1003, so
 * a later showDialog(1003) builds it again instead of reusing the cached one.
 */
package com.norsato.station.gtg.ui;

import android.app.Dialog;
import android.view.View;

final class ConfirmDismissListener implements View.OnClickListener {
    final AbstractOrderEditActivity activity;
    private final Dialog dialog;

    ConfirmDismissListener(AbstractOrderEditActivity activity, Dialog dialog) {
        super();
        this.activity = activity;
        this.dialog = dialog;
    }

    public void onClick(View view) {
        activity.finish();
        dialog.dismiss();
        activity.removeDialog(1003);
    }
}

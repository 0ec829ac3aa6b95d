/*
 * Closes dialog 1003 and removes it from the activity's managed dialogs, so the next
 * showDialog(1003) recreates it; unlike ConfirmDismissListener, the activity stays open.
 */
package com.norsato.station.gtg.ui;

import android.app.Dialog;
import android.view.View;

final class DismissDialogListener implements View.OnClickListener {
    final AbstractOrderEditActivity activity;
    private final Dialog dialog;

    DismissDialogListener(AbstractOrderEditActivity activity, Dialog dialog) {
        super();
        this.activity = activity;
        this.dialog = dialog;
    }

    public void onClick(View v) {
        dialog.dismiss();
        activity.removeDialog(1003);
    }
}

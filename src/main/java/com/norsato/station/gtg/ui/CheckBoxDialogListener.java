/*
 * Handles a home-screen dialog button by exiting the app through HomeActivity.exitApp, passing
 * whether the checkbox is ticked at the moment of the click rather than when the dialog was built.
 */
package com.norsato.station.gtg.ui;

import android.content.DialogInterface;
import android.widget.CheckBox;

final class CheckBoxDialogListener implements DialogInterface.OnClickListener {

    final HomeActivity activity;
    private final CheckBox checkBox;

    CheckBoxDialogListener(HomeActivity activity, CheckBox checkBox) {
        super();
        this.activity = activity;
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        HomeActivity.exitApp(activity, checkBox.isChecked());
    }
}

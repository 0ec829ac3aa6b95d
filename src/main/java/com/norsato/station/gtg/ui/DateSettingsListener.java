/*
 * Handles a dialog button by opening the system date and time settings screen from the given
 * activity, without finishing that activity, so the user can return to it afterwards.
 */
package com.norsato.station.gtg.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class DateSettingsListener implements DialogInterface.OnClickListener {
    final BaseActivity activity;

    DateSettingsListener(BaseActivity activity) {
        super();
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
        activity.startActivity(intent);
    }
}

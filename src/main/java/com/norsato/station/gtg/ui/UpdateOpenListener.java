/*
 * Handles a dialog button by opening UpdateActivity with the home activity's updateUrl as the
 * object extra, read when the button is clicked rather than when the listener was created.
 */
package com.norsato.station.gtg.ui;

import android.content.DialogInterface;
import android.content.Intent;

final class UpdateOpenListener implements DialogInterface.OnClickListener {

    final HomeActivity activity;

    UpdateOpenListener(HomeActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(activity, UpdateActivity.class)
                .putExtra("object", activity.updateUrl));
    }
}

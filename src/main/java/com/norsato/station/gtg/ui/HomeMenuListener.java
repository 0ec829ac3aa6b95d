/*
 * Handles a choice from a home-screen list dialog: item 0 opens AnswerActivity, and every other
 * index shows the activity's managed dialog with id 1.
 */
package com.norsato.station.gtg.ui;

import android.content.DialogInterface;
import android.content.Intent;

final class HomeMenuListener implements DialogInterface.OnClickListener {
    
    final HomeActivity activity;

    HomeMenuListener(HomeActivity activity) {
        super();
        this.activity = activity;
    }
    
    public final void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            Intent intent = new Intent(activity, AnswerActivity.class);
            activity.startActivity(intent);
        } else {
            // Any which value other than 0 ends up here, including negative button ids if this is
            // attached to a dialog button.
            activity.showDialog(1);
        }
    }
}

/*
 * Receives a broadcast on the main screen, reads the int extra named object and, when it is not
 * zero, adds it to the unread count through MainActivity.addUnreadCount.
 */
package com.norsato.station.gtg.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class PayIntentExtraReceiver extends BroadcastReceiver {
    final MainActivity activity;

    PayIntentExtraReceiver(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        int delta = intent.getIntExtra("object", 0);
        // A missing extra reads as 0 and is ignored.
        if (delta != 0)
            MainActivity.addUnreadCount(activity, delta);
    }
}

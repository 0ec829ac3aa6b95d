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
        int payChannel = intent.getIntExtra("object", 0);
        if (payChannel != 0)
            MainActivity.onObjectReceived(activity, payChannel);
    }
}

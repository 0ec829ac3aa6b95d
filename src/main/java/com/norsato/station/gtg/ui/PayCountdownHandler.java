package com.norsato.station.gtg.ui;

import android.os.Handler;
import android.os.Message;

final class PayCountdownHandler extends Handler {
    final AbstractPayActivity activity;

    PayCountdownHandler(AbstractPayActivity w) {
        super();
        activity = w;
    }

    public final void handleMessage(Message message) {
        if (!activity.countdownStopped) activity.onCountdownTick(message.arg1);
    }
}

/*
 * Receives countdown ticks on the handler's thread and forwards the remaining count in arg1 to
 * onCountdownTick, unless the activity's countdownStopped flag is already set.
 */
package com.norsato.station.gtg.ui;

import android.os.Handler;
import android.os.Message;

final class PayCountdownHandler extends Handler {
    final AbstractPayActivity activity;

    PayCountdownHandler(AbstractPayActivity activity) {
        super();
        this.activity = activity;
    }

    public final void handleMessage(Message message) {
        if (!activity.countdownStopped) activity.onCountdownTick(message.arg1);
    }
}

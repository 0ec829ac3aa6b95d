/*
 * Runs a countdown in the background that sleeps one second per step and posts the remaining
 * seconds to the activity's handler as Message.arg1. It stops once countdownStopped is set, the
 * activity is finishing, or the count reaches zero.
 */
package com.norsato.station.gtg.ui;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

final class PayCountdownThread extends Thread {
    private final int remainingSeconds;
    final AbstractPayActivity activity;

    PayCountdownThread(AbstractPayActivity activity, int remainingSeconds) {
        super();
        this.activity = activity;
        this.remainingSeconds = remainingSeconds;
    }

    public final void run() {
        int i = remainingSeconds;
        do {
            // Checked before each sleep; starting at 3 posts 2, 1 and 0, then the next pass
            // returns here.
            if (activity.countdownStopped || activity.isFinishing() || i <= 0) {
                return;
            }
            SystemClock.sleep(1000L);
            i--;
            Handler handler = activity.handler;
            // While the activity has no handler, ticks are dropped rather than queued.
            if (handler != null) {
                Message msg = new Message();
                msg.arg1 = i;
                handler.sendMessage(msg);
            }
        } while (true);
    }
}

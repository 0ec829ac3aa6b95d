/*
 * Handles messages for the scan screen on the handler's thread. A message is ignored while the
 * activity is finishing or stopped, while it is busy, or while it has no capture handler;
 * otherwise beforeHandleMessage runs, and what == 1 restarts scanning.
 */
package com.norsato.station.gtg.ui;

import android.os.Handler;
import android.os.Message;

final class ScanMessageHandler extends Handler {
    final ScanActivity activity;

    ScanMessageHandler(ScanActivity activity) {
        super();
        this.activity = activity;
    }

    public final void handleMessage(Message message) {
        if (activity.isFinishing() || activity.isStopped()) return;
        if (!activity.busy &&
                message != null &&
                activity.captureHandler != null) {
            // Runs for every accepted message, including ones whose what is not 1.
            ScanActivity.beforeHandleMessage(activity);
            switch (message.what) {
                case 1:
                    activity.captureHandler.restartScan();
                    break;
                default:
                    break;
            }
        }
    }
}

/*
 * Reacts to a progress dialog being cancelled by cancelling its background task and then telling
 * that task it was aborted.
 */
package com.norsato.station.gtg.ui;

import android.content.DialogInterface;

final class AsyncCancelListener implements DialogInterface.OnCancelListener {
    final BaseActivity.ProgressTask task;

    AsyncCancelListener(BaseActivity.ProgressTask progressTask) {
        super();
        task = progressTask;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        task.cancel(true);
        task.onAborted();
    }
}

/*
 * Relays what codes from DownloadService and its thread to the registered callback on the
 * handler's looper thread: 1 failed, 2 storage unavailable, 3 percent in arg1, 4 finished path in
 * obj. While no callback is set, messages are dropped.
 */
package com.norsato.background;

import android.os.Handler;
import android.os.Message;

final class DownloadHandler extends Handler {
    final DownloadService service;


    DownloadHandler(DownloadService service) {
        this.service = service;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (service.callback != null) {
            switch (msg.what) {
            case 1:
                service.callback.onDownloadFailed();
                break;
            case 2:
                service.callback.onStorageUnavailable();
                break;
            case 3:
                service.callback.onProgress(msg.arg1);
                break;
            case 4:
                service.callback.onDownloadComplete((String) msg.obj);
                break;
            }
        }
    }
}

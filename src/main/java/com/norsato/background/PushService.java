/*
 * Runs one PushThread, constructed with this service, and exposes the StationStore, AppManager,
 * notification manager, PushHandler and a Random as package fields. The thread is created once per
 * service instance, and later start commands only update optionEnabled. onDestroy sets stopped and
 * nulls handler.
 */
package com.norsato.background;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.norsato.AppManager;
import com.norsato.GTGApplication;
import com.norsato.system.StationStore;

import java.util.Random;

public class PushService extends Service {

    StationStore systemService;
    AppManager appServices;
    NotificationManager notificationManager;

    Handler handler = new PushHandler(this);
    Random random = new Random();

    Thread pollThread;
    /**
     * Volatile so a value written by onDestroy on the main thread is seen by other threads.
     */
    volatile boolean stopped = false;
    boolean optionEnabled;

    @Override
    public void onCreate() {
        GTGApplication app = (GTGApplication) getApplication();
        appServices = app.getCore();
        systemService = (StationStore) appServices.getService(StationStore.class);
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, disables the option; otherwise the "option" extra
        // defaults to true.
        if (intent == null) {
            optionEnabled = false;
        } else {
            optionEnabled = intent.getBooleanExtra("option", true);
        }
        if (pollThread == null) {
            pollThread = new PushThread(this, "PollThread");
            pollThread.start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        handler = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}

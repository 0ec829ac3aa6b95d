// Device stand-in for the Baidu location SDK (outside code, not on Maven Central): keeps its
// options, listeners and started state and never produces a fix by itself.
package com.baidu.location;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option;
    private boolean started;

    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /** 0 when the request is taken, 1 when the client is not started. */
    public int requestLocation() {
        // Returns 0 or 1 only; the Baidu SDK also answers 2 when no listener is registered.
        return started ? 0 : 1;
    }
}

// Device stand-in for the app's copy of the zxing sample camera manager (outside code, not on Maven Central):
// it opens no camera and delivers no frames, and it has no flash.
package com.zxing.camera;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;

public final class CameraManager {

    private static CameraManager instance;

    private SurfaceHolder holder;

    public static void init(Context context) {
        if (instance == null) {
            instance = new CameraManager();
        }
    }

    public static CameraManager get() {
        return instance;
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        if (holder == null) {
            throw new IOException("no preview surface");
        }
        this.holder = holder;
    }

    public void closeDriver() {
        holder = null;
    }

    public boolean isFlashSupported() {
        return false;
    }

    public boolean isFlashOn() {
        return false;
    }

    public void turnOnFlash() {
        throw new UnsupportedOperationException("no flash");
    }

    public void turnOffFlash() {
        throw new UnsupportedOperationException("no flash");
    }
}

/*
 * Holds static helpers for reading and changing screen brightness. The read methods query system
 * settings and fall back to false or 0 when the read fails. setBrightness changes only the given
 * activity's window, while the enable and disable methods write the brightness mode for the whole
 * system.
 */
package com.norsato.station.gtg.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.provider.Settings;
import android.view.WindowManager;

public final class ScreenBrightnessHelper {

    public static boolean isAutoBrightness(ContentResolver contentResolver) {
        boolean autoBrightness = false;
        try {
            autoBrightness = android.provider.Settings.System.getInt(contentResolver,
                    android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE) == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return autoBrightness;
    }

    public static int getBrightness(Activity activity) {
        ContentResolver contentResolver = activity.getContentResolver();
        int defVal = 0;
        try {
            defVal = android.provider.Settings.System.getInt(contentResolver,
                    android.provider.Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defVal;
    }

    public static void setBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams wl = activity.getWindow().getAttributes();
        // Scales a 0–255 value into the window's 0.0–1.0 range, since 0.003921569 is about 1/255;
        // for example 255 gives about 1.0 and 128 about 0.50.
        wl.screenBrightness = brightness * 0.003921569F;
        activity.getWindow().setAttributes(wl);
    }

    public static void disableAutoBrightness(Activity activity) {
        ContentResolver contentResolver = activity.getContentResolver();
        // Changes the system-wide mode, not just this window, so it stays in effect after the
        // activity closes.
        android.provider.Settings.System.putInt(contentResolver,
                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    public static void enableAutoBrightness(Activity activity) {
        ContentResolver contentResolver = activity.getContentResolver();
        android.provider.Settings.System.putInt(contentResolver,
                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }
}

// Stand-in for the app's copy of the zxing sample capture handler (outside code, not on Maven Central).
// The camera is a device stand-in and delivers no frames by itself; a preview frame handed to
// decodeFrame is decoded for real with zxing core, and a hit goes to ScanActivity.onScanResult.
package com.zxing.decoding;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.norsato.station.gtg.ui.ScanActivity;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Vector;

public final class CaptureHandler extends Handler {

    private final ScanActivity activity;
    private final Map<DecodeHintType, Object> hints;
    private boolean running;

    /**
     * decodeFormats null or empty means QR codes only; characterSet null lets zxing guess.
     */
    public CaptureHandler(ScanActivity activity, Vector decodeFormats, String characterSet) {
        super(Looper.getMainLooper());
        this.activity = activity;
        hints = hints(decodeFormats, characterSet);
        restartScan();
    }

    static Map<DecodeHintType, Object> hints(Vector decodeFormats, String characterSet) {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // Null or empty formats give QR only here; the zxing sample's decode thread instead falls
        // back to one-dimensional, QR and Data Matrix formats.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats == null || decodeFormats.isEmpty()
                ? EnumSet.of(BarcodeFormat.QR_CODE) : decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        return hints;
    }

    /**
     * Decodes one preview frame (its first width x height bytes are the luminance plane, as in
     * NV21); a hit goes to the activity.
     */
    public void decodeFrame(byte[] data, int width, int height) {
        if (!running) {
            return;
        }
        // Decodes on the calling thread; the zxing sample hands frames to a separate decode thread
        // instead.
        Result result = decode(data, width, height, hints);
        if (result != null) {
            activity.onScanResult(result);
        }
    }

    static Result decode(byte[] data, int width, int height, Map<DecodeHintType, Object> hints) {
        MultiFormatReader reader = new MultiFormatReader();
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, width, height, 0, 0, width, height, false))), hints);
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    public void restartScan() {
        running = true;
        activity.drawViewfinder();
    }

    public void quitSynchronously() {
        running = false;
        removeCallbacksAndMessages(null);
    }
}

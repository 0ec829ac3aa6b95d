package com.zxing.decoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.graphics.Bitmap;

import com.google.zxing.Result;
import com.zxing.encoding.QrEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The e-ticket QR code that the ticket screens draw decodes back to its ticket text along the
 * scan screen's decode path (its preview frame's luminance plane, with the hints ScanActivity
 * gives its CaptureHandler).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QrTicketRoundTripTest {

    @Test
    public void ticketQrCodeDecodesBackToTicketText() {
        String ticket = "E2026010100113|0011|2026-01-01 08:30|番禺 3号座|密码 6789";
        Bitmap qr = QrEncoder.createQrCode(ticket, 250);
        assertNotNull(qr);
        int width = qr.getWidth();
        int height = qr.getHeight();
        int[] pixels = new int[width * height];
        qr.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] frame = new byte[width * height];
        for (int i = 0; i < pixels.length; i++) {
            frame[i] = (byte) (pixels[i] & 0xFF);
        }

        Result result = CaptureHandler.decode(frame, width, height, CaptureHandler.hints(null, null));

        assertNotNull(result);
        assertEquals(ticket, result.getText());
    }
}

// Billing stand-in for the obfuscated UnionPay pay assistant (outside code, not on Maven Central):
// the pay plugin is never found, so nothing gets paid.
package com.c;

import android.content.Context;

public final class a_2 {

    private a_2() {
    }

    /** Starts a payment in mode "00" (live) or "01" (test); -1 means the plugin was not found. */
    public static int b(Context context, String payData, String mode) {
        return -1;
    }
}

// Billing stand-in for the obfuscated WeChat SDK (outside code, not on Maven Central): the API
// factory. Its API answers unpaid: WeChat is not installed (support level 0), no request is
// sent, and no response is ever delivered.
package com.b.a.b.g;

import android.content.Context;
import android.content.Intent;

public final class c {

    private c() {
    }

    /**
     * Both arguments are ignored here, unlike the real factory, which binds the handle to them.
     */
    public static a_2 g(Context context, String appId) {
        return new a_2() {
            public boolean aN(String id) {
                return true;
            }

            public boolean a(com.b.a.b.f.a_2 request) {
                return false;
            }

            public boolean a(Intent intent, b handler) {
                return false;
            }

            public int getWXAppSupportAPI() {
                return 0;
            }
        };
    }
}

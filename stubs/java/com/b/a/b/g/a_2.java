// Billing stand-in for the obfuscated WeChat SDK (outside code, not on Maven Central): the API
// handle (register the app, send a request, hand on a response intent, supported API level).
package com.b.a.b.g;

import android.content.Intent;

public interface a_2 {

    boolean aN(String appId);

    boolean a(com.b.a.b.f.a_2 request);

    boolean a(Intent intent, b handler);

    int getWXAppSupportAPI();
}

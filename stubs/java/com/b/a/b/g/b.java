// Billing stand-in for the obfuscated WeChat SDK (outside code, not on Maven Central): the
// response handler.
package com.b.a.b.g;

public interface b {

    void a(com.b.a.b.d.b resp);
}

// Billing stand-in for the obfuscated WeChat SDK (outside code, not on Maven Central): the base
// response (type, error code xG). Only the stand-in API would deliver one, and it never does;
// the constructor lets a test build one.
package com.b.a.b.d;

public class b {

    public int xG;
    private final int type;

    public b(int type, int errCode) {
        this.type = type;
        this.xG = errCode;
    }

    public int getType() {
        return type;
    }
}

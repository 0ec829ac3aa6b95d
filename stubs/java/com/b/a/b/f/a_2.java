// Billing stand-in for the obfuscated WeChat SDK (outside code, not on Maven Central): the pay
// request (app id, partner id, prepay id, nonce, time stamp, package, sign).
package com.b.a.b.f;

public class a_2 {

    public String xS;
    public String xT;
    public String xU;
    public String xV;
    public String xW;
    public String xX;
    public String xY;
}

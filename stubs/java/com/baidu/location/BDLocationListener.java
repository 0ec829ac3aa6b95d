// Device stand-in for the Baidu location SDK (outside code, not on Maven Central): the fix listener.
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);

    void onReceivePoi(BDLocation location);
}

// Device stand-in for the Baidu location SDK (outside code, not on Maven Central): the client
// options, which are only stored.
package com.baidu.location;

public class LocationClientOption {

    private boolean openGps;
    private String coorType;
    private int scanSpan;
    private int priority;
    private String serviceName;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}

// Device stand-in for the Baidu location SDK (outside code, not on Maven Central): a location fix
// with plain setters, so a caller can build one.
package com.baidu.location;

public class BDLocation {

    private double longitude;
    private double latitude;
    private float radius;
    private float speed;
    private float derect;

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getDerect() {
        return derect;
    }

    public void setDerect(float derect) {
        this.derect = derect;
    }
}

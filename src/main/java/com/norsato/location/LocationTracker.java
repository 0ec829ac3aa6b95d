/*
 * Merges two location sources, the Baidu LocationClient and the system network provider, into
 * LocationFix objects that go to registered LocationCallback listeners and are kept as lastFix.
 * Both sources run only while at least one listener exists: the first addListener starts them and
 * removing the last stops them. Baidu fixes are converted from bd09ll before dispatch, and the
 * originals are kept as raw coordinates; system fixes pass through unchanged. getLastKnownFix
 * answers without waiting and falls back to the system's cached GPS and network positions when
 * lastFix is older than a day.
 */
package com.norsato.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;
import android.text.format.DateUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.norsato.geo.GeoPoint;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * <p>定位服务（提供gps和android定位服务），function: 负责按需刷新、提供最后的坐标。
 */
public final class LocationTracker implements LocationListener, BDLocationListener {

    private LocationManager locationManager;
    private LocationClient baiduClient;
    private LocationFix lastFix;
    private boolean started;
    /**
     * Holds LocationCallback objects and is guarded by this object's lock in addListener,
     * removeListener and dispatch.
     */
    private ArrayList listeners;

    public LocationTracker(final Context context) {
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 定位使用 GPS
        // 返回百度经纬度坐标
        option.setCoorType("bd09ll");
        option.setScanSpan(10000);// 10秒更新一次位置
        option.setPriority(1);
        option.setServiceName("com.baidu.location.service_v2.9");

        baiduClient = new LocationClient(context);
        baiduClient.setLocOption(option);
        baiduClient.registerLocationListener(this);

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        listeners = new ArrayList();
    }

    /**
     * lastFix is assigned after the callbacks run, so a listener that calls getLastKnownFix inside
     * onLocation still sees the previous fix.
     */
    private synchronized void dispatch(final LocationFix locationFix) {
        // 遍历副本：监听者可在回调中移除自己
        for (final Iterator it = new ArrayList(listeners).iterator(); it.hasNext();) {
            ((LocationCallback) it.next()).onLocation(locationFix);
        }
        lastFix = locationFix;
    }

    final public void onStatusChanged(final String provider, final int status,
            final Bundle extras) {
        // nothing
    }

    public final void onProviderEnabled(final String provider) {
        // nothing
    }

    public final void onProviderDisabled(final String provider) {
        // nothing
    }

    /**
     * True only when the device has a GPS provider and it is enabled.
     */
    public final boolean isGpsEnabled() {
        LocationProvider lp = locationManager.getProvider(LocationManager.GPS_PROVIDER);
        return (lp != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    /**
     * These fixes come from the network provider registered in addListener and carry raw
     * coordinates of 0.
     */
    public final void onLocationChanged(Location location) {
        if (location != null) {
            dispatch(new LocationFix(location.getLongitude(), location.getLatitude(), location.getAccuracy(), location.getSpeed(),
                location.getBearing()));
        }
    }

    public final void onReceiveLocation(BDLocation location) {
        if (location != null) {
            GeoPoint bdPoint = GeoPoint.create(location.getLongitude(), location.getLatitude());
            // Subtracts the fixed offsets 0.0065 and 0.006, converts to polar form, adjusts radius
            // and angle by small sine and cosine terms of the coordinates, and converts back;
            // offsetPoint then adjusts the result.
            double x = bdPoint.longitude - 0.0065;
            double y = bdPoint.latitude - 0.006;
            // 52.35987755982988 = 3000π/180
            double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * 52.35987755982988);
            double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * 52.35987755982988);
            GeoPoint gcjPoint = GeoPoint.create(z * Math.cos(theta), z * Math.sin(theta));
            gcjPoint = offsetPoint(gcjPoint);
            // Accuracy comes from getRadius and bearing from getDerect.
            dispatch(new LocationFix(gcjPoint.longitude, gcjPoint.latitude, bdPoint.longitude, bdPoint.latitude, location.getRadius(), location
                .getSpeed(), location.getDerect()));
        }
    }

    public final void onReceivePoi(BDLocation location) {
        // nothing poi
    }

    /**
     * The first listener starts the Baidu client and, if a network provider exists, system updates
     * every 10 s or 10 m on the main looper. Each later listener triggers an immediate Baidu
     * request, or restarts the client if it is stopped. A duplicate registration is stored again,
     * so that callback receives each fix twice and needs two removals.
     */
    public final synchronized void addListener(LocationCallback callback) {
        listeners.add(callback);
        if (listeners.size() == 1) {
            baiduClient.start();
            if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, this, Looper.getMainLooper());
            }
            started = true;
        } else if (listeners.size() > 1) {
            if (baiduClient.isStarted()) {
                baiduClient.requestLocation();
            } else {
                baiduClient.start();
            }
        }
    }

    public final synchronized void removeListener(LocationCallback callback) {
        // Only a removal that empties the list stops both sources; removing an unknown callback
        // does nothing.
        if (listeners.remove(callback) && listeners.size() == 0) {
            baiduClient.stop();
            locationManager.removeUpdates(this);
            started = false;
        }
    }

    /**
     * 最后坐标
     */
    public final LocationFix getLastKnownFix() {
        // For example, a fix 23 hours old is returned, while one 25 hours old sends the lookup to
        // the system caches.
        if (lastFix != null && (System.currentTimeMillis() - lastFix.time) <= DateUtils.DAY_IN_MILLIS) {
            return lastFix;
        }
        LocationManager locationManager = this.locationManager;
        long now = System.currentTimeMillis();
        Location gps = null;
        LocationProvider lp = locationManager.getProvider(LocationManager.GPS_PROVIDER);
        // The GPS cache counts only if it is less than a day old, and the network cache is
        // consulted only when GPS gave nothing usable.
        if (lp != null && (gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)) != null
                && gps.getTime() + DateUtils.DAY_IN_MILLIS <= now) {
            gps = null;
        }
        Location network = null;
        if (gps == null) {
            lp = locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
            if (lp != null) {
                network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (network != null && network.getTime() + DateUtils.DAY_IN_MILLIS <= now) {
                    network = null;
                }
            }
        }
        // These fallback fixes use unconverted system coordinates with time set to now; null means
        // neither cache had a usable position.
        if (gps != null) {
            return new LocationFix(gps.getLongitude(), gps.getLatitude(), gps.getAccuracy(), gps.getSpeed(), gps.getBearing());
        } else if (network != null) {
            return new LocationFix(network.getLongitude(), network.getLatitude(), network.getAccuracy(), network.getSpeed(), network.getBearing());
        }
        return null;
    }

    /**
     * 扣除国内坐标偏移量
     */
    private GeoPoint offsetPoint(GeoPoint gcjPoint) {
        // transform adds an offset d to point p, and this method returns p minus d, a one-step
        // inverse. Outside the bounds, point equals the input, d is 0 and the input comes back
        // unchanged.
        GeoPoint point = outOfChina(gcjPoint) ? gcjPoint : transform(gcjPoint);
        double deltaLongitude = point.longitude - gcjPoint.longitude;
        double deltaLatitude = point.latitude - gcjPoint.latitude;
        return GeoPoint.create(gcjPoint.longitude - deltaLongitude, gcjPoint.latitude - deltaLatitude);
    }

    /**
     * 判断是否在国内，不在国内则不做偏移 
     */
    private boolean outOfChina(GeoPoint gcjPoint) {
        // For example, longitude 2.35 is below 72.004, so that point counts as outside and is not
        // offset.
        return (gcjPoint.longitude < 72.004 || gcjPoint.longitude > 137.8347 || gcjPoint.latitude < 0.8293 || gcjPoint.latitude > 55.8271);
    }

    private GeoPoint transform(GeoPoint gcjPoint) {
        // Works in coordinates relative to (105, 35). Polynomial and sine series give two offset
        // sums, which are divided by latitude-dependent factors, scaled by 180/π into degree
        // offsets and added to the input point.
        double longitude = gcjPoint.longitude - 105.0;
        double latitude = gcjPoint.latitude - 35.0;
        double deltaLatitude = -100.0 + 2.0 * longitude + 3.0 * latitude + 0.2 * latitude * latitude + 0.1 * longitude * latitude + 0.2 * Math.sqrt(Math.abs(longitude));
        deltaLatitude += (20.0 * Math.sin(6.0 * longitude * Math.PI) + 20.0 * Math.sin(2.0 * longitude * Math.PI)) * 2.0 / 3.0;
        deltaLatitude += (20.0 * Math.sin(latitude * Math.PI) + 40.0 * Math.sin(latitude / 3.0 * Math.PI)) * 2.0 / 3.0;
        deltaLatitude += (160.0 * Math.sin(latitude / 12.0 * Math.PI) + 320 * Math.sin(latitude * Math.PI / 30.0)) * 2.0 / 3.0;
        double deltaLongitude = 300.0 + longitude + 2.0 * latitude + 0.1 * longitude * longitude + 0.1 * longitude * latitude + 0.1 * Math.sqrt(Math.abs(longitude));
        deltaLongitude += (20.0 * Math.sin(6.0 * longitude * Math.PI) + 20.0 * Math.sin(2.0 * longitude * Math.PI)) * 2.0 / 3.0;
        deltaLongitude += (20.0 * Math.sin(longitude * Math.PI) + 40.0 * Math.sin(longitude / 3.0 * Math.PI)) * 2.0 / 3.0;
        deltaLongitude += (150.0 * Math.sin(longitude / 12.0 * Math.PI) + 300.0 * Math.sin(longitude / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLatitude = gcjPoint.latitude / 180.0 * Math.PI;
        double magic = Math.sin(radLatitude);
        magic = 1 - 0.00669342162296594323 * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        deltaLongitude = (deltaLongitude * 180.0) / ((6378245.0 / sqrtMagic) * Math.cos(radLatitude) * Math.PI);
        deltaLatitude = (deltaLatitude * 180.0) / ((6378245.0 * (1 - 0.00669342162296594323)) / (magic * sqrtMagic) * Math.PI);
        deltaLongitude += gcjPoint.longitude;
        deltaLatitude += gcjPoint.latitude;
        return GeoPoint.create(deltaLongitude, deltaLatitude);
    }

}

/*
 * Immutable location sample holding the coordinates given to listeners, optional raw coordinates,
 * accuracy, speed, bearing and creation time. Both public constructors stamp time with
 * System.currentTimeMillis(), and LocationTracker.getLastKnownFix uses it to judge freshness.
 */
package com.norsato.location;

final public class LocationFix {

    public final double longitude;
    public final double latitude;
    /**
     * For Baidu fixes these hold the coordinates before conversion; the five-argument constructor
     * sets both to 0.
     */
    public final double rawLongitude;
    public final double rawLatitude;
    public final float accuracy;
    public final float speed;
    public final float bearing;
    /**
     * Records when this object was built, not when the provider measured the position.
     */
    public final long time;

    public LocationFix(final double longitude, final double latitude,
            final float accuracy, final float speed, final float bearing) {
        this(longitude, latitude, 0d, 0d, accuracy, speed, bearing,
                System.currentTimeMillis());
    }

    public LocationFix(final double longitude, final double latitude,
            final double rawLongitude, final double rawLatitude,
            final float accuracy, final float speed, final float bearing) {
        this(longitude, latitude, rawLongitude, rawLatitude, accuracy, speed,
                bearing, System.currentTimeMillis());
    }

    private LocationFix(final double longitude, final double latitude,
            final double rawLongitude, final double rawLatitude,
            final float accuracy, final float speed, final float bearing,
            final long time) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.rawLongitude = rawLongitude;
        this.rawLatitude = rawLatitude;
        this.accuracy = accuracy;
        this.speed = speed;
        this.bearing = bearing;
        this.time = time;
    }

}

/*
 * Immutable longitude/latitude pair with a shared INVALID sentinel. create returns INVALID for
 * out-of-range values, and parse reads the "longitude,latitude" text that toString writes,
 * returning INVALID for null or empty text.
 */
package com.norsato.geo;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * 地理坐标，
 * 经度为正时为东经，
 * 纬度为正时为北纬。
 */
public final class GeoPoint implements Serializable {
    
    /** 经度范围： [-180,180] */
    public final double longitude;
    /** 纬度范围： [-90,90] */
    public final double latitude;
    
    /**
     * 255 lies outside both ranges, so INVALID never equals a point create accepts; without an
     * equals override, test it with ==.
     */
    public static final GeoPoint INVALID = new GeoPoint(255d, 255d);
    
    public static final GeoPoint create(final double longitude, final double latitude) {
        // The bounds are inclusive: 180 and -90 are accepted, while 180.000001 yields INVALID.
        if (longitude > 180
                || longitude < -180
                || latitude > 90
                || latitude < -90) {
            return INVALID;
        }
        return new GeoPoint(longitude, latitude);
    }
    
    public static final GeoPoint parse (final String text) {
        if (text == null || text.length() == 0) return INVALID;
        return new GeoPoint(text);
    }

    private GeoPoint(final double longitude, final double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }
    
    /**
     * Splits at the first comma. Text without a comma throws StringIndexOutOfBoundsException, a
     * non-number throws NumberFormatException, and the values are not range-checked.
     */
    private GeoPoint (final String text) {
        int i = text.indexOf(',');
        longitude = Double.parseDouble(text.substring(0, i));
        latitude = Double.parseDouble(text.substring(i+1));
    }
    
    public final double getLongitude() {
        return longitude;
    }
    
    public final double getLatitude() {
        return latitude;
    }
    
    // //////////////////////////////////////////////////////////////////
    // Object methods
    
    static final DecimalFormat formatter = new DecimalFormat("0.######");
    
    @Override
    public final String toString() {
        // Prints up to six decimals and drops trailing zeros: (116.4, 39.9) gives "116.4,39.9",
        // which parse reads back.
        return new StringBuilder(formatter.format(longitude)).append(',')
                .append(formatter.format(latitude)).toString();
    }
}

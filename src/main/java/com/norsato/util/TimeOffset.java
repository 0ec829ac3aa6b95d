/*
 * Represents an offset in minutes, formats it as hours and minutes, and shares local time zone
 * values and a few preset offsets. The package-private no-argument constructor sets -4096.
 * toString treats that as invalid and prints the text of UNKNOWN, the NoOffset instance.
 */
package com.norsato.util;

import java.util.Date;
import java.util.TimeZone;

/**
 * 提供对时间偏移的表示，偏移的单位是分钟。
 *
 *
 */
public class TimeOffset {

    /**
     * 本地的时间偏移量，单位是毫秒。
     */
    public final static int localOffsetMillis =
            TimeZone.getDefault().getRawOffset();

    /**
     * 本地的时间偏移量，单位是分钟
     */
    public final static int localOffsetMinutes =
            localOffsetMillis / 60000;

    /**
     * 时间相对的零点.
     */
    public final static Date EPOCH = new Date(0);

    public final static TimeZone GMT
            = TimeZone.getTimeZone("GMT");

    public final static TimeZone GMT_PLUS_8
            = TimeZone.getTimeZone("GMT+8:00");

    public final static TimeOffset ZERO = new TimeOffset(0);

    public final static TimeOffset FOUR_HOURS = new TimeOffset(4 * 60);

    public final static TimeOffset TWELVE_HOURS = new TimeOffset(12 * 60);

    public final static TimeOffset UNKNOWN = new NoOffset();

    /**
     * 偏移的分钟数.
     */
    public final int offsetMinutes;

    /**
     * -4096 is below -1440, so an offset built this way always prints as UNKNOWN.
     */
    TimeOffset() {
        this(-4096);
    }

    private TimeOffset(int minutes) {
        offsetMinutes = minutes;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(5);
        int t = offsetMinutes;
        // An offset below -1440 minutes, more than a day negative, is printed as "-".
        boolean notvalid = (t < -1440);
        if (notvalid) {
            sb.append(TimeOffset.UNKNOWN.toString());
        } else {
            // 显式在次日
            if (t >= 1440 * 2) {
                sb.append("");
                // Appends the day number (t / 1440) + 1 and keeps only the minutes within the day.
                // For example, 3000 gives 3 and leaves 120, which prints as 02:00.
                sb.append((t / 1440) + 1);
                sb.append("");
                t %= 1440;
            } else if (t > 1440) {
                // Values above 1440 and below 2880 drop one day: 1500 becomes 60, which prints as
                // 01:00. Exactly 1440 is not reduced and prints as 24:00.
                t -= 1440;
                sb.append("");
            }
            int hour = t / 60;
            // Pads hours 0 to 9 to two digits: 125 minutes gives hour 2, minute 5 and "02:05".
            if (hour > -10 && hour < 10) {
                sb.append('0');
            }
            sb.append(hour);
            sb.append(':');
            int minute = Math.abs(t % 60);
            if (minute > -10 && minute < 10) {
                sb.append('0');
            }
            sb.append(minute);
        }
        return sb.toString();
    }

}

/*
 * Static date and time helpers: whole-day differences using the local raw offset, minute
 * formatting, truncation to midnight, and a check for a default zone at GMT+8.
 */
package com.norsato.util;

import com.norsato.tern.cache.StringUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class TimeUtils {

    public static int daysBetween(Date start, Date end) {
        // Shifts both instants by the raw local offset, ignoring daylight time, then divides by
        // 86400000 ms per day. The result is start's day minus end's, so a start two days after
        // the end gives 2.
        return (int) ((start.getTime() + TimeOffset.localOffsetMillis) / 86400000L
                - (end.getTime() + TimeOffset.localOffsetMillis) / 86400000L);
    }

    public static String formatMinutes(int time) {
        int min = time % 60;
        int hour = time / 60;
        // Minutes under 10 get a leading zero, so 65 minutes gives hour 1 and minute "05".
        String minute = StringUtil.asString(min < 10 ? "0" + min : min);
        // When the hour is 0 the hour part is left out.
        return hour == 0 ? "" + minute + ""
                : "" + (hour < 10 ? "0" + hour : hour) + "" + minute + "";
    }

    public static Date startOfDay(Date aDate) {
        // Uses the default time zone, so midnight is local midnight.
        Calendar cal = Calendar.getInstance();
        cal.setTime(aDate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static boolean isGmtPlus8() {
        // Only raw offsets are compared, so any zone with a raw offset of +8 hours counts.
        return Calendar.getInstance().getTimeZone().getRawOffset() == TimeZone.getTimeZone("GMT+8").getRawOffset();
    }

}

/*
 * Converts between minutes of the day, Calendar instances and UTC timestamps for scheduling.
 * Minute values count from midnight, so 570 means 09:30.
 */
package com.obnoria.helper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeHelper {
    public static final long DAY = 24 * 60 * 60 * 1000L;

    public static boolean isInsideInterval(Calendar timeNow, int startMinutes, int stopMinutes) {
        // Equal bounds mean the whole day.
        if (startMinutes == stopMinutes) {
            return true;
        }

        int nowMinutes = timeNow.get(Calendar.HOUR_OF_DAY) * 60 + timeNow.get(Calendar.MINUTE);

        // Both bounds are inclusive. When start is after stop, the interval crosses midnight. For
        // example, 1320 to 360 (22:00 to 06:00) contains 23:30 (1410) but not 12:00 (720).
        if (startMinutes < stopMinutes) {
            return nowMinutes >= startMinutes && nowMinutes <= stopMinutes;
        }
        else {
            return nowMinutes <= stopMinutes || nowMinutes >= startMinutes;
        }
    }

    /**
     * Keeps today's date and sets the clock time. Calendar is lenient by default, so 1530 minutes
     * (hour 25) rolls over to 01:30 the next day.
     */
    public static Calendar dayMinutesToCalendar(int minutes) {
        Calendar calendar = Calendar.getInstance();
        int hours = minutes / 60;
        minutes -= hours * 60;
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static void setFutureDay(Calendar calendar) {
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            // Adds a calendar day rather than a fixed 24 hours, so the clock time is kept across
            // a daylight-saving change.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    public static Calendar inMinutesToCalendar(int minutes) {
        Calendar calendar = Calendar.getInstance();
        // The product is long arithmetic, so large minute counts do not overflow.
        calendar.setTimeInMillis(calendar.getTimeInMillis() + minutes * 60 * 1000L);
        return calendar;
    }

    public static String convertToIso8601Utc(long time) {
        // The Z pattern writes the offset as +0000 under the UTC zone. The long argument is boxed
        // to a Long, which DateFormat.format accepts as epoch milliseconds.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        TimeZone tz = TimeZone.getTimeZone("Etc/UTC");
        formatter.setTimeZone(tz);
        return formatter.format(time);
    }

}

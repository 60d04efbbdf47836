/*
 * Gives yyyyMMdd dates and day-start timestamps, all in the JVM's default time zone.
 */
package cn.rongcloud.logcollection.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeUtils {

    // 今天的日期 yyyyMMdd
    public static String getCurrentDate() {
        // A new formatter is built on every call, so no SimpleDateFormat instance is shared
        // between threads.
        return new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
    }

    // 明天的日期 yyyyMMdd
    public static String getNextDate() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.add rolls over month and year, so the last day of a month gives the first day
        // of the next.
        calendar.add(Calendar.DATE, 1);
        return new SimpleDateFormat("yyyyMMdd").format(calendar.getTime());
    }

    public static long getTodayStart() {
        return getTodayStartByTimestamp(System.currentTimeMillis());
    }

    // 时间戳所在日期零点的毫秒数
    public static long getTodayStartByTimestamp(long timestamp) {
        // Midnight is taken in the default zone, so one timestamp can give different day starts on
        // JVMs set to different zones.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}

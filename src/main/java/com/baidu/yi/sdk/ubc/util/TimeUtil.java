package com.baidu.yi.sdk.ubc.util;

import com.baidu.yi.sdk.ubc.bean.AppConfig;

import java.util.Calendar;

/**
 * Time checks of the UBC SDK: upload cycle, same day, calendar fields.
 */
public class TimeUtil {
    private static final long HOUR = 60 * 60 * 1000L;

    /**
     * Whether the upload cycle (AppConfig.UPLOAD_CYCLE hours, from ubcconfig.xml) has passed since
     * lastTime. Never (0) or a time after now (the clock was set back) counts as passed.
     */
    public static boolean isNextUploadCycleComing(long lastTime) {
        long now = System.currentTimeMillis();
        if (lastTime <= 0 || lastTime > now) {
            return true;
        }
        return now - lastTime >= AppConfig.UPLOAD_CYCLE * HOUR;
    }

    /**
     * Whether time falls on today's date.
     */
    public static boolean sameDayWithNow(long time) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        Calendar now = Calendar.getInstance();
        return then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * @return the calendar field (e.g. Calendar.MONTH) of the time millis
     */
    public static int getCalendarField(long millis, int calendarField) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(calendarField);
    }
}

package ru.torteza.system.util;

import java.util.Calendar;

public class TimeUtil {

    private TimeUtil() {
    }

    /**
     * Миллисекунды до ближайшего наступления часа hour (0..23). В самый этот час - до того же часа
     * следующих суток.
     */
    public static long until(int hour) {
        Calendar now = Calendar.getInstance();
        Calendar c = (Calendar) now.clone();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (!c.after(now)) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return c.getTimeInMillis() - now.getTimeInMillis();
    }

    /**
     * Миллисекунды до ближайшей полуночи
     */
    public static long untilMidnight() {
        return until(0);
    }
}

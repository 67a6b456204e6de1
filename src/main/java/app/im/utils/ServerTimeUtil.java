package app.im.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time as the server sees it, and the app's time formats.
 */
public class ServerTimeUtil {

    private ServerTimeUtil() {
    }

    /**
     * Now, in ms. The server shares this machine's clock, so no correction is needed.
     */
    public static long getRightTime() {
        return System.currentTimeMillis();
    }

    public static String getFormatedTime(long ms, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(ms));
    }

    /**
     * Month-day hour:minute, e.g. "03-15 09:30".
     */
    public static String getMDHM(long ms) {
        return getFormatedTime(ms, "MM-dd HH:mm");
    }

    /**
     * Short display form of a time given as ms in a string: the time of day for today, month-day
     * and time within this year, the full date otherwise; "" when the text is not a number.
     */
    public static String getDisplayTime(Context context, String msAsString) {
        long ms;
        try {
            ms = Long.parseLong(msAsString.trim());
        } catch (RuntimeException e) {
            return "";
        }
        boolean h24 = context == null || DateFormat.is24HourFormat(context);
        String timeOfDay = h24 ? "HH:mm" : "hh:mm a";
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(getRightTime());
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(ms);
        if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
            return getFormatedTime(ms, "yyyy-MM-dd");
        }
        if (now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
            return getFormatedTime(ms, timeOfDay);
        }
        return getFormatedTime(ms, "MM-dd " + timeOfDay);
    }
}

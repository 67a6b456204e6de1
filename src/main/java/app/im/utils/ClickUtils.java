package app.im.utils;

import android.os.SystemClock;

public class ClickUtils {

    private static final long INTERVAL_MS = 500;
    private static long lastClickTime = -INTERVAL_MS;

    private ClickUtils() {
    }

    /**
     * True when called again within INTERVAL_MS of the previous call.
     */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = now - lastClickTime < INTERVAL_MS;
        lastClickTime = now;
        return fast;
    }
}

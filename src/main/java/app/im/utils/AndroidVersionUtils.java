package app.im.utils;

import android.os.Build;

public class AndroidVersionUtils {

    private AndroidVersionUtils() {
    }

    /**
     * True when the device runs API level apiLevel or newer.
     */
    public static boolean isCompatible(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }
}

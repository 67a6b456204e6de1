package app.im.utils;

import ak.application.AKApplication;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels, from the app's display metrics (the system ones before the app exists).
 */
public class ScreenUtil {

    private static DisplayMetrics metrics() {
        if (AKApplication.appContext != null) {
            return AKApplication.appContext.getResources().getDisplayMetrics();
        }
        return Resources.getSystem().getDisplayMetrics();
    }

    public static int screenWidth() {
        return metrics().widthPixels;
    }

    public static int screenHeight() {
        return metrics().heightPixels;
    }
}

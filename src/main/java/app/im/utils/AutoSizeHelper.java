package app.im.utils;

import android.app.Activity;

/**
 * Screen-size adaptation switch. The app uses the system density as it is, so there is no
 * adaptation to cancel.
 */
public class AutoSizeHelper {

    private AutoSizeHelper() {
    }

    public static void cancelAutoSize(Activity activity) {
        // Nothing was adapted, nothing to undo.
    }
}

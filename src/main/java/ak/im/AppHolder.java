package ak.im;

import ak.application.AKApplication;

/**
 * Holds the running app: the AKApplication instance, or null when none runs (bare tests).
 */
public class AppHolder {

    private AppHolder() {
    }

    public static Object get() {
        return AKApplication.appContext instanceof AKApplication ? AKApplication.appContext : null;
    }
}

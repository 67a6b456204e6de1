/*
 * Base for lock-screen strategies. The factory picks an implementation by an Android compatibility
 * check and calls initActivity before returning, so callers get a ready controller.
 */
package app.im.utils;

import android.app.Activity;

public abstract class ScreenLockController {


    public static ScreenLockController getKeyguardManager(Activity act) {
        ScreenLockController controller;
        if (AndroidVersionUtils.isCompatible(5)) {
            controller = new FlagSecureKeyguardController();
        } else {
            controller = new LegacyKeyguardController();
        }

        controller.initActivity(act);
        return controller;
    }

    public abstract void initActivity(Activity act);

    public abstract void lock();

    public abstract void unlock();
}

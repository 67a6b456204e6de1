/*
 * Lets an activity's window show over the lock screen by setting the show-when-locked flag once at
 * setup, so lock and unlock have nothing to do.
 */
package app.im.utils;

import android.app.Activity;
import android.view.WindowManager;

public class FlagSecureKeyguardController extends ScreenLockController {

    @Override
    public void initActivity(Activity act) {
        act.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    @Override
    public void lock() {
    }

    @Override
    public void unlock() {
    }
}

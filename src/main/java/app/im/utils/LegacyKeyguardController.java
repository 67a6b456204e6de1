/*
 * Disables and re-enables the system keyguard through a KeyguardManager lock created at setup.
 * initActivity must run first, because lock and unlock both use the lock it creates.
 */
package app.im.utils;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;

public class LegacyKeyguardController extends ScreenLockController {

    private KeyguardManager.KeyguardLock keyguardLock;
    private boolean lockDisabled = false;
    private KeyguardManager keyguardManager;
    private Context context;

    @Override
    public void initActivity(Activity act) {
        context = act;
        keyguardManager = (KeyguardManager)
                act.getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock("com.csipsimple.inCallKeyguard");
    }


    @Override
    public void lock() {
        // Re-enables only after an unlock has happened; the flag is never reset, so every later
        // lock call re-enables again.
        if (lockDisabled) {
            keyguardLock.reenableKeyguard();
        }
    }

    @Override
    public void unlock() {
        lockDisabled = true;
        keyguardLock.disableKeyguard();

    }

}

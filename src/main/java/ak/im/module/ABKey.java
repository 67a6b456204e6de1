package ak.im.module;

import android.content.Context;

import ak.im.sdk.manager.AKeyManager;
import callback.ResultCallback;

/**
 * A Bluetooth security key (ABKey).
 */
public class ABKey extends AKey {

    public ABKey(String serialNumber, boolean working) {
        super("akey.bt", serialNumber, working);
    }

    /**
     * Asks to unbind the bound key; the passcode and callback may be null.
     */
    public static void showUnbindingAlertDialog(Context context, String passcode, ResultCallback<Boolean> cb) {
        AKeyManager.getInstance().showUnbindingAlertDialog(context, passcode, cb, 1);
    }
}

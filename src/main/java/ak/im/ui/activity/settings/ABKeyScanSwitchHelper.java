package ak.im.ui.activity.settings;

import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import app.im.utils.Log;
import callback.ResultCallback;

/**
 * The ABKey scan switch: on starts a Bluetooth scan (blocked when Bluetooth is off), off stores
 * and uploads the setting and lets the callback close the ABKey.
 */
public final class ABKeyScanSwitchHelper {

    public interface Callback {
        void onEnableBlocked();

        void persistScanOffAndUpload(ResultCallback<Boolean> cb);

        void onUploadFailedWhileOff();

        void onUploadSuccessWhileOff();
    }

    private ABKeyScanSwitchHelper() {
    }

    public static void onCheckedChanged(boolean isChecked, Callback cb) {
        if (isChecked) {
            if (!AKeyManager.getInstance().startABKeyScan()) {
                cb.onEnableBlocked();
                return;
            }
            AppConfigManager.getInstance().setScanABKey(true);
            AppConfigManager.getInstance().uploadSecurityConfig(
                    ok -> Log.i("ABKeyScanSwitchHelper", "scan on uploaded: " + ok), "autoScanABKey");
            return;
        }
        cb.persistScanOffAndUpload(ok -> {
            if (ok) cb.onUploadSuccessWhileOff();
            else cb.onUploadFailedWhileOff();
        });
    }
}

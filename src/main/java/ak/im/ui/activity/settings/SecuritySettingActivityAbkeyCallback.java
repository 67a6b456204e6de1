/*
 * Connects ABKeyScanSwitchHelper's scan-switch steps to one SecuritySettingActivity, using its
 * package-visible switch, list view and refresh methods. Switching off saves the off state and
 * uploads it, and the result decides between rollback and shutting the scanner down.
 */
package ak.im.ui.activity.settings;

import ak.im.R;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import app.im.utils.StringUtils;

import android.view.View;

import callback.ResultCallback;

class SecuritySettingActivityAbkeyCallback implements ABKeyScanSwitchHelper.Callback {
    final SecuritySettingActivity activity;

    SecuritySettingActivityAbkeyCallback(SecuritySettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onEnableBlocked() {
        activity.getIBaseActivity().showToast(StringUtils.getString(activity.context, R.string.abkey_scan_switch_error));
        activity.abkeyScanSwitch.setCheckedImmediatelyNoEvent(false);
    }

    /**
     * Off is stored in memory before the upload under the "autoScanABKey" key.
     */
    @Override
    public void persistScanOffAndUpload(ResultCallback cb) {
        AppConfigManager.getInstance().setScanABKey(false);
        AppConfigManager.getInstance().uploadSecurityConfig(cb, "autoScanABKey");
    }

    /**
     * Reloads the saved config and redraws, so the switch shows the previous state.
     */
    @Override
    public void onUploadFailedWhileOff() {
        AppConfigManager.getInstance().loadSecurityConfig();
        activity.getIBaseActivity().showToast(StringUtils.getString(activity.context, R.string.net_err_op_failed));
        activity.refreshSwitches();
        activity.refreshAKeyList();
    }

    /**
     * Stops the spinner and the ABKey scanner, hides the list, then saves the new config.
     */
    @Override
    public void onUploadSuccessWhileOff() {
        activity.stopScanAnimation();
        AKeyManager.getInstance().destroyABKeyThreadAndHandler();
        AKeyManager.getInstance().closeABKey();
        activity.abkeyListView.setVisibility(View.GONE);
        activity.refreshAKeyList();
        AppConfigManager.getInstance().saveSecurityConfig();
    }
}

package ak.im.ui.activity.settings

import ak.im.R
import ak.im.sdk.manager.YouthModeManager
import ak.im.ui.activity.BaseActivity
import ak.view.AKSwitchBtn
import android.app.Activity
import app.im.utils.StringUtils
import callback.ResultCallback
import io.reactivex.Observable

/**
 * Binds the youth-mode switch: a toggle hands the open/close request to the screen, which
 * subscribes and passes the outcome back to handleResult.
 */
class YouthModeSwitchHelper {

    companion object {
        fun bind(activity: Activity, base: BaseActivity, btn: AKSwitchBtn,
                 subscriber: ResultCallback<Observable<YouthModeManager.OpResult>>) {
            refresh(btn)
            btn.setOnCheckedChangeListener { _, isChecked ->
                subscriber.onResult(YouthModeManager.setYouthMode(isChecked))
            }
        }

        /** Puts the switch on the resulting state without an event and shows the outcome. */
        fun handleResult(activity: Activity, base: BaseActivity, btn: AKSwitchBtn?, r: YouthModeManager.OpResult) {
            btn?.setCheckedImmediatelyNoEvent(r.open)
            if (r.success) {
                base.showToast(StringUtils.getString(activity,
                    if (r.open) R.string.security_youth_mode_opened else R.string.security_youth_mode_closed))
            } else {
                base.showToast(r.description)
            }
        }

        fun refresh(btn: AKSwitchBtn?) {
            btn?.setCheckedImmediatelyNoEvent(YouthModeManager.isFeatureRestricted())
        }
    }
}

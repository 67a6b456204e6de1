/*
 * Reads and writes the security-code switch under one MMKV key in AppConfigManager, with off as
 * the default.
 */
package ak.im.sdk.manager

import app.im.utils.EventBus2
import events.SecurityCodeSwitchEvent

/**
 * The user's security-code switch, kept in AppConfigManager's MMKV; a change posts
 * SecurityCodeSwitchEvent.
 */
class SecurityCodeManager private constructor() {

    companion object {
        private const val KEY = "userSecurityCodeSwitch"
        private val INSTANCE = SecurityCodeManager()

        @JvmStatic
        fun getInstance(): SecurityCodeManager = INSTANCE
    }

    fun isUserSecurityCodeSwitch(): Boolean =
        AppConfigManager.getInstance().mmkv.getBoolean(KEY, false)

    fun setUserSecurityCodeSwitch(on: Boolean) {
        // Setting the value it already has returns early, so SecurityCodeSwitchEvent is posted
        // only on a real change.
        if (on == isUserSecurityCodeSwitch()) return
        AppConfigManager.getInstance().mmkv.putBoolean(KEY, on)
        EventBus2.sendEvent(SecurityCodeSwitchEvent())
    }
}

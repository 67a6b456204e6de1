/*
 * Fetches a fraud-warning tip for the current user, caches it as JSON in MMKV under a per-user
 * "FRAUD:" key, and posts it on EventBus2. querySystemFraudTip either publishes a set tipsData
 * directly, when both server gates pass, or requests the tip from the OSS API using the cached
 * update_time. onTipReceived then stores a successful reply and onTipUpdated posts the event, with
 * lastSavedTipData carrying the tip between them. On error, the query reruns after the OSS host
 * changes.
 */
package ak.im.sdk.manager

import ak.im.module.SystemFraudTipData
import android.annotation.SuppressLint
import app.im.utils.EventBus2
import app.im.utils.Log
import app.net.logging.ApiClient
import events.SystemFraudTipEvent
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import json.GsonHolder
import common.NetworkUtils
import config.OneKeyLoginConfig

class SystemFraudTipManager private constructor() {

    companion object {
        /**
         * Lazy init delegates to SingletonHolder, so both paths yield the same single instance.
         */
        private val _instance by lazy {
            createInstance()
        }

        private fun createInstance(): SystemFraudTipManager {
            return SingletonHolder.INSTANCE
        }

        val instance
            get() = _instance
    }

    private object SingletonHolder {
        val INSTANCE = SystemFraudTipManager()
    }

    private var lastSavedTipData: SystemFraudTipData? = null

    var tipsData: SystemFraudTipData? = null

    /**
     * Blanks the user's entry instead of removing it, so the next query finds no cached tip and
     * sends update_time 0.
     */
    fun clearData() {
        AppConfigManager.getInstance().mmkv.putString(
            "FRAUD:${AppConfigManager.getInstance().username}",
            ""
        )
    }

    @SuppressLint("CheckResult")
    fun querySystemFraudTip() {

        val user: String = AppConfigManager.getInstance().username

        // When this shortcut is taken, no request is made, and a non-zero returnCode returns
        // without caching or posting anything.
        if (tipsData != null && !AppConfigManager.getInstance().isOldServer(
                12,
                0x08,
                0x6D
            ) && OneKeyLoginConfig.useNewAnti()
        ) {
            if (tipsData!!.returnCode == 0) {
                lastSavedTipData = tipsData!!
                AppConfigManager.getInstance().mmkv.putString(
                    "FRAUD:${user}",
                    GsonHolder.akGson().toJson(lastSavedTipData!!)
                )
                EventBus2.sendEvent(SystemFraudTipEvent(lastSavedTipData!!))
            }
            return
        }

        // The cached tip is read only to supply its update_time to the request.
        var data = GsonHolder.akGson().fromJson<SystemFraudTipData>(
            AppConfigManager.getInstance().mmkv.getString(
                "FRAUD:${user}",
                ""
            ), SystemFraudTipData::class.java
        )

        val apiClient = ApiClient(
            AppConfigManager.getInstance().ossBaseURL,
            false,
            false
        )
        val language = Locale.getDefault().language

        Log.i("SystemTipManger", "the language:$language")

        // Any language starting with "zh", in any case, maps to zh-CN, so "zh" gives zh-CN and
        // "fr" gives en-US.
        val languageTag =
            if (language.startsWith("zh", true)) "zh-CN" else "en-US"

        // Falls back to 0 when the cached timestamp is missing or not a number
        var lastUpdateTime: Long = 0
        if (data != null && data.update_time.isNotEmpty()) {
            try {
                lastUpdateTime = data.update_time.toLong()
            } catch (e: Exception) {

            }
        }

        val params = hashMapOf<String, Any>(
            "product_type" to "tiachat",
            "server_id" to EnterpriseManager.getInstance().currentEnterpriseInfo.enterpriseID,
            "language" to languageTag,
            "update_time" to lastUpdateTime
        )

        // The request runs on io while map and both callbacks run on computation, so the cache
        // write happens off the caller's thread.
        apiClient.getAKAPI(10).getSystemFraudTip(params).subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .map { onTipReceived(user, it) }
            .subscribe(::onTipUpdated, ::onQueryError)

    }

    private fun onTipReceived(user: String, tip: SystemFraudTipData): SystemFraudTipData {
        Log.i("SystemTipManger", "anti RETURN CODE:${tip.returnCode}" + "thread:${Thread.currentThread().name}")
        // Only returnCode 0 replaces lastSavedTipData and the cache; other codes keep the previous
        // tip.
        if (tip.returnCode == 0) {
            lastSavedTipData = tip
            AppConfigManager.getInstance().mmkv.putString(
                "FRAUD:${user}",
                GsonHolder.akGson().toJson(lastSavedTipData)
            )
        }
        return tip
    }

    private fun onTipUpdated(data: SystemFraudTipData) {
        if (data.returnCode == 0) {
            // This is the tip onTipReceived just stored for this reply.
            lastSavedTipData?.let {
                EventBus2.sendEvent(SystemFraudTipEvent(it))
            }

        }
        // Runs after every reply that arrives, whatever its returnCode.
        AppConfigManager.getInstance().saveNewOssCenterHost()
    }

    // Retries against a new OSS center host when the network itself is up
    private fun onQueryError(e: Throwable) {
        Log.e("SystemTipManger", "ERR:${e.message}")
        e.printStackTrace()
        // The retry reruns the whole query, including the tipsData shortcut, and stops once
        // changeNewOssCenterHost returns false.
        if (NetworkUtils.isNetWorkAvailableInPhysical() && AppConfigManager.getInstance()
                .changeNewOssCenterHost()
        ) {
            querySystemFraudTip()
        }
    }


}

package ak.im.sdk.manager

import ak.application.AKApplication
import ak.im.R
import ak.im.module.UpdateBean
import ak.im.ui.activity.BaseActivity
import ak.view.AKeyPGDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import app.im.utils.EventBus2
import app.im.utils.FileUtil
import app.im.utils.Log
import app.im.utils.OkHttpFactory
import com.google.gson.Gson
import events.ToastEvents
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import progress.DownloadProgressListener
import java.io.File
import java.net.URLEncoder

/**
 * Checks the update centre for a newer version, downloads its APK into the cache and starts its
 * installation. The downloaded APK's version is kept in a file next to it.
 */
class AppUpdateManager private constructor() {

    companion object {
        private const val TAG = "AppUpdateManager"
        private const val APK_NAME = "update.apk"
        private const val VERSION_SUFFIX = ".version"
        private const val APK_MIME = "application/vnd.android.package-archive"

        val instance: AppUpdateManager by lazy { AppUpdateManager() }
    }

    val updateBeanLiveData: MutableLiveData<UpdateBean?> = MutableLiveData()

    @Volatile
    var isDownloading: Boolean = false

    /**
     * The first three parts of a version: "6.3.1.20240101" gives "6.3.1".
     */
    fun getBigVersion(version: String): String {
        return version.split(".").take(3).joinToString(".")
    }

    /**
     * One value: whether the APK of bean's target version is already in the cache.
     */
    fun isTargetVersionDownloaded(bean: UpdateBean): Observable<Boolean> {
        return Observable.fromCallable { isDownloaded(bean.targetVersion) }
    }

    /**
     * Starts installing the downloaded APK: callback(true, path) once the installer is started, else
     * callback(false, null). Without force the APK must be the one of the current update bean.
     */
    fun ensureUpdate(activity: BaseActivity, force: Boolean, callback: (Boolean, String?) -> Unit) {
        val path = apkPath()
        val bean = updateBeanLiveData.value
        val ready = if (force) isApkIntact(path) else bean != null && isDownloaded(bean.targetVersion)
        if (!ready) {
            Log.i(TAG, "no downloaded apk to install")
            callback(false, null)
            return
        }
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.fromFile(File(path)), APK_MIME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            activity.startActivity(intent)
            callback(true, path)
        } catch (e: Exception) {
            Log.e(TAG, "cannot start the installer: ${e.message}")
            callback(false, null)
        }
    }

    /**
     * Downloads the APK of the current update bean into the cache. listener hears the progress; then
     * onSuccess(true, path) or onError(message, type) with type 0 server, 1 client, 2 APK broken,
     * 4 activity gone, both on the main thread.
     */
    fun startApkDownloadTask(
        activity: BaseActivity,
        listener: DownloadProgressListener,
        onSuccess: (Boolean, String) -> Unit,
        onError: (String, Int) -> Unit
    ) {
        val url = centreUrl("/update/apk")
        val path = apkPath()
        val version = updateBeanLiveData.value?.targetVersion ?: ""
        isDownloading = true
        File(path + VERSION_SUFFIX).delete()
        Observable.fromCallable {
            OkHttpFactory.download(url, path, listener)
            path
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ downloadedPath ->
                isDownloading = false
                when {
                    activity.isFinishing -> onError("", 4)
                    !isApkIntact(downloadedPath) -> {
                        File(downloadedPath).delete()
                        listener.onRecvResult(false, "apk is broken", url)
                        onError("apk is broken", 2)
                    }
                    else -> {
                        File(downloadedPath + VERSION_SUFFIX).writeText(version)
                        listener.onRecvResult(true, downloadedPath, url)
                        onSuccess(true, downloadedPath)
                    }
                }
            }, { e ->
                isDownloading = false
                Log.e(TAG, "apk download failed: ${e.message}")
                val message = e.message ?: e.toString()
                listener.onRecvResult(false, message, url)
                val type = when {
                    activity.isFinishing -> 4
                    e is OkHttpFactory.HttpStatusException -> 0
                    else -> 1
                }
                onError(message, type)
            })
    }

    /**
     * Asks the update centre about this app's version (off the main thread), then dismisses
     * progressDialog and puts the answer in updateBeanLiveData. On failure a user-started check
     * (hasCancel) gets a toast.
     */
    fun checkUpdate(hasCancel: Boolean, progressDialog: AKeyPGDialog?, serverId: String) {
        val context: Context? = AKApplication.appContext ?: progressDialog?.context
        var url = centreUrl("/update/check") + "?version=" + URLEncoder.encode(appVersion(context), "UTF-8")
        if (serverId.isNotEmpty()) {
            url += "&server_id=" + URLEncoder.encode(serverId, "UTF-8")
        }
        Observable.fromCallable {
            Gson().fromJson(OkHttpFactory.getText(url), UpdateBean::class.java) ?: UpdateBean()
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bean ->
                Log.i(TAG, "update check: $bean")
                progressDialog?.dismiss()
                updateBeanLiveData.value = bean
            }, { e ->
                Log.e(TAG, "update check failed: ${e.message}")
                progressDialog?.dismiss()
                if (hasCancel) {
                    EventBus2.sendEvent(ToastEvents.newToastEvent(R.string.version_update_server_error))
                }
            })
    }

    private fun centreUrl(path: String): String {
        return AppConfigManager.getInstance().ossBaseURL.trimEnd('/') + path
    }

    private fun apkPath(): String = FileUtil.getGlobalCachePath() + APK_NAME

    private fun isDownloaded(version: String): Boolean {
        val path = apkPath()
        val versionFile = File(path + VERSION_SUFFIX)
        return version.isNotEmpty() && isApkIntact(path) && versionFile.isFile && versionFile.readText() == version
    }

    /**
     * An APK is a zip archive: the file must start with the zip signature, "PK" then bytes 3 and 4.
     */
    private fun isApkIntact(path: String): Boolean {
        if (!FileUtil.isNonEmptyFileExists(path)) {
            return false
        }
        val header = ByteArray(4)
        val read = File(path).inputStream().use { it.read(header) }
        return read == 4 && header[0] == 'P'.code.toByte() && header[1] == 'K'.code.toByte() &&
            header[2] == 3.toByte() && header[3] == 4.toByte()
    }

    private fun appVersion(context: Context?): String {
        if (context == null) {
            return "0"
        }
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"
        } catch (e: Exception) {
            "0"
        }
    }
}

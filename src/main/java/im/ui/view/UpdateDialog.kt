/*
 * Shows an in-app update prompt built from the update info that AppUpdateManager holds, and drives
 * the download from it. init reads that info, may return early with a toast or a stored skip, then
 * inflates the layout and fills in the release details. It shows the dialog once a check for an
 * already-downloaded package completes. A tap on the update button either hands off to
 * ensureUpdate or starts a download. Progress and completion callbacks are moved to the main
 * thread, where they switch between the before-download, downloading and error states. upgrade
 * value 2 hides the cancel option and stops the version from being recorded as skipped.
 */
package im.ui.view

import ak.im.R
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.AppUpdateManager
import ak.im.ui.activity.BaseActivity
import app.im.utils.EventBus2
import app.im.utils.Log
import app.im.utils.ServerTimeUtil
import app.im.utils.StringUtils
import ak.view.AKeyDialog
import ak.view.AKeyPGDialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import events.ToastEvents
import event.UpdateSkipEvent

import display.DisplayUtils
import observer.SimpleObserver
import progress.DownloadProgressListener
import com.jakewharton.rxbinding2.view.RxView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class UpdateDialog(val mIBaseActivity: BaseActivity) {
    private val context: Context = mIBaseActivity.context
    /**
     * Despite its name, this dialog hosts the whole update view; dismissAll and isShowing act on
     * it.
     */
    private val cancelDialog: AKeyDialog by lazy { AKeyDialog(context) }
    /**
     * Shown while a version check runs; startCheckVersion passes it to checkUpdate, and init
     * dismisses it when the dialog appears.
     */
    private val progressDialog: AKeyPGDialog by lazy { AKeyPGDialog(context) }
    lateinit var rootView: View
    private var beforeDownloadLayout: LinearLayout? = null
    private var downloadingLayout: LinearLayout? = null
    private var progressBar: ProgressBar? = null
    private var updateButton: Button? = null
    private var cancelView: TextView? = null
    private var errorMsgView: TextView? = null
    /**
     * Offset added to both current and total when computing percent; it is reset to 0 in
     * resetDownloadUI.
     */
    private var downloadedBytes: Long = 0      //当前已经下载的bytes
    /**
     * Stays -1 until a download is started from the button, then holds
     * ServerTimeUtil.getRightTime() at that moment.
     */
    private var lastDownloadTime: Long = -1

    /**
     * 初始化，有新版本时会有一个Dialog显示
     */
    fun init() {
        init(true)
    }

    fun init(hasCancel: Boolean) {
        init(hasCancel, false)
    }

    /**
     * With no update info or upgrade 0, only a latest-version toast is sent. A stored skip
     * suppresses the dialog only when it matches targetVersion, hasCancel is true and ignoreSkip
     * is false.
     */
    fun init(hasCancel: Boolean, ignoreSkip: Boolean) {
        val updateManager = AppUpdateManager.instance
        val ub = updateManager.updateBeanLiveData.value
        if (ub == null || ub.upgrade == 0) {
            //当前为最新版本，提示用户
            EventBus2.sendEvent(ToastEvents.newToastEvent(StringUtils.getString(mIBaseActivity, R.string.is_latest_version)))
            return
        }
        val skipVersion = AppConfigManager.getInstance().mmkv.getString("skip_version", "")!!
        if (skipVersion.isNotEmpty() && skipVersion == ub.targetVersion && hasCancel && !ignoreSkip) {
            Log.d(TAG, "skip the version:$skipVersion")
            return
        }

        // Every view reference is rebuilt from a fresh inflation on each call that gets this far.
        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_check_update, null)
        beforeDownloadLayout = rootView.findViewById(R.id.ll_before_download) as LinearLayout
        downloadingLayout = rootView.findViewById(R.id.ll_downloading) as LinearLayout
        progressBar = rootView.findViewById(R.id.pb_update) as ProgressBar
        errorMsgView = rootView.findViewById(R.id.tv_error_msg) as TextView

        (rootView.findViewById(R.id.tv_update_title) as TextView).text = ub.getReleaseTitle()
        (rootView.findViewById(R.id.tv_update_description) as TextView).text = ub.getReleaseNotes()
        (rootView.findViewById(R.id.tv_update_version) as TextView).text = String.format(StringUtils.getString(mIBaseActivity, R.string.version_update_version_hint), updateManager.getBigVersion(ub.targetVersion))
        (rootView.findViewById(R.id.tv_update_pkg_size_txt) as TextView).text = String.format(StringUtils.getString(mIBaseActivity,R.string.version_update_package_size_hint), ub.packageSize)
        (rootView.findViewById(R.id.tv_update_time) as TextView).text = String.format(StringUtils.getString(mIBaseActivity,R.string.version_update_time_hint), ServerTimeUtil.getFormatedTime((ub.updateTime + "000").toLong(),"yyyy-MM-dd HH:mm"))
        cancelView = (rootView.findViewById(R.id.tv_update_cancel) as TextView)
        // Cancel records targetVersion under skip_version and posts UpdateSkipEvent, except when
        // upgrade is 2; it always dismisses the dialog.
        cancelView?.setOnClickListener {
            //把本次升级的版本号加入skip_version中
            if (2 != ub.upgrade) {
                AppConfigManager.getInstance().mmkv.putString("skip_version", ub.targetVersion)
                EventBus2.sendEvent(UpdateSkipEvent())
            }
            cancelDialog.dismiss()
        }
        if (hasCancel) {
            DisplayUtils.visible(cancelView)
        } else {
            DisplayUtils.gone(cancelView)
        }
        // Checked after hasCancel, so upgrade 2 hides cancel even when hasCancel is true.
        if (2 == ub.upgrade) {
            cancelView?.visibility = View.GONE
        }
        errorMsgView?.visibility = View.GONE
        updateButton = rootView.findViewById(R.id.btn_update) as Button
        DisplayUtils.visible(updateButton)
        // throttleFirst keeps the first tap and drops further taps in the next 1000 ms, so quick
        // double taps do not start two downloads.
        RxView.clicks(rootView.findViewById(R.id.btn_update)).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(object : SimpleObserver<Any>() {
            override fun onNext(t: Any) {
                handleDownloadButtonEvent()
            }
        })

        beforeDownloadLayout?.visibility = View.VISIBLE
        downloadingLayout?.visibility = View.GONE
        //检查是否已经下载好新版本
        updateManager.isTargetVersionDownloaded(ub)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SimpleObserver<Boolean>() {
                    // The dialog is shown only on completion, after onNext has set the button
                    // label. If the check ends with an error instead, onComplete is not reached
                    // here.
                    override fun onComplete() {
                        super.onComplete()
                        progressDialog?.dismiss()
                        cancelDialog.setView(rootView).setCanceledOnTouchOutside(false).show()
                    }

                    override fun onNext(t: Boolean) {
                        // The label chosen here is later compared by handleDownloadButtonEvent to
                        // decide between installing and downloading.
                        if (t) {
                            updateButton?.text = StringUtils.getString(mIBaseActivity, R.string.version_update_btn_hint_2)
                        } else {
                            updateButton?.text = StringUtils.getString(mIBaseActivity, R.string.version_update_btn_hint_1)
                        }
                    }
                })
        // Reopening while AppUpdateManager reports a download in progress goes straight to the
        // downloading layout.
        updateDownloadingUI(updateManager.isDownloading)
    }

    private fun handleDownloadButtonEvent() {
        val updateManager = AppUpdateManager.instance
        if (updateButton != null) {
            // The action is chosen by the button's label. hint_2 (already downloaded or reset
            // after a download) calls ensureUpdate, and the layout switches only if its callback
            // reports isUpdate true. Any other label starts a new download.
            if (updateButton!!.text == StringUtils.getString(mIBaseActivity, R.string.version_update_btn_hint_2)) {
                updateManager.ensureUpdate(mIBaseActivity, false) { isUpdate, _ ->
                    if (isUpdate) {
                        updateDownloadingUI(updateManager.isDownloading)
                    }
                }
                return
            }
            updateManager.isDownloading = true
            updateDownloadingUI(updateManager.isDownloading)
            lastDownloadTime = ServerTimeUtil.getRightTime()
            // The first completion lambda is always routed as type 3, which resets to the hint_2
            // state. The second passes its type on, so it shows an error unless the type is 3.
            updateManager.startApkDownloadTask(mIBaseActivity, object : DownloadProgressListener {
                override fun receiveFileName(fileName: String?) {

                }

                override fun onRecvProgress(current: Long, total: Long, msg: String?): Boolean {
                    onDownloadProgress(current, total)
                    return true
                }

                override fun onRecvResult(isSuccess: Boolean, info: String?, msg: String?) {

                }
            }, { _, msg ->
                onOperationComplete(msg, 3)
            }, { msg, type ->
                onOperationComplete(msg, type)
            })
        }
    }

    private fun onDownloadProgress(current: Long, total: Long) {
        // Moves the work to the main thread before touching the ProgressBar.
        Observable.just<Int>(0)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Integer percent: with downloadedBytes 0, current 512 and total 2048 gives
                    // 51200 / 2048 = 25.
                    val p = (downloadedBytes + current) * 100 / (downloadedBytes + total)
                    progressBar?.progress = p.toInt()
                }
    }

    private fun updateDownloadingUI(isDownloading: Boolean) {
        Log.d(TAG, "isDownload: $isDownloading")
        when (isDownloading) {
            false -> {
                beforeDownloadLayout?.visibility = View.VISIBLE
                downloadingLayout?.visibility = View.GONE
            }
            true -> {
                beforeDownloadLayout?.visibility = View.GONE
                downloadingLayout?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Type 3 resets the layout; every other type goes to showErrorUI.
     */
    private fun onOperationComplete(msg: String, type: Int) {
        Log.d(TAG, "complete operation, msg:$msg, type: $type")
        Observable.just<Int>(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (type == 3) {
                        resetDownloadUI()
                    } else {
                        showErrorUI(msg, type)
                    }
                }
    }

    /**
     * Types 0, 1 and 2 set a matching message. Type 4 closes the dialog. Other types leave the
     * previous message text. The button is relabeled hint_4, and cancel is made visible again.
     */
    private fun showErrorUI(errorMsg: String, errorType: Int) {
        Log.d(TAG, "show Error UI, error: $errorMsg")
        beforeDownloadLayout?.visibility = View.VISIBLE
        downloadingLayout?.visibility = View.GONE
        errorMsgView?.visibility = View.VISIBLE
        updateButton?.text = StringUtils.getString(mIBaseActivity, R.string.version_update_btn_hint_4)
        DisplayUtils.visible(updateButton)
        when (errorType) {
            0 -> errorMsgView?.text = StringUtils.getString(mIBaseActivity, R.string.version_update_server_error)
            1 -> errorMsgView?.text = StringUtils.getString(mIBaseActivity, R.string.version_update_client_error)
            2 -> errorMsgView?.text = StringUtils.getString(mIBaseActivity, R.string.apk_is_broken)
            4 -> dismissAll()
        }

        cancelView?.visibility = View.VISIBLE
    }

    /**
     * Labels the button hint_2, so the next tap goes through ensureUpdate rather than downloading
     * again. The progress bar and downloadedBytes go back to 0.
     */
    private fun resetDownloadUI() {
        beforeDownloadLayout?.visibility = View.VISIBLE
        downloadingLayout?.visibility = View.GONE
        errorMsgView?.visibility = View.GONE
        updateButton?.text = StringUtils.getString(mIBaseActivity, R.string.version_update_btn_hint_2)
        progressBar?.progress = 0
        downloadedBytes = 0
        val ub = AppUpdateManager.instance.updateBeanLiveData.value
        // Reads the update info again, because no copy is kept in a field; upgrade 2 keeps cancel
        // hidden.
        if (ub != null && 2 == ub.upgrade) {
            cancelView?.visibility = View.GONE
        } else {
            cancelView?.visibility = View.VISIBLE
        }
    }

    companion object {
        private const val TAG = "UpdateDialog"
    }

    fun startCheckVersion(hasCancel: Boolean) {
        startCheckVersion(hasCancel, "")
    }

    fun startCheckVersion(hasCancel: Boolean, serverId: String) {
        // The progress dialog is only shown when hasCancel is true, but it is passed to
        // checkUpdate either way.
        if (hasCancel) {
            progressDialog?.setCancelable(true)
            progressDialog?.setHintText(StringUtils.getString(context, R.string.checking_new_app_ver))
            progressDialog?.show()
        }
        AppUpdateManager.instance.checkUpdate(hasCancel, progressDialog, serverId);
    }

    fun dismissAll() {
        cancelDialog?.dismiss()
    }

    fun isShowing(): Boolean = cancelDialog.isShowing
}

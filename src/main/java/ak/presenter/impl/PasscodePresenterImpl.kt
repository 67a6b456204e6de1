package ak.presenter.impl

import ak.im.R
import ak.im.sdk.manager.ConnectionManager
import ak.im.sdk.manager.UserManager
import ak.im.ui.activity.BaseActivity
import ak.im.ui.activity.settings.SecuritySettingActivity
import app.im.utils.Log
import app.im.utils.StringUtils
import com.asim.protobuf.Akeychat
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.IOException

/**
 * Opens and closes the user's passcode on the server, and checks the key data state before the
 * passcode is closed.
 */
class PasscodePresenterImpl private constructor() {

    companion object {
        private const val TAG = "PasscodePresenterImpl"
        private val INSTANCE = PasscodePresenterImpl()

        fun getInstance(): PasscodePresenterImpl = INSTANCE
    }

    private val disposables = CompositeDisposable()

    /** Asks the server for the key data state; when it answers, the passcode input is shown. */
    fun queryUserASKeyDataState(base: BaseActivity, op: Akeychat.SecurityOperate, requestCode: Int, activity: SecuritySettingActivity) {
        base.showPGDialog(StringUtils.getString(base, R.string.please_wait))
        disposables.add(Observable.fromCallable {
            ConnectionManager.getInstance().request("key_data_state", HashMap<String, Any>())
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ r ->
            base.dismissPGDialog()
            if (r.get("returnCode").asInt == 0) {
                Log.i(TAG, "key data state " + r.get("state") + " for " + op)
                activity.showPasscodeInputView(requestCode, 256)
            } else {
                base.showToast(r.get("description").asString)
            }
        }, { e ->
            Log.e(TAG, "key data state failed", e)
            base.dismissPGDialog()
            base.showToast(StringUtils.getString(base, R.string.close_passcode_network_err))
        }))
    }

    /**
     * Shows the waiting dialog (the caller dismisses it) and sends the passcode switch; emits the
     * text to show: success, the server's description, or the network error.
     */
    fun openOrClosePassCode(base: BaseActivity, open: Boolean, passcode: String): Observable<String> {
        base.showPGDialog(StringUtils.getString(base, R.string.please_wait))
        val ok = StringUtils.getString(base, R.string.modify_success)
        val netErr = StringUtils.getString(base, R.string.net_err_op_failed)
        return Observable.fromCallable {
            try {
                val r = ConnectionManager.getInstance().request("passcode_set", hashMapOf<String, Any>("open" to open, "passcode" to passcode))
                if (r.get("returnCode").asInt == 0) {
                    UserManager.getInstance().userMe.setPasscodeSwitch(open)
                    ok
                } else {
                    r.get("description").asString
                }
            } catch (e: IOException) {
                netErr
            }
        }
    }

    fun onDestroy() {
        disposables.clear()
    }
}

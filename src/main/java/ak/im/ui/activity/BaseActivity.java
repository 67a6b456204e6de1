/*
 * Base for the app's activities that gathers shared UI plumbing. It keeps at most one alert
 * dialog, one progress dialog and one full-window dialog at a time, and also provides toasts, a
 * lazily made RxPermissions, screen size, a broadcast-driven list of secure-mode listeners and an
 * AutoDispose scope. sendMyInfo combines these: progress dialog, background request, main-thread
 * result, and a toast on refusal, all bound to the scope. onDestroy is the one teardown point: it
 * ends the scope, closes all three dialogs, unregisters the receiver and drops the listeners.
 */
package ak.im.ui.activity;

import ak.im.IMConstants;
import ak.im.R;
import ak.im.sdk.manager.UserManager;
import ak.view.AKeyDialog;
import ak.view.AKeyPGDialog;
import app.im.utils.Log;
import app.im.utils.StringUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.AutoDisposeConverter;
import com.uber.autodispose.ScopeProvider;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.CompletableSubject;

import java.util.ArrayList;
import java.util.List;

/**
 * Common activity that is its own UI helper: dialogs, toasts, permissions, screen size, the
 * security-change listeners and an AutoDispose scope that ends in onDestroy.
 */
public class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";

    public Context context = this;
    protected boolean mAbnormalStart;
    protected boolean doNotRefreshTitle;

    /**
     * Completes only in onDestroy; the scope provider hands it to AutoDispose, so every stream
     * converted with bindAutoDispose is disposed at that moment.
     */
    private final CompletableSubject destroyScope = CompletableSubject.create();
    private final ScopeProvider scopeProvider = () -> destroyScope;
    private AKeyPGDialog pgDialog;
    private AKeyDialog alertDialog;
    private Dialog fullWindowDialog;
    private RxPermissions rxPermissions;
    private final List<OnSecurityChangedListener> securityListeners = new ArrayList<>();
    private BroadcastReceiver securityReceiver;

    public interface OnSecurityChangedListener {
        void onSecurityChanged();
    }

    public BaseActivity getIBaseActivity() {
        return this;
    }

    public Context getContext() {
        return this;
    }

    public Activity getActivity() {
        return this;
    }

    /**
     * Use as .as(bindAutoDispose()) so a stream ends with the activity instead of outliving it.
     */
    public <T> AutoDisposeConverter<T> bindAutoDispose() {
        return AutoDispose.autoDisposable(scopeProvider);
    }

    public RxPermissions getRxPermissions() {
        // Created on first use and then reused, so every permission request from this activity
        // goes through one instance.
        if (rxPermissions == null) {
            rxPermissions = new RxPermissions(this);
        }
        return rxPermissions;
    }

    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    public void showToast(String text) {
        // Null or empty text shows nothing, so callers may pass an unresolved or blank string.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int resId) {
        showToast(StringUtils.getString(this, resId));
    }

    public void showAlertDialog(String msg, View.OnClickListener ok) {
        showAlertDialog(msg, StringUtils.getString(this, R.string.confirm), null, ok, null);
    }

    public void showAlertDialog(String msg, View.OnClickListener ok, View.OnClickListener cancel) {
        showAlertDialog(msg, StringUtils.getString(this, R.string.confirm),
                StringUtils.getString(this, R.string.cancel), ok, cancel);
    }

    public void showAlertDialog(String msg, String okText, String cancelText, View.OnClickListener ok,
                                View.OnClickListener cancel) {
        // Skipped once the activity is finishing, so no dialog is attached to a window that is
        // going away.
        if (isFinishing()) {
            return;
        }
        // Any earlier alert is closed first, so only the newest alert is on screen and the field
        // always points to it.
        dismissAlertDialog();
        alertDialog = new AKeyDialog(this).setTip(msg).setPositiveButton(okText, ok);
        // A null cancelText gives a one-button dialog; the two-argument overload relies on this.
        if (cancelText != null) {
            alertDialog.setNegativeButton(cancelText, cancel);
        }
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * One-button alert; the flag says whether a touch outside the dialog closes it.
     */
    public void showAlertDialog(String msg, String buttonText, View.OnClickListener l, boolean flag) {
        if (isFinishing()) {
            return;
        }
        dismissAlertDialog();
        alertDialog = new AKeyDialog(this).setTip(msg).setPositiveButton(buttonText, l);
        alertDialog.setCanceledOnTouchOutside(flag);
        alertDialog.show();
    }

    public void dismissAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = null;
    }

    public void showPGDialog(String msg) {
        showPGDialog(null, msg);
    }

    public void showPGDialog(int resId) {
        showPGDialog(null, StringUtils.getString(this, resId));
    }

    public void showPGDialog(String title, String msg) {
        if (isFinishing()) {
            return;
        }
        // Made once and reused; later calls only change its text. Back and outside touches cannot
        // close it, so it stays up until dismissPGDialog.
        if (pgDialog == null) {
            pgDialog = new AKeyPGDialog(this);
            pgDialog.setCancelable(false);
            pgDialog.setCanceledOnTouchOutside(false);
        }
        // Example: title "Upload" with msg null gives "Upload\n"; an empty title with msg "Wait"
        // gives just "Wait".
        String hint = msg == null ? "" : msg;
        if (!TextUtils.isEmpty(title)) {
            hint = title + "\n" + hint;
        }
        pgDialog.setHintText(hint);
        if (!pgDialog.isShowing()) {
            pgDialog.show();
        }
    }

    public void dismissPGDialog() {
        // Unlike the alert dialog, the object is kept for the next showPGDialog.
        if (pgDialog != null && pgDialog.isShowing()) {
            pgDialog.dismiss();
        }
    }

    /**
     * Sends one of the user's own values (UserManager.setMyInfoToServer) off the main thread behind
     * the PG dialog; onKept runs once the server keeps it, else the refusal is shown.
     */
    protected void sendMyInfo(Runnable onKept, String op, String... params) {
        // doFinally below closes this dialog on success, error or disposal alike.
        showPGDialog(R.string.please_wait);
        UserManager.getInstance().setMyInfoToServer(op, params)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::dismissPGDialog).as(bindAutoDispose()).subscribe(err -> {
                    // An empty string from setMyInfoToServer means the server kept the value; any
                    // other text is its refusal, shown as a toast. A stream error shows a generic
                    // network failure.
                    if (err.isEmpty()) {
                        onKept.run();
                    } else {
                        showToast(err);
                    }
                }, e -> showToast(R.string.net_err_op_failed));
    }

    /**
     * Keeps the full-window dialog (the security-code entry) so that dismissFullWindowDialog can
     * close it.
     */
    public void setFullWindowDialog(Dialog dialog) {
        fullWindowDialog = dialog;
    }

    public void dismissFullWindowDialog() {
        if (fullWindowDialog != null && fullWindowDialog.isShowing()) {
            fullWindowDialog.dismiss();
        }
        fullWindowDialog = null;
    }

    public void requestFullScreenAndLayoutStable(boolean fullScreen) {
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Calls the listener now and again on every secure-mode change.
     */
    public void registerSecurityChangedListener(OnSecurityChangedListener l) {
        if (l == null) {
            return;
        }
        // Duplicates are not checked: adding one listener twice calls it twice per broadcast.
        securityListeners.add(l);
        // One receiver per activity serves every listener, registered when the first listener
        // arrives.
        if (securityReceiver == null) {
            securityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // Iterates a copy, so a listener that registers another listener during the
                    // callback does not break the loop with a ConcurrentModificationException.
                    for (OnSecurityChangedListener listener : new ArrayList<>(securityListeners)) {
                        listener.onSecurityChanged();
                    }
                }
            };
            IntentFilter filter = new IntentFilter(IMConstants.ACTION_SECURITY_STATE_CHANGED);
            // Android 13 added the exported flag for runtime receivers; RECEIVER_NOT_EXPORTED
            // keeps broadcasts from other apps out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(securityReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(securityReceiver, filter);
            }
        }
        // Called at once, so the listener can apply the current state without waiting for a
        // broadcast.
        l.onSecurityChanged();
    }

    @Override
    protected void onDestroy() {
        // Ending the scope first disposes bound streams; their doFinally steps, such as
        // sendMyInfo's dismissPGDialog, run before the explicit closes below.
        destroyScope.onComplete();
        dismissPGDialog();
        dismissAlertDialog();
        dismissFullWindowDialog();
        if (securityReceiver != null) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught and only logged.
            try {
                unregisterReceiver(securityReceiver);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "receiver already unregistered");
            }
            securityReceiver = null;
        }
        securityListeners.clear();
        super.onDestroy();
    }
}

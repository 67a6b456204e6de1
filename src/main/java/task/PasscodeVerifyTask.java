/*
 * Runs two server steps off the main thread: a passcode_verify request, and then an AKey unbind
 * with the same passcode only if that request's returnCode is 0. The background step reduces the
 * outcome to a string, empty for success and otherwise the message to toast. The main-thread
 * subscriber turns that string into the callback's boolean. An exception in either step goes to
 * the error branch, which toasts a connection failure and reports false.
 */
package task;

import ak.im.R;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.ConnectionManager;
import app.im.utils.Log;
import app.im.utils.StringUtils;
import callback.ResultCallback;
import events.ToastEvents;

import android.content.Context;

import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Verifies the passcode on the server and then unbinds the AKey; the result (true = unbound)
 * comes back on the main thread. Failures are toasted.
 */
public class PasscodeVerifyTask {
    private final Context context;
    private final ResultCallback<Boolean> cb;

    public PasscodeVerifyTask(Context context, ResultCallback<Boolean> cb) {
        this.context = context;
        this.cb = cb;
    }

    public void exec(String passcode) {
        // Looked up before subscribing and captured by the lambda; it is returned when the verify
        // returnCode is non-zero.
        String wrong = StringUtils.getString(context, R.string.setup_passcode_failed);
        Observable.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>();
            params.put("passcode", passcode);
            JsonObject r = ConnectionManager.getInstance().request("passcode_verify", params);
            if (r.get("returnCode").getAsInt() != 0) return wrong;
            String err = AKeyManager.getInstance().unbindAKeyOnServer(passcode);
            // A null error from the unbind means success and becomes the empty string, because an
            // RxJava callable may not emit null.
            return err == null ? "" : err;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(err -> {
            if (!err.isEmpty()) EventBus.getDefault().post(ToastEvents.newToastEvent(err));
            cb.onResult(err.isEmpty());
        }, e -> {
            Log.e("PasscodeVerifyTask", "verify failed", e);
            EventBus.getDefault().post(ToastEvents.newToastEvent(
                    StringUtils.getString(context, R.string.varified_passcode_fail_failedconnection)));
            cb.onResult(false);
        });
    }
}

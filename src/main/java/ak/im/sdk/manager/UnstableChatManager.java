/*
 * Asks the server, with op unstable_chat, to start an off-the-record chat with a user, and reports
 * the outcome as a toast. The request runs on an io thread, and the toast event is posted from the
 * main thread.
 */
package ak.im.sdk.manager;

import android.app.Activity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import ak.im.R;
import ak.im.module.User;
import app.im.utils.EventBus2;
import app.im.utils.Log;
import app.im.utils.StringUtils;
import events.ToastEvents;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import service.ConnectionService;

/**
 * Starts an unstable (off-the-record) chat with a user through the server (op unstable_chat);
 * the outcome is shown as a toast.
 */
public class UnstableChatManager {

    private static final String TAG = "UnstableChatManager";

    private static final UnstableChatManager INSTANCE = new UnstableChatManager();

    private UnstableChatManager() {
    }

    public static UnstableChatManager getIntance() {
        return INSTANCE;
    }

    public void createUnstableChat(User user, Activity activity, ConnectionService service) {
        // Without a user name no request is made, and only the generic error toast is posted.
        if (user == null || user.getName() == null) {
            Log.w(TAG, "no user for unstable chat");
            EventBus2.sendEvent(ToastEvents.newNormalErrorToastEvent(activity));
            return;
        }
        String with = user.getName();
        Observable.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>();
            params.put("with", with);
            JsonObject reply = ConnectionManager.getInstance().request("unstable_chat", params);
            // On returnCode 0 the toast reads the unstable-chat label plus the user's display
            // name. Otherwise it shows the server's description, or the generic failure text when
            // there is none.
            if (reply.get("returnCode").getAsInt() == 0) {
                return StringUtils.getString(activity, R.string.unstable_chat) + ": " + user.getDisplayName();
            }
            JsonElement des = reply.get("description");
            return des == null || des.isJsonNull() ? StringUtils.getString(activity, R.string.net_err_op_failed) : des.getAsString();
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(text -> EventBus2.sendEvent(ToastEvents.newToastEvent(text)),
                        e -> {
                            // Any error thrown while making the request ends here, with the
                            // generic error toast.
                            Log.e(TAG, "unstable chat failed: " + e);
                            EventBus2.sendEvent(ToastEvents.newNormalErrorToastEvent(activity));
                        });
    }
}

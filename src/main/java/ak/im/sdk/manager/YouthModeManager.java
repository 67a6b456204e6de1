package ak.im.sdk.manager;

import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

import events.YouthModeEvent;
import io.reactivex.Observable;

/**
 * Youth mode: while it is open, calls and file sending are restricted. The server keeps the
 * switch (op youth_mode); the last answer is kept here.
 */
public class YouthModeManager {
    private static volatile boolean open;

    /** Outcome of an open/close request. */
    public static class OpResult {
        /** The state asked for. */
        public boolean requestOpen;
        /** The server took it. */
        public boolean success;
        /** The youth mode state after the request. */
        public boolean open;
        /** The server's description. */
        public String description;
    }

    public static boolean isFeatureRestricted() {
        return open;
    }

    /** Sends the switch when subscribed (blocking work: subscribe on a background scheduler). */
    public static Observable<OpResult> setYouthMode(boolean requestOpen) {
        return Observable.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>();
            params.put("open", requestOpen);
            JsonObject r = ConnectionManager.getInstance().request("youth_mode", params);
            OpResult result = new OpResult();
            result.requestOpen = requestOpen;
            result.success = r.get("returnCode").getAsInt() == 0;
            result.description = r.has("description") ? r.get("description").getAsString() : "";
            if (result.success && r.has("open")) {
                apply(r.get("open").getAsBoolean());
            }
            result.open = open;
            return result;
        });
    }

    /** Keeps the server's state (a switch reply or the sign-in reply); a change posts YouthModeEvent. */
    static void apply(boolean value) {
        boolean changed = open != value;
        open = value;
        if (changed) EventBus.getDefault().post(new YouthModeEvent());
    }
}

package ak.smack;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;

import ak.im.sdk.manager.ConnectionManager;
import app.im.utils.Log;

/**
 * Asks the server for the SMS code that unbinds the security phone.
 */
public class SmsCodeHelper {

    private static final String TAG = "SmsCodeHelper";

    private static volatile String resultReqId;

    /**
     * Blocking: call off the main thread.
     *
     * @return "success", the server's error text, or null when the server can't be reached
     */
    public static String getSmsCodeForUnBindSecurityPhone() {
        resultReqId = null;
        try {
            JsonObject reply = ConnectionManager.getInstance().request("sms_unbind_code", new HashMap<>());
            if (reply.get("returnCode").getAsInt() == 0) {
                if (reply.has("reqId") && !reply.get("reqId").isJsonNull()) {
                    resultReqId = reply.get("reqId").getAsString();
                }
                return "success";
            }
            return reply.has("description") ? reply.get("description").getAsString() : "";
        } catch (IOException e) {
            Log.e(TAG, "sms_unbind_code failed: " + e);
            return null;
        }
    }

    /**
     * Request id of the last successful call (null before one).
     */
    public static String getResult_reqId() {
        return resultReqId;
    }
}

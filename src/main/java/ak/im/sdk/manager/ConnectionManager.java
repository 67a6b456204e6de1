package ak.im.sdk.manager;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ak.im.module.User;
import app.im.utils.Log;
import app.im.utils.OkHttpFactory;
import app.im.utils.StanzaRequest;
import json.GsonHolder;

/**
 * The app's link to the IM server: each request is a JSON POST to {@code <base>/api/<op>} made
 * with OkHttp (through app.im.utils.OkHttpFactory and HttpClientUtils), signed with X-User.
 */
public class ConnectionManager {

    private static final String TAG = "ConnectionManager";

    private volatile boolean signedIn;
    private volatile boolean lastReached;
    private volatile JsonObject loginData;

    private static final class Holder {
        static final ConnectionManager INSTANCE = new ConnectionManager();
    }

    private ConnectionManager() {
    }

    public static ConnectionManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Blocking: POSTs params as JSON to op and returns the reply (returnCode, description, data).
     *
     * @throws IOException when the server can't be reached or answers with a non-2xx status
     */
    public JsonObject request(String op, Map<String, Object> params) throws IOException {
        String url = baseUrl() + "/api/" + op;
        String body = GsonHolder.akGson().toJson(params == null ? new HashMap<String, Object>() : params);
        Map<String, String> headers = new HashMap<>();
        headers.put("X-User", AppConfigManager.getInstance().getUsername());
        String text;
        try {
            text = OkHttpFactory.postJson(url, body, headers);
        } catch (IOException e) {
            lastReached = false;
            Log.w(TAG, op + " failed: " + e.getMessage());
            throw e;
        }
        lastReached = true;
        try {
            JsonElement reply = JsonParser.parseString(text);
            if (reply.isJsonObject() && reply.getAsJsonObject().has("returnCode")) {
                return reply.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, op + " reply is not JSON: " + text);
        }
        throw new IOException("bad reply to " + op + ": " + text);
    }

    /**
     * Blocking: signs in with AppConfigManager's user name and password; on success keeps the
     * returned user as UserManager's userMe and loads the contacts.
     */
    public synchronized boolean login() {
        AppConfigManager config = AppConfigManager.getInstance();
        String username = config.getUsername();
        if (TextUtils.isEmpty(username)) {
            Log.w(TAG, "no account to sign in with");
            signedIn = false;
            return false;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        params.put("password", config.getPassword());
        try {
            JsonObject reply = request("login", params);
            if (reply.get("returnCode").getAsInt() != 0) {
                Log.w(TAG, "login refused: " + reply.get("description").getAsString());
                signedIn = false;
                return false;
            }
            User me = GsonHolder.akGson().fromJson(reply.getAsJsonObject("user"), User.class);
            loginData = reply;
            config.applyLoginReply(reply, me.getJID());
            UserManager.getInstance().onLogin(me, reply);
            signedIn = true;
            Log.i(TAG, "signed in as " + me.getName());
            return true;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "login failed: " + e.getMessage());
            signedIn = false;
            return false;
        }
    }

    /** Signed in and the last request reached the server. */
    public boolean isEffective() {
        return signedIn && lastReached;
    }

    /**
     * The whole reply of the last sign-in (user, contacts, groups, roles, config ...), or null
     * before one.
     */
    public JsonObject getLoginData() {
        return loginData;
    }

    /**
     * Blocking: sends the stanza's XML (op "stanza"); throws when it can't be sent or the server
     * refuses it.
     */
    public void sendStanza(StanzaRequest r) throws IOException {
        Map<String, Object> params = new HashMap<>();
        params.put("type", r.getType());
        params.put("xml", r.getStanza().toXML(null).toString());
        JsonObject reply = request("stanza", params);
        if (reply.get("returnCode").getAsInt() != 0) {
            throw new IOException(reply.get("description").getAsString());
        }
    }

    private static String baseUrl() {
        String base = AppConfigManager.getInstance().getServerBaseUrl();
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }
}

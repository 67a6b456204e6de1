package ak.im.sdk.manager;

import android.os.Looper;
import android.text.TextUtils;

import com.asim.protobuf.Akeychat;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.jivesoftware.smack.packet.Presence;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import ak.event.DefineXmppErrorEvent;
import ak.im.ContactTypes;
import ak.im.module.BaseWorkflow;
import ak.im.module.BlockData;
import ak.im.module.Group;
import ak.im.module.NightLockData;
import ak.im.module.OrganizationBean;
import ak.im.module.User;
import ak.smack.StrangerQueryResult;
import events.NightLockChangedEvent;
import events.LastSeenEvent;
import events.UserInfoEvent;
import app.im.utils.AkeyChatUtils;
import app.im.utils.EventBus2;
import app.im.utils.Log;
import app.im.utils.ServerTimeUtil;
import app.im.utils.StanzaRequest;
import io.reactivex.Observable;
import json.GsonHolder;
import kotlin.Pair;

/**
 * The signed-in user, the contacts (loaded at sign-in), the users met through stranger queries,
 * the shared selection, and the user's settings on the server.
 */
public class UserManager {

    private static final String TAG = "UserManager";
    /** StanzaRequest type of a presence. */
    public static final int STANZA_PRESENCE = 1;
    public static final int FIELD_LAST_SEEN = 37;
    public static final int FIELD_SHOW_PHONE = 16;
    public static final int FIELD_SCREENSHOT_PUNISH = 19;

    private volatile User userMe;
    private final Map<String, User> contacts = new LinkedHashMap<>();
    private final Map<String, User> strangers = new HashMap<>();
    private final List<Object> selected = new ArrayList<>();
    private NightLockData nightLockData = new NightLockData(Akeychat.UserNightLockType.UNL_OFF.getNumber(), "", "");
    private BlockData blockData = new BlockData();

    private static final class Holder {
        static final UserManager INSTANCE = new UserManager();
    }

    private UserManager() {
    }

    public static UserManager getInstance() {
        return Holder.INSTANCE;
    }

    public static String getMyStrJid() {
        User me = getInstance().getUserMe();
        return me == null || me.getJID() == null ? "" : me.getJID();
    }

    public User getUserMe() {
        return userMe;
    }

    public void setUserMe(User user) {
        userMe = user;
    }

    /**
     * Called by ConnectionManager after sign-in (off the main thread): keeps the user, loads the
     * contacts the reply lists, hands the groups and roles to GroupManager and RoleManager, the
     * workflow definitions and organizations to ManagerHolder and OrganizationManager, keeps the
     * night lock and the block list, then tells the open screens (UserInfoEvent).
     */
    void onLogin(User me, JsonObject reply) {
        userMe = me;
        Map<String, User> loaded = new LinkedHashMap<>();
        JsonElement names = reply.get("contacts");
        if (names != null && names.isJsonArray()) {
            for (JsonElement n : names.getAsJsonArray()) {
                User u = fetchUser(n.getAsString());
                if (u != null) {
                    u.setContacFriend(ContactTypes.ADDED_ITEM);
                    loaded.put(u.getName(), u);
                }
            }
        }
        synchronized (contacts) {
            contacts.clear();
            contacts.putAll(loaded);
        }
        JsonElement groups = reply.get("groups");
        GroupManager.getInstance().loadGroups(groups != null && groups.isJsonArray() ? groups.getAsJsonArray() : null);
        JsonElement roles = reply.get("roles");
        RoleManager.getInstance().loadRoles(roles != null && roles.isJsonArray() ? roles.getAsJsonArray() : null);
        JsonElement workflows = reply.get("workflows");
        if (workflows != null && workflows.isJsonArray()) {
            for (BaseWorkflow w : GsonHolder.akGson().fromJson(workflows, BaseWorkflow[].class)) {
                ManagerHolder.getInstance().putBaseWorkflow(w);
            }
        }
        JsonElement orgs = reply.get("organizations");
        OrganizationManager.getInstance().setOrganizations(orgs != null && orgs.isJsonArray()
                ? Arrays.asList(GsonHolder.akGson().fromJson(orgs, OrganizationBean[].class)) : null);
        JsonElement lock = reply.get("nightLock");
        if (lock != null && lock.isJsonObject()) {
            nightLockData = GsonHolder.akGson().fromJson(lock, NightLockData.class);
        }
        synchronized (selected) {
            selected.clear();
        }
        loadBlockData();
        EventBus2.sendEvent(new UserInfoEvent());
    }

    // ---- users --------------------------------------------------------------------------------

    public User getUserInfoByName(String name) {
        return getUserInfoByName(name, false, false);
    }

    /**
     * A known user (me, a contact or a stranger met before) by name or JID; null when unknown.
     * The flags are accepted for the callers' sake; no server query is made here.
     */
    public User getUserInfoByName(String name, boolean queryServer, boolean refresh) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        String n = getUserNameByJid(name);
        User me = userMe;
        if (me != null && n.equals(me.getName())) {
            return me;
        }
        User u = getUserIncontacters(n);
        if (u != null) {
            return u;
        }
        synchronized (strangers) {
            return strangers.get(n);
        }
    }

    /** The name part of a JID ("" for null). */
    public String getUserNameByJid(String jid) {
        if (jid == null) {
            return "";
        }
        int at = jid.indexOf('@');
        return at >= 0 ? jid.substring(0, at) : jid;
    }

    public User getUserIncontacters(String name) {
        synchronized (contacts) {
            return name == null ? null : contacts.get(getUserNameByJid(name));
        }
    }

    /** The chat with oneself. */
    public User getPrivateCloud() {
        return userMe;
    }

    /** The feedback assistant: a contact named "feedback", or a user made for it. */
    public User loadFeedBackUser() {
        User u = getUserIncontacters("feedback");
        if (u == null) {
            u = new User("feedback");
            u.setJID("feedback@" + AppConfigManager.getInstance().getServer());
            u.setNickName("feedback");
        }
        return u;
    }

    public boolean isUserMebyJID(String jid) {
        User me = userMe;
        return me != null && jid != null && getUserNameByJid(jid).equals(me.getName());
    }

    public boolean isMeOrAssistant(String name) {
        return isUserMebyJID(name) || AkeyChatUtils.isAKeyAssistant(name);
    }

    public boolean isAddedUser(String name) {
        return contactersContainsKey(name);
    }

    public boolean contactersContainsKey(String name) {
        synchronized (contacts) {
            return name != null && contacts.containsKey(getUserNameByJid(name));
        }
    }

    /** The user's ID, prefixed with their server's id when it is not this server. */
    public String getShowServerIdWithAkeyIdByUserName(User user) {
        if (user == null) {
            return "";
        }
        String akeyId = user.getAkeyId() == null ? "" : user.getAkeyId();
        String serverId = AppConfigManager.getInstance().getServerIdByJid(user.getJID());
        if (TextUtils.isEmpty(serverId) || serverId.equals(AppConfigManager.getInstance().getServer())) {
            return akeyId;
        }
        return serverId + "-" + akeyId;
    }

    /**
     * The user themself is online; others as their presence from the server: 1 online, 2 last
     * seen (with its time), null when it is hidden or unknown.
     */
    public Pair<Integer, String> getUserLastSeenStatus(User user) {
        if (user != null && (isUserMebyJID(user.getJID()) || "online".equals(user.getPresence()))) {
            return new Pair<>(1, "online");
        }
        if (user != null && !TextUtils.isEmpty(user.getPresence())) {
            return new Pair<>(2, "last seen " + ServerTimeUtil.getDisplayTime(null, user.getPresence()));
        }
        return new Pair<>(null, "");
    }

    // ---- selection ----------------------------------------------------------------------------

    public boolean isUserSelected(Object userOrGroup) {
        synchronized (selected) {
            return indexOfSelected(userOrGroup) >= 0;
        }
    }

    public void addSelectedUserIntoList(Object userOrGroup) {
        synchronized (selected) {
            if (userOrGroup != null && indexOfSelected(userOrGroup) < 0) {
                selected.add(userOrGroup);
            }
        }
    }

    public void removeSelectedUser(Object userOrGroup) {
        synchronized (selected) {
            int i = indexOfSelected(userOrGroup);
            if (i >= 0) {
                selected.remove(i);
            }
        }
    }

    public List<Object> getSelectedUserList() {
        synchronized (selected) {
            return new ArrayList<>(selected);
        }
    }

    private int indexOfSelected(Object o) {
        String key = selectionKey(o);
        for (int i = 0; i < selected.size(); i++) {
            if (key != null ? key.equals(selectionKey(selected.get(i))) : selected.get(i) == o) {
                return i;
            }
        }
        return -1;
    }

    private static String selectionKey(Object o) {
        if (o instanceof User) {
            return "u:" + ((User) o).getName();
        }
        if (o instanceof Group) {
            return "g:" + ((Group) o).getName();
        }
        return null;
    }

    // ---- night lock ---------------------------------------------------------------------------

    public NightLockData getUserNightLockData() {
        return nightLockData;
    }

    /**
     * Sets the user's night lock (on with timeRange "HH:mm-HH:mm" in this zone, or off). The
     * response carries the server's returnCode and description; the local data follows a
     * success.
     */
    public Observable<Akeychat.UserNightLockSetResponse> setUserNightClock(boolean timeSwitch, String timeRange, String extra) {
        return Observable.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>();
            params.put("open", timeSwitch);
            params.put("time", timeRange);
            params.put("tz", TimeZone.getDefault().getID());
            JsonObject r = ConnectionManager.getInstance().request("night_lock", params);
            if (code(r) == 0) {
                nightLockData = new NightLockData(r.get("type").getAsInt(), string(r, "tz"), string(r, "time"));
                EventBus2.sendEvent(new NightLockChangedEvent());
            }
            return Akeychat.UserNightLockSetResponse.newBuilder().setResult(result(r)).build();
        });
    }

    // ---- server -------------------------------------------------------------------------------

    /**
     * Sends each entry: key 37 is the last-seen option (Akeychat.UserLastSeenOption or its
     * number), other keys go to set_public_info. A refused entry ends in DefineXmppErrorEvent.
     */
    public Observable<Akeychat.UserPublicSetResponse> updateUserPublicInfoWithRX(HashMap<Integer, Object> info) {
        return Observable.fromCallable(() -> {
            JsonObject last = null;
            for (Map.Entry<Integer, Object> e : info.entrySet()) {
                if (e.getKey() == FIELD_LAST_SEEN) {
                    Object v = e.getValue();
                    int option = v instanceof Akeychat.UserLastSeenOption
                            ? ((Akeychat.UserLastSeenOption) v).getNumber() : Integer.parseInt(String.valueOf(v));
                    Map<String, Object> params = new HashMap<>();
                    params.put("option", option);
                    last = ConnectionManager.getInstance().request("last_seen", params);
                    if (code(last) == 0) {
                        AppConfigManager.getInstance().setValueForLastSeen(option);
                        EventBus2.sendEvent(new LastSeenEvent());
                    }
                } else {
                    last = setPublicInfo(e.getKey(), String.valueOf(e.getValue()));
                }
                if (code(last) != 0) {
                    throw new DefineXmppErrorEvent(code(last), string(last, "description"));
                }
            }
            return Akeychat.UserPublicSetResponse.newBuilder()
                    .setResult(last == null ? Akeychat.AKResult.getDefaultInstance() : result(last)).build();
        });
    }

    /**
     * Blocking: sends one public field of user (16 show phone, 19 screenshot punish; other
     * fields send extra). Null on failure.
     */
    public Akeychat.UserPublicSetResponse updateUserPublicInfo(User user, int field, Object extra) {
        String value;
        if (field == FIELD_SHOW_PHONE) {
            value = String.valueOf(user.isShowPhoneNumber());
        } else if (field == FIELD_SCREENSHOT_PUNISH) {
            value = String.valueOf(user.isScreenShotPunish());
        } else {
            value = String.valueOf(extra);
        }
        try {
            JsonObject r = setPublicInfo(field, value);
            if (code(r) != 0) {
                Log.w(TAG, "public info " + field + " refused: " + string(r, "description"));
                return null;
            }
            return Akeychat.UserPublicSetResponse.newBuilder().setResult(result(r)).build();
        } catch (IOException e) {
            Log.w(TAG, "public info " + field + " failed: " + e.getMessage());
            return null;
        }
    }

    private JsonObject setPublicInfo(int field, String value) throws IOException {
        Map<String, Object> params = new HashMap<>();
        params.put("field", field);
        params.put("value", value);
        return ConnectionManager.getInstance().request("set_public_info", params);
    }

    /**
     * Blocking: sends the privacy switch stored under key ("sendRecvReadReceipts",
     * "sendDestroyReceipts", "showReceiptsLabel"). Returns "success", the reply's JSON text
     * (with its "description") when refused, or the error's text when the server is not reached.
     */
    public String setMyPropertiesToServer(String key) {
        AppConfigManager config = AppConfigManager.getInstance();
        Boolean value = null;
        if (AppConfigManager.PRIVACY_RECV_AND_READ.equals(key)) {
            value = config.getPrivacyRecvAndReadSwitch();
        } else if (AppConfigManager.PRIVACY_DESTROY.equals(key)) {
            value = config.getPrivacyDestroySwitch();
        } else if (AppConfigManager.PRIVACY_SHOW.equals(key)) {
            value = config.getPrivacyShowSwitch();
        }
        Map<String, Object> params = new HashMap<>();
        params.put("key", key);
        params.put("value", value == null ? null : String.valueOf(value));
        try {
            JsonObject r = ConnectionManager.getInstance().request("set_property", params);
            return code(r) == 0 ? "success" : r.toString();
        } catch (IOException e) {
            return e.getMessage() == null ? "error" : e.getMessage();
        }
    }

    /**
     * Sends one of the user's own values: op "set_akey_id" (id), "set_email" (email) or
     * "security_config" (key, value), params as name, value, ... Emits "" when the server keeps
     * it, else the server's description.
     */
    public Observable<String> setMyInfoToServer(String op, String... params) {
        return Observable.fromCallable(() -> {
            Map<String, Object> p = new HashMap<>();
            for (int i = 0; i + 1 < params.length; i += 2) {
                p.put(params[i], params[i + 1]);
            }
            JsonObject r = ConnectionManager.getInstance().request(op, p);
            return code(r) == 0 ? "" : string(r, "description");
        });
    }

    /**
     * The block list. Off the main thread it is fetched from the server first; on the main thread
     * the last fetched one is returned.
     */
    public BlockData getBlockData() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            loadBlockData();
        }
        return blockData;
    }

    private void loadBlockData() {
        try {
            JsonObject r = ConnectionManager.getInstance().request("block_list", new HashMap<>());
            if (code(r) == 0) {
                List<String> users = new ArrayList<>();
                JsonArray list = r.getAsJsonArray("users");
                if (list != null) {
                    for (JsonElement e : list) {
                        users.add(e.getAsString());
                    }
                }
                blockData = new BlockData(r.get("version").getAsLong(), users);
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "block list failed: " + e.getMessage());
        }
    }

    /**
     * Blocking: accepts jid's friend request (presence "subscribed") and adds them to the
     * contacts. Returns the presence sent; throws when it can't be sent.
     */
    public Object sendSubscribeWithResponse(String jid) throws IOException {
        Presence presence = presence(Presence.Type.subscribed, jid);
        ConnectionManager.getInstance().sendStanza(new StanzaRequest(STANZA_PRESENCE, presence));
        addContact(getUserNameByJid(jid));
        return presence;
    }

    /**
     * Blocking: sends a presence of type to jid (subscribe / subscribed add the contact,
     * unsubscribe / unsubscribed remove it); throws when it can't be sent.
     */
    public void sendSubscribe(Presence.Type type, String jid) throws IOException {
        ConnectionManager.getInstance().sendStanza(new StanzaRequest(STANZA_PRESENCE, presence(type, jid)));
        String name = getUserNameByJid(jid);
        if (type == Presence.Type.subscribe || type == Presence.Type.subscribed) {
            addContact(name);
        } else if (type == Presence.Type.unsubscribe || type == Presence.Type.unsubscribed) {
            synchronized (contacts) {
                contacts.remove(name);
            }
        }
    }

    private static Presence presence(Presence.Type type, String jid) {
        Presence presence = new Presence(type);
        if (jid != null) {
            presence.setTo(jid);
        }
        return presence;
    }

    private void addContact(String name) {
        User u;
        synchronized (strangers) {
            u = strangers.remove(name);
        }
        if (u == null) {
            u = fetchUser(name);
        }
        if (u != null) {
            u.setContacFriend(ContactTypes.ADDED_ITEM);
            synchronized (contacts) {
                contacts.put(u.getName(), u);
            }
        }
    }

    /**
     * Blocking: asks the server for the user called name. The users found are remembered for
     * getUserInfoByName; none found gives a null user list. Null when the server is not reached.
     */
    public StrangerQueryResult getAStrangerFromServer(String name) {
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        try {
            JsonObject r = ConnectionManager.getInstance().request("stranger", params);
            Akeychat.StrangersResponse resp = Akeychat.StrangersResponse.newBuilder().setResult(result(r)).build();
            List<User> users = new ArrayList<>();
            JsonArray list = r.getAsJsonArray("users");
            if (list != null) {
                for (JsonElement e : list) {
                    User u = GsonHolder.akGson().fromJson(e, User.class);
                    users.add(u);
                    if (!contactersContainsKey(u.getName())) {
                        synchronized (strangers) {
                            strangers.put(u.getName(), u);
                        }
                    }
                }
            }
            return new StrangerQueryResult(resp, users.isEmpty() ? null : users);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "stranger query failed: " + e.getMessage());
            return null;
        }
    }

    private static User fetchUser(String name) {
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        try {
            JsonObject r = ConnectionManager.getInstance().request("user_info", params);
            return code(r) == 0 ? GsonHolder.akGson().fromJson(r.get("user"), User.class) : null;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "user_info " + name + " failed: " + e.getMessage());
            return null;
        }
    }

    private static int code(JsonObject r) {
        return r.get("returnCode").getAsInt();
    }

    private static String string(JsonObject r, String key) {
        JsonElement e = r.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static Akeychat.AKResult result(JsonObject r) {
        return Akeychat.AKResult.newBuilder().setReturnCode(code(r)).setDescription(string(r, "description")).build();
    }
}

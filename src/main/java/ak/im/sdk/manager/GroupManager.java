/*
 * Keeps the signed-in user's groups in a concurrent map keyed by simple name, the part of a full
 * name before '@'. loadGroups empties the map and refills it from the login reply's array, handing
 * each object to parseGroup. parseGroup reads the optional fields through str, bool and integer,
 * resolves the owner, collects the manager names and then adds the members with a role. Lookups
 * turn a full name into its simple name first, so either form finds the same group.
 * updateGroupInfoToServerWithRx sends group_update and, on success, copies the storage and
 * nickname keys into the local Group through applyValue.
 */
package ak.im.sdk.manager;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.User;
import app.im.utils.Log;
import io.reactivex.Observable;

/**
 * The signed-in user's groups, by simple name. UserManager fills them after login from the login
 * reply's "groups" array (loadGroups).
 */
public class GroupManager {

    private static final String TAG = "GroupManager";

    /** Keys of group_update that change the message storage settings. */
    public static final String KEY_STORAGE_DAY_TYPE = "group_info_storage_day_type";
    public static final String KEY_MESSAGE_STORE_DAY = "group_message_store_day";

    private static final GroupManager INSTANCE = new GroupManager();

    /**
     * Keys are simple names; parseGroup returns null instead of a group with an empty simple name,
     * so every stored key is non-empty.
     */
    private final Map<String, Group> groups = new ConcurrentHashMap<>();

    private GroupManager() {
    }

    public static GroupManager getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces the known groups by the server's list. Each element is a group object: "name" (full
     * name) and/or "simpleName", "nickName", "akeyId", "owner" (user name or user object),
     * "members" (array of user names or objects with "name" and optional "role", or an object
     * name -> role), "managers" (user names), "security", "onlyAudio", "onlyOwnerVoice",
     * "groupMessageStoreDay" and "storageDaySetType" (also accepted under their group_update keys).
     */
    public void loadGroups(JsonArray array) {
        // Clearing first means a null or missing array leaves no groups at all, rather than the
        // ones from a previous login.
        groups.clear();
        if (array == null) {
            return;
        }
        for (JsonElement e : array) {
            if (!e.isJsonObject()) {
                continue;
            }
            Group g = parseGroup(e.getAsJsonObject());
            if (g != null) {
                // A later element with the same simple name replaces the earlier one.
                groups.put(g.getSimpleName(), g);
            }
        }
        Log.i(TAG, "groups loaded: " + groups.keySet());
    }

    private Group parseGroup(JsonObject o) {
        Group g = new Group();
        String name = str(o, "name");
        String simple = str(o, "simpleName");
        if (TextUtils.isEmpty(simple)) {
            simple = getSimpleNameByGroupname(name);
        }
        if (TextUtils.isEmpty(simple)) {
            return null;
        }
        g.setSimpleName(simple);
        // When "name" is missing, the full name falls back to the simple name.
        g.setName(TextUtils.isEmpty(name) ? simple : name);
        g.setNickName(str(o, "nickName"));
        g.setAkeyId(str(o, "akeyId"));
        g.setSecurity(bool(o, "security"));
        g.setOnlyAudio(bool(o, "onlyAudio"));
        g.setOnlyOwnerVoice(bool(o, "onlyOwnerVoice"));
        // The defaults are -1 for the store days and 0 for the storage type. The group_update keys
        // are read only when the primary key is absent, so {"group_message_store_day":7} yields 7.
        g.setGroupMessageStoreDay(integer(o, "groupMessageStoreDay", KEY_MESSAGE_STORE_DAY, -1));
        g.setStorageDaySetType(integer(o, "storageDaySetType", KEY_STORAGE_DAY_TYPE, 0));

        String ownerName = null;
        JsonElement owner = o.get("owner");
        if (owner != null && !owner.isJsonNull()) {
            // A plain owner name is first looked up among UserManager's known users, so the group
            // shares that User object. Otherwise toUser builds a bare User or deserialises an
            // object.
            User known = owner.isJsonPrimitive() ? UserManager.getInstance().getUserInfoByName(owner.getAsString()) : null;
            User u = known != null ? known : toUser(owner);
            if (u != null) {
                g.setmOwner(u);
                // ownerName is used below to give the owner role to a member entry that carries no
                // role of its own.
                ownerName = u.getName();
            }
        }
        // The managers are collected before the members because addMember checks this list to
        // derive roles.
        List<String> managers = new ArrayList<>();
        JsonElement ms = o.get("managers");
        if (ms != null && ms.isJsonArray()) {
            for (JsonElement m : ms.getAsJsonArray()) {
                managers.add(m.getAsString());
            }
        }
        JsonElement members = o.get("members");
        if (members != null && members.isJsonArray()) {
            for (JsonElement m : members.getAsJsonArray()) {
                User u = toUser(m);
                // Only object entries can carry a role; a plain name string leaves the role null,
                // so addMember derives it.
                String role = m.isJsonObject() ? str(m.getAsJsonObject(), "role") : null;
                addMember(g, u, role, ownerName, managers);
            }
        } else if (members != null && members.isJsonObject()) {
            // In the object form, each key is a member name and each value is either a role string
            // or a user object.
            for (Map.Entry<String, JsonElement> m : members.getAsJsonObject().entrySet()) {
                JsonElement v = m.getValue();
                String role = null;
                if (v.isJsonPrimitive()) {
                    role = v.getAsString();
                } else if (v.isJsonObject()) {
                    role = str(v.getAsJsonObject(), "role");
                }
                User u = v.isJsonObject() ? toUser(v) : null;
                // A user object without a name, or a role string, gets a User built from the map
                // key.
                if (u == null || u.getName() == null) {
                    u = new User(m.getKey());
                }
                addMember(g, u, role, ownerName, managers);
            }
        }
        return g;
    }

    private static void addMember(Group g, User u, String role, String ownerName, List<String> managers) {
        // Entries that give no user or no name are dropped without notice.
        if (u == null || u.getName() == null) {
            return;
        }
        // An explicit role wins. Otherwise the order is owner, then manager, then member. With
        // owner "alice", managers ["bob"] and members ["alice","bob","carol"], the roles become
        // owner, manager and member.
        if (role == null) {
            if (u.getName().equals(ownerName)) {
                role = "owner";
            } else if (managers.contains(u.getName())) {
                role = "manager";
            } else {
                role = "member";
            }
        }
        g.addMember(new GroupUser(u, role));
    }

    private static User toUser(JsonElement e) {
        if (e.isJsonPrimitive()) {
            return new User(e.getAsString());
        }
        if (e.isJsonObject()) {
            return json.GsonHolder.akGson().fromJson(e, User.class);
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // An absent key or a JSON null gives null.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // An absent key or a JSON null counts as false.
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static int integer(JsonObject o, String key, String altKey, int def) {
        // has() is true even when the value is JSON null. In that case the alternative key is not
        // consulted and def is returned.
        JsonElement e = o.has(key) ? o.get(key) : o.get(altKey);
        return e == null || e.isJsonNull() ? def : e.getAsInt();
    }

    /**
     * @return the group, or null when unknown (a full name is accepted too)
     */
    public Group getGroupBySimpleName(String simpleName) {
        String key = getSimpleNameByGroupname(simpleName);
        return key == null ? null : groups.get(key);
    }

    /**
     * "team@group.server" -> "team"; a name without '@' is returned as it is.
     */
    public String getSimpleNameByGroupname(String fullName) {
        if (fullName == null) {
            return null;
        }
        int at = fullName.indexOf('@');
        // Only the first '@' counts, so "a@b@c" gives "a".
        return at < 0 ? fullName : fullName.substring(0, at);
    }

    public boolean isMemberInGroupByName(String user, String groupName) {
        Group g = getGroupBySimpleName(groupName);
        if (g == null || user == null) {
            return false;
        }
        // The user's domain is stripped, and the bare name is looked up in the group's member map.
        String name = user.contains("@") ? user.substring(0, user.indexOf('@')) : user;
        return g.getMemberMap().containsKey(name);
    }

    /**
     * Sends group_update with keys[i] = values[i]; on success the values are applied to group
     * and "success" is emitted, otherwise the server's error text. Blocking inside: subscribe on
     * an io scheduler. Errors when the server can't be reached.
     */
    public Observable<String> updateGroupInfoToServerWithRx(Group group, String[] keys, String[] values) {
        return Observable.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>();
            // The group is identified by its simple name, derived from the full name when the
            // simple name is unset.
            params.put("group", group.getSimpleName() != null ? group.getSimpleName() : getSimpleNameByGroupname(group.getName()));
            params.put("keys", Arrays.asList(keys));
            params.put("values", Arrays.asList(values));
            JsonObject reply = ConnectionManager.getInstance().request("group_update", params);
            // On a non-zero returnCode the local group is left untouched and the emitted text is
            // the description, or "" when there is none. Callers tell the two outcomes apart by
            // comparing with "success".
            if (reply.get("returnCode").getAsInt() != 0) {
                JsonElement des = reply.get("description");
                return des == null || des.isJsonNull() ? "" : des.getAsString();
            }
            // Keys and values are paired up to the shorter array; any extra entries are ignored.
            for (int i = 0; i < keys.length && i < values.length; i++) {
                applyValue(group, keys[i], values[i]);
            }
            return "success";
        });
    }

    /**
     * Only the two storage keys and "nickName" are kept locally. A number that fails to parse is
     * logged and leaves the field unchanged.
     */
    private static void applyValue(Group group, String key, String value) {
        try {
            if (KEY_MESSAGE_STORE_DAY.equals(key)) {
                group.setGroupMessageStoreDay(Integer.parseInt(value));
            } else if (KEY_STORAGE_DAY_TYPE.equals(key)) {
                group.setStorageDaySetType(Integer.parseInt(value));
            } else if ("nickName".equals(key)) {
                group.setNickName(value);
            } else {
                Log.w(TAG, "group key not kept locally: " + key);
            }
        } catch (NumberFormatException e) {
            Log.w(TAG, "bad value for " + key + ": " + value);
        }
    }
}

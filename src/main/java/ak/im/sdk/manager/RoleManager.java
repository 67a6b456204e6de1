package ak.im.sdk.manager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ak.im.module.Role;
import app.im.utils.Log;
import json.GsonHolder;

/**
 * The server's user roles, by id. UserManager fills them after login from the login reply's
 * "roles" array (loadRoles).
 */
public class RoleManager {

    private static final RoleManager INSTANCE = new RoleManager();

    private final Map<String, Role> roles = new ConcurrentHashMap<>();

    private RoleManager() {
    }

    public static RoleManager getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces the known roles; each element is a Role object ("id", "name",
     * "allow_close_receipt").
     */
    public void loadRoles(JsonArray array) {
        roles.clear();
        if (array == null) {
            return;
        }
        for (JsonElement e : array) {
            if (!e.isJsonObject()) {
                continue;
            }
            Role role = GsonHolder.akGson().fromJson(e, Role.class);
            if (role.getId() != null) {
                roles.put(role.getId(), role);
            }
        }
        Log.i("RoleManager", "roles loaded: " + roles.keySet());
    }

    /**
     * @return the role, or null when unknown
     */
    public Role getRoleById(String roleId) {
        return roleId == null ? null : roles.get(roleId);
    }
}

/*
 * Keeps the app's settings in the default MMKV store and answers feature questions from the server
 * config saved at sign-in. Some getters read MMKV keys directly. Others parse the stored config
 * JSON on every call, and a missing or unreadable entry falls back to the getter's default.
 * applyLoginReply is the single place that fills the config, the server id, the privacy switches
 * and the security values from a sign-in reply. The three security flags are held in fields:
 * setters change only memory, saveSecurityConfig writes them to MMKV, and loadSecurityConfig reads
 * them back. The OSS host index is in memory only, so each process starts again at the first host.
 */
package ak.im.sdk.manager;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ak.im.module.LastSeenBean;
import ak.im.module.NightLockData;
import ak.im.module.ReadOnlyInfo;
import app.im.utils.AkeyChatUtils;
import app.im.utils.Log;
import callback.ResultCallback;
import device.SecurityKeys;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import json.GsonHolder;

/**
 * The app's settings, kept in MMKV: the server addresses, the account, the server's config sent
 * at sign-in, the privacy values and the security config.
 */
public class AppConfigManager {

    private static final String TAG = "AppConfigManager";
    public static final String DEFAULT_SERVER_BASE_URL = "http://localhost:18080";

    private static final String KEY_SERVER_BASE_URL = "server_base_url";
    private static final String KEY_OSS_BASE_URL = "oss_base_url";
    private static final String KEY_OSS_BACKUP_HOSTS = "oss_backup_hosts";
    private static final String KEY_SERVER_CONFIG = "server_config";
    private static final String KEY_SERVER = "server";
    private static final String KEY_SEARCH_ASIM_ID = "search_asim_id";
    private static final String KEY_SEARCH_PHONE = "search_phone";
    private static final String KEY_LAST_SEEN = "last_seen";
    private static final String KEY_LOCK_MODE = "lock_mode";
    private static final String KEY_PWD_VALID_DATE = "pwd_save_valid_date";
    private static final String KEY_CHOOSE_LAN = "choose_lan";
    private static final String KEY_THEME_MODE = "app_theme_mode";
    private static final String KEY_OFF_SERVER = "off_server_model";

    /** Security config keys, as uploaded and as kept in MMKV. */
    private static final String SEC_AUTO_CLOSE = "securityModeAutoClose";
    private static final String SEC_SWITCH_HIDDEN = "secModeSwitchHidden";
    private static final String SEC_SCAN_ABKEY = "autoScanABKey";

    /** Privacy keys PrivacyManagers stores its switches under (MMKV booleans). */
    public static final String PRIVACY_RECV_AND_READ = "sendRecvReadReceipts";
    public static final String PRIVACY_DESTROY = "sendDestroyReceipts";
    public static final String PRIVACY_SHOW = "showReceiptsLabel";

    /** SystemSettingActivity's theme-change flag. */
    public boolean restartAfterThemeChange;

    private boolean securityAutoClose;
    private boolean secModeSwitchHide;
    private boolean scanABKey;
    /**
     * Position in the list built by ossHosts; it starts at 0 and is moved only by
     * changeNewOssCenterHost and saveNewOssCenterHost.
     */
    private int ossHostIndex;

    /**
     * Holder idiom: the JVM builds INSTANCE once, on the first getInstance call, under
     * class-initialisation locking.
     */
    private static final class Holder {
        static final AppConfigManager INSTANCE = new AppConfigManager();
    }

    private AppConfigManager() {
        // MMKV access can throw here if the store is not ready when the singleton is first
        // touched; the three security flags then stay false until loadSecurityConfig runs again,
        // for example at the end of applyLoginReply.
        try {
            loadSecurityConfig();
        } catch (RuntimeException e) {
            Log.w(TAG, "no settings store yet: " + e.getMessage());
        }
    }

    public static AppConfigManager getInstance() {
        return Holder.INSTANCE;
    }

    public static boolean isAsim() {
        return true;
    }

    public static boolean isSupportSmsService() {
        return getInstance().configBoolean("supportSmsService", true);
    }

    public MMKV getMMKV() {
        return MMKV.defaultMMKV();
    }

    // ---- server -------------------------------------------------------------------------------

    public String getServerBaseUrl() {
        return getMMKV().getString(KEY_SERVER_BASE_URL, DEFAULT_SERVER_BASE_URL);
    }

    public void setServerBaseUrl(String url) {
        getMMKV().putString(KEY_SERVER_BASE_URL, url);
    }

    /** The OSS/update centre; the server base URL unless set. */
    public String getOssBaseURL() {
        List<String> hosts = ossHosts();
        return hosts.get(Math.min(ossHostIndex, hosts.size() - 1));
    }

    /** Keeps the host that just answered as the first one to ask. */
    public void saveNewOssCenterHost() {
        String host = getOssBaseURL();
        // At index 0 the current host is already first, so nothing is written. Otherwise it
        // becomes the stored first host, and the previous first host stays in the list only if it
        // is also among the backups.
        if (ossHostIndex > 0) {
            getMMKV().putString(KEY_OSS_BASE_URL, host);
            ossHostIndex = 0;
        }
    }

    /** Moves to the next OSS host; false when none is left. */
    public boolean changeNewOssCenterHost() {
        // No wrap-around: once the last host is reached, callers get false until
        // saveNewOssCenterHost resets the index.
        if (ossHostIndex + 1 >= ossHosts().size()) {
            return false;
        }
        ossHostIndex++;
        Log.i(TAG, "oss host now " + getOssBaseURL());
        return true;
    }

    private List<String> ossHosts() {
        List<String> hosts = new ArrayList<>();
        // The first entry is always present, defaulting to the server base URL, so the list is
        // never empty and index 0 is always valid.
        hosts.add(getMMKV().getString(KEY_OSS_BASE_URL, getServerBaseUrl()));
        String backups = getMMKV().getString(KEY_OSS_BACKUP_HOSTS, "");
        for (String h : backups.split(",")) {
            if (!h.trim().isEmpty() && !hosts.contains(h.trim())) {
                hosts.add(h.trim());
            }
        }
        return hosts;
    }

    public boolean isOffServerModel() {
        return getMMKV().getBoolean(KEY_OFF_SERVER, false);
    }

    public void setOffServerModel(boolean off) {
        getMMKV().putBoolean(KEY_OFF_SERVER, off);
    }

    /** The server id (domain of the signed-in user's JID). */
    public String getServer() {
        return getMMKV().getString(KEY_SERVER, "");
    }

    /** The domain part of a JID, or null when it has none. */
    public String getServerIdByJid(String jid) {
        if (jid == null || !jid.contains("@")) {
            return null;
        }
        String domain = jid.substring(jid.indexOf('@') + 1);
        int slash = domain.indexOf('/');
        return slash >= 0 ? domain.substring(0, slash) : domain;
    }

    /** Servers this one is connected with, own server included (id to name). */
    public Map<String, String> getFriendServers() {
        // LinkedHashMap keeps the user's own server first; a config entry with the same key
        // replaces its name but keeps its position.
        Map<String, String> servers = new LinkedHashMap<>();
        if (!TextUtils.isEmpty(getServer())) {
            servers.put(getServer(), getServer());
        }
        JsonElement e = config().get("friendServers");
        if (e != null && e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> s : e.getAsJsonObject().entrySet()) {
                servers.put(s.getKey(), s.getValue().getAsString());
            }
        }
        return servers;
    }

    public boolean isOnlineBoxByJid(String jid) {
        String serverId = getServerIdByJid(jid);
        // A JID without a domain, or with an empty one, counts as on this box.
        return TextUtils.isEmpty(serverId) || getFriendServers().containsKey(serverId);
    }

    /** Old when the server's generation (config "serverGeneration", default 2) is at most type. */
    public boolean isOldServer(int type) {
        // With the default generation 2, isOldServer(1) is false and isOldServer(2) is true.
        return configInt("serverGeneration", 2) <= type;
    }

    /** Old when the server's version (config "serverVersion") is below major.minor.patch. */
    public boolean isOldServer(int major, int minor, int patch) {
        String[] v = configString("serverVersion", "0.0.0").split("\\.");
        int[] have = new int[3];
        // Missing parts stay 0 and non-numeric parts become 0, so "6.3" reads as 6.3.0 and "6.x.1"
        // as 6.0.1.
        for (int i = 0; i < 3 && i < v.length; i++) {
            try {
                have[i] = Integer.parseInt(v[i].trim());
            } catch (NumberFormatException e) {
                have[i] = 0;
            }
        }
        int[] want = {major, minor, patch};
        // The first differing part decides. Example: version "6.3" against (6, 3, 1) compares 0
        // with 1 and returns true. An equal version returns false, and the default "0.0.0" is old
        // against any positive wanted version.
        for (int i = 0; i < 3; i++) {
            if (have[i] != want[i]) {
                return have[i] < want[i];
            }
        }
        return false;
    }

    // ---- account ------------------------------------------------------------------------------

    public String getUsername() {
        return getMMKV().getString("username", "");
    }

    public void setUsername(String username) {
        getMMKV().putString("username", username == null ? "" : username);
    }

    public String getPassword() {
        return getMMKV().getString("password", "");
    }

    public void setPassword(String password) {
        getMMKV().putString("password", password == null ? "" : password);
    }

    public String getBoxMasterName() {
        return configString("boxMaster", "");
    }

    public boolean isFeedBackMaster() {
        return configBoolean("feedBackMaster", false);
    }

    public boolean isForbiddenModifyBasicInfo() {
        return configBoolean("forbiddenModifyBasicInfo", false);
    }

    private static final String[][] COUNTRIES = {
            {"+852", "Hong Kong"}, {"+853", "Macau"}, {"+886", "Taiwan"}, {"+86", "China"},
            {"+84", "Vietnam"}, {"+44", "United Kingdom"}, {"+1", "United States"}
    };

    /** [dial code, country name] of the phone's country, or an empty list when unknown. */
    public List<String> getCountryBeanByPhone(String phone) {
        if (phone != null) {
            for (String[] c : COUNTRIES) {
                // Prefix match in table order. Example: "+85291234567" matches "+852" and gives
                // ["+852", "Hong Kong"]. A fresh mutable list is returned each time, so callers
                // may change it.
                if (phone.startsWith(c[0])) {
                    return new ArrayList<>(Arrays.asList(c));
                }
            }
        }
        return new ArrayList<>();
    }

    /** Days the password is kept: 7, 30, -1 forever, 0 never. */
    public int getPwdSaveValidDate() {
        return getMMKV().getInt(KEY_PWD_VALID_DATE, 7);
    }

    public void setPwdSaveValidDate(int days) {
        getMMKV().putInt(KEY_PWD_VALID_DATE, days);
    }

    // ---- security -----------------------------------------------------------------------------

    public void saveSecurityConfig() {
        // Persists the in-memory flags as they stand, including any setter changes not yet
        // uploaded.
        getMMKV().putBoolean(SEC_AUTO_CLOSE, securityAutoClose);
        getMMKV().putBoolean(SEC_SWITCH_HIDDEN, secModeSwitchHide);
        getMMKV().putBoolean(SEC_SCAN_ABKEY, scanABKey);
    }

    public void loadSecurityConfig() {
        // Overwrites any unsaved setter changes with the stored values; each flag defaults to
        // false.
        securityAutoClose = getMMKV().getBoolean(SEC_AUTO_CLOSE, false);
        secModeSwitchHide = getMMKV().getBoolean(SEC_SWITCH_HIDDEN, false);
        scanABKey = getMMKV().getBoolean(SEC_SCAN_ABKEY, false);
    }

    public boolean isSecurityAutoClose() {
        return securityAutoClose;
    }

    public void setSecurityAutoClose(boolean autoClose) {
        securityAutoClose = autoClose;
    }

    public boolean isSecModeSwitchHide() {
        return secModeSwitchHide;
    }

    public void setSecModeSwitchHide(boolean hide) {
        secModeSwitchHide = hide;
    }

    public void setScanABKey(boolean scan) {
        scanABKey = scan;
    }

    /** An ABKey scan runs now, with the scan switch on. */
    public boolean isScanning() {
        return scanABKey && SecurityKeys.isScanning();
    }

    /**
     * Sends the current (unsaved) value of key to the server on a background thread; cb hears
     * true on success, on the main thread.
     */
    public void uploadSecurityConfig(ResultCallback<Boolean> cb, String key) {
        // The value is read on the calling thread before the background work starts, so later
        // setter calls do not change what is sent.
        final boolean value;
        if (SEC_AUTO_CLOSE.equals(key)) {
            value = securityAutoClose;
        } else if (SEC_SWITCH_HIDDEN.equals(key)) {
            value = secModeSwitchHide;
        } else if (SEC_SCAN_ABKEY.equals(key)) {
            value = scanABKey;
        } else {
            // An unknown key never reaches the server: cb hears false at once, on the caller's
            // thread rather than the main thread.
            Log.w(TAG, "unknown security config key " + key);
            if (cb != null) {
                cb.onResult(false);
            }
            return;
        }
        Observable.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>();
            params.put("key", key);
            params.put("value", String.valueOf(value));
            JsonObject r = ConnectionManager.getInstance().request("security_config", params);
            // A non-zero returnCode gives false. A failed request, a missing returnCode or any
            // other exception is turned into false by onErrorReturn, so cb always hears a Boolean.
            return r.get("returnCode").getAsInt() == 0;
        }).onErrorReturn(e -> {
            Log.w(TAG, "upload " + key + " failed: " + e.getMessage());
            return false;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(ok -> {
            if (cb != null) {
                cb.onResult(ok);
            }
        });
    }

    public void openABKeyLockSwitch() {
        setLockMode(0);
    }

    /** 0 ABKey, 1 pattern, anything else closed. */
    public int getLockMode() {
        // The default 3 falls under "closed", so a fresh install has no lock until a mode is set.
        return getMMKV().getInt(KEY_LOCK_MODE, 3);
    }

    public void setLockMode(int mode) {
        getMMKV().putInt(KEY_LOCK_MODE, mode);
    }

    public boolean isSupportPlainMode() {
        return configBoolean("supportPlainMode", true);
    }

    public boolean supportSecurityCode() {
        return configBoolean("supportSecurityCode", false);
    }

    /** The server-wide night lock; type 0 lets each user set their own. */
    public NightLockData getGlobalNightLockData() {
        JsonElement e = config().get("globalNightLock");
        if (e == null || !e.isJsonObject()) {
            // Without a server-wide entry, type 0 is returned, leaving the night lock to each
            // user.
            return new NightLockData(0, "", "");
        }
        return GsonHolder.akGson().fromJson(e, NightLockData.class);
    }

    // ---- privacy ------------------------------------------------------------------------------

    public boolean getPrivacyRecvAndReadSwitch() {
        return getMMKV().getBoolean(PRIVACY_RECV_AND_READ, true);
    }

    public boolean getPrivacyDestroySwitch() {
        return getMMKV().getBoolean(PRIVACY_DESTROY, true);
    }

    public boolean getPrivacyShowSwitch() {
        return getMMKV().getBoolean(PRIVACY_SHOW, true);
    }

    public boolean getSearchAsimId() {
        return getMMKV().getBoolean(KEY_SEARCH_ASIM_ID, true);
    }

    public void setSearchAsimId(boolean on) {
        getMMKV().putBoolean(KEY_SEARCH_ASIM_ID, on);
    }

    /** "true"/"false" when the server fixes the ID search switch, else null. */
    public String isAkeyIdSwitch() {
        JsonElement e = config().get("akeyIdSwitch");
        // Gson's getAsString turns a JSON boolean into "true" or "false"; both an absent key and
        // JSON null give null.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    public boolean getSearchPhoneNum() {
        return getMMKV().getBoolean(KEY_SEARCH_PHONE, true);
    }

    public void setSearchPhoneNum(boolean on) {
        getMMKV().putBoolean(KEY_SEARCH_PHONE, on);
    }

    public boolean isAllowShowNumberToFriendByUser() {
        return configBoolean("allowShowNumberToFriendByUser", true);
    }

    public boolean isShowNumberToFriendBySystem() {
        return configBoolean("showNumberToFriendBySystem", true);
    }

    public boolean isSearchUserByPhoneSystem() {
        return configBoolean("searchUserByPhoneSystem", true);
    }

    public boolean isAllowSearchUserByPhoneDefined() {
        return configBoolean("allowSearchUserByPhoneDefined", true);
    }

    public LastSeenBean getLastSeenBean() {
        // The feature flag comes from the server config and the chosen option from MMKV, so the
        // option is kept even while the feature is off.
        return new LastSeenBean(configBoolean("lastSeenFeature", false), valueForLastSeen());
    }

    /** 0, 1 or 2, numbered like Akeychat.UserLastSeenOption. */
    public int valueForLastSeen() {
        return getMMKV().getInt(KEY_LAST_SEEN, 0);
    }

    public void setValueForLastSeen(int value) {
        getMMKV().putInt(KEY_LAST_SEEN, value);
    }

    // ---- app ----------------------------------------------------------------------------------

    /** 0 system, 1 zh-CN, 2 zh-HK, 3 en, 4 vi. */
    public int getChooseLan() {
        return getMMKV().getInt(KEY_CHOOSE_LAN, 0);
    }

    public void setChooseLan(int lan) {
        getMMKV().putInt(KEY_CHOOSE_LAN, lan);
    }

    /** 0 follow system, 1 day, 2 night. */
    public int getAppThemeMode() {
        return getMMKV().getInt(KEY_THEME_MODE, 0);
    }

    public void setAppThemeMode(int mode) {
        getMMKV().putInt(KEY_THEME_MODE, mode);
    }

    public boolean isSupportAccountSelfDestruction() {
        return configBoolean("supportAccountSelfDestruction", true);
    }

    public boolean isSupportRedPacket() {
        return configBoolean("supportRedPacket", false);
    }

    public boolean isPublicDisplayMucroomCount() {
        return configBoolean("publicDisplayMucroomCount", true);
    }

    public ReadOnlyInfo getReadOnlyInfo() {
        JsonElement e = config().get("readOnly");
        // Null, not an empty object, when the server sends no readOnly object; callers must check
        // for it.
        return e == null || !e.isJsonObject() ? null : GsonHolder.akGson().fromJson(e, ReadOnlyInfo.class);
    }

    // ---- sign-in ------------------------------------------------------------------------------

    /**
     * Stores what the sign-in reply carries: the server's config, the privacy values, the
     * last-seen option and the security config.
     */
    void applyLoginReply(JsonObject reply, String jid) {
        MMKV mmkv = getMMKV();
        JsonElement config = reply.get("config");
        // Must come first: configBoolean below and every config getter read the JSON stored here.
        // A missing or non-object config is stored as "{}", so all config getters fall back to
        // their defaults.
        mmkv.putString(KEY_SERVER_CONFIG, config != null && config.isJsonObject() ? config.toString() : "{}");
        mmkv.putBoolean(AkeyChatUtils.KEY_CHECK_CHAT_IMAGE, configBoolean("checkChatImage", false));
        String server = getServerIdByJid(jid);
        mmkv.putString(KEY_SERVER, server == null ? "" : server);
        JsonObject props = object(reply, "properties");
        // Only keys present in the reply are written; absent switches keep their previous values.
        for (String key : new String[]{PRIVACY_RECV_AND_READ, PRIVACY_DESTROY, PRIVACY_SHOW}) {
            if (props.has(key)) {
                mmkv.putBoolean(key, props.get(key).getAsBoolean());
            }
        }
        JsonObject privacy = object(reply, "privacy");
        if (privacy.has("id")) {
            // Only the exact string "on" turns a switch on; any other string turns it off.
            setSearchAsimId("on".equals(privacy.get("id").getAsString()));
        }
        if (privacy.has("phone")) {
            setSearchPhoneNum("on".equals(privacy.get("phone").getAsString()));
        }
        if (reply.has("lastSeen")) {
            setValueForLastSeen(reply.get("lastSeen").getAsInt());
        }
        if (reply.has("lockMode")) {
            setLockMode(reply.get("lockMode").getAsInt());
        }
        if (reply.has("youthMode")) {
            YouthModeManager.apply(reply.get("youthMode").getAsBoolean());
        }
        JsonObject security = object(reply, "security");
        for (String key : new String[]{SEC_AUTO_CLOSE, SEC_SWITCH_HIDDEN, SEC_SCAN_ABKEY}) {
            if (security.has(key)) {
                mmkv.putBoolean(key, security.get(key).getAsBoolean());
            }
        }
        // Reloads the three fields from what was just written, which also drops any unsaved
        // in-memory changes.
        loadSecurityConfig();
    }

    private static JsonObject object(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Never returns null, so callers can use has and get without null checks.
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private JsonObject config() {
        try {
            // Parsed afresh on every call with no caching; a getter such as getFriendServers
            // therefore reads MMKV and parses once per config() call.
            JsonElement e = JsonParser.parseString(getMMKV().getString(KEY_SERVER_CONFIG, "{}"));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private boolean configBoolean(String key, boolean def) {
        JsonElement e = config().get(key);
        // Both an absent key and JSON null give def.
        return e == null || e.isJsonNull() ? def : e.getAsBoolean();
    }

    private int configInt(String key, int def) {
        JsonElement e = config().get(key);
        return e == null || e.isJsonNull() ? def : e.getAsInt();
    }

    private String configString(String key, String def) {
        JsonElement e = config().get(key);
        return e == null || e.isJsonNull() ? def : e.getAsString();
    }
}

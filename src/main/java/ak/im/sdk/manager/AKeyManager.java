package ak.im.sdk.manager;

import ak.application.AKApplication;
import ak.im.IMConstants;
import ak.im.R;
import ak.im.module.ABKey;
import ak.im.module.AKey;
import ak.im.module.User;
import ak.im.ui.activity.BaseActivity;
import ak.view.AKeyDialog;
import akey.ASCKeyStatusEvent;
import app.im.utils.Log;
import app.im.utils.StringUtils;
import callback.ResultCallback;
import events.ABKeyScanEvent;
import events.LockModeUploadFailedEvent;
import events.ToastEvents;
import events.UserInfoChangedEvent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.asim.protobuf.Akeychat;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import device.SafetyCardReader;
import device.SecurityKeys;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Security keys (from the device stand-in), the user's key binding, the security mode and the app
 * lock. Key changes are broadcast as IMConstants.ACTION_AKEY_*.
 */
public class AKeyManager {
    private static final String TAG = "AKeyManager";
    private static AKeyManager instance;

    /** Every key seen, by name; the same object stays for a key so callers may compare by reference. */
    private final Map<String, AKey> keys = new LinkedHashMap<>();
    private final List<AKey> foundABKeys = new ArrayList<>();
    private String secMode = "stop";

    private AKeyManager() {
        SafetyCardReader.setListener(serial -> EventBus.getDefault().post(new ASCKeyStatusEvent()));
        reloadDevices();
    }

    public static synchronized AKeyManager getInstance() {
        if (instance == null) instance = new AKeyManager();
        return instance;
    }

    public static boolean isSecurity() {
        return "running_switch_on".equals(getInstance().getSecMode());
    }

    /**
     * There is no pattern-drawing screen in this app: choosing the pattern lock records it at once.
     */
    public static void startSetPatternActivity(Activity activity) {
        Log.i(TAG, "set pattern lock from " + activity.getClass().getSimpleName());
        AppConfigManager.getInstance().setLockMode(1);
    }

    /**
     * Mode 0 ABKey, 1 pattern, 3 close. Returns true when the change was made here; false leaves it
     * to the caller (ABKey lock switched on locally, pattern lock set up first). The mode is
     * uploaded; when that fails the mode before is put back and LockModeUploadFailedEvent posted.
     */
    public boolean startModifiedLock(int mode, Activity activity) {
        Log.i(TAG, "modify lock to " + mode + ", now " + AppConfigManager.getInstance().getLockMode());
        uploadLockMode(mode, AppConfigManager.getInstance().getLockMode());
        if (mode == 3) {
            AppConfigManager.getInstance().setLockMode(3);
            return true;
        }
        return false;
    }

    private void uploadLockMode(int mode, int before) {
        Observable.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>();
            params.put("mode", mode);
            return ConnectionManager.getInstance().request("lock_mode", params).get("returnCode").getAsInt() == 0;
        }).onErrorReturn(e -> {
            Log.w(TAG, "upload lock mode failed: " + e.getMessage());
            return false;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(ok -> {
            if (ok) return;
            AppConfigManager.getInstance().setLockMode(before);
            EventBus.getDefault().post(new LockModeUploadFailedEvent());
        });
    }

    private synchronized void reloadDevices() {
        List<String> attached = new ArrayList<>();
        for (SecurityKeys.Key k : SecurityKeys.attachedKeys()) {
            String name = k.type + "_" + k.serial;
            attached.add(name);
            AKey key = keys.get(name);
            if (key == null) keys.put(name, new AKey(k.type, k.serial, true));
            else key.setWorking(true);
        }
        for (SecurityKeys.Key k : SecurityKeys.bluetoothKeys()) {
            String name = k.type + "_" + k.serial;
            if (!keys.containsKey(name)) keys.put(name, new ABKey(k.serial, false));
        }
        for (AKey key : keys.values()) {
            if (!"akey.bt".equals(key.getType()) && !attached.contains(key.getName())) key.setWorking(false);
        }
    }

    private String bindingID() {
        User me = UserManager.getInstance().getUserMe();
        return me == null ? null : me.getBindingID();
    }

    /** 0 no key, 3 bindable (nothing bound), 2 unbindable (this key is bound), 1 another key is bound. */
    public int judgeAKeyBinding(AKey key) {
        if (key == null) return 0;
        if (!isBindAKey()) return 3;
        return key.getName().equals(bindingID()) ? 2 : 1;
    }

    public void showBindingAlertDialog(Context context, AKey key, ResultCallback<Boolean> cb) {
        final AKeyDialog dialog = new AKeyDialog(context);
        dialog.setTip(StringUtils.getString(context, R.string.security_akey_bind_confirm, key.getSerialNumber()))
                .setPositiveButton(StringUtils.getString(context, R.string.confirm), v -> {
                    dialog.dismiss();
                    bindKey(key, cb);
                });
        dialog.show();
    }

    private void bindKey(AKey key, ResultCallback<Boolean> cb) {
        Observable.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>();
            params.put("key", "bindingID");
            params.put("value", key.getName());
            return ConnectionManager.getInstance().request("security_config", params);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(r -> {
            boolean ok = r.get("returnCode").getAsInt() == 0;
            if (ok) {
                User me = UserManager.getInstance().getUserMe();
                me.setBindingID(key.getName());
                EventBus.getDefault().post(new UserInfoChangedEvent(me, 6));
                broadcast(IMConstants.ACTION_AKEY_CHANGED);
            } else {
                EventBus.getDefault().post(ToastEvents.newToastEvent(r.get("description").getAsString()));
            }
            if (cb != null) cb.onResult(ok);
        }, e -> {
            Log.e(TAG, "bind key failed", e);
            EventBus.getDefault().post(ToastEvents.newToastEvent(R.string.net_err_op_failed));
            if (cb != null) cb.onResult(false);
        });
    }

    /**
     * Asks, then unbinds the bound key on the server. verifyType 1: the default passcode (none
     * set); 256: a passcode the user has just verified.
     */
    public void showUnbindingAlertDialog(Context context, String passcode, ResultCallback<Boolean> cb, int verifyType) {
        Log.i(TAG, "unbind dialog, verify type " + verifyType);
        final AKeyDialog dialog = new AKeyDialog(context);
        dialog.setTip(StringUtils.getString(context, R.string.security_akey_unbind_confirm))
                .setPositiveButton(StringUtils.getString(context, R.string.confirm), v -> {
                    dialog.dismiss();
                    Observable.fromCallable(() -> {
                        String err = unbindAKeyOnServer(passcode);
                        return err == null ? "" : err;
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(err -> {
                        if (!err.isEmpty()) EventBus.getDefault().post(ToastEvents.newToastEvent(err));
                        if (cb != null) cb.onResult(err.isEmpty());
                    }, e -> {
                        Log.e(TAG, "unbind failed", e);
                        EventBus.getDefault().post(ToastEvents.newToastEvent(R.string.net_err_op_failed));
                        if (cb != null) cb.onResult(false);
                    });
                });
        dialog.show();
    }

    /**
     * Blocking: closes the passcode (when on) and unbinds the key on the server, then clears the
     * local binding, passcode switch and security mode. Returns null on success, else the server's
     * description.
     */
    public String unbindAKeyOnServer(String passcode) throws IOException {
        ConnectionManager cm = ConnectionManager.getInstance();
        User me = UserManager.getInstance().getUserMe();
        if (me.getPasscodeSwitch() && passcode != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("open", false);
            params.put("passcode", passcode);
            JsonObject r = cm.request("passcode_set", params);
            if (r.get("returnCode").getAsInt() != 0) return r.get("description").getAsString();
        }
        JsonObject r = cm.request("akey_unbind", new HashMap<>());
        if (r.get("returnCode").getAsInt() != 0) return r.get("description").getAsString();
        me.setBindingID("");
        me.setPasscodeSwitch(false);
        setSecMode("stop");
        EventBus.getDefault().post(new UserInfoChangedEvent(me, 6));
        broadcast(IMConstants.ACTION_AKEY_CHANGED);
        return null;
    }

    /** Calls back 1 wrong passcode, 2 no connection, 3 verified. */
    public void verifySecurityCode(BaseActivity base, String type, String passcode, Akeychat.SecurityOperate op, ResultCallback<Integer> cb) {
        Log.i(TAG, "verify passcode for " + type + ", " + op);
        base.showPGDialog(StringUtils.getString(base, R.string.please_wait));
        Observable.fromCallable(() -> {
            Map<String, Object> params = new HashMap<>();
            params.put("passcode", passcode);
            try {
                JsonObject r = ConnectionManager.getInstance().request("passcode_verify", params);
                return r.get("returnCode").getAsInt() == 0 ? 3 : 1;
            } catch (IOException e) {
                return 2;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(i -> {
            base.dismissPGDialog();
            cb.onResult(i);
        }, e -> {
            base.dismissPGDialog();
            cb.onResult(2);
        });
    }

    /** The bound key when it is working, else the first working key, else null. */
    public synchronized AKey getWorkingAKey() {
        reloadDevices();
        AKey bound = keys.get(bindingID() == null ? "" : bindingID());
        if (bound != null && bound.isWorking()) return bound;
        for (AKey key : keys.values()) {
            if (key.isWorking()) return key;
        }
        return null;
    }

    public boolean isBindABKey() {
        return "akey.bt".equals(getBindedAkeyType());
    }

    public boolean isBindAKey() {
        String id = bindingID();
        return !TextUtils.isEmpty(id) && !id.contains("@");
    }

    public boolean isBindAKeyAndSecurityPhone() {
        User me = UserManager.getInstance().getUserMe();
        return isBindAKey() && me != null && !TextUtils.isEmpty(me.getSecurityPhone());
    }

    public boolean isPasscodeSwitchOn() {
        User me = UserManager.getInstance().getUserMe();
        return me != null && me.getPasscodeSwitch();
    }

    /**
     * "unbound", "attached" (the bound card is present, or a key is there to work with: whether it
     * is the bound one is the caller's check) or "detached".
     */
    public synchronized String getAKeyStatus() {
        if (!isBindAKey()) return "unbound";
        String id = bindingID();
        if (id.startsWith("akey.sc_")) {
            String serial = SafetyCardReader.readSerial();
            return serial != null && id.equals("akey.sc_" + serial) ? "attached" : "detached";
        }
        return getWorkingAKey() != null ? "attached" : "detached";
    }

    public String getSecMode() {
        return secMode;
    }

    public void setSecMode(String mode) {
        if (mode == null || mode.equals(secMode)) return;
        secMode = mode;
        broadcast(IMConstants.ACTION_SECURITY_STATE_CHANGED);
    }

    /** Type of the bound key ("akey.sw", "akey.bt", ..., "akey.sc" for a safety card), or null. */
    public String getBindedAkeyType() {
        if (!isBindAKey()) return null;
        String id = bindingID();
        int i = id.lastIndexOf('_');
        return i > 0 ? id.substring(0, i) : id;
    }

    public synchronized List<AKey> getAllAKeyDevices() {
        reloadDevices();
        return new ArrayList<>(keys.values());
    }

    public synchronized List<AKey> getAllABKey() {
        return new ArrayList<>(foundABKeys);
    }

    /** Working keys plus the Bluetooth keys, which a scan can reach. */
    public synchronized List<AKey> getAllAvailableAKeyDevices() {
        reloadDevices();
        List<AKey> list = new ArrayList<>();
        for (AKey key : keys.values()) {
            if (key.isWorking() || "akey.bt".equals(key.getType())) list.add(key);
        }
        return list;
    }

    /** Re-reads the attached keys (the software key among them); notify broadcasts the list. */
    public void checkDefaultASKey(boolean notify) {
        reloadDevices();
        if (notify) broadcast(IMConstants.ACTION_AKEY_LIST_CHANGED);
    }

    /**
     * Starts a Bluetooth scan for ABKeys; false when Bluetooth is off. Posts ABKeyScanEvent start
     * now and stop when the scan ends, then broadcasts the new list.
     */
    public boolean startABKeyScan() {
        boolean started = SecurityKeys.startScan(found -> {
            synchronized (AKeyManager.this) {
                foundABKeys.clear();
                for (SecurityKeys.Key k : found) {
                    AKey key = keys.get(k.type + "_" + k.serial);
                    if (key == null) {
                        key = new ABKey(k.serial, true);
                        keys.put(key.getName(), key);
                    }
                    key.setWorking(true);
                    foundABKeys.add(key);
                }
            }
            postScanEvent("type_abkey_scan_stop");
            broadcast(IMConstants.ACTION_AKEY_LIST_CHANGED);
        });
        if (started) postScanEvent("type_abkey_scan_start");
        else postScanEvent("type_abkey_bluetooth_close");
        return started;
    }

    public void destroyABKeyThreadAndHandler() {
        SecurityKeys.stopScan();
    }

    /** Disconnects the ABKeys: they stop working until the next scan. */
    public void closeABKey() {
        synchronized (this) {
            for (AKey key : keys.values()) {
                if ("akey.bt".equals(key.getType())) key.setWorking(false);
            }
            foundABKeys.clear();
        }
        broadcast(IMConstants.ACTION_AKEY_LIST_CHANGED);
    }

    private void postScanEvent(String type) {
        EventBus.getDefault().post(new ABKeyScanEvent(type));
    }

    private void broadcast(String action) {
        Context context = AKApplication.appContext;
        if (context == null) return;
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}

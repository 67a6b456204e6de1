// Stands in for Tencent's MMKV key-value store (com.tencent:mmkv), whose native library only runs on
// Android devices. Same calls, kept in the SharedPreferences of AKApplication.appContext.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import ak.application.AKApplication;

public class MMKV {

    private static final MMKV DEFAULT = new MMKV("mmkv.default");

    private final String id;

    private MMKV(String id) {
        this.id = id;
    }

    public static MMKV defaultMMKV() {
        return DEFAULT;
    }

    /**
     * Looked up on each call, so a new application object (each Robolectric test has one) gets
     * its own store.
     */
    private SharedPreferences prefs() {
        Context context = AKApplication.appContext;
        if (context == null) {
            context = currentApplication();
        }
        return context.getSharedPreferences(id, Context.MODE_PRIVATE);
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no application context for MMKV", e);
        }
    }

    public String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public boolean putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
        return true;
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public boolean putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
        return true;
    }

    public int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public boolean putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
        return true;
    }

    public long getLong(String key, long def) {
        return prefs().getLong(key, def);
    }

    public boolean putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
        return true;
    }

    public boolean containsKey(String key) {
        return prefs().contains(key);
    }

    public void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    public void clearAll() {
        prefs().edit().clear().apply();
    }
}

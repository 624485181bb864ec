/*
 * Wraps one SharedPreferences so callers read with an explicit default and write one key per call.
 */
package com.gn.codebase.settings;

import android.content.SharedPreferences;

/**
 * Typed get/put over one SharedPreferences file.
 */
public class Preferences {

    private final SharedPreferences prefs;

    /**
     * Package-private, so instances come from this package, as AppSettings makes them.
     */
    Preferences(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public String getString(String key) {
        // Returns null when the key is absent.
        return prefs.getString(key, null);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the new value. Each put is its own commit.
        prefs.edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}

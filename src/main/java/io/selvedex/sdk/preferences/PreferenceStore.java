/*
 * Keeps the SDK's settings in a concurrent in-memory map that is filled from SharedPreferences
 * once, at construction, and that every save then updates along with disk. save changes the cache
 * first and then writes the same value through an editor, choosing the editor call by the value's
 * runtime type. The getters read only the cache, never disk, and fall back to the caller's default
 * when the value is missing or of the wrong kind. The get overloads are chosen by the static type
 * of the default and forward to the typed getters.
 */
package io.selvedex.sdk.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import io.selvedex.sdk.settings.SettingKey;
import io.selvedex.sdk.settings.SettingUpdate;
import io.selvedex.sdk.storage.SharedPreferencesStore;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's settings: values are kept in memory and in SharedPreferences under the key's name. An
 * update with the flush flag is written to disk at once, the others in the background.
 */
public class PreferenceStore {
    public Map<String, Object> cache = new ConcurrentHashMap<>();
    public Map<String, Object> transientValues = new HashMap<>();
    public SharedPreferencesStore dataStore;

    public PreferenceStore(Context context) {
        dataStore = new SharedPreferencesStore(context);
        // getAll loads every stored entry once, as SharedPreferences typed it, so a value put on
        // disk as a long comes back as a Long, which getInt still reads because it accepts any
        // Number.
        cache.putAll(dataStore.sharedPreferences.getAll());
    }

    /**
     * Synchronized so the cache change and the disk write of one save are not interleaved with
     * another save; a null value removes the key from both.
     */
    public synchronized void save(SettingUpdate update) {
        String name = update.key.name();
        Object value = update.value;
        if (value == null) {
            cache.remove(name);
        } else {
            cache.put(name, value);
        }
        SharedPreferences.Editor editor = dataStore.sharedPreferences.edit();
        if (value == null) {
            editor.remove(name);
        } else if (value instanceof Boolean) {
            editor.putBoolean(name, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(name, (Integer) value);
        } else if (value instanceof Number) {
            editor.putLong(name, ((Number) value).longValue());
        } else {
            // Any other type is stored as its toString, so after the next load only getString or
            // get(key, String) still finds it.
            editor.putString(name, value.toString());
        }
        if (update.flush) {
            // commit writes synchronously before save returns; apply updates SharedPreferences in
            // memory and writes to disk in the background.
            editor.commit();
        } else {
            editor.apply();
        }
    }

    public void update(SettingUpdate update) {
        save(update);
    }

    private Object value(SettingKey key) {
        return cache.get(key.name());
    }

    public String getString(SettingKey key, String defaultValue) {
        Object v = value(key);
        // Any non-null value is turned into text, so an Integer 5 is returned as "5".
        return v == null ? defaultValue : v.toString();
    }

    public long getLong(SettingKey key, long defaultValue) {
        Object v = value(key);
        // Only Number instances convert, so a String "5" in the cache gives the default.
        return v instanceof Number ? ((Number) v).longValue() : defaultValue;
    }

    public int getInt(SettingKey key, int defaultValue) {
        Object v = value(key);
        // intValue narrows a long: 4294967297 is returned as 1.
        return v instanceof Number ? ((Number) v).intValue() : defaultValue;
    }

    public boolean getBoolean(SettingKey key, boolean defaultValue) {
        Object v = value(key);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    /**
     * The overload is picked at compile time: get(key, 0) calls getInt and get(key, 0L) calls
     * getLong.
     */
    public String get(SettingKey key, String defaultValue) {
        return getString(key, defaultValue);
    }

    public long get(SettingKey key, long defaultValue) {
        return getLong(key, defaultValue);
    }

    public int get(SettingKey key, int defaultValue) {
        return getInt(key, defaultValue);
    }

    public boolean get(SettingKey key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }
}

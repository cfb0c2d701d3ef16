package com.singular.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named key-value store over the app's SharedPreferences. Every write is committed at once, and
 * a write that fails throws, so callers only update what they hold after it returned.
 */
final class SingularDataStore {

    private final SharedPreferences preferences;

    private SingularDataStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    static SingularDataStore get(Context context, String name) {
        return new SingularDataStore(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    void putString(String key, String value) {
        commit(preferences.edit().putString(key, value));
    }

    void remove(String key) {
        commit(preferences.edit().remove(key));
    }

    private static void commit(SharedPreferences.Editor editor) {
        if (!editor.commit()) {
            throw new IllegalStateException("data store write failed");
        }
    }
}

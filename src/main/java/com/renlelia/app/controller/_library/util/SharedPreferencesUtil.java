package com.renlelia.app.controller._library.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's default preferences file, the one the settings screen uses. The
 * type of each value follows the type of the value or default passed in.
 */
public class SharedPreferencesUtil {

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = preferences(context).edit();
        if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else if (value instanceof Long)
            editor.putLong(key, (Long) value);
        else
            editor.putString(key, String.valueOf(value));
        editor.apply();
    }

    /**
     * Returns the stored value as the type of defValue (Boolean, Integer, Long or String).
     */
    public static Object get(Context context, String key, Object defValue) {
        SharedPreferences preferences = preferences(context);
        if (defValue instanceof Boolean)
            return preferences.getBoolean(key, (Boolean) defValue);
        else if (defValue instanceof Integer)
            return preferences.getInt(key, (Integer) defValue);
        else if (defValue instanceof Long)
            return preferences.getLong(key, (Long) defValue);
        else
            return preferences.getString(key, (String) defValue);
    }

    public static boolean contains(Context context, String key) {
        return preferences(context).contains(key);
    }

    public static void remove(Context context, String key) {
        preferences(context).edit().remove(key).apply();
    }
}

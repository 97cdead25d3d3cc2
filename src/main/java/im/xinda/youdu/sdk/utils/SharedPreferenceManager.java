/*
 * Stores and reads string, boolean and long values in one private SharedPreferences file named at
 * construction. Writes go through apply(), so they return before the data reaches disk, and each
 * getter returns its default instead of throwing when the value stored under the key has another
 * type.
 */
package im.xinda.youdu.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Thin wrapper over one named SharedPreferences file.
 */
public class SharedPreferenceManager {

    private final SharedPreferences preferences;

    public SharedPreferenceManager(Context context, String name) {
        // The application context is preferred, and the passed context is used only when it has
        // none, so the preferences come from the application-wide context.
        Context app = context.getApplicationContext();
        preferences = (app != null ? app : context).getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void setValue(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void setValue(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void setValue(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public String getValue(String key, String defValue) {
        try {
            return preferences.getString(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public boolean getValue(String key, boolean defValue) {
        try {
            return preferences.getBoolean(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public long getLongValue(String key, long defValue) {
        try {
            return preferences.getLong(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }
}

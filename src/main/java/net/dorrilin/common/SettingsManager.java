/*
 * Stores and reads app settings in one private SharedPreferences file, keyed by each Setting's
 * enum name. The typed getters and setters map straight onto SharedPreferences calls. JSON values
 * are kept as text under the same key and parsed again on every read. A key must be read with the
 * type it was written with, since SharedPreferences throws ClassCastException on a mismatch.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one value per {@link Setting} in the app's SharedPreferences
 */
public class SettingsManager {

    private static final String PREFERENCES_NAME = "settings";

    private static SharedPreferences getPreferences() {
        // PLApplication.onCreate must have run first, since the context comes from its static
        // field.
        return PLApplication.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Setting setting, String defaultValue) {
        return getPreferences().getString(setting.name(), defaultValue);
    }

    public static void setString(Setting setting, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getter called straight after sees the new value.
        getPreferences().edit().putString(setting.name(), value).apply();
    }

    public static boolean getBoolean(Setting setting, boolean defaultValue) {
        return getPreferences().getBoolean(setting.name(), defaultValue);
    }

    public static void setBoolean(Setting setting, boolean value) {
        getPreferences().edit().putBoolean(setting.name(), value).apply();
    }

    public static int getInteger(Setting setting, int defaultValue) {
        return getPreferences().getInt(setting.name(), defaultValue);
    }

    public static void setInteger(Setting setting, int value) {
        getPreferences().edit().putInt(setting.name(), value).apply();
    }

    /**
     * @return the stored array, or an empty one when none has been set
     */
    public static JSONArray getJsonArray(Setting setting) {
        try {
            // An unset key falls back to "[]". Stored text that is not a JSON array is caught
            // below and also gives an empty array.
            return new JSONArray(getString(setting, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public static void setJsonArray(Setting setting, JSONArray value) {
        setString(setting, value.toString());
    }

    /**
     * @return the stored object, or an empty one when none has been set
     */
    public static JSONObject getJsonObject(Setting setting) {
        try {
            return new JSONObject(getString(setting, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static void setJsonObject(Setting setting, JSONObject value) {
        setString(setting, value.toString());
    }
}

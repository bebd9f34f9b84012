/*
 * Wraps one private SharedPreferences file that every instance in the app shares, storing booleans
 * and strings by key; reads fall back to false or an empty string when a key is absent.
 */
package games.h365.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

// Keeps the SDK's values in the app's SharedPreferences
public class PreferenceStorage {
    private static final String PREFERENCES_NAME = "games.h365.sdk";
    private final SharedPreferences preferences;

    public PreferenceStorage(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void store(String key, boolean value) {
        // apply updates memory at once and writes to disk in the background, so a read that
        // follows sees the new value.
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean retrieveBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void store(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String retrieveString(String key) {
        return preferences.getString(key, "");
    }
}

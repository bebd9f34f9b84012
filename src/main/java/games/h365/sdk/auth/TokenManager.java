/*
 * Stores, reads and clears the sign token under one key in the SDK's shared preferences through
 * PreferenceStorage.
 */
package games.h365.sdk.auth;

import android.content.Context;

import games.h365.sdk.util.PreferenceStorage;

// Keeps the H365 Sign token
public class TokenManager {
    private static final String KEY_TOKEN = "games.h365.sdk.TOKEN";
    private final PreferenceStorage storage;

    public TokenManager(Context context) {
        storage = new PreferenceStorage(context);
    }

    public void saveToken(String token) {
        storage.store(KEY_TOKEN, token);
    }

    public String getToken() {
        return storage.retrieveString(KEY_TOKEN);
    }

    public void clearToken() {
        // Clearing writes an empty string, which is also what getToken returns when no token was
        // ever saved.
        storage.store(KEY_TOKEN, "");
    }
}

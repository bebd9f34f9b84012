/*
 * Saves and reads the user id and SN as strings in the SDK's shared preferences; each getter
 * returns an empty string until setUserProfile has run.
 */
package games.h365.sdk.auth;

import android.content.Context;

import games.h365.sdk.util.PreferenceStorage;

// Keeps the H365 user's id and SN
public class UserProfileManager {
    private static final String KEY_USER_ID = "games.h365.sdk.USER_ID";
    private static final String KEY_USER_SN = "games.h365.sdk.USER_SN";
    private final PreferenceStorage storage;

    public UserProfileManager(Context context) {
        storage = new PreferenceStorage(context);
    }

    public void setUserProfile(String userId, String userSn) {
        // Each store is its own apply, so the two values are written as separate edits.
        storage.store(KEY_USER_ID, userId);
        storage.store(KEY_USER_SN, userSn);
    }

    public String getUserId() {
        return storage.retrieveString(KEY_USER_ID);
    }

    public String getUserSn() {
        return storage.retrieveString(KEY_USER_SN);
    }
}

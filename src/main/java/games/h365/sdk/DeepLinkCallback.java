package games.h365.sdk;

// The game gets each answer of DeepLinkManager through it
public interface DeepLinkCallback {
    /**
     * Gets the answer the game asked for; for getters, the stored value, empty when nothing is
     * kept.
     */
    void onSuccess(String message);

    /**
     * The message is the reason, as "Invalid Token" or "401 Unknown token".
     */
    void onFailure(String message);
}

/*
 * Receives the outcome of an H365API request once it finishes.
 */
package games.h365.sdk;

public interface HttpCallback {
    void onCallback(HttpResult result);
}

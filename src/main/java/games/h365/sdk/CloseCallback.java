package games.h365.sdk;

// Called when a web page over the game is closed
public interface CloseCallback {
    void onCallback();
}

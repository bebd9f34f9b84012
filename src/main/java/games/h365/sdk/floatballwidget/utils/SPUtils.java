/*
 * Reads and writes float values in a preferences file separate from PreferenceStorage's, so clear
 * removes only these values and leaves the token and profile in place.
 */
package games.h365.sdk.floatballwidget.utils;

import android.content.Context;
import android.content.SharedPreferences;

// Keeps the float ball's last dragged position
public class SPUtils {
    private static final String PREFERENCES_NAME = "games.h365.sdk.floatball";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void putFloat(Context context, String key, float value) {
        preferences(context).edit().putFloat(key, value).apply();
    }

    public static float getFloat(Context context, String key) {
        // A missing key reads as 0f, the same as a saved zero.
        return preferences(context).getFloat(key, 0f);
    }

    public static void clear(Context context) {
        preferences(context).edit().clear().apply();
    }
}

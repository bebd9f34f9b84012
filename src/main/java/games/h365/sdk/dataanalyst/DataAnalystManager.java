/*
 * Sends the game's tracking events as JSON to a domain read from the app's manifest. The
 * constructor reads the EVENT_RECORD_DOMAIN_URL meta-data, setUserSn stores a serial number, and
 * each gameTracking call builds an object from that stored value plus the given key and value and
 * posts it through H365API.postEvent, logging only failures.
 */
package games.h365.sdk.dataanalyst;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import games.h365.sdk.HttpCallback;
import games.h365.sdk.HttpResult;
import games.h365.sdk.api.H365API;

// Records the game's events at the event record domain
public class DataAnalystManager {
    private static final String TAG = "DataAnalystManager";
    /**
     * Stays empty when the package has no meta-data or the key is absent; the constructor never
     * throws for either case.
     */
    private String eventRecordDomain = "";
    /**
     * Empty until setUserSn is called; every later event carries the most recent value.
     */
    private String userSn = "";

    public DataAnalystManager(Activity activity) {
        try {
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                eventRecordDomain = ai.metaData.getString("EVENT_RECORD_DOMAIN_URL", "");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "manifest's event record url is null");
        }
    }

    public void setUserSn(String userSn) {
        this.userSn = userSn;
    }

    public void gameTracking(String key, String value) {
        JSONObject event = new JSONObject();
        try {
            event.put("userSn", userSn).put("key", key).put("value", value);
        } catch (JSONException e) {
            Log.i(TAG, e.getMessage());
            return;
        }
        H365API.postEvent(eventRecordDomain, event.toString(), new HttpCallback() {
            @Override
            public void onCallback(HttpResult result) {
                // A null data field marks a failed request; a success is not reported anywhere, so
                // the caller never learns the outcome.
                if (result.data == null) {
                    Log.i(TAG, "game tracking failed : " + result.exception);
                }
            }
        });
    }
}

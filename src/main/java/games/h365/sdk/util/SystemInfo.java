/*
 * Collects device identifiers. The advertising id and App Set id are fetched asynchronously into
 * static fields, and getGAID and getAppSetId return whatever has arrived, an empty string before
 * then. The fetch methods need to run early so the values are ready when read. The ANDROID_ID is
 * read directly on each call.
 */
package games.h365.sdk.util;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnSuccessListener;

// The device's advertising id, App Set id and ANDROID_ID
public class SystemInfo {
    private static final String TAG = "SystemInfo";
    /**
     * volatile makes a value written on the fetch thread or in the listener visible to readers on
     * other threads.
     */
    private static volatile String gaid = "";
    private static volatile String appSetId = "";

    // Google Play services must not be asked on the main thread
    public static void getAdvertisingIdInfo(Activity activity) {
        new Thread() {
            @Override
            public void run() {
                try {
                    gaid = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
                } catch (Exception e) {
                    // On failure the id stays empty and only a log line is written.
                    Log.i(TAG, "GAID is unavailable : " + e.getMessage());
                }
            }
        }.start();
    }

    public static String getGAID() {
        return gaid;
    }

    public static void getAppSetId(Activity activity) {
        AppSet.getClient(activity).getAppSetIdInfo().addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
            @Override
            public void onSuccess(AppSetIdInfo info) {
                appSetId = info.getId();
            }
        });
    }

    public static String getAppSetId() {
        return appSetId;
    }

    public static String getSSAID(Activity activity) {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}

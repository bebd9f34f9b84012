// Stand-in for Google Play services (play-services-appset), which no registry here serves: an ad service, not
// rebuilt. The App Set id is a random UUID made once per process.
package com.google.android.gms.appset;

import android.content.Context;

import java.util.UUID;

import com.google.android.gms.tasks.Task;

public class AppSet {
    private static final AppSetIdInfo INFO = new AppSetIdInfo(UUID.randomUUID().toString());

    public static AppSetIdClient getClient(Context context) {
        return new AppSetIdClient() {
            @Override
            public Task<AppSetIdInfo> getAppSetIdInfo() {
                return new Task<AppSetIdInfo>(INFO);
            }
        };
    }
}

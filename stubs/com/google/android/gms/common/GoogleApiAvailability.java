// Stand-in for Google Play services' GoogleApiAvailability (play-services-base, not on Maven
// Central): answers the status that sStatus holds, by default 1 (SERVICE_MISSING).
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();
    /** 0 (SUCCESS) when Play services are there; tests set it. */
    public static volatile int sStatus = 1;

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return sStatus;
    }
}

package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' availability check. This machine has no Play services, so
 * it reports SERVICE_MISSING and the SDK falls back as it does on a device without them.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}

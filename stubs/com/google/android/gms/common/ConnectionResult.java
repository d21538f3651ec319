package com.google.android.gms.common;

/**
 * Stand-in for the Google Play services result codes (the push service is not rebuilt): only the
 * codes the SDK compares against.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}

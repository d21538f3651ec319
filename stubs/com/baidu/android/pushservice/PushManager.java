package com.baidu.android.pushservice;

import android.content.Context;

/**
 * Stand-in for the Baidu push SDK's entry point (the push service is not rebuilt). Push is never
 * bound on this machine: startWork and stopWork only record the state, so no bind result arrives.
 */
public class PushManager {
    private static boolean working;

    public static boolean isPushEnabled(Context context) {
        return working;
    }

    public static void startWork(Context context, int loginType, String apiKey) {
        working = true;
    }

    public static void stopWork(Context context) {
        working = false;
    }
}

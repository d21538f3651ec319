package com.google.android.gms.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the push service's instance-ID client and its delivery (the push service is a
 * host, not rebuilt): it hands out one random token per install, kept in the app's preferences,
 * and remembers which app holds it, so that a backend in this process can push to the token with
 * {@link #deliver}, which starts the app's GCM receive service as the system would.
 */
public class InstanceID {
    private static final Map<String, Context> DEVICES = new ConcurrentHashMap<>();
    private final Context context;
    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences("gms-instance-id", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String key = authorizedEntity + "|" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(key, token).apply();
        }
        DEVICES.put(token, context);
        return token;
    }

    /** A downstream message to the holder of the token; false if no app here holds it. */
    public static boolean deliver(String token, Map<String, String> data) {
        Context context = DEVICES.get(token);
        if (context == null) return false;
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName());
        intent.putExtra("from", "GCM_SENDER_ID");
        for (Map.Entry<String, String> entry : data.entrySet()) intent.putExtra(entry.getKey(), entry.getValue());
        context.startService(intent);
        return true;
    }
}

package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Baidu push SDK's entry point (the push service is a host, not rebuilt):
 * startWork binds at once, giving the app one random user id per install in the "method_bind"
 * result broadcast, and a backend in this process can push a message to that user id with
 * {@link #deliver}, which the app receives as the "MESSAGE" broadcast.
 */
public class PushManager {
    private static final Map<String, Context> USERS = new ConcurrentHashMap<>();
    private static boolean working;

    public static boolean isPushEnabled(Context context) {
        return working;
    }

    public static void startWork(Context context, int loginType, String apiKey) {
        working = true;
        SharedPreferences prefs = context.getSharedPreferences("baidu-push", Context.MODE_PRIVATE);
        String userId = prefs.getString("user_id", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("user_id", userId).apply();
        }
        USERS.put(userId, context.getApplicationContext());
        String content = "{\"request_id\":\"" + UUID.randomUUID() + "\",\"response_params\":{\"user_id\":\"" + userId
                + "\",\"channel_id\":\"" + userId + "\",\"appid\":\"" + apiKey + "\"}}";
        Intent bound = new Intent("com.baidu.android.pushservice.action.RECEIVE").setPackage(context.getPackageName());
        bound.putExtra("method", "method_bind");
        bound.putExtra("error_msg", 0);
        bound.putExtra("content", content.getBytes(StandardCharsets.UTF_8));
        context.sendBroadcast(bound);
    }

    public static void stopWork(Context context) {
        working = false;
    }

    /** A pushed message to the bound user id; false if no app here is bound to it. */
    public static boolean deliver(String userId, String message) {
        Context context = USERS.get(userId);
        if (context == null || !working) return false;
        Intent intent = new Intent("com.baidu.android.pushservice.action.MESSAGE").setPackage(context.getPackageName());
        intent.putExtra("message_string", message);
        context.sendBroadcast(intent);
        return true;
    }
}

/*
 * Connects the app to Baidu's push service and turns its broadcasts into intents for the app's own
 * services. Callers check isBaiduPushAvailable first, then startBaiduPush enables the push
 * components and starts the service, and stopBaiduPush stops it. Broadcasts reach onReceive.
 * Message payloads go to the ACCEPT_PUSH_MSG service. Bind results go to handleBindResult, which
 * submits the returned user id as the push key. Each outgoing service intent carries a wake lock
 * id and is restricted to the app's own package.
 */
package obverix.omlib.service.baidu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushManager;

import obverix.serialization.JsonAnnotations.JsonField;
import obverix.serialization.Json;
import obverix.imaging.Logger;
import obverix.imaging.OmlibUtils;
import obverix.omlib.jobs.PushRegistrationJobHandler;

public class OmlibBaiduPushReceiver extends BroadcastReceiver {
    /**
     * Names of the push components that enableBaiduComponents switches on. Each is resolved
     * against this app's package, so it has to be declared in the app's manifest.
     */
    private static String[] serviceClassNames = {
        "com.baidu.android.pushservice.PushService",
        "com.baidu.android.pushservice.PushServiceReceiver",
        "com.baidu.android.pushservice.RegistrationReceiver",
        "com.baidu.android.pushservice.CommandService"
    };

    /**
     * Probes for the Baidu library by calling into it. If the class is absent at runtime, the call
     * throws NoClassDefFoundError and false is returned. The isPushEnabled result itself is
     * discarded.
     */
    public static boolean isBaiduPushAvailable(Context context) {
        try {
            PushManager.isPushEnabled(context);
            return true;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    /**
     * Synchronized together with stopBaiduPush so start and stop calls do not interleave. The
     * library is given the application context instead of the caller's. The components are enabled
     * before startWork so they are on when the service begins.
     */
    public static synchronized void startBaiduPush(Context context) {
        context = context.getApplicationContext();
        enableBaiduComponents(context);
        PushManager.startWork(context, 0,
                "YOUR_BAIDU_API_KEY");
    }

    public static synchronized void stopBaiduPush(Context context) {
        context = context.getApplicationContext();
        PushManager.stopWork(context);
    }

    private static void enableBaiduComponents(Context context) {
        // Make sure every Baidu push component is enabled
        PackageManager pm = context.getPackageManager();
        // Any failure, such as a name not declared in the manifest, ends the loop early and is
        // only logged. startBaiduPush still goes on to call startWork.
        try {
            for (String serviceClassName : serviceClassNames) {
                ComponentName component =
                    new ComponentName(context, serviceClassName);
                int status = pm.getComponentEnabledSetting(component);
                // Only components not already enabled are written, so both the default and the
                // disabled states are switched to enabled. DONT_KILL_APP keeps the running process
                // alive during the change.
                if (status != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                    pm.setComponentEnabledSetting(component,
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);
                }
            }
        } catch (Exception e) {
            Logger.error("omlib-baidu-push", "Failed to enable baidu push components", e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("omlib-baidu-push", "Received Baidu push");

        // The result code is set only for ordered broadcasts, and it is set before the action is
        // dispatched.
        if (isOrderedBroadcast()) {
            setResultCode(Activity.RESULT_OK);
        }

        String action = intent.getAction();
        // MESSAGE carries a pushed payload. RECEIVE carries the response to a service call such as
        // bind or unbind.
        if ("com.baidu.android.pushservice.action.MESSAGE".equals(action)) {
            handleMessage(context, intent);
        } else if ("com.baidu.android.pushservice.action.RECEIVE".equals(action)) {
            handleMethodResponse(context, intent);
        } else {
            Logger.warn("omlib-baidu-push", "Unknown baidu push type " + action);
        }
    }

    private void handleMessage(Context context, Intent intent) {
        Logger.debug("omlib-baidu-push", "Received baidu push");

        // The message text is forwarded unparsed. A missing extra puts a null MSG_TEXT on the
        // intent.
        String message = intent.getStringExtra("message_string");
        Intent acceptPushIntent =
            new Intent("obverix.omlib.action.ACCEPT_PUSH_MSG");
        acceptPushIntent.putExtra("obverix.omlib.extra.MSG_TEXT",
                message);
        // The wake lock is acquired here, and its id travels with the intent to the service that
        // handles it.
        acceptPushIntent.putExtra("obverix.omlib.extra.WAKE_LOCK_ID",
                OmlibUtils.acquireWakeLock(context));
        // Setting the package makes the intent explicit, so only a service in this app receives
        // it.
        acceptPushIntent.setPackage(context.getPackageName());
        context.startService(acceptPushIntent);
    }

    private void handleMethodResponse(Context context, Intent intent) {
        String method = intent.getStringExtra("method");
        // A missing error_msg extra defaults to 0, which handleBindResult treats as success.
        int errorCode = intent.getIntExtra("error_msg", 0);
        String content = "";
        // Content bytes are decoded with the platform default charset. Absent content stays the
        // empty string, which the handlers treat as no payload through TextUtils.isEmpty.
        if (intent.getByteArrayExtra("content") != null)  {
           content = new String(intent .getByteArrayExtra("content"));
        }

        if ("method_bind".equals(method)) {
            handleBindResult(context, method, errorCode, content);
        } else if ("method_unbind".equals(method)) {
            handleUnbindResult(context, method, errorCode, content);
        } else {
            // Ignore other method calls
            Logger.warn("omlib-baidu-push", "Unused baidu push " + content);
        }
    }

    /**
     * On error code 0, content is parsed as a ResponseParams_Receive, and its
     * response_params.user_id is sent to the SUBMIT_PUSH_KEY service with type Baidu. Empty
     * content sends nothing, and unparsable content is logged and dropped. A non-zero code parses
     * content as an ErrorMsg_Receive only to log its error_msg, or "(null)" when content is empty.
     */
    private void handleBindResult(Context context, String method, int errorCode, String content) {
        if (errorCode == 0) {
            ResponseParams_Receive responseParams = null;
            try {
                if (!TextUtils.isEmpty(content)) {
                    responseParams = Json.fromJson(content,
                            ResponseParams_Receive.class);
                }
            } catch (Exception e) {
                Logger.warn("omlib-baidu-push", "OnMethodBindReceived (success) for BaiduPush "
                      + content, e);
                return;
            }

            if (responseParams != null) {
                PushRegistrationJobHandler h = new PushRegistrationJobHandler();
                h.pushKey = content;
                Intent intent = new Intent("obverix.omlib.action.SUBMIT_PUSH_KEY");
                intent.putExtra("obverix.omlib.extra.PUSH_KEY", responseParams
                        .responseParams.userId);
                intent.putExtra("obverix.omlib.extra.PUSH_TYPE", "Baidu");
                intent.putExtra("obverix.omlib.extra.WAKE_LOCK_ID",
                        OmlibUtils.acquireWakeLock(context));
                intent.setPackage(context.getPackageName());
                context.startService(intent);
            }
        } else {
            ErrorMsg_Receive errorMsgParams = null;
            try {
                if (!TextUtils.isEmpty(content)) {
                    errorMsgParams = Json.fromJson(content,
                            ErrorMsg_Receive.class);
                }
            } catch (Exception e) {
                Logger.warn("omlib-baidu-push", "OnMethodBindReceived (failed) for BaiduPush failed "
                        + content, e);
                return;
            }
            logRegistrationFailure(errorMsgParams == null ? "(null)"
                    : errorMsgParams.errorMsg);
        }
    }

    private void logRegistrationFailure(String errorMsg) {
        Logger.warn("omlib-baidu-push", "baidu push registration failed: "
                + errorMsg);
    }

    /**
     * Unbind responses are only logged. The method, code and content are not used.
     */
    private void handleUnbindResult(Context context, String method, int errorCode, String content) {
        Logger.warn("omlib-baidu-push", "Baidu unbind received");
    }

    /**
     * Field shared by both Baidu response shapes, mapped from the snake_case JSON key by
     * JsonField.
     */
    public static class BaiduResponse {
        @JsonField(name = "request_id")
        public String requestId;
    }

    /**
     * Successful bind response, shaped as {"request_id":…, "response_params":{"user_id":…,
     * "channel_id":…, "appid":…}}. Only user_id is read here.
     */
    public static class ResponseParams_Receive extends BaiduResponse {
        @JsonField(name = "response_params")
        public _ResponseParams responseParams;

        public static class _ResponseParams {
            @JsonField(name = "user_id")
            public String userId;
            @JsonField(name = "channel_id")
            public String channelId;
            @JsonField(name = "appid")
            public String appId;
        }
    }

    /**
     * Failed bind response, whose error_msg is only logged.
     */
    public static class ErrorMsg_Receive extends BaiduResponse {
        @JsonField(name = "error_msg")
        public String errorMsg;
    }
}

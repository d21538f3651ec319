/*
 * Handles three intent actions on the IntentService worker thread, one intent at a time. A GCM
 * refresh and a push-key submission each become a durable job scheduled on the client's job
 * processor; the push-key job carries push type and key from the extras. An incoming push message
 * is parsed into an envelope, and one with a feed goes straight to the message processor.
 * Otherwise the client's message connection is given more interest. Both push paths release the
 * caller's wake lock in a completion callback.
 */
package obverix.omlib.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import obverix.longdan.LongdanMessages;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.jobs.GcmRegistrationJobHandler;
import obverix.omlib.jobs.PushRegistrationJobHandler;
import obverix.serialization.Json;
import obverix.imaging.OmlibUtils;

/**
 * Handles Omlib notification Intents and takes appropriate actions.
 * To be usable from applications, subclasses must be registered in
 * AndroidManifest.xml
 */
public abstract class OmlibNotificationServiceBase extends IntentService {
    /** Signals that the Omlib client needs to obtain new GCM credentials. */
    public static final String ACTION_REFRESH_GCM = "obverix.omlib.action.REFRESH_GCM";

    /** Signals that a push message needs to be processed. */
    public static final String ACTION_ACCEPT_PUSH_MESSAGE = "obverix.omlib.action.ACCEPT_PUSH_MSG";

    /** Signals that the Omlib client needs to submit a push key. */
    public static final String ACTION_SUBMIT_PUSH_KEY = "obverix.omlib.action.SUBMIT_PUSH_KEY";
    
    /** Acquired wakelock ids are passed with {@link #ACTION_ACCEPT_PUSH_MESSAGE} actions. */
    public static final String EXTRA_WAKE_LOCK_ID = "obverix.omlib.extra.WAKE_LOCK_ID";
    /**
     * JSON text of a pushed envelope, read for ACTION_ACCEPT_PUSH_MESSAGE.
     */
    public static final String EXTRA_MESSAGE_TEXT = "obverix.omlib.extra.MSG_TEXT";
    public static final String EXTRA_PUSH_KEY = "obverix.omlib.extra.PUSH_KEY";
    /**
     * Push type and key are copied into PushRegistrationJobHandler for ACTION_SUBMIT_PUSH_KEY.
     */
    public static final String EXTRA_PUSH_TYPE = "obverix.omlib.extra.PUSH_TYPE";
    protected final String logTag = "OmlibNotify";

	public OmlibNotificationServiceBase() {
        super("NotificationProviderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // Actions are tested with independent ifs; an intent has one action string and the
        // constants differ, so at most one branch runs.
        if (ACTION_REFRESH_GCM.equals(action)) {
            GcmRegistrationJobHandler job = new GcmRegistrationJobHandler();
            getLongdanClient().getDurableJobProcessor().scheduleJob(job);
        }
        if (ACTION_SUBMIT_PUSH_KEY.equals(action)) {
            PushRegistrationJobHandler job = new PushRegistrationJobHandler();
            job.pushType = intent.getStringExtra(EXTRA_PUSH_TYPE);
            job.pushKey = intent.getStringExtra(EXTRA_PUSH_KEY);
            getLongdanClient().getDurableJobProcessor().scheduleJob(job);
        }
        if (ACTION_ACCEPT_PUSH_MESSAGE.equals(action)) {
            handlePushMessage(intent);
        }
    }

    private LongdanClient getLongdanClient() {
    	// The client is looked up through OmlibApiManager on each use rather than held by the
    	// service.
    	return OmlibApiManager.getInstance(this).getLdClient();
    }

    private void handlePushMessage(Intent intent) {
        // 0 means no wake lock was passed; both callbacks skip the release in that case.
        final int wakeLockId = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        String message = intent.getStringExtra(EXTRA_MESSAGE_TEXT);
        LongdanMessages.Envelope envelope = null;
        try {
            if (!TextUtils.isEmpty(message)) {
                Json gson = null;
                envelope = gson.fromJson(message, LongdanMessages.Envelope.class);
            }
        } catch (Exception e) {
            // Parse failures are only logged and leave envelope null, which sends the message down
            // the connection-interest path below.
            Log.w(logTag, "Failed to parse baidu push", e);
        }
        // A missing or unparsable message, or an envelope without a feed, raises interest in the
        // Msg connection with a value of 10 * 1000. The wake lock is released when that callback
        // runs.
        if (envelope == null || envelope.feed == null) {
            getLongdanClient().incrementInterestForConnection(LongdanClient.ConnectionType.Msg,
                    10 * 1000, new Runnable(){
                        @Override
                        public void run() {
                            if (wakeLockId != 0) {
                                OmlibUtils.releaseWakeLock(wakeLockId);
                            }
                        }
                        });
        } else {
            // An envelope with a feed is processed directly, and the wake lock is released once
            // processing calls back.
            getLongdanClient().getMessageProcessor().processDurableMessageFromPush(
                    envelope, new Runnable() {
                        @Override
                        public void run() {
                            if (wakeLockId != 0) {
                                OmlibUtils.releaseWakeLock(wakeLockId);
                            }
                        }
                    });
        }
    }
}

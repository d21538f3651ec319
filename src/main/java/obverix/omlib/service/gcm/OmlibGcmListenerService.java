/*
 * Receives GCM pushes and feeds them to the shared Longdan client. Under LongdanClient.sharedLock,
 * each push first gets the client, drops out if the client is disposed, and starts data sync. A
 * push with an "o" payload is decoded as a message envelope and handed straight to the client's
 * message processor. A push without one instead starts the ACCEPT_PUSH_MSG service with a fresh
 * wake lock id.
 */
package obverix.omlib.service.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmListenerService;

import obverix.serialization.Json;
import obverix.imaging.Logger;
import obverix.imaging.OmlibUtils;
import obverix.longdan.LongdanMessages;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.service.LongdanClientHelper;

public class OmlibGcmListenerService extends GcmListenerService {
    /**
     * True only when Play Services reports SUCCESS. If the library class is missing, the call
     * throws NoClassDefFoundError and false is returned.
     */
    public static boolean isGcmAvailable(Context context) {
        try {
            GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
            int availability = instance.isGooglePlayServicesAvailable(
                    context.getApplicationContext());
            return availability == ConnectionResult.SUCCESS;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Logger.debug("WsRpcConnection-gcm", "Received GCM push");

        String message = data.getString("o");
        LongdanClient client;
        // Lookup, disposal check and sync start all run under the shared lock, so other code
        // holding that lock cannot interleave between the check and startDataSync. A disposed
        // client drops the push entirely.
        synchronized (LongdanClient.sharedLock) {
            client = LongdanClientHelper.getInstance(this);
            if (client.isDisposed()) return;
            client.startDataSync();
        }

        if (message != null && !message.isEmpty()) {
            LongdanMessages.Envelope envelope = Json.fromJson(
                    message, LongdanMessages.Envelope.class);
            // The level check keeps the debug string from being built at higher log levels.
            if (Logger.level <= Log.DEBUG)
                Logger.debug("WsRpcConnection-gcm", "GCM pushed: " + envelope.typedId);
            client.getMessageProcessor().processDurableMessageFromPush(envelope);
            return;
        }
        // Without an "o" payload the service is started with no MSG_TEXT, only the wake lock id.
        Intent acceptPushIntent =
            new Intent("obverix.omlib.action.ACCEPT_PUSH_MSG");
        acceptPushIntent.putExtra("obverix.omlib.extra.WAKE_LOCK_ID",
                OmlibUtils.acquireWakeLock(this));
        acceptPushIntent.setPackage(getPackageName());
        startService(acceptPushIntent);
    }
}

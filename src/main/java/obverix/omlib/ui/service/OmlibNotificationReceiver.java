/*
 * Forwards every received broadcast to OmlibNotificationService by making the same intent, with
 * its action and extras, explicit for that service.
 */
package obverix.omlib.ui.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OmlibNotificationReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        intent.setClass(context, OmlibNotificationService.class);
        context.startService(intent);
    }
}

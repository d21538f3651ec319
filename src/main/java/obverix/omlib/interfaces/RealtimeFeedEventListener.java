/*
 * Callbacks for a realtime feed, each naming the group Uri: joining, receiving pushed objects,
 * leaving.
 */
package obverix.omlib.interfaces;

import android.net.Uri;

import java.util.List;

import obverix.omlib.model.RealtimePushObject;

public interface RealtimeFeedEventListener {
    public void onJoin(Uri group);
    public void onRealtimeMessage(Uri group, List<RealtimePushObject> msg);
    public void onLeave(Uri group);
}

/*
 * Callback contract for realtime feed events, each keyed by the feed's numeric id.
 */
package obverix.omlib.client.interfaces;

import java.util.List;

import obverix.omlib.model.RealtimePushObject;

public interface RealtimeFeedEventListener {
    public void onJoin(long feedId);
    public void onLeave(long feedId);
    public void onRealtimeMessage(long feedId, List<RealtimePushObject> objs);
}

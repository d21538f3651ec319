/*
 * Turns a realtime presence push from another member into a short-lived status object for a feed.
 * The object is handed to the feed client on the main thread. The sender account and the feed are
 * looked up by the envelope's keys; pushes for either one not yet stored are dropped with a
 * warning, and pushes from the user's own accounts are ignored. Nothing is written to the
 * database.
 */
package obverix.omlib.processors;

import obverix.imaging.Logger;
import obverix.imaging.OmlibUtils;
import obverix.longdan.LongdanMessages;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.RealtimeMessageProcessor;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.model.RealtimePushObject;
import obverix.serialization.Json;
import obverix.serialization.JsonAnnotations.JsonField;

public class FeedActivityRealtimeProcessor implements RealtimeMessageProcessor {
    public static final String REALTIME_BROADCAST_ACTION = "omlib.realtime.broadcast";
    public static final String PUSH_OBJECT = "push_object";

    /**
     * Wire shape of the push body: the short JSON keys "a" and "d" carry the activity and its
     * duration in seconds, and Duration may be absent.
     */
    static class FeedPresence {
        @JsonField(name = "a")
        public String Activity;

        @JsonField(name = "d")
        public Integer Duration;
    }

    @Override
    public void processMessage(final LongdanClient client, final LongdanMessages.RealtimeEnvelope envelope) {
        final OMAccount identity = client.getDbHelper().getObjectByKey(OMAccount.class, envelope.sender);
        final OMFeed feed = client.getDbHelper().getObjectByKey(OMFeed.class, envelope.blob);
        if (identity == null || feed == null) {
            Logger.warn("FeedActivityRealtimeProcessor", "Got a realtime push for a feed that isnt synced yet ");
            return;
        }

        if (identity.owned) {
            return;
        }

        FeedPresence presence = Json.fromBytes(envelope.body, FeedPresence.class);
        final RealtimePushObject pushObj = new RealtimePushObject();
        long now = System.currentTimeMillis();
        // Duration is given in seconds; default to 15 seconds
        pushObj.expiration = presence.Duration != null ? now + presence.Duration * 1000 : now + 15000;
        pushObj.feedId = feed.id;
        pushObj.action = presence.Activity;
        // Accounts with no name fall back to a fixed placeholder name.
        pushObj.senderName = identity.name != null ? identity.name : "Vanishing Kitty";


        // notifyFeedStatus is called from the main thread; identity and pushObj are final so the
        // Runnable can capture them.
        OmlibUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                client.Feed.notifyFeedStatus(identity.id, pushObj);
            }
        });
    }
}

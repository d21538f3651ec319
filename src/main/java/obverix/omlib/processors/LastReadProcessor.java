/*
 * Records a member's read position in a feed, taken from the message body. It is stored on the
 * member's row, and for the local user's own accounts also on the feed itself, where it also
 * clears the unread counter. Both values only move forward, so an older read time arriving late
 * changes nothing. The processor keeps no state, and its other hooks are empty.
 */
package obverix.omlib.processors;

import obverix.imaging.Logger;
import obverix.longdan.LDObjects;
import obverix.longdan.LongdanMessages;
import obverix.omlib.client.ClientFeedUtils;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableMessageProcessor;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMFeedMember;
import obverix.serialization.Json;

public class LastReadProcessor implements DurableMessageProcessor {
    @Override
    public void beginBatch(LongdanClient client, OMSQLiteHelper helper) {
    }

    @Override
    public void processMessage(LongdanClient client, OMSQLiteHelper helper, PostCommit ops, OMFeed feed, OMAccount identity, LongdanMessages.Envelope envelope, DurableMessageProcessor.ProcessedMessageReceipt info) {
        // The member row is keyed by account and feed ids, and a missing row simply skips the
        // per-member update.
        byte[] feedMemberRowKey = ClientFeedUtils.getFeedMemberRowKey(identity.id, feed.id);
        OMFeedMember feedMember = helper.getObjectByKey(OMFeedMember.class, feedMemberRowKey);

        LDObjects.LastReadObj lastRead = Json.fromBytes(envelope.body, LDObjects.LastReadObj.class);
        long lastReadTime = lastRead.LastReadTime;

        // A null lastRead counts as never read. Example: a stored 500 with an incoming 400 is
        // ignored, while an incoming 600 is saved.
        if (feedMember != null && (feedMember.lastRead == null || feedMember.lastRead < lastReadTime)) {
            // The level check avoids building the debug string when debug logging is off.
            if (Logger.level <= 3) {
                Logger.debug("Omlib-processor",
                        "Updating last read time for feed #" + feed.id + " member " + feedMember.accountId);
            }
            feedMember.lastRead = lastReadTime;
            helper.updateObject(feedMember);
        }

        // Only reads by the local user's accounts move the feed's own read marker. numUnread is
        // reset to 0 because everything up to that time now counts as read.
        if (identity.owned) {
            if (feed.lastReadTime < lastReadTime) {
                feed.lastReadTime = lastReadTime;
                feed.numUnread = 0;
                helper.updateObject(feed);
            }
        }
    }

    @Override
    public void processDelete(LongdanClient client, OMSQLiteHelper helper, PostCommit ops, OMFeed feed, LongdanMessages.Envelope envelope, ProcessedMessageReceipt info) {

    }

    @Override
    public void endBatch(LongdanClient client, OMSQLiteHelper helper, PostCommit ops) {
    }
}

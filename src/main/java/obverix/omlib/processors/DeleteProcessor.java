/*
 * Handles delete messages in a feed by finding the referenced message's stored object and either
 * flagging it deleted or removing it outright. The referenced id comes from the body, and it is
 * combined with the feed to form the key of the OMMessage row. If that row does not exist yet, a
 * bare row is inserted carrying only the key and the envelope timestamp. performDelete is public
 * and static. Besides removing the row, it keeps the feed's unread count and preview object
 * consistent, and it calls resetRenderableObject to choose the newest remaining object as the new
 * preview.
 */
package obverix.omlib.processors;

import java.util.ArrayList;
import java.util.List;

import obverix.longdan.LongdanMessages;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableMessageProcessor;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMMessage;
import obverix.omlib.db.entity.OMObject;
import obverix.serialization.Json;

public class DeleteProcessor implements DurableMessageProcessor {
    List<byte[]> pendingFeedKeys;

    @Override
    public void beginBatch(LongdanClient client, OMSQLiteHelper helper) {
        pendingFeedKeys = new ArrayList();
    }

    @Override
    public void processMessage(LongdanClient client, OMSQLiteHelper helper, PostCommit ops, OMFeed feed, OMAccount identity, LongdanMessages.Envelope envelope, DurableMessageProcessor.ProcessedMessageReceipt info) {
        // The body decodes as an OMObject whose referenceId is itself JSON for a TypedId, so two
        // decoding passes are needed to reach the deleted message's id.
        final LongdanMessages.TypedId deletedId = Json.fromJson(Json.fromBytes(envelope.body, OMObject.class).referenceId, LongdanMessages.TypedId.class);
        // Both the lookup below and the placeholder row use this key, which is built from the feed
        // and the typed id.
        byte[] feedIdKey = client.Feed.makeFeedIdTypedId(feed.getLdFeed(), deletedId);
        OMMessage omMessage = helper.getObjectByKey(OMMessage.class, feedIdKey);
        if (omMessage == null) {
            // The deleted message is not known yet; record a placeholder for it
            omMessage = new OMMessage();
            omMessage.feedIdTypedId = feedIdKey;
            omMessage.timestamp = envelope.timestamp;
            helper.insertObject(omMessage);
            return;
        }
        OMObject oObj = helper.getObjectByKey(OMObject.class, omMessage.id);

        if (oObj == null) {
            // don't care
            return;
        }

        // A delete from one of the local user's own accounts removes the row with no author check.
        // A delete from anyone else only sets the deleted flag, and only on an object they sent.
        if (!identity.owned) {
            // Boxing identity.id lets equals compare it with the boxed senderId, and a null
            // senderId never matches.
            if (!Long.valueOf(identity.id).equals(oObj.senderId)) {
                // only the author of a message can remove it
                return;
            }
            oObj.deleted = true;
            helper.updateObject(oObj);
        } else {
            performDelete(helper, ops, feed, oObj);
        }
    }

    @Override
    public void processDelete(LongdanClient client, OMSQLiteHelper helper, PostCommit ops, OMFeed feed, LongdanMessages.Envelope envelope, ProcessedMessageReceipt info) {

    }

    @Override
    public void endBatch(LongdanClient client, OMSQLiteHelper helper, PostCommit ops) {

    }

    /**
     * The object is deleted first, so the preview query in resetRenderableObject can no longer
     * return it.
     */
    public static void performDelete(OMSQLiteHelper helper, PostCommit ops, OMFeed feed, OMObject obj) {
        helper.deleteObject(obj);

        boolean updateFeed = false;
        // An object stamped at or after lastReadTime still counts as unread, so deleting it lowers
        // the counter. The guard keeps the counter from going below zero. Example: lastReadTime
        // 1000, serverTimestamp 1500 and numUnread 3 give numUnread 2.
        if (feed.lastReadTime <= obj.serverTimestamp && feed.numUnread > 0) {
            feed.numUnread--;
            updateFeed = true;
        }
        // The deleted object was the feed's preview, so a replacement has to be chosen.
        if (feed.renderableObjId == obj.id) {
            resetRenderableObject(helper, ops, feed);
            updateFeed = true;
        }
        // One write persists the unread change, the preview change or both.
        if (updateFeed) {
            helper.updateObject(feed);
        }
    }

    private static void resetRenderableObject(
            OMSQLiteHelper helper, PostCommit ops, OMFeed feed) {
        // Clearing first means a feed with no remaining objects ends with no preview, because the
        // fields stay 0.
        feed.renderableObjId = 0;
        feed.renderableTime = 0;
        // ORDER BY and LIMIT are carried inside the selection text, so the query yields at most
        // the newest object of this feed that is not flagged deleted.
        StringBuilder selection= new StringBuilder()
                .append("feedId")
                .append("=?")
                .append(" AND deleted != 1")
                .append(" ORDER BY ")
                .append("serverTimestamp")
                .append(" DESC LIMIT 1");
        List<OMObject> renderableObj = helper.getObjectsByQuery(OMObject.class, selection.toString(), new String[] { Long.toString(feed.id) });
        if (!renderableObj.isEmpty()) {
            feed.renderableObjId = renderableObj.get(0).id;
            feed.renderableTime = renderableObj.get(0).serverTimestamp;
        }
    }
}

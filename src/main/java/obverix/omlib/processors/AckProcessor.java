/*
 * Records read acknowledgements by moving the acking member's last-ack time in a feed forward. The
 * batch hooks and processDelete do nothing.
 */
package obverix.omlib.processors;

import android.util.Log;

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

public class AckProcessor implements DurableMessageProcessor {
    @Override
    public void beginBatch(final LongdanClient client, final OMSQLiteHelper database) {

    }

    @Override
    public void processMessage(final LongdanClient client, final OMSQLiteHelper database, final PostCommit postCommit, final OMFeed feed, final OMAccount identity, final LongdanMessages.Envelope envelope, final DurableMessageProcessor.ProcessedMessageReceipt receipt) {
        // The member row is keyed by the acking account and the feed, so an ack from an account
        // with no member row in this feed finds nothing and is dropped.
        byte[] rowKey = ClientFeedUtils.getFeedMemberRowKey(identity.id, feed.id);
        OMFeedMember member = database.getObjectByKey(OMFeedMember.class, rowKey);
        LDObjects.AckObj ack = Json.fromBytes(envelope.body, LDObjects.AckObj.class);
        long ackTime = ack.AckTime;
        // Acks only move forward: with lastAck 500, an ack of 400 or 500 is ignored and 600 is
        // stored, while a null lastAck accepts any ack.
        if (member == null || (member.lastAck != null && member.lastAck >= ackTime)) {
            return;
        }

        if (Logger.level <= Log.DEBUG) {
            Logger.debug("Omlib-processor", "Updating last read time for feed #" + feed.id);
        }
        member.lastAck = ackTime;
        database.updateObject(member);
    }

    @Override
    public void processDelete(final LongdanClient client, final OMSQLiteHelper database, final PostCommit postCommit, final OMFeed feed, final LongdanMessages.Envelope envelope, final DurableMessageProcessor.ProcessedMessageReceipt receipt) {

    }

    @Override
    public void endBatch(final LongdanClient client, final OMSQLiteHelper database, final PostCommit postCommit) {

    }
}

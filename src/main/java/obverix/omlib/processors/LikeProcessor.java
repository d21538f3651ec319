/*
 * Applies a like message to the stored object of the liked post. Each sender's current like count
 * and aggregate count live in two encoded maps keyed by account id, and each total is recomputed
 * from its whole map after the sender's entry is replaced. If the post's message has not been
 * stored yet, the like is deferred on that message's key. Missing objects are ignored, and the
 * batch hooks do nothing beyond creating a list.
 */
package obverix.omlib.processors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import obverix.longdan.LDObjects;
import obverix.longdan.LongdanMessages;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableMessageProcessor;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMMessage;
import obverix.omlib.db.entity.OMObject;
import obverix.omlib.helper.LikeEncoder;
import obverix.serialization.Json;

public class LikeProcessor implements DurableMessageProcessor {
    List<byte[]> pendingKeys;

    @Override
    public void beginBatch(LongdanClient client, OMSQLiteHelper helper) {
        pendingKeys = new ArrayList();
    }

    @Override
    public void processMessage(LongdanClient client,
                               OMSQLiteHelper helper, PostCommit ops,
                               OMFeed feed, OMAccount senderId, LongdanMessages.Envelope envelope,
                               ProcessedMessageReceipt info) {
        LDObjects.LikeObj likeObj = Json.fromBytes(envelope.body, LDObjects.LikeObj.class);

        // The like envelope's typedId.id bytes are JSON for the liked post's envelope, and that
        // envelope's typedId names the post.
        LongdanMessages.Envelope postEnvelope = Json.fromBytes(
                envelope.typedId.id, LongdanMessages.Envelope.class);
        byte[] feedIdKey = client.Feed.makeFeedIdTypedId(feed.getLdFeed(), postEnvelope.typedId);
        OMMessage omMessage = helper.getObjectByKey(OMMessage.class, feedIdKey);
        if (omMessage == null) {
            // The liked message has not arrived yet; retry once it does
            client.getMessageProcessor().deferMessageForDependency(envelope, feedIdKey);
            return;
        }

        OMObject oObj = helper.getObjectByKey(OMObject.class, omMessage.id);

        if (oObj == null) {
            // don't care
            return;
        }

        // Both maps go from account id to that account's count.
        Map<Long, Long> likers = LikeEncoder.decode(oObj.encodedLikes);
        Map<Long, Long> aggregateLikers = LikeEncoder.decode(oObj.encodedAggregateLikes);

        // A null Tally counts as 0, which removes the sender's entry below.
        Long senderLikeCount = new Long(likeObj.Tally == null ? 0 : likeObj.Tally);
        // A positive tally replaces the sender's earlier count instead of adding to it. Example:
        // with {7:2, 9:1}, sender 9 sending Tally 3 gives {7:2, 9:3} and a total of 5, while Tally
        // 0 gives {7:2} and a total of 2.
        if(senderLikeCount > 0) {
            likers.put(senderId.id, senderLikeCount);
        } else {
            likers.remove(senderId.id);
        }
        // The total is summed from the whole map rather than adjusted, so a repeated message with
        // the same tally leaves it unchanged.
        long currentTally = 0;
        Iterator<Long> iterator = likers.values().iterator();
        while (iterator.hasNext()){
            currentTally += (long) iterator.next();
        }

        // Aggregate counts follow the same replace-or-remove rule, with a null Aggregate treated
        // as 0.
        Long senderAggregateLikeCount = new Long(likeObj.Aggregate == null ? 0 : likeObj.Aggregate);
        if(senderAggregateLikeCount > 0) {
            aggregateLikers.put(senderId.id, senderAggregateLikeCount);
        } else {
            aggregateLikers.remove(senderId.id);
        }
        long aggregateTally = 0;
        Iterator<Long> aggIterator = aggregateLikers.values().iterator();
        while (aggIterator.hasNext()){
            aggregateTally += (long) aggIterator.next();
        }

        // The totals and their encoded maps are written together in one update so they stay
        // consistent.
        oObj.likeCount = currentTally;
        oObj.encodedLikes = LikeEncoder.encode(likers);
        oObj.aggregateLikeCount = aggregateTally;
        oObj.encodedAggregateLikes = LikeEncoder.encode(aggregateLikers);
        helper.updateObject(oObj);
    }

    @Override
    public void processDelete(LongdanClient client, OMSQLiteHelper helper, PostCommit ops, OMFeed feed, LongdanMessages.Envelope envelope, ProcessedMessageReceipt info) {
    }

    @Override
    public void endBatch(LongdanClient client, OMSQLiteHelper helper, PostCommit ops) {
    }
}

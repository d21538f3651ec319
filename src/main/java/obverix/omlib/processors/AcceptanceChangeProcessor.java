/*
 * Applies feed acceptance changes within a batch of durable messages: each message updates or
 * deletes its feed, and feeds that are not blocked are collected and handed to the message
 * consumer for fetching through postCommit. beginBatch must run before processMessage, because it
 * creates the list that endBatch later takes and clears.
 */
package obverix.omlib.processors;

import java.util.ArrayList;
import java.util.List;

import obverix.longdan.LongdanMessages;
import obverix.omlib.client.ClientFeedUtils;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableMessageProcessor;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.serialization.Json;

public class AcceptanceChangeProcessor implements DurableMessageProcessor {

    // The pendingFeeds are for enqueue after batch complete
    List<OMFeed> pendingFeeds;

    @Override
    public void beginBatch(final LongdanClient client, final OMSQLiteHelper database) {
        pendingFeeds = new ArrayList<>();
    }

    @Override
    public void processMessage(final LongdanClient client, final OMSQLiteHelper database,
                               final PostCommit postCommit, final OMFeed feed,
                               final OMAccount account, final LongdanMessages.Envelope envelope,
                               final DurableMessageProcessor.ProcessedMessageReceipt receipt) {
        LongdanMessages.AcceptanceObj obj = Json.fromBytes(envelope.body, LongdanMessages.AcceptanceObj.class);

        ClientFeedUtils.Acceptance acceptance = client.Feed.getAcceptanceFromString(obj.acceptance);
        // Removed feeds are added too, even though they are deleted just below; only Blocked keeps
        // a feed out of the fetch list.
        if (acceptance != ClientFeedUtils.Acceptance.Blocked) {
            // enqueue next feed after insert the last message
            pendingFeeds.add(feed);
        }
        
        if (acceptance == ClientFeedUtils.Acceptance.Removed) {
            client.Feed.deleteFeedAndContents(database, postCommit, feed);
        } else if (feed.acceptance != acceptance.ordinal()) {
            // The acceptance is persisted as its enum ordinal, so reordering the Acceptance
            // constants would change the meaning of stored rows; the write is skipped when the
            // value is unchanged.
            feed.acceptance = acceptance.ordinal();
            database.updateObject(feed);
        }
    }

    @Override
    public void processDelete(final LongdanClient client, final OMSQLiteHelper database,
                              final PostCommit postCommit, final OMFeed feed,
                              final LongdanMessages.Envelope envelope,
                              final DurableMessageProcessor.ProcessedMessageReceipt receipt) {

    }

    @Override
    public void endBatch(final LongdanClient client, final OMSQLiteHelper database, final PostCommit postCommit) {
        final List<OMFeed> feeds = pendingFeeds;
        // The list is captured locally and the field cleared, so the deferred runnable keeps this
        // batch's feeds; it is queued even when the list is empty.
        pendingFeeds = null;
        postCommit.add(new Runnable() {
            @Override
            public void run() {
                client.getMessageConsumer().enqueueFeedsForFetch(feeds, false);
            }
        });
    }
}

/*
 * Turns store item messages from the system account into scheduled refresh jobs for sticker packs.
 * The item reference is decoded from the message's typed id, not from its body. A message produces
 * no job if its id does not decode, if it comes from any other account, or if it names another
 * item type. The job goes to the client's durable job processor from the database thread, along
 * with the helper and post-commit object that this processor was given.
 */
package obverix.omlib.processors;

import obverix.longdan.LongdanMessages;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableMessageProcessor;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.jobs.StoreItemRefreshJobHandler;
import obverix.imaging.Logger;
import obverix.serialization.Json;

public class StoreItemProcessor implements DurableMessageProcessor {
    @Override
    public void beginBatch(LongdanClient client,
                           OMSQLiteHelper helper) {
    }

    @Override
    public void processMessage(LongdanClient client,
                               OMSQLiteHelper helper,
                               PostCommit postCommit,
                               OMFeed f,
                               OMAccount account,
                               LongdanMessages.Envelope msg,
                               ProcessedMessageReceipt receipt) {
        byte[] itemIdBytes = msg.typedId.id;
        // The id bytes hold JSON for an ItemRef; a null result is treated as an invalid id and
        // logged.
        LongdanMessages.ItemRef itemRef = Json.fromBytes(msg.typedId.id, LongdanMessages.ItemRef.class);
        if (itemRef == null) {
            Logger.warn("Omlib-processor", "Received StoreItem message with invalid id: " + msg.toString());
            return;
        }
        // Only items posted by the system account are acted on; all others are logged and dropped.
        if (!msg.account.equals("system")) {
            Logger.warn("Omlib-processor", "Not processing StoreItem Message because owner is not system: " + msg.toString());
            return;
        }
        // With the constant on the left, a null itemType simply fails the test.
        if ("StickerPack".equals(itemRef.itemType)) {
            StoreItemRefreshJobHandler refreshJob = new StoreItemRefreshJobHandler(itemRef);
            client.getDurableJobProcessor().scheduleFromDbThread(refreshJob, false, helper, postCommit);
        }
    }

    /**
     * Deleting a store item message schedules nothing.
     */
    @Override
    public void processDelete(LongdanClient client,
                              OMSQLiteHelper helper,
                              PostCommit postCommit,
                              OMFeed f,
                              LongdanMessages.Envelope msg,
                              ProcessedMessageReceipt receipt) {
    }

    @Override
    public void endBatch(LongdanClient client,
                         OMSQLiteHelper helper,
                         PostCommit postCommit) {
    }

    private class ItemIdObj {
        public boolean userRemoved;
    }
}

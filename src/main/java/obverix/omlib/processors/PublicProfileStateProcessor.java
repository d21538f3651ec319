/*
 * Handles messages as a durable message processor that makes no changes. processMessage decodes
 * the body as a ProfilePublicState and discards it, and the batch hooks and the delete handler
 * have empty bodies.
 */
package obverix.omlib.processors;

import obverix.longdan.LDObjects;
import obverix.longdan.LongdanMessages;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableMessageProcessor;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.serialization.Json;

public class PublicProfileStateProcessor implements
        DurableMessageProcessor {

    @Override
    public void beginBatch(LongdanClient client,
                           OMSQLiteHelper helper) {
    }

    @Override
    public void processMessage(LongdanClient client,
                               OMSQLiteHelper helper,
                               PostCommit emitter,
                               OMFeed f,
                               OMAccount account,
                               LongdanMessages.Envelope msg,
                               ProcessedMessageReceipt receipt) {
        // No database row is written and nothing is emitted, whatever the body holds.
        LDObjects.ProfilePublicState state = Json.fromBytes(msg.body, LDObjects.ProfilePublicState.class);
        // The parsed state is not used
    }

    /**
     * Deletes are ignored as well, because nothing was stored that would need undoing.
     */
    @Override
    public void processDelete(LongdanClient client,
                              OMSQLiteHelper helper,
                              PostCommit emitter,
                              OMFeed f,
                              LongdanMessages.Envelope msg,
                              ProcessedMessageReceipt receipt) {
    }

    @Override
    public void endBatch(LongdanClient client,
                         OMSQLiteHelper helper,
                         PostCommit emitter) {
    }

}

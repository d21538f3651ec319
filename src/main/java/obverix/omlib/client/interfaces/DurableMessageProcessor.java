/*
 * Declares the contract for handlers of durably delivered messages. Each call receives the client,
 * the local database helper and, except beginBatch, a PostCommit collector. processMessage and
 * processDelete also get the feed and the incoming envelope. They report their outcome by filling
 * in a caller-supplied receipt instead of returning a value.
 */
package obverix.omlib.client.interfaces;

import obverix.longdan.LongdanMessages;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMMessage;

/**
 * Interface for objects that process durably delivered messages.
 */
public interface DurableMessageProcessor {
    public static final String TAG = "Omlib-processor";

    /**
     * Mutable result holder that the caller allocates and a processor fills in; every field starts
     * null or false until a processor sets it.
     */
    public static class ProcessedMessageReceipt {
        // Object in local database
        public OMMessage databaseRecord;

        // Was this pushed?
        public boolean pushed;

        // Local hash to be used for sending
        public Long hashForSend;

        public Long localObjectId;
    }


    public abstract void processMessage(LongdanClient client, OMSQLiteHelper dbHelper, PostCommit commitActions, OMFeed feed, OMAccount mySubscription, LongdanMessages.Envelope incomingEnvelope, ProcessedMessageReceipt receipt);
    public abstract void beginBatch(LongdanClient client,  OMSQLiteHelper dbHelper);
    public abstract void endBatch(LongdanClient client, OMSQLiteHelper dbHelper, PostCommit commitActions);

    public abstract void processDelete(LongdanClient client, OMSQLiteHelper dbHelper, PostCommit commitActions, OMFeed feed, LongdanMessages.Envelope envelope, ProcessedMessageReceipt receipt);
}

/*
 * Keeps contact accounts in the local identity store. A contact message ensures its account exists
 * and is shown. A delete ensures that the account named in the deleted object's id is hidden. Both
 * work inside the message transaction through postCommit.
 */
package obverix.omlib.processors;

import android.util.Log;

import obverix.imaging.Logger;
import obverix.longdan.LDObjects;
import obverix.longdan.LongdanMessages;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableMessageProcessor;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.model.OmletModel;
import obverix.serialization.Json;

public class ContactProcessor implements DurableMessageProcessor {
    @Override
    public void beginBatch(final LongdanClient client, final OMSQLiteHelper database) {

    }

    @Override
    public void processMessage(final LongdanClient client, final OMSQLiteHelper database,
                               final PostCommit postCommit, final OMFeed feed,
                               final OMAccount identity, final LongdanMessages.Envelope envelope,
                               final DurableMessageProcessor.ProcessedMessageReceipt receipt) {
        LDObjects.ContactObj cv = Json.fromBytes(envelope.body, LDObjects.ContactObj.class);
        if (Logger.level <=Log.DEBUG) {
            Logger.debug("Omlib", "Processing contact " + cv.Details.name);
        }

        // A contact without an account is skipped, but the debug log above already reads
        // Details.name, so Details itself must be present.
        if (cv.Details.account == null) {
            return;
        }

        client.Identity.ensureAccountInTransaction(cv.Details.account, database, postCommit, OmletModel.DisplayIdentityType.ExplicitShow);
    }

    @Override
    public void processDelete(final LongdanClient client, final OMSQLiteHelper database,
                              final PostCommit postCommit, final OMFeed feed,
                              final LongdanMessages.Envelope envelope,
                              final DurableMessageProcessor.ProcessedMessageReceipt receipt) {

        // A delete carries the account in typedId.id. Without data there is nothing to hide.
        if (envelope.typedId.id == null) {
            return;
        }

        // The id bytes are decoded with the platform default charset.
        String account = new String(envelope.typedId.id);
        // Uses the same call as a contact message, with ExplicitHide in place of ExplicitShow, so
        // showing and hiding go through one path.
        client.Identity.ensureAccountInTransaction(account, database, postCommit, OmletModel.DisplayIdentityType.ExplicitHide);
    }

    @Override
    public void endBatch(final LongdanClient client, final OMSQLiteHelper database, final PostCommit postCommit) {

    }
}

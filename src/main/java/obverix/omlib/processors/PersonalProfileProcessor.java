/*
 * Applies profile details from messages that arrive in the user's own feed, through a durable
 * message processor whose batch hooks and delete handler do nothing. processMessage acts only when
 * the feed has a Longdan feed that the client identifies as the me-feed. It then decodes the
 * message body as a ProfileObj and passes that object's ProfileDetails to the identity component,
 * together with the database helper and the post-commit emitter.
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

public class PersonalProfileProcessor implements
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
        // A feed without a Longdan feed blob is skipped by the null check, so isMeFeed is never
        // asked about a null feed.
        LongdanMessages.SecureBlob ldFeed = f.getLdFeed();
        if (ldFeed != null && client.Feed.isMeFeed(ldFeed)) {
            LDObjects.ProfileObj profile = Json.fromBytes(msg.body, LDObjects.ProfileObj.class);
            // A profile message with no details changes nothing; returning here leaves the stored
            // identity as it was.
            if (profile.ProfileDetails == null) {
                return;
            }
            client.Identity.applyProfileDetails(helper, emitter, profile.ProfileDetails);
        }
    }

    /**
     * Deleting a profile message leaves the details that were already applied in place.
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

/*
 * Applies a feed-details message, which carries a name and a thumbnail link, to the local feed
 * row. A given name sets both the display name and the specified name. A thumbnail link registers
 * a blob source for its hash. If the name is missing or no thumbnail hash can be obtained, the
 * feed client generates details, and the feed is then written once. The processor keeps no state,
 * and its batch and delete hooks are empty.
 */
package obverix.omlib.processors;

import obverix.imaging.Logger;
import obverix.longdan.LDObjects;
import obverix.longdan.LongdanMessages;
import obverix.omlib.client.ClientBlobUtils;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableMessageProcessor;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.serialization.Json;

public class FeedDetailsProcessor implements DurableMessageProcessor {
    @Override
    public void beginBatch(LongdanClient client, OMSQLiteHelper helper) {}

    @Override
    public void processMessage(LongdanClient client, OMSQLiteHelper helper, PostCommit ops,
                               OMFeed feed, OMAccount senderAccount, LongdanMessages.Envelope envelope,
                               ProcessedMessageReceipt info) {

        LDObjects.FeedDetailsObj fdo = Json.fromBytes(envelope.body, LDObjects.FeedDetailsObj.class);

        boolean generateDetails = false;
        // A null or empty name clears specifiedName but leaves name untouched, so detail
        // generation can fill it.
        if (fdo.Name != null && !fdo.Name.isEmpty()) {
            feed.name = feed.specifiedName = fdo.Name;
        } else {
            feed.specifiedName = null;
            generateDetails = true;
        }

        if (fdo.ThumbnailLink != null) {
            byte[] hash = ClientBlobUtils.hashFromLongdanUrl(fdo.ThumbnailLink);
            // An explicit DeHash takes priority over the hash parsed from the link, and whichever
            // is chosen is stored as both the current and the specified thumbnail hash.
            feed.thumbnailHash = feed.specifiedThumbnailHash = (fdo.DeHash != null ? fdo.DeHash : hash);
            if (feed.thumbnailHash != null) {
                // Registers the link as the source for the blob with that hash, typed image/jpeg
                // and stamped with the current time.
                client.Blob.ensureBlobSource(helper, ops,
                        feed.thumbnailHash, fdo.ThumbnailLink,
                        System.currentTimeMillis(), "image/jpeg",
                        null, null, null, null);
            } else {
                Logger.warn("Omlib-processor", "got a null hash for feed: " + feed.identifier);
                // With neither DeHash nor a hash parsed from the link, the feed falls back to
                // generated details.
                generateDetails = true;
            }
        } else {
            generateDetails = true;
        }
        // Generation runs whenever either part is missing. Example: Name "Trip" with no
        // ThumbnailLink keeps specifiedName "Trip" and still calls generateDetailsForFeed.
        if (generateDetails) {
            client.Feed.generateDetailsForFeed(helper, ops, feed);
        }

        // The write happens after generation, so generated values are persisted in the same
        // update.
        helper.updateObject(feed);
    }

    @Override
    public void processDelete(LongdanClient client, OMSQLiteHelper helper, PostCommit ops, OMFeed feed, LongdanMessages.Envelope envelope, ProcessedMessageReceipt info) {

    }

    @Override
    public void endBatch(LongdanClient client, OMSQLiteHelper helper, PostCommit ops) {
    }
}

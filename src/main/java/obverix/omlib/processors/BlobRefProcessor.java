/*
 * Registers blob sources announced by blob-reference messages and, once a batch ends, tells the
 * blob downloader which hashes became available. beginBatch creates the hash list that
 * processMessage fills and endBatch takes and clears, so the three must run in that order. A
 * message that fails to decode or register is logged and skipped rather than failing the batch.
 */
package obverix.omlib.processors;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import obverix.imaging.Logger;
import obverix.longdan.LDObjects;
import obverix.longdan.LongdanMessages;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableMessageProcessor;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.serialization.Json;

public class BlobRefProcessor implements DurableMessageProcessor {

    // The pendingHashes are handed to the blob downloader after the batch completes
    List<byte[]> pendingHashes;

    @Override
    public void beginBatch(final LongdanClient client, final OMSQLiteHelper database) {
        pendingHashes = new ArrayList<>();
    }

    @Override
    public void processMessage(final LongdanClient client, final OMSQLiteHelper database,
                               final PostCommit postCommit, final OMFeed feed,
                               final OMAccount identity, final LongdanMessages.Envelope envelope,
                               final DurableMessageProcessor.ProcessedMessageReceipt receipt) {
        try {
            LDObjects.BlobReferenceObj blobRef = Json.fromBytes(envelope.body, LDObjects.BlobReferenceObj.class);
            // A missing hash or source is thrown here only to reach the shared catch below, which
            // logs it and skips this message.
            if (blobRef.Hash == null || blobRef.Source == null) {
                throw new Exception("Missing fields on blob ref");
            }
            if (blobRef.Source.startsWith("http://") ||
                    blobRef.Source.startsWith("https://") ||
                    blobRef.Source.startsWith("longdan://")) {
                client.Blob.ensureBlobSource(database, postCommit, blobRef.Hash, blobRef.Source, envelope.timestamp, blobRef.MimeType, blobRef.Category, blobRef.Length, blobRef.Encrypted, feed.id);
                pendingHashes.add(blobRef.Hash);
            }
            else if (blobRef.Source.startsWith("hosted://")) {
                String hash = Base64.encodeToString(blobRef.Hash, Base64.NO_WRAP | Base64.URL_SAFE);
                String originalSource = blobRef.Source;
                blobRef.Source = String.format("%s#%s", originalSource, hash);
                client.Blob.ensureBlobSource(database, postCommit, blobRef.Hash, blobRef.Source, envelope.timestamp, blobRef.MimeType, blobRef.Category, blobRef.Length, blobRef.Encrypted, feed.id);
                pendingHashes.add(blobRef.Hash);
            }
        } catch (Exception ex) {
            Logger.error("Omlib-processor", "Failed to decode blobRef", ex);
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
        final List<byte[]> hashes = pendingHashes;
        pendingHashes = null;
        // Nothing is scheduled for an empty batch; otherwise the downloader is notified through
        // postCommit with the list captured before the field was cleared.
        if (!hashes.isEmpty()) {
            postCommit.add(new Runnable() {
                @Override
                public void run() {
                    client.getBlobDownloader().sourcesBecameAvailable(hashes);
                }
            });
        }
    }
}

/*
 * Uploads a locally stored blob straight to a conversation named by sender, recipients and feed
 * kind, then schedules a direct overwrite message that carries a reference to the uploaded blob.
 * The constructor records the request, marks it inline when its category is the thumbnail
 * category, and derives a slice from the canonical feed key. perform checks that the local file
 * exists, stores its length and blocks on the upload; a missing file or a permanent error is
 * returned as the result rather than thrown. requestComplete logs failures; on success it builds
 * the blob reference, schedules a DirectMessageOverwriteJobHandler and records the blob source,
 * and it calls super.requestComplete in both cases.
 */
package obverix.omlib.jobs;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import obverix.imaging.Logger;
import obverix.longdan.LDObjects;
import obverix.longdan.LongdanMessages;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.client.ClientBlobUtils;
import obverix.omlib.client.LongdanBlobUploadProcessor;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.interfaces.BlobUploadListener;
import obverix.serialization.JsonAnnotations.JsonField;

public class DirectBlobUploadJobHandler extends AwaitableDurableJobHandler<Object> {
    public static final String TYPE = "direct-upload";
    @Override
    public String getJobType() {
        return TYPE;
    }

    @JsonField(name = "request")
    public LongdanBlobUploadProcessor.PendingBlobUploadRequest request;

    @JsonField(name = "slice")
    public long slice;

    @JsonField(name = "inline")
    public boolean inline;

    /**
     * Set in perform from the local file size and read in requestComplete as the attachment
     * length; unlike the fields above it has no JsonField annotation.
     */
    long blobLength;

    public DirectBlobUploadJobHandler(LongdanClient ldc, LongdanBlobUploadProcessor.PendingBlobUploadRequest request) {
        this.request = request;
        // Inline is true only for the thumbnail category, and it picks which of the two slice
        // formulas computeFeedSlice uses.
        inline = ClientBlobUtils.THUMBNAIL_CATEGORY.equals(request.category);
        slice = computeFeedSlice(ldc, request.sender, request.recipients, request.feedKind, inline);
    }

    /**
     * Uploads for the same sender, recipients and feed kind get the same slice, with inline
     * uploads hashing the key string itself and other uploads hashing the key string plus
     * "-sidechannel".
     */
    static long computeFeedSlice(LongdanClient ldc, LongdanMessages.IdentityProvider sender, List<LongdanMessages.IdentityProvider> recipients, String feedKind, boolean inline){
        LongdanMessages.SecureBlob canonicalFeedKey = ldc.Feed.makeCanonicalFeedKey(sender, recipients, feedKind);
        // Without a canonical feed key, fall back to fixed slices for inline and side-channel uploads
        if(canonicalFeedKey == null){
            // Both constants exceed the int range (2147483647), so neither can equal a slice
            // produced by the hashCode branch below.
            return inline ? 314159265359L : 314159265360L;
        }
        String feedKey = canonicalFeedKey.toString();
        // String.hashCode returns an int that is widened to long, so every hashed slice lies
        // between -2147483648 and 2147483647.
        return inline ? feedKey.hashCode() : String.format("%s-sidechannel", feedKey.toString()).hashCode();
    }

    public DirectBlobUploadJobHandler(){}

    @Override
    public long getSlice() {
        return slice;
    }

    @Override
    public void requestAboutToBeScheduled(LongdanClient ldc, OMSQLiteHelper db, PostCommit commit) {

    }

    @Override
    public boolean onReconstitutedRequest() {
        return true;
    }

    @Override
    public Object perform(LongdanClient ldc) throws LongdanException {
        // A missing local file is returned, not thrown, as a FileNotFoundException, so
        // requestComplete takes its failure path and no upload is tried.
        File f = ldc.Blob.getStoragePathForBlobWithHash(request.blobHash);
        if(!f.isFile()){
            return new FileNotFoundException("Local file not found.");
        }
        // The length is taken before the upload starts and is later written both to the blob
        // reference and to the blob source record.
        blobLength = f.length();
        try {
            // Blocks until the upload finishes; the returned value is cast to BlobUploadRecord in
            // requestComplete.
            return ldc.getBlobUploader().performUploadAndWait(request);
        } catch(LongdanException ex) {
            if(ex.isPermanentError()){
                // send the exception back
                return ex;
            } else {
                // Only errors that are not permanent leave perform as exceptions; permanent ones
                // become the result passed to requestComplete.
                throw ex;
            }
        }
    }

    @Override
    public void requestComplete(LongdanClient ldc, Object result, OMSQLiteHelper db, PostCommit commit) {
        // The failure path calls super.requestComplete before returning, so that call runs on both
        // failure and success.
        if(result instanceof Exception) {
            Exception ex = (Exception)result;
            Logger.error("Omlib-job", "Blob upload failed", ex);
            // TODO: check if this is an exception we can't be rescued from, then let the caller know
            super.requestComplete(ldc, result, db, commit);
            return;
        } else {
            long now = System.currentTimeMillis();
            BlobUploadListener.BlobUploadRecord record = (BlobUploadListener.BlobUploadRecord) result;
            // A non-null decrypted hash marks the upload as encrypted, which sets the Encrypted
            // flag and chooses the "eref" typed id instead of "ref".
            boolean encrypted = record.decryptedHash != null;
            LDObjects.BlobReferenceObj blobAttachment = new LDObjects.BlobReferenceObj();
            blobAttachment.Hash = request.blobHash;
            blobAttachment.Source = record.blobLinkString;
            blobAttachment.Category = request.category;
            blobAttachment.MimeType = request.mimeType;
            blobAttachment.PushType = request.pushType;
            blobAttachment.NoBackup = request.noBackup;
            blobAttachment.Timestamp = now;
            blobAttachment.Length = blobLength;
            blobAttachment.Encrypted = encrypted;
            String type = encrypted ? "eref" : "ref";
            LongdanMessages.DirectOverwriteRequest overwriteRequest = new LongdanMessages.DirectOverwriteRequest();
            overwriteRequest.sender = request.sender;
            overwriteRequest.recipients = request.recipients;
            overwriteRequest.feedKind = request.feedKind;
            overwriteRequest.messageId = ldc.Messaging.generateTypedId(type);
            overwriteRequest.body = ldc.Messaging.encodeMessageBody(blobAttachment);
            // The overwrite job gets the same sender, recipients and feed kind, and its
            // constructor derives the feed key and its own slice from them.
            DirectMessageOverwriteJobHandler overwriteJob = new DirectMessageOverwriteJobHandler(ldc, overwriteRequest);
            ldc.getDurableJobProcessor().scheduleJob(overwriteJob);
            // The blob source is recorded with the same timestamp, length and encryption flag that
            // went into the attachment.
            ldc.Blob.ensureBlobSource(db, commit, request.blobHash, record.blobLinkString, now, request.mimeType, request.category, blobLength, encrypted, null);
        }
        // complete the request
        super.requestComplete(ldc, result, db, commit);
    }
}

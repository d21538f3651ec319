/*
 * Uploads one locally stored blob as a durable job and then records and announces it. perform
 * checks the local file, keeps its length and runs the upload; requestComplete builds a blob
 * reference, sends it to the request's feed as a message, registers the blob source locally and
 * hands the reference to an optional follow-up job. Failures travel as the returned result, except
 * transient errors on public feeds, which are rethrown. Both paths of requestComplete end in the
 * base class so awaiting callers are released.
 */
package obverix.omlib.jobs;

import java.io.File;
import java.io.FileNotFoundException;

import obverix.imaging.Logger;
import obverix.longdan.LDObjects;
import obverix.longdan.LongdanMessages;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.api.OmletFeedApi;
import obverix.omlib.client.LongdanBlobUploadProcessor;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.interfaces.BlobUploadListener;
import obverix.serialization.JsonAnnotations.JsonField;

public class BlobUploadJobHandler extends AwaitableDurableJobHandler<Object> {
    public static final String TYPE = "upload";
    @JsonField(name = "request")
    public LongdanBlobUploadProcessor.PendingBlobUploadRequest request;
    @JsonField(name = "inline")
    public boolean inline;
    @JsonField(name = "objId")
    public Long referenceObjId;
    @JsonField(name = "continueWithJob")
    public transient BaseJobWithBlob postJob;

    transient long blobLength;

    @Override
    public String getJobType() {
        return TYPE;
    }

    @Override
    public long getSlice() {
        if (request.feed == null) {
            return 314159265359L;
        } else {
            // Inline uploads share the feed's own slice; others use the hash of
            // "<feed>-sidechannel", so side-channel uploads to a feed run in a slice apart from
            // inline ones.
            return inline ? request.feed.hashCode() : String.format("%s-sidechannel", request.feed.toString()).hashCode();
        }
    }

    @Override
    public void requestAboutToBeScheduled(LongdanClient client, OMSQLiteHelper dbHelper, PostCommit commit) {

    }

    @Override
    public Object perform(LongdanClient client) throws LongdanException {
        File blobFile = client.Blob.getStoragePathForBlobWithHash(request.blobHash);
        if (!blobFile.isFile()) {
            // Returned, not thrown, so requestComplete logs it and takes the failure path.
            return new FileNotFoundException("Local file not found.");
        }

        // Kept in a transient field for requestComplete, which stores it as the reference length.
        blobLength = blobFile.length();
        try {
            return client.getBlobUploader().performUploadAndWait(request);
        } catch (LongdanException e) {
            // Only a non-permanent error on a public feed propagates out of perform; every other
            // upload error becomes the result.
            if (isPublicFeed(request.feed) && !e.isPermanentError()) {
                throw e;
            } else {
                return e;
            }
        }
    }

    private boolean isPublicFeed(LongdanMessages.SecureBlob feed) {
        return feed != null && OmletFeedApi.FeedKind.Public.equals(request.feed.kind);
    }

    @Override
    public void requestComplete(LongdanClient client, Object blobRecordOrException, OMSQLiteHelper dbHelper, PostCommit commit) {
        if (blobRecordOrException instanceof Exception) {
            Logger.error("Omlib-job", "Blob upload failed", (Exception)blobRecordOrException);
            // For a failed inline upload to a public feed, the pending send job tied to
            // referenceObjId is cancelled.
            if (isPublicFeed(request.feed) && referenceObjId != null && inline) {
                client.getDurableJobProcessor().cancelSendJobIfExists(dbHelper, commit, referenceObjId);
            }
            super.requestComplete(client, blobRecordOrException, dbHelper, commit);
            return;
        }
        long sendTime = System.currentTimeMillis();
        BlobUploadListener.BlobUploadRecord blobRecord = (BlobUploadListener.BlobUploadRecord)blobRecordOrException;

        Long feedId = null;
        // A decrypted hash in the record marks the blob as encrypted, which also picks the eref
        // message type over ref.
        boolean encrypted = blobRecord.decryptedHash != null;
        LDObjects.BlobReferenceObj obj = new LDObjects.BlobReferenceObj();
        obj.Hash = request.blobHash;
        obj.Source = blobRecord.blobLinkString;
        obj.Category = request.category;
        obj.MimeType = request.mimeType;
        obj.PushType = request.pushType;
        obj.NoBackup = request.noBackup;
        obj.Timestamp = sendTime;
        obj.Length = blobLength;
        obj.Encrypted = encrypted;
        if (request.feed != null) {
            String type = encrypted ? "eref" : "ref";
            LongdanMessages.TypedId msg = client.Messaging.generateTypedId(type);
            byte[] bodyBytes = client.Messaging.encodeMessageBody(obj);

            MessageOverwriteJobHandler sendJob = MessageOverwriteJobHandler.create(request.feed, msg, bodyBytes);
            client.getDurableJobProcessor().scheduleJob(sendJob, true);
            OMFeed feed = dbHelper.getObjectByKey(OMFeed.class, request.feed);
            feedId = feed == null ? null : feed.id;
        }

        client.Blob.ensureBlobSource(dbHelper, commit, request.blobHash, blobRecord.blobLinkString, sendTime, request.mimeType, request.category, blobLength, encrypted, feedId);

        if (postJob != null) {
            postJob.setBlobRecord(obj);
            client.getDurableJobProcessor().scheduleJob(postJob);
        }
        super.requestComplete(client, blobRecordOrException, dbHelper, commit);
    }
}

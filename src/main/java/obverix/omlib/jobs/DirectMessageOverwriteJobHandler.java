/*
 * Sends an overwrite message into a direct conversation named by sender, recipients and feed kind,
 * and then reconciles the local copy with the server's answer. The constructor derives the
 * canonical feed key, stores it in the request and sets the slice from it.
 * requestAboutToBeScheduled creates the local message only once, when localMsgId is still null,
 * storing its send hash, registering delivery tracking and starting attachment uploads; on every
 * call it registers the message as pending. perform makes a blocking server call, and
 * requestComplete applies the server's feed, timestamp and metadata only if the local message was
 * last written with this job's send hash.
 */
package obverix.omlib.jobs;

import obverix.longdan.exception.LongdanException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import obverix.imaging.Logger;
import obverix.longdan.LDObjects;
import obverix.longdan.LongdanMessages;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableJobHandler;
import obverix.omlib.client.interfaces.DurableMessageProcessor;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMMessage;
import obverix.omlib.db.entity.OMObject;
import obverix.omlib.interfaces.MessageDeliveryListener;
import obverix.serialization.JsonAnnotations.JsonField;

/**
 * Fields with JsonField annotations hold what requestComplete needs after a reload: the request,
 * slice, local ids and send hash.
 */
public class DirectMessageOverwriteJobHandler implements DurableJobHandler<Object> {

    public static final String TYPE = "msg-direct-overwrite";

    @Override
    public String getJobType() {
        return TYPE;
    }

    @JsonField(name = "request")
    public LongdanMessages.DirectOverwriteRequest request;

    @JsonField(name = "slice")
    public Long slice;

    @JsonField(name = "objId")
    public Long localObjId;

    @JsonField(name = "localId")
    public Long localMsgId;

    @JsonField(name = "hashForSend")
    public Long hashForSend;

    @JsonField(name = "attachments")
    public List<LDObjects.BlobReferenceObj> attachments;

    /**
     * Marked transient, so it holds a listener only for a job built in memory, and it is
     * registered only during the first scheduling.
     */
    public transient MessageDeliveryListener deliveryListener;

    public DirectMessageOverwriteJobHandler(LongdanClient ldc, LongdanMessages.DirectOverwriteRequest request) {
        this.request = request;
        // The passed request object itself is changed, and makeCanonicalFeedKey must return a key
        // because its hashCode is taken on the next line.
        this.request.feedKey = ldc.Feed.makeCanonicalFeedKey(request.sender, request.recipients, request.feedKind);
        // The slice is the feed key object's own hashCode, not the hash of its string form that
        // DirectBlobUploadJobHandler uses.
        this.slice = new Long(this.request.feedKey.hashCode());
    }

    public DirectMessageOverwriteJobHandler(){}

    @Override
    public long getSlice() {
        return slice;
    }

    @Override
    public void requestAboutToBeScheduled(LongdanClient ldc, OMSQLiteHelper db, PostCommit commit) {
        // First, process the message into a local version
        if(localMsgId == null) {
            LongdanMessages.Envelope envelope = new LongdanMessages.Envelope();
            envelope.feed = request.feedKey;
            envelope.body = request.body;
            envelope.typedId = request.messageId;
            envelope.account = ldc.Auth.getAccount();
            // A relatedId of 0 means no version; any other value becomes the envelope version and
            // therefore also changes the send hash.
            envelope.version = request.relatedId == 0 ? null : request.relatedId;
            // The hash is taken before the local record is written and is compared against
            // lastHashForSend in requestComplete to tell whether this send is still the one
            // recorded on the local message.
            long preHash = ldc.Messaging.getHashForSend(envelope);
            hashForSend = new Long(preHash);
            DurableMessageProcessor.ProcessedMessageReceipt receipt = new DurableMessageProcessor.ProcessedMessageReceipt();
            receipt.hashForSend = hashForSend;
            // Fills receipt.databaseRecord and, when a local object is created,
            // receipt.localObjectId.
            ldc.getMessageProcessor().processDurableMessageForSending(envelope, receipt, db, commit);
            List blobHashes = Collections.emptyList();
            // Blob hashes are collected only when there is a local object to track; otherwise
            // delivery registration gets an empty list.
            if(attachments != null && receipt.localObjectId != null){
                blobHashes = new ArrayList<>(attachments.size());
                for(LDObjects.BlobReferenceObj obj : attachments){
                    blobHashes.add(obj.Hash);
                }
            }
            if(receipt.localObjectId != null){
                ldc.Messaging.notification.registerObjectForDelivery(receipt.localObjectId,blobHashes);
                if(deliveryListener != null){
                    ldc.Messaging.notification.registerForDeliveryNotifications(deliveryListener, receipt.localObjectId);
                }
            }

            // Figure out what attachments we need to attach, then do it here...
            if(attachments != null){
                for(LDObjects.BlobReferenceObj blob : attachments){
                    // Each attachment is sent directly to the same conversation, not to a feed.
                    ldc.Blob.ensureBlobSentDirect(blob, request.sender, request.recipients, request.feedKind);
                }
            }


            // Relies on processDurableMessageForSending having set databaseRecord; localObjId may
            // stay null.
            localMsgId = receipt.databaseRecord.id;
            localObjId = receipt.localObjectId;
            if(localObjId != null){
                // For example, two attachments announce a scheduled delivery of 2, and a null
                // attachment list announces 0.
                int numAttachments = attachments == null ? 0 : attachments.size();
                ldc.Messaging.notification.notifyDeliveryScheduled(localObjId, numAttachments);
            }
        }
        // re-register this message as "pending", even if we're reloading the request.
        ldc.getMessageProcessor().addPendingMessage(localMsgId, hashForSend);
    }

    @Override
    public boolean onReconstitutedRequest() {
        return true;
    }

    @Override
    public Object perform(LongdanClient ldc) throws LongdanException {
        return ldc.msgClient().callSynchronous(request, LongdanMessages.DirectOverwriteResponse.class);
    }

    @Override
    public void requestComplete(LongdanClient ldc, Object result, OMSQLiteHelper db, PostCommit commit) {
        OMMessage localMessage = db.getObjectById(OMMessage.class, localMsgId);
        // With no local record the method returns early and the pending entry is not removed.
        if(localMessage == null) {
            Logger.debug("Omlib-job", "Completed message but no record found");
            return;
        } else {
            // If a later send changed lastHashForSend, this older response leaves the local
            // records alone, although the pending entry is still removed below.
            if(localMessage.lastHashForSend != null && hashForSend != null && localMessage.lastHashForSend.longValue() == hashForSend.longValue()) {
                // Alright, first fix the local message receipt
                LongdanMessages.DirectOverwriteResponse response = (LongdanMessages.DirectOverwriteResponse)result;
                long overridenTimestamp = response.timestamp;
                // The feed named by the server's key is created when it is missing, and both the
                // local message and the local object are moved to it if their feed ids differ.
                OMFeed feedForMessage = db.getObjectByKey(OMFeed.class, response.feedKey);
                if(feedForMessage == null) {
                    feedForMessage = ldc.Feed.getOrCreateFeed(db, commit, response.feedKey);
                }
                if(feedForMessage.id != localMessage.feedId) {
                    Logger.warn("Omlib-job", String.format("msg feed id mismatch, %d -> %d", localMessage.feedId, feedForMessage.id));
                    localMessage.feedId = feedForMessage.id;
                }
                localMessage.timestamp = overridenTimestamp;
                db.updateObject(localMessage);

                // Next, fix the local object receipt
                if(localObjId != null) {
                    OMObject localObject = db.getObjectById(OMObject.class, localObjId);
                    if(localObject != null) {
                        if(feedForMessage.id != localObject.feedId) {
                            Logger.warn("Omlib-job", String.format("obj feed id mismatch, %d -> %d", localObject.feedId, feedForMessage.id));
                            localObject.feedId = feedForMessage.id;
                        }
                        localObject.serverMetadata = response.serverMetadata;
                        // The object keeps the response timestamp divided by 1000, for example
                        // 123456789 becomes 123456, while the message keeps the full value.
                        localObject.serverTimestamp = overridenTimestamp / 1000;
                        localObject.outgoingId = null;
                        localObject.messageStatus = 2;
                        db.updateObject(localObject);
                        OMFeed feedForObj = db.getObjectById(OMFeed.class, localObject.feedId);
                        if(feedForObj != null) {
                            // The feed's renderable object moves only for a strictly newer server
                            // timestamp; an equal one leaves it as it is.
                            if(localObject.serverTimestamp > feedForObj.renderableTime) {
                                feedForObj.renderableObjId = localObject.id;
                                feedForObj.renderableTime = localObject.serverTimestamp;
                                db.updateObject(feedForObj);
                            }
                        }
                    }
                }
            }
        }
        ldc.getMessageProcessor().removePendingMessage(localMsgId, hashForSend);
    }
}

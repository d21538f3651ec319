/*
 * Sends a message into a feed as an overwrite and reconciles the local copy with the server's
 * answer. Jobs come from one of the two create factories or from a subclass that fills feed, body
 * and messageId itself before calling up to requestAboutToBeScheduled. That method creates the
 * local message once, stores its send hash, registers delivery tracking and attachment uploads,
 * and registers the message as pending on every call. perform sends a public or a regular
 * overwrite request; requestComplete, if the local message still carries this job's send hash,
 * applies the server time or marks failure, then removes the pending entry and reports the object
 * as sent.
 */
package obverix.omlib.jobs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import obverix.imaging.Logger;
import obverix.longdan.LDObjects;
import obverix.longdan.LongdanMessages;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.api.OmletFeedApi;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableJobHandler;
import obverix.omlib.client.interfaces.DurableMessageProcessor;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMMessage;
import obverix.omlib.db.entity.OMObject;
import obverix.omlib.interfaces.MessageDeliveryListener;
import obverix.omlib.interfaces.Sendable;
import obverix.serialization.JsonAnnotations.JsonField;

public class MessageOverwriteJobHandler implements DurableJobHandler<Object> {

    public static final String TYPE = "msg-overwrite";

    @Override
    public String getJobType() {
        return TYPE;
    }

    @JsonField(name = "feed")
    public LongdanMessages.SecureBlob feed;

    @JsonField(name = "body")
    public byte[] body;

    @JsonField(name = "messageId")
    public LongdanMessages.TypedId messageId;

    @JsonField(name = "objId")
    public Long localObjId;

    @JsonField(name = "localId")
    public Long localMsgId;

    @JsonField(name = "hashForSend")
    public Long hashForSend;

    @JsonField(name = "attachments")
    public List<LDObjects.BlobReferenceObj> attachments;

    /**
     * Transient, set only by the Sendable factory, and registered for notifications only during
     * the first scheduling.
     */
    public transient MessageDeliveryListener deliveryListener;

    /**
     * Copies body, type, id and attachments out of the Sendable into the fields this job sends and
     * serializes.
     */
    public static MessageOverwriteJobHandler create(LongdanMessages.SecureBlob feed, Sendable object, MessageDeliveryListener deliveryListener) {
        MessageOverwriteJobHandler job = new MessageOverwriteJobHandler();
        job.feed = feed;
        job.body = object.getBody();
        job.messageId = new LongdanMessages.TypedId();
        job.messageId.type = object.getType();
        job.messageId.id = object.getId();
        job.attachments = object.getAttachments();
        job.deliveryListener = deliveryListener;
        return job;
    }

    /**
     * Creates a job with no attachments and no delivery listener.
     */
    public static MessageOverwriteJobHandler create(LongdanMessages.SecureBlob feed, LongdanMessages.TypedId messageId, byte[] body) {
        MessageOverwriteJobHandler job = new MessageOverwriteJobHandler();
        job.feed = feed;
        job.body = body;
        job.messageId = messageId;
        return job;
    }


    public MessageOverwriteJobHandler(){}

    @Override
    public long getSlice() {
        // All jobs for the same feed string share a slice, and feed must be set before this is
        // called.
        return feed.toString().hashCode();
    }

    @Override
    public void requestAboutToBeScheduled(LongdanClient ldc, OMSQLiteHelper db, PostCommit commit) {
        // First, process the message into a local version
        if(localMsgId == null) {
            LongdanMessages.Envelope envelope = new LongdanMessages.Envelope();
            envelope.feed = feed;
            envelope.body = body;
            envelope.typedId = messageId;
            envelope.account = ldc.Auth.getAccount();
            // Version is always null here, so the send hash depends only on feed, body, typed id
            // and account.
            envelope.version = null;
            long preHash = ldc.Messaging.getHashForSend(envelope);
            hashForSend = new Long(preHash);
            DurableMessageProcessor.ProcessedMessageReceipt receipt = new DurableMessageProcessor.ProcessedMessageReceipt();
            receipt.hashForSend = hashForSend;
            ldc.getMessageProcessor().processDurableMessageForSending(envelope, receipt, db, commit);
            List blobHashes = Collections.emptyList();
            // Blob hashes are tracked only when processing produced a local object; otherwise the
            // list stays empty.
            if(attachments != null && receipt.localObjectId != null) {
                blobHashes = new ArrayList<>(attachments.size());
                for(LDObjects.BlobReferenceObj obj : attachments){
                    blobHashes.add(obj.Hash);
                }
            }
            if(receipt.localObjectId != null) {
                ldc.Messaging.notification.registerObjectForDelivery(receipt.localObjectId,blobHashes);
                if(deliveryListener != null){
                    ldc.Messaging.notification.registerForDeliveryNotifications(deliveryListener, receipt.localObjectId);
                }
            }

            // Figure out what attachments we need to attach, then do it here...
            if(attachments != null) {
                for(LDObjects.BlobReferenceObj blob : attachments) {
                    // Each attachment is sent to the feed and linked to the local object id, which
                    // may be null.
                    ldc.Blob.ensureBlobSentToFeed(blob, feed, receipt.localObjectId);
                }
            }


            // Relies on processDurableMessageForSending having filled databaseRecord; localObjId
            // may stay null.
            localMsgId = receipt.databaseRecord.id;
            localObjId = receipt.localObjectId;
            if(localObjId != null) {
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
        // For public feeds a LongdanException is caught and returned as the result, so
        // requestComplete marks the object as failed; for other feeds it leaves perform.
        if(OmletFeedApi.FeedKind.Public.equals(feed.kind)) {
            try {
                // callSynchronous does not declare LongdanException; this lets the catch below compile
                if(false) {
                    throw (LongdanException) null;
                }
                LongdanMessages.PublicOverwriteRequest overwriteRequest = new LongdanMessages.PublicOverwriteRequest();
                overwriteRequest.feed = feed;
                overwriteRequest.body = body;
                overwriteRequest.messageId = messageId;
                return ldc.msgClient().callSynchronous(overwriteRequest, LongdanMessages.ValueResponse.class);
            } catch(LongdanException lex) {
                return lex;
            }
        } else {
            LongdanMessages.OverwriteRequest overwriteRequest = new LongdanMessages.OverwriteRequest();
            overwriteRequest.feed = feed;
            overwriteRequest.body = body;
            overwriteRequest.messageId = messageId;
            return ldc.msgClient().callSynchronous(overwriteRequest, LongdanMessages.ValueResponse.class);
        }
    }

    @Override
    public void requestComplete(LongdanClient ldc, Object result, OMSQLiteHelper db, PostCommit commit) {
        OMMessage localMessage = db.getObjectById(OMMessage.class, localMsgId);
        // With no local record the method returns before removing the pending entry or notifying.
        if(localMessage == null) {
            Logger.debug("Omlib-job", "Completed message but no record found");
            return;
        } else {
            // Only a LongdanException result counts as failure; anything else must be the
            // ValueResponse from perform.
            boolean failure = result instanceof LongdanException;
            // A mismatched hash means the local message was last written by another send, so
            // neither the message nor the object is updated from this result.
            if(localMessage.lastHashForSend != null && hashForSend != null && localMessage.lastHashForSend.longValue() == hashForSend.longValue()) {
                // The server time arrives as a JSON number in value. On failure, the message
                // timestamp is left unchanged.
                long overridenTimestamp = failure ? 0 : ((Number)((LongdanMessages.ValueResponse)result).value).longValue();
                if(!failure) {
                    localMessage.timestamp = overridenTimestamp;
                    db.updateObject(localMessage);
                }
                if(localObjId != null) {
                    OMObject localObject = db.getObjectById(OMObject.class, localObjId);
                    if(localObject != null) {
                        localObject.outgoingId = null;
                        if(failure) {
                            // On failure the server timestamp is left as it was, so the feed check
                            // below can move the renderable object only if that older value is
                            // already ahead.
                            localObject.messageStatus = -1;
                        } else {
                            // The value is divided by 1000 for the object, for example 123456789
                            // becomes 123456, while the message keeps the full value.
                            localObject.serverTimestamp = overridenTimestamp / 1000;
                            localObject.messageStatus = 2;
                        }
                        db.updateObject(localObject);
                        OMFeed feed = db.getObjectById(OMFeed.class, localObject.feedId);
                        if(feed != null) {
                            // Only a strictly newer server timestamp replaces the feed's
                            // renderable object and time.
                            if(localObject.serverTimestamp > feed.renderableTime) {
                                feed.renderableObjId = localObject.id;
                                feed.renderableTime = localObject.serverTimestamp;
                                db.updateObject(feed);
                            }
                        }
                    }
                }
            }
        }
        // Reached whenever the local message exists, whether or not the hash matched.
        ldc.getMessageProcessor().removePendingMessage(localMsgId, hashForSend);
        if(localObjId != null){
            // Sent for failures as well as successes, whenever a local object id exists.
            ldc.Messaging.notification.notifyObjectSent(localObjId);
        }
    }
}

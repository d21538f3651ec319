/*
 * Turns outgoing content into sendable objects, schedules durable jobs that send, like or delete
 * messages through the client's job processor, and tracks how each sent object's delivery
 * progresses for registered listeners. A send goes through prepareSendable, which rebuilds any
 * JsonSendable by its type in buildSendable: local media is resized, saved and hashed into the
 * blob store and attached, and the result is wrapped in a MessageOverwriteJobHandler.
 * Notifications keeps three maps: per-object delivery state, listeners by object id (0L meaning
 * every object), and object ids by attachment hash. registerObjectForDelivery must run for an
 * object before its blob-transfer events can reach listeners. An object's delivery finishes once
 * it is marked sent and all of its attachments have completed; its entries are then dropped and
 * onDeliveryComplete is posted to the main thread.
 */
package obverix.omlib.client;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import obverix.serialization.JsonAnnotations.JsonField;
import obverix.serialization.Json;
import obverix.imaging.ImageProcessor;
import obverix.imaging.ImageProcessor.ImageInfo;
import obverix.imaging.Logger;
import obverix.imaging.OmlibUtils;
import obverix.longdan.LDObjects.BlobReferenceObj;
import obverix.longdan.LongdanMessages;
import obverix.longdan.exception.LongdanException;
import obverix.omlib.db.DatabaseRunnable;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMMessage;
import obverix.omlib.db.entity.OMObject;
import obverix.omlib.db.util.OMBase;
import obverix.omlib.interfaces.MessageDeliveryListener;
import obverix.omlib.interfaces.Sendable;
import obverix.omlib.jobs.ControlMessageJobHandler;
import obverix.omlib.jobs.LikeMessageOverwriteJobHandler;
import obverix.omlib.jobs.MessageOverwriteJobHandler;
import obverix.omlib.processors.DeleteProcessor;
import obverix.omlib.sendable.JsonSendable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client utility methods for sending messages and keeping track
 * of message delivery state.
 */
public class ClientMessagingUtils {
    /**
     * Source of everything this class reaches outside itself: the durable job processor, the
     * database thread and helper, the blob store, the signed-in account and the application
     * context.
     */
    private final LongdanClient client;

    /**
     * One tracker per instance; its maps hold all the delivery state that the notify methods read
     * and update.
     */
    public final Notifications notification = new Notifications();

    ClientMessagingUtils(LongdanClient client) {
        this.client = client;
    }

    /**
     * Schedules a like job for the referenced object with tally 1 and aggregateLike false; the job
     * runs later, so this returns before anything is stored or sent.
     */
    public void like(long embededObjectId) {
        LikeMessageOverwriteJobHandler job = new LikeMessageOverwriteJobHandler();
        job.referenceObjId = embededObjectId;
        job.tally = 1;
        job.aggregateLike = false;
        client.getDurableJobProcessor().scheduleJob(job);
    }

    /**
     * Same job type as like, but with tally 0 and ignoreExisting set, so it carries a zero count
     * that disregards what was there before.
     */
    public void resetLikes(long embededObjectId) {
        LikeMessageOverwriteJobHandler job = new LikeMessageOverwriteJobHandler();
        job.referenceObjId = embededObjectId;
        job.tally = 0;
        job.ignoreExisting = true;
        job.aggregateLike = false;
        client.getDurableJobProcessor().scheduleJob(job);
    }

    /**
     * Runs on the database thread and blocks until that pass ends. It returns true exactly when
     * both the object and its message exist locally, because both places that set the flag require
     * obj and msg to be non-null. Unless localOnly is set, it also issues a remote delete first:
     * an owned sender cancels any pending send and schedules a DeleteMessageRequest, while any
     * other sender posts a "delete" sendable to the feed.
     */
    public boolean delete(final long objId, final boolean localOnly) {
        // A one-element array lets the anonymous runnable hand back its result; reading it
        // afterwards works only because runOnDbThreadAndWait waits for the runnable to finish.
        final boolean[] deleted = new boolean[1];
        client.runOnDbThreadAndWait(new DatabaseRunnable() {
            @Override
            public void run(OMSQLiteHelper helper, PostCommit postCommit) {
                OMObject obj = helper.getObjectById(OMObject.class, objId);
                // Both lookups depend on obj, so a missing object leaves msg and feed null and
                // skips both branches below.
                OMMessage msg = obj != null ? helper.getObjectById(OMMessage.class, obj.messageId) : null;
                OMFeed feed = obj != null ? helper.getObjectById(OMFeed.class, obj.feedId) : null;
                if (!localOnly && obj != null && msg != null) {
                    // Rebuilds the message's typed id from its stored key; both remote paths
                    // identify the message by this value.
                    LongdanMessages.TypedId refId = ClientFeedUtils.decodeTypedIdFromMessageKey(msg.feedIdTypedId);
                    OMAccount sender = helper.getObjectById(OMAccount.class, obj.senderId);
                    // Without the feed or the sender account no remote request is issued, but the
                    // local delete below still runs.
                    if (feed != null && sender != null) {
                        if (sender.owned) {
                            //Cancel any jobs for actually sending this object
                            client.getDurableJobProcessor().cancelSendJobIfExists(
                                    helper, postCommit, objId);

                            // The control request names the feed and typed id. It is scheduled
                            // with the helper and postCommit of the current database pass rather
                            // than through scheduleJob.
                            LongdanMessages.DeleteMessageRequest control = new LongdanMessages.DeleteMessageRequest();
                            control.feed = feed.getLdFeed();
                            control.typedId = refId;
                            ControlMessageJobHandler job = new ControlMessageJobHandler(control);
                            client.getDurableJobProcessor().scheduleFromDbThread(
                                    job, false, helper, postCommit);
                        } else {
                            // For a message someone else sent, a "delete" sendable whose
                            // referenceId is the UTF bytes of the typed id's string form is sent
                            // into the feed; send passes it through prepareSendable unchanged
                            // because OMSendable is not a JsonSendable.
                            OMSendable del = new OMSendable("delete");
                            del.obj.referenceId = refId.toString().getBytes();
                            send(feed.getLdFeed(), del);
                        }
                        deleted[0] = true;
                    }
                }

                // The local removal does not depend on localOnly or on the feed being found; feed
                // may be null when passed to performDelete.
                if (obj != null && msg != null) {
                    DeleteProcessor.performDelete(helper, postCommit, feed, obj);
                    deleted[0] = true;
                }
            }
        });
        return deleted[0];
    }

    /**
     * Sends a blocking StoryForUrlRequest. A response path of "obj/<type>" becomes a sendable of
     * that type: for example "obj/picture" gives type "picture", and the body is decoded as UTF-8
     * JSON. Any other path, and any LongdanException or JSONException, ends as an IOException.
     */
    public Sendable fetchStoryForUrl(URI uri) throws IOException {
        LongdanMessages.StoryForUrlRequest req = new LongdanMessages.StoryForUrlRequest();
        req.url = uri.toString();
        try {
            LongdanMessages.StoryForUrlResponse resp = client.msgClient().callSynchronous(
                    req, LongdanMessages.StoryForUrlResponse.class);
            if (resp.path.startsWith("obj/")) {
                // Passes no extra attachments, so in the fallback branch of buildSendable only the
                // JSON body is carried.
                return buildSendable(resp.path.substring(4),
                        new JSONObject(new String(resp.body, "UTF-8")), null);
            }
            throw new IOException("Story not found");
        } catch (LongdanException e) {
            throw new IOException(e);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Sends a message, overwriting any message that has already been sent in this
     * slot.
     * @param destination of object
     * @param sendable object
     */
    public void send(LongdanMessages.SecureBlob destination, Sendable sendable) {
        // Same as the three-argument form with no delivery listener.
        send(destination, sendable, null);
    }

    /**
     * Throws for a null sendable. It returns without scheduling anything when prepareSendable
     * yields null, which happens when rebuilding a JsonSendable hit an IOException; that error is
     * only logged. Other exceptions from buildSendable, such as IllegalArgumentException for a
     * picture that cannot be resized, reach the caller.
     */
    public void send(LongdanMessages.SecureBlob destination, Sendable sendable, MessageDeliveryListener listener) {
        if (sendable == null) {
            throw new NullPointerException("Attempting to send a null object");
        }
        sendable = prepareSendable(sendable);
        if (sendable == null) {
            return;
        }
        MessageOverwriteJobHandler job = MessageOverwriteJobHandler.create(
                destination, sendable, listener);
        client.getDurableJobProcessor().scheduleJob(job);
    }

    /**
     * Serializes any protocol message to JSON bytes with the shared Json helper.
     */
    public <TObject extends LongdanMessages.BaseMessage> byte[] encodeMessageBody(TObject obj) {
        return Json.toBytes(obj);
    }
    /**
     * Pairs the given type with a fresh random 32-byte id from generateMessageId.
     */
    public LongdanMessages.TypedId generateTypedId(String type) {
        LongdanMessages.TypedId m = new LongdanMessages.TypedId();
        m.type = type;
        m.id = generateMessageId();
        return m;
    }

    /**
     * Static and synchronized, so the shared SecureRandom is created lazily exactly once and no
     * two threads use it at the same time; every call returns a new 32-byte array.
     */
    public static synchronized byte[] generateMessageId() {
        if (secureRandom == null) {
            secureRandom = new SecureRandom();
        }
        final byte[] msgId = new byte[32];
        secureRandom.nextBytes(msgId);
        return msgId;
    }

    /**
     * Each field's hash is XORed in, so the result does not depend on field order. Null feed kind
     * (a chat), body, deleted flag, type and version hash the same as "", an empty array, false, ""
     * and 0. Two fields with equal hashes cancel each other out.
     */
    public long getHashForSend(LongdanMessages.Envelope envelope) {
        // envelope.feed and envelope.typedId are dereferenced without checks, so they must be
        // non-null; only typedId.type is hashed, not typedId.id.
        long hash = OMBase.safeHashCode(envelope.feed.kind == null ? "" : envelope.feed.kind);
        hash ^= OMBase.safeHashCode(envelope.feed.id);
        hash ^= OMBase.safeHashCode(envelope.body == null ? emptyBytes : envelope.body);
        hash ^= OMBase.safeHashCode(envelope.deleted == null ? false : envelope.deleted);
        hash ^= OMBase.safeHashCode(envelope.typedId.type == null ? "" : envelope.typedId.type);
        hash ^= OMBase.safeHashCode(envelope.version == null ? 0L : envelope.version);
        return hash;
    }

    /**
     * Only a JsonSendable is rebuilt through buildSendable, with its type, JSON body and
     * attachments; any other Sendable is returned as it is.
     */
    Sendable prepareSendable(Sendable untyped) {
        if (untyped instanceof JsonSendable) {
            try {
                untyped = buildSendable(untyped.getType(), ((JsonSendable)untyped).getBodyAsJson(), untyped.getAttachments());
            } catch (IOException e) {
                Logger.error(TAG, "Error sending object", e);
                return null;
            }
        }
        return untyped;
    }

    /**
     * Chooses a branch by type: picture; app or rdl; file, video or audio; animated_gif; any type
     * beginning with "+"; and all others. Only the last branch returns a JsonSendable and uses
     * additionalAttachments; the other branches ignore that list. type must be non-null because
     * startsWith is called on it.
     */
    Sendable buildSendable(String type, JSONObject obj, List<BlobReferenceObj> additionalAttachments) throws IOException {
        if ("picture".equals(type)) {
            // A picture requires _imageUrl in the body; without it the send fails with an
            // IOException.
            String picUrl = obj.optString("_imageUrl", null);
            if (picUrl == null) {
                throw new IOException("no picture specified");
            }
            Uri imageUri = Uri.parse(picUrl);

            // The same image is resized twice, with 540 for the thumbnail and 1920 for the full
            // size; the location copied into the object below comes from the thumbnail result.
            ImageInfo thumb = ImageProcessor.resizeImage(client.getApplicationContext(), imageUri, 540);
            if (thumb.file == null) throw new IllegalArgumentException("Unable to send with invalid picture file (thumbnail)");

            ImageInfo fullsize = ImageProcessor.resizeImage(client.getApplicationContext(), imageUri, 1920);
            if (fullsize.file == null) throw new IllegalArgumentException("Unable to send with invalid picture file (fullsize)");

            // Both resized files are stored in the blob store and hashed; both are marked
            // image/jpeg, and only the thumbnail is given THUMBNAIL_CATEGORY.
            BlobReferenceObj thumbnailReference = client.Blob.saveAndHashBlob(new FileInputStream(thumb.file));
            BlobReferenceObj fullSizeReference = client.Blob.saveAndHashBlob(new FileInputStream(fullsize.file));

            thumbnailReference.MimeType = "image/jpeg";
            thumbnailReference.Category = ClientBlobUtils.THUMBNAIL_CATEGORY;
            fullSizeReference.MimeType = "image/jpeg";

            // The body JSON is parsed into the object first, and the fields set below then replace
            // whatever the body held for them. Attachments are added thumbnail first, then full
            // size.
            OMSendable sendable = new OMSendable("picture", obj);
            sendable.obj.latitude = thumb.latitude;
            sendable.obj.longitude = thumb.longitude;
            sendable.obj.thumbnailWidth = thumb.width;
            sendable.obj.thumbnailHeight = thumb.height;
            sendable.obj.fullsizeHeight = fullsize.height;
            sendable.obj.fullsizeWidth = fullsize.width;
            sendable.obj.thumbnailHash = thumbnailReference.Hash;
            sendable.addAttachment(thumbnailReference);
            sendable.obj.fullsizeHash = fullSizeReference.Hash;
            sendable.addAttachment(fullSizeReference);
            return sendable;
        } else if ("app".equals(type) || "rdl".equals(type)) {
            OMSendable sendable = new OMSendable(type, obj);

            // An imageUrl is not attached. When it resolves to a blob hash, a database pass that
            // runOnDbThread does not wait for records the URL as that blob's source and requests
            // the blob, so building the sendable continues meanwhile.
            String installerImageUrl = obj.optString("imageUrl", null);
            if (installerImageUrl != null) {
                // Final copies so the anonymous runnable can capture them.
                final String imageUrl = installerImageUrl;
                byte[] hash = client.Blob.hashFromLongdanUrl(imageUrl);
                if (hash != null) {
                    final byte[] fHash = hash;
                    client.runOnDbThread(new DatabaseRunnable() {
                        @Override
                        public void run(OMSQLiteHelper helper, PostCommit postCommit) {
                            client.Blob.ensureBlobSource(helper, postCommit, 
                                    fHash, imageUrl, 0L, null, null, null, null, null);
                            client.Blob.getBlobForHash(fHash, true, null, null);
                        }
                    });
                }
            }

            // Decoded before the branches, but it is used only when there is no
            // displayThumbnailUrl.
            byte[] detailPictureData = ClientBlobUtils.decodeUrlSafeBase64(obj.optString("displayThumbnailData", null));

            // Display thumbnail sources in order of priority: a displayThumbnailUrl, which is
            // resized and attached; inline displayThumbnailData, which is attached as given; or an
            // existing displayThumbnailHash, which is only fetched. With none of these, no display
            // thumbnail is set.
            if (obj.has("displayThumbnailUrl")) {
                String imageUrl = obj.optString("displayThumbnailUrl", null);
                // The key is present but yields no string, which counts as a missing picture.
                if (imageUrl == null) {
                    throw new IOException("no picture specified");
                }
                Uri imageUri = Uri.parse(imageUrl);
                ImageInfo thumb = ImageProcessor.resizeImage(client.getApplicationContext(), imageUri, 540);
                BlobReferenceObj thumbnailReference = client.Blob.saveAndHashBlob(new FileInputStream(thumb.file));
                thumbnailReference.MimeType = "image/jpeg";
                thumbnailReference.Category = ClientBlobUtils.THUMBNAIL_CATEGORY;
                sendable.obj.displayThumbnailHash = thumbnailReference.Hash;
                // This branch stores the resized thumbnail's size in the fullsize fields, not the
                // thumbnail fields.
                sendable.obj.fullsizeWidth = thumb.width;
                sendable.obj.fullsizeHeight = thumb.height;
                sendable.addAttachment(thumbnailReference);
            } else if (detailPictureData != null) {
                //Save the null-category blob.
                BlobReferenceObj thumbnailReference = client.Blob.saveAndHashBlob(
                        new ByteArrayInputStream(detailPictureData));     
                // The inline bytes are used unchanged, so one blob's hash and bounds fill the
                // display, thumbnail and full-size fields alike.
                ImageInfo info = ImageProcessor.readBounds(detailPictureData);
                sendable.obj.thumbnailWidth = info.width;
                sendable.obj.thumbnailHeight = info.height;
                sendable.obj.displayThumbnailHash = thumbnailReference.Hash;
                sendable.obj.fullsizeWidth = info.width;
                sendable.obj.fullsizeHeight = info.height;
                sendable.obj.fullsizeHash = thumbnailReference.Hash;
                sendable.addAttachment(thumbnailReference);
            }  else if (obj.optString("displayThumbnailHash", null) != null) {
                // Refers to a blob that already exists; nothing is attached, and a fetch for the
                // hash is only requested, in a database pass that this method does not wait for.
                sendable.obj.displayThumbnailHash =
                        ClientBlobUtils.decodeUrlSafeBase64(obj.optString("displayThumbnailHash", null));
                if (sendable.obj.displayThumbnailHash != null) {
                    client.runOnDbThread(new DatabaseRunnable() {
                        @Override
                        public void run(OMSQLiteHelper helper, PostCommit postCommit) {
                            client.Blob.getBlobForHash(sendable.obj.displayThumbnailHash, true, null, null);
                        }
                    });
                }
            }
            // Each key missing from the body becomes null, replacing whatever the JSON constructor
            // parsed into these fields.
            sendable.obj.noun = obj.optString("noun", null);
            sendable.obj.displayTitle = obj.optString("displayTitle", null);
            sendable.obj.displayText = obj.optString("displayText", null);
            sendable.obj.displayCaption = obj.optString("displayCaption", null);
            sendable.obj.callback = obj.optString("callback", null);
            sendable.obj.webCallback = obj.optString("webCallback", null);
            // Set after the branches and read from the body's own thumbnailHash, so in this branch
            // it takes the place of the hash set from inline data.
            sendable.obj.thumbnailHash = ClientBlobUtils.decodeUrlSafeBase64(obj.optString("thumbnailHash", null));
            return sendable;
        } else if ("file".equals(type) || "video".equals(type) || "audio".equals(type)) {
            OMSendable sendable = new OMSendable(type, obj);

            sendable.obj.filename = obj.optString("filename", null);
            sendable.obj.mimeType = obj.optString("mimeType", null);

            String fileUrl = obj.optString("fileUrl", null);
            if (fileUrl != null) {
                URI fileUri = URI.create(fileUrl);
                InputStream in = OmlibUtils.openStream(client.getApplicationContext(), fileUri);
                BlobReferenceObj fileRef = client.Blob.saveAndHashBlob(in);
                sendable.addAttachment(fileRef);

                if ("audio".equals(type)) {
                    sendable.obj.audioHash = fileRef.Hash;
                } else {
                    sendable.obj.fileHash = fileRef.Hash;
                }
            }
            return sendable;
        } else if ("animated_gif".equals(type)) {
            // The GIF at gifUrl is stored unchanged, without resizing, and its hash goes into
            // gifHash; without gifUrl nothing is attached.
            OMSendable sendable = new OMSendable(type, obj);
            String gifUrl = obj.optString("gifUrl", null);
            if (gifUrl != null) {
                URI gifUri = URI.create(gifUrl);
                InputStream in = OmlibUtils.openStream(client.getApplicationContext(), gifUri);
                BlobReferenceObj gifRef = client.Blob.saveAndHashBlob(in);
                sendable.obj.gifHash = gifRef.Hash;
                sendable.addAttachment(gifRef);
            }
            return sendable;
        } else if (type.startsWith("+")) {
            // A "+" type may carry a file and must carry a thumbnail. The file is saved before the
            // thumbnail is checked, so a missing thumbnailUrl throws after the file blob has
            // already been stored.
            OMSendable sendable = new OMSendable(type, obj);
            {
                String fileUrl = obj.optString("fileUrl", null);
                if (fileUrl != null) {
                    URI fileUri = URI.create(fileUrl);
                    InputStream in = OmlibUtils.openStream(client.getApplicationContext(), fileUri);
                    BlobReferenceObj fileRef = client.Blob.saveAndHashBlob(in);
                    sendable.obj.fileHash = fileRef.Hash;
                    sendable.addAttachment(fileRef);
                }
            }

            {
                String pictureUrl = obj.optString("thumbnailUrl", null);
                if (pictureUrl != null) {
                    Uri thumbnailUri = Uri.parse(pictureUrl);
                    ImageInfo thumb = ImageProcessor.resizeImage(client.getApplicationContext(), thumbnailUri, 540);
                    BlobReferenceObj thumbRef = client.Blob.saveAndHashBlob(new FileInputStream(thumb.file));
                    thumbRef.MimeType = "image/jpeg";
                    thumbRef.Category = ClientBlobUtils.THUMBNAIL_CATEGORY;
                    sendable.obj.thumbnailHash = thumbRef.Hash;
                    sendable.obj.thumbnailWidth = thumb.width;
                    sendable.obj.thumbnailHeight = thumb.height;
                    sendable.addAttachment(thumbRef);
                } else {
                    throw new IOException("no picture specified");
                }
            }
            return sendable;
        } else {
            // Reads the signed-in account's profileVersion straight from the database helper and
            // writes it into the caller's JSON object, which this changes in place. A
            // JSONException from put is only logged, and the send goes on without the field.
            long profileVersion = client.getDbHelper().getObjectByKey(OMAccount.class, client.Auth.getAccount()).profileVersion;
            
            try {
                obj.put("profileVersion", profileVersion);
            } catch (JSONException e) {
                Logger.error(TAG, "error putting profile version", e);
            }
            JsonSendable sendable = new JsonSendable(type, obj);
            // Extra attachments, such as those of the JsonSendable being rebuilt, are added in
            // their given order.
            if (additionalAttachments != null) {
                for (BlobReferenceObj ref : additionalAttachments) {
                    sendable.addAttachment(ref);
                }
            }
            return sendable;
        }
    }

    /**
     * Sendable built around an ExtendedOMObject. Each instance gets a random id when it is built,
     * and both constructors stamp the signed-in account's profileVersion onto the object.
     */
    private class OMSendable implements Sendable {
        final String sendableType;
        public final ExtendedOMObject obj;
        final List<BlobReferenceObj> attachments;
        private final byte[] id;

        public OMSendable(String type) {
            sendableType = type;
            obj = new ExtendedOMObject();
            attachments = new ArrayList<BlobReferenceObj>(5);
            this.id = generateMessageId();
            updateProfileVersion();
        }

        /**
         * Round-trips the JSON through a string into ExtendedOMObject, so the body's fields fill
         * the object and the caller can then set the rest.
         */
        public OMSendable(String type, JSONObject _obj) {
            sendableType = type;
            attachments = new ArrayList<BlobReferenceObj>(5);
            this.id = generateMessageId();
            obj = Json.fromJson(_obj.toString(), ExtendedOMObject.class);
            updateProfileVersion();
        }
        
        /**
         * Requires a database row for the signed-in account; profileVersion is read from that row
         * once, during construction.
         */
        private void updateProfileVersion() {
            OMAccount account = client.getDbHelper().getObjectByKey(OMAccount.class, client.Auth.getAccount());
            long profileVersion = account.profileVersion;
            this.obj.profileVersion = profileVersion;
        }

        @Override
        public String getType() {
            return sendableType;
        }

        @Override
        public byte[] getId() {
            return id;
        }

        /**
         * Re-serialized on every call, so changes made to obj after construction show up in the
         * body.
         */
        @Override
        public byte[] getBody() {
            return Json.toBytes(obj);
        }

        /**
         * buildSendable adds attachments in a fixed order per type; getAttachments returns them in
         * that order.
         */
        void addAttachment(BlobReferenceObj ref) {
            attachments.add(ref);
        }

        @Override
        public List<BlobReferenceObj> getAttachments() {
            // Returns the list itself, not a copy, so callers see later additions.
            return attachments;
        }
    }

    /**
     * OMObject with two more JSON fields, silent and notify, so bodies that carry these keys keep
     * them when parsed and serialized.
     */
    public static class ExtendedOMObject extends OMObject {
        @JsonField(name = "silent")
        public Boolean silent;
        @JsonField(name = "notify")
        public List<String> notify;
    }
    
    /**
     * Each map is guarded by its own monitor. findInterestedListeners takes listenersByObjectId,
     * then listenersByAttachment, then sendableReferences, in that order. Listener callbacks are
     * posted to the main thread, and the blob-complete, failed and progress runnables also update
     * SendableReference counters there.
     */
    public class Notifications {
        /**
         * Delivery state per object id, created by registerObjectForDelivery and removed once
         * delivery finishes.
         */
        final Map<Long, SendableReference> sendableReferences = new HashMap<Long, SendableReference>();
        /**
         * Listeners per object id; the 0L entry holds listeners that hear about every object.
         */
        final Map<Long, Set<MessageDeliveryListener>> listenersByObjectId = new HashMap<Long, Set<MessageDeliveryListener>>();
        /**
         * Keyed by ByteBuffer because arrays compare by identity while a wrapped buffer compares
         * by content, so two copies of the same hash find one entry.
         */
        final Map<ByteBuffer, Set<Long>> listenersByAttachment = new HashMap<ByteBuffer, Set<Long>>();
        
        /**
         * Passing 0L as objectId registers for all objects. The set keeps a listener only once per
         * id.
         */
        public void registerForDeliveryNotifications(MessageDeliveryListener listener, long objectId) {
            synchronized (listenersByObjectId) {
                Set<MessageDeliveryListener> listeners = listenersByObjectId.get(objectId);
                if (listeners == null) {
                    listeners = new HashSet<MessageDeliveryListener>();
                    listenersByObjectId.put(objectId, listeners);
                }
                listeners.add(listener);
            }
        }
        
        /**
         * Drops the id's entry once its last listener leaves, so the map holds no empty sets.
         */
        public void unregisterForDeliveryNotifications(MessageDeliveryListener listener, long objectId) {
            synchronized (listenersByObjectId) {
                Set<MessageDeliveryListener> listeners = listenersByObjectId.get(objectId);
                if (listeners != null) {
                    listeners.remove(listener);
                    if (listeners.isEmpty()) {
                        listenersByObjectId.remove(objectId);
                    }
                }
            }
        }

        /**
         * Replaces any earlier state for the same id. It records which attachment hashes belong to
         * the object and indexes the object under each hash, so blob events can be mapped back to
         * it. Nothing is routed for an object that was never registered.
         */
        public void registerObjectForDelivery(long objectId, List<byte[]> attachments) {
            SendableReference reference = new SendableReference();
            reference.objectId = objectId;
            reference.attachments = attachments;
            synchronized (sendableReferences) {
                sendableReferences.put(objectId, reference);
            }
            synchronized (listenersByAttachment) {
                for (byte[] hash : attachments) {
                    File destination = client.Blob.getStoragePathForBlobWithHash(hash);
                    // Sums the blob files' sizes on disk at registration time; for blobs of 1000
                    // and 2500 bytes totalBytes is 3500. File.length returns 0 for a missing file,
                    // so such a blob adds nothing.
                    reference.totalBytes += destination.length();
                    
                    ByteBuffer hbb = ByteBuffer.wrap(hash);
                    Set<Long> ids = listenersByAttachment.get(hbb);
                    if (ids == null) {
                        ids = new HashSet<Long>();
                        listenersByAttachment.put(hbb, ids);
                    }
                    
                    boolean exists = false;
                    for (Long id: ids) {
                        if (id.longValue() == objectId) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        ids.add(objectId);
                    }
                }
            }
        }
        
        /**
         * Only forwards the state to listeners; it changes no tracking state.
         */
        public void notifyDeliveryScheduled(final long objectId, final int deliveryState) {
            // Copied under the lock, so the posted runnable iterates its own list while
            // registrations keep changing.
            final List<MessageDeliveryListener> listeners = listenersFor(objectId);
            if (!listeners.isEmpty()) {
                OmlibUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        for (MessageDeliveryListener listener : listeners) {
                            listener.onObjectDeliveryScheduled(objectId, deliveryState);
                        }
                    }
                });
            }
        }
        
        /**
         * Tells listeners, marks the object sent, then tries to finish. An object with no
         * attachments finishes here, because 0 completed equals 0 attachments. An object that was
         * never registered only gets a warning logged from maybeFinishDelivery.
         */
        public void notifyObjectSent(final long objectId) {
            final List<MessageDeliveryListener> listeners = listenersFor(objectId);
            if (!listeners.isEmpty()) {
                OmlibUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        for (MessageDeliveryListener listener : listeners) {
                            listener.onObjectSent(objectId);
                        }
                    }
                });
            }
            
            synchronized (sendableReferences) {
                SendableReference reference = sendableReferences.get(objectId);
                if (reference != null) {
                    reference.sent = true;
                }
            }
            maybeFinishDelivery(objectId);
        }
        
        /**
         * Only forwards the event with the blob's position in each object's attachment list; no
         * counters change.
         */
        public void notifyBlobTransferBegin(final byte[] blobKey) {
            final List<InterestedListeners> interested = findInterestedListeners(blobKey);
            if (!interested.isEmpty()) {
                OmlibUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        for (InterestedListeners interest : interested) {
                            for (MessageDeliveryListener listener : interest.listeners) {
                                listener.onAttachmentTransferBegin(interest.reference.objectId,
                                        interest.attachmentIndex, interest.attachmentCount);
                            }
                        }
                    }
                });
            }
        }
        
        /**
         * After calling the listeners, raises each object's completed count on the main thread and
         * tries to finish once it reaches the attachment count. Since findInterestedListeners
         * returns only objects that have listeners, the count only rises for objects that someone
         * is listening to.
         */
        public void notifyBlobTransferComplete(final byte[] blobKey) {
            final List<InterestedListeners> interested = findInterestedListeners(blobKey);
            if (!interested.isEmpty()) {
                OmlibUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        for (InterestedListeners interest : interested) {
                            for (MessageDeliveryListener listener : interest.listeners) {
                                listener.onAttachmentTransferComplete(interest.reference.objectId, 
                                        interest.attachmentIndex, interest.attachmentCount);
                            }
                            interest.reference.completedAttachments++;
                            
                            if (interest.reference.attachments.size() ==
                                    interest.reference.completedAttachments) {
                                maybeFinishDelivery(interest.reference.objectId);
                            }
                        }
                    }
                });
            }
        }
        
        /**
         * Resets the stored progress for this blob to 0, so the aggregate transferred total falls
         * back; the completed count is left as it was.
         */
        public void notifyBlobTransferFailed(final byte[] blobKey) {
            final List<InterestedListeners> interested = findInterestedListeners(blobKey);
            if (!interested.isEmpty()) {
                OmlibUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        for (InterestedListeners interest : interested) {
                            interest.reference.updateBlobProgress(blobKey, 0L);
                            for (MessageDeliveryListener listener : interest.listeners) {
                                listener.onAttachmentTransferFailed(interest.reference.objectId,
                                        interest.attachmentIndex, interest.attachmentCount);
                            }
                        }
                    }
                });
            }
        }
        
        /**
         * Records this blob's latest byte count before reporting, so the aggregate includes it.
         * For example, a blob A last at 400 and a blob B now at 300 give 700 transferred, against
         * the totalBytes summed at registration.
         */
        public void notifyBlobTransferProgress(final byte[] blobKey,
                final long currentBytes, final long totalBytes) {
            final List<InterestedListeners> interested = findInterestedListeners(blobKey);
            if (!interested.isEmpty()) {
                OmlibUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        for (InterestedListeners interest : interested) {
                            interest.reference.updateBlobProgress(blobKey, currentBytes);
                            for (MessageDeliveryListener listener : interest.listeners) {
                                listener.onAttachmentProgress(interest.reference.objectId,
                                        interest.attachmentIndex, interest.attachmentCount,
                                        currentBytes, totalBytes,
                                        interest.reference.totalBytesTransferred(),
                                        interest.reference.totalBytes);
                            }
                        }
                    }
                });
            }
        }
        
        /**
         * Finishes only when every attachment has completed and the object is sent. The check and
         * the removal happen under one lock, so when two callers race only the one that removes
         * the reference goes on to finishDelivery, which is called outside the lock.
         */
        private void maybeFinishDelivery(long objectId) {
            boolean finished = false;
            SendableReference reference;
            synchronized (sendableReferences) {
                reference = sendableReferences.get(objectId);
                if (reference == null) {
                    Logger.warn(TAG, "Missing sendable reference for " + objectId);
                } else {
                    finished = reference.completedAttachments == reference.attachments.size() &&
                            reference.sent;
                    if (finished) {
                        sendableReferences.remove(objectId);
                    }
                }
            }
            
            if (finished) {
                finishDelivery(reference);
            }
        }
        
        /**
         * Takes the listener snapshot before removing the object's listener set, so those
         * listeners still get onDeliveryComplete. It then drops the object's state, its listener
         * set (the 0L set stays unless the id is 0) and its entry under each attachment hash,
         * removing hash entries that become empty.
         */
        private void finishDelivery(SendableReference reference) {
            final long objectId = reference.objectId;
            final List<MessageDeliveryListener> listeners = listenersFor(objectId);

            synchronized (sendableReferences) {
                sendableReferences.remove(objectId);
            }
            synchronized (listenersByObjectId) {
                listenersByObjectId.remove(objectId);
            }
            
	        synchronized (listenersByAttachment) {
                for (byte[] hash : reference.attachments) {
	                ByteBuffer hbb = ByteBuffer.wrap(hash);
                    Set<Long> ids = listenersByAttachment.get(hbb);
                    if (ids != null) {
                        ids.remove(objectId);
                        if (ids.isEmpty()) {
                            listenersByAttachment.remove(hbb);
                        }
                    }
	            }
	        }
            
            if (!listeners.isEmpty()) {
                OmlibUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        for (MessageDeliveryListener listener : listeners) {
                            listener.onDeliveryComplete(objectId);
                        }
                    }
                });
            }
        }
        
        /**
         * Returns a new list holding the id's own listeners followed by the 0L listeners. Being a
         * list, it shows a listener registered in both places twice, so that listener is called
         * twice.
         */
        private List<MessageDeliveryListener> listenersFor(long objectId) {
            List<MessageDeliveryListener> listeners = new ArrayList<MessageDeliveryListener>();
            synchronized (listenersByObjectId) {
                Set<MessageDeliveryListener> specificListeners =
                        listenersByObjectId.get(objectId);
                if (specificListeners != null) {
                    listeners.addAll(specificListeners);
                }
                Set<MessageDeliveryListener> allListeners =
                        listenersByObjectId.get(0L);
                if (allListeners != null) {
                    listeners.addAll(allListeners);
                }
            }
            return listeners;
        }
        
        /**
         * One object's interest in a blob event: its delivery state, the listeners to call, and
         * the blob's position within that object's attachments.
         */
        private class InterestedListeners {
            SendableReference reference;
            Collection<MessageDeliveryListener> listeners;
            int attachmentIndex;
            int attachmentCount;
        }
        
        /**
         * For each object indexed under the blob, builds the listener set and finds the blob's
         * position in that object's attachments. Objects with no state, no listeners, or no
         * matching attachment are skipped. An unknown hash yields an empty list.
         */
        private List<InterestedListeners> findInterestedListeners(byte[] blobKey) {
            synchronized (listenersByObjectId) {
                synchronized (listenersByAttachment) {
                    Set<Long> ids = listenersByAttachment.get(ByteBuffer.wrap(blobKey));
                    if (ids == null) {
                        return Collections.emptyList();
                    } else {
                        List<InterestedListeners> result = new ArrayList<InterestedListeners>();
                        for (Long id : ids) {
                            Set<MessageDeliveryListener> specificListeners = listenersByObjectId.get(id);
                            Set<MessageDeliveryListener> allListeners = listenersByObjectId.get(0L);
                            
                            SendableReference reference;
                            synchronized (sendableReferences) {
                                reference = sendableReferences.get(id);
                            }
                            if (reference == null) {
                                Logger.warn(TAG, "Missing sendable reference for objectId " + id);
                                continue;
                            }
                            
                            // Skipping objects with no listeners keeps main-thread work to the
                            // objects someone is watching.
                            if ((specificListeners == null || specificListeners.isEmpty()) &&
                                    (allListeners == null || allListeners.isEmpty())) {
                                continue;
                            }
                            
                            // Compares by content and takes the first match; a hash listed twice
                            // in one object always reports the lower position.
                            int index = -1;
                            int n = reference.attachments.size();
                            for (int i = 0; i < n; i++) {
                                if (Arrays.equals(blobKey, reference.attachments.get(i))) {
                                    index = i;
                                    break;
                                }
                            }
                            
                            if (index == -1) {
                                Logger.warn(TAG, "Failed to find attachment for sendable");
                                continue;
                            }
                            
                            // A set here, unlike listenersFor, so a listener registered both for
                            // this id and for 0L is called once per blob event.
                            Set<MessageDeliveryListener> combinedListeners;
                            if (specificListeners != null && !specificListeners.isEmpty()) {
                                if (allListeners != null && !allListeners.isEmpty()) {
                                    combinedListeners = new HashSet<MessageDeliveryListener>(
                                            specificListeners);
                                    combinedListeners.addAll(allListeners);
                                } else {
                                    combinedListeners = new HashSet<MessageDeliveryListener>(
                                            specificListeners);
                                }
                            } else {
                                combinedListeners = new HashSet<MessageDeliveryListener>(
                                        allListeners);
                            }

                            InterestedListeners interest = new InterestedListeners();
                            interest.reference = reference;
                            interest.listeners = combinedListeners;
                            interest.attachmentIndex = index;
                            interest.attachmentCount = reference.attachments.size();

                            result.add(interest);
                        }
                        return result;
                    }
                }
            }
        }
        
        /**
         * Mutable delivery state for one object. The blob notify methods read and update it on the
         * main thread, while notifyObjectSent sets sent under the sendableReferences lock.
         */
        private class SendableReference {
            public long objectId;
            public List<byte[]> attachments;
            int completedAttachments;
            long totalBytes;
            private Map<ByteBuffer, Long> progressByBuffer =
                    new HashMap<ByteBuffer, Long>();
            boolean sent;
            
            /**
             * Keeps only the latest byte count per blob, so each new call replaces the blob's
             * previous value.
             */
            public void updateBlobProgress(byte[] blobKey, long transferred) {
                progressByBuffer.put(ByteBuffer.wrap(blobKey), transferred);
            }
            
            /**
             * Adds up the latest count of every blob reported so far; blobs with no progress
             * report yet count as 0.
             */
            public long totalBytesTransferred() {
                long total = 0;
                for (long transferred : progressByBuffer.values()) {
                    total += transferred;
                }
                return total;
            }
        }
    }

    /**
     * Log tag for the error and warning messages written by this class.
     */
    private static final String TAG = "Omlib-msg";

    /**
     * Stands in for a null envelope body in getHashForSend.
     */
    static final byte[] emptyBytes = new byte[0];

    /**
     * Created on first use inside generateMessageId, where the class lock guards it.
     */
    static SecureRandom secureRandom;
}

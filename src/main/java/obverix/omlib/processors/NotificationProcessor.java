/*
 * Stores social notifications as one OMNotification row per message record. The types handled are
 * post likes, followers and their summaries, and an existing row for the same record is updated
 * rather than duplicated. The envelope type picks which body class is decoded and which fields are
 * filled; any other type still gets the common timestamp, message id and type. Each insert, update
 * or delete adds a content-change notice on the notifications URI to ops.
 */
package obverix.omlib.processors;

import android.content.Context;

import obverix.longdan.LDObjects;
import obverix.longdan.LongdanMessages;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableMessageProcessor;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMNotification;
import obverix.omlib.model.OmletModel;
import obverix.serialization.Json;

public class NotificationProcessor implements DurableMessageProcessor {
    @Override
    public void beginBatch(LongdanClient client, OMSQLiteHelper helper) {}

    @Override
    public void processMessage(LongdanClient client, OMSQLiteHelper helper, PostCommit ops, OMFeed feed, OMAccount identity, LongdanMessages.Envelope envelope, ProcessedMessageReceipt info) {
        // The row is keyed by the message's database record id, so reprocessing the same record
        // updates it.
        OMNotification notification = helper.getObjectByKey(OMNotification.class, info.databaseRecord.id);
        boolean updating = true;

        if (notification == null) {
            updating = false;
            notification = new OMNotification();
        }

        // A single like wraps its one account in a one-element array, so jsonAccountList has the
        // same shape as the summary's list.
        if (envelope.typedId.type.equals("notifyPostLike")) {
            LDObjects.NotifyPostLikeObj obj = Json.fromBytes(envelope.body, LDObjects.NotifyPostLikeObj.class);
            notification.jsonAccountList = Json.toBytes(new LongdanMessages.FollowedAccount[]{obj.User});

            // The post id's alias is stored as the poster, with its id and type alongside.
            notification.poster = obj.PostId.alias;
            notification.postId = obj.PostId.id;
            notification.postType = obj.PostId.type;

            notification.thumbnailLinkString = obj.ThumbnailBlobLink;


        } else if (envelope.typedId.type.equals("notifyPostLikeSummary")) {
            LDObjects.NotifyPostLikeSummaryObj obj = Json.fromBytes(envelope.body, LDObjects.NotifyPostLikeSummaryObj.class);
            // A summary carries an aggregate count plus only a partial list of likers.
            notification.aggregate = obj.Aggregate;

            notification.poster = obj.PostId.alias;
            notification.postId = obj.PostId.id;
            notification.postType = obj. PostId.type;

            notification.thumbnailLinkString = obj.ThumbnailBlobLink;
            notification.jsonAccountList = Json.toBytes(obj.PartialLikers);
        } else if (envelope.typedId.type.equals("notifyPostFollower")) {
            LDObjects.NotifyFollowerObj obj = Json.fromBytes(envelope.body, LDObjects.NotifyFollowerObj.class);
            notification.jsonAccountList = Json.toBytes(new LongdanMessages.FollowedAccount[]{obj.User});
        } else if (envelope.typedId.type.equals("notifyPostFollowerSummary")) {
            LDObjects.NotifyFollowerSummaryObj obj = Json.fromBytes(envelope.body, LDObjects.NotifyFollowerSummaryObj.class);
            notification.aggregate = obj.Aggregate;
            notification.jsonAccountList = Json.toBytes(obj.PartialFollowers);
        }

        // Envelope timestamps are microseconds and serverTimestamp is milliseconds:
        // 1,700,000,000,000,000 µs becomes 1,700,000,000,000 ms.
        notification.serverTimestamp = envelope.timestamp / 1000;
        notification.messageId = info.databaseRecord.id;
        notification.type = envelope.typedId.type;

        if (updating) {
            helper.updateObject(notification);
        } else {
            helper.insertObject(notification);
        }
        // The notification list and the unread badge load from this URI.
        final Context context = client.getApplicationContext();
        ops.add(() -> context.getContentResolver().notifyChange(OmletModel.Notifications.getUri(context), null));
    }

    @Override
    public void processDelete(LongdanClient client, OMSQLiteHelper helper, PostCommit ops, OMFeed feed, LongdanMessages.Envelope envelope, ProcessedMessageReceipt info) {
        // Nothing is deleted or notified when no row exists for this record.
        OMNotification notification = helper.getObjectByKey(OMNotification.class, info.databaseRecord.id);
        if (notification != null) {
            helper.deleteObject(notification);
            final Context context = client.getApplicationContext();
            ops.add(() -> context.getContentResolver().notifyChange(OmletModel.Notifications.getUri(context), null));
        }
    }

    @Override
    public void endBatch(LongdanClient client, OMSQLiteHelper helper, PostCommit ops) {

    }
}

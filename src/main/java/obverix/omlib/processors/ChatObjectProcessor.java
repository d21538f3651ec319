/*
 * Turns chat object messages into stored objects. Each message is decoded and given its sender,
 * feed, time and status, then the object row is inserted or updated. The feed's latest renderable
 * object, unread count and notifications are updated afterwards. Deletes remove the stored object
 * through DeleteProcessor. isObjectAccepted is a hook subclasses can override to drop objects, and
 * by default it accepts every object.
 */
package obverix.omlib.processors;

import android.util.Log;

import obverix.imaging.Logger;
import obverix.longdan.LongdanMessages;
import obverix.omlib.client.ClientMessagingUtils;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableMessageProcessor;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMObject;
import obverix.serialization.Json;

public class ChatObjectProcessor implements DurableMessageProcessor {
    @Override
    public void beginBatch(final LongdanClient client, final OMSQLiteHelper database) {

    }

    @Override
    public void processMessage(final LongdanClient client, final OMSQLiteHelper database,
                               final PostCommit postCommit, final OMFeed feed,
                               final OMAccount identity, final LongdanMessages.Envelope envelope,
                               final DurableMessageProcessor.ProcessedMessageReceipt receipt
                               ) {
        ClientMessagingUtils.ExtendedOMObject extObj = Json.fromBytes(envelope.body, ClientMessagingUtils.ExtendedOMObject.class);
        extObj.serverMetadata = envelope.meta;

        // A newer profile version on the object marks the sender's account stale and requests a
        // profile refresh within this transaction.
        if (extObj.profileVersion != null && identity.profileVersion < extObj.profileVersion) {
            identity.upToDate = false;
            database.updateObject(identity);
            client.Identity.ensureRefreshInTransaction(postCommit);
        }

        // The estimate is used only for a message with no server time and no local object yet.
        // Taking the max with renderableTime + 1 keeps it after the feed's newest object: a clock
        // estimate of 1,000 with renderableTime 1,500 gives 1,501.
        if (envelope.timestamp == 0 && receipt.localObjectId == null) {
            // No server time yet: estimate it from the local clock and the known server time delta.
            extObj.serverTimestamp = Math.max(System.currentTimeMillis() + client.msgClient().getServerTimeDelta(),
                                              feed.renderableTime + 1);
        } else {
            // envelope.timestamp is 1000 times finer than the stored timestamp, e.g. 5,000,000 becomes
            // 5,000.
            extObj.serverTimestamp = envelope.timestamp / 1000;
        }

        extObj.senderId = identity.id;
        extObj.feedId = feed.id;
        extObj.type = envelope.typedId.type;
        extObj.messageId = receipt.databaseRecord.id;
        // A receipt with a send hash marks an outgoing message, which gets status 1 and outgoingId
        // set to the record id; received messages get status 0.
        if (receipt.hashForSend == null) {
            extObj.messageStatus = 0;
        }
        else {
            extObj.messageStatus = 1;
            extObj.outgoingId = receipt.databaseRecord.id;
        }

        if (isObjectAccepted(client, database, extObj, feed, identity, envelope)) {
            OMObject obj = database.getObjectByKey(OMObject.class, receipt.databaseRecord.id);
            // A row already stored under this record id is updated in place, keeping its id, and
            // does not bump the sender's message count again.
            if (obj != null) {
                if (Logger.level <= Log.DEBUG) {
                    Logger.debug("Omlib-processor", "Updating duplicate object " + envelope.typedId.type);
                }
                extObj.id = obj.id;
                database.updateObject(extObj);
            } else {
                // A null message count starts at 1.
                long messageCount = identity.messageCount != null ? identity.messageCount + 1 : 1;
                identity.messageCount = messageCount;
                database.insertObject(extObj);
                database.updateObject(identity);
            }

            boolean updateFeed = false;
            if (extObj.serverTimestamp > feed.renderableTime) {
                feed.renderableObjId = extObj.id;
                feed.renderableTime = extObj.serverTimestamp;
                updateFeed = true;
            }

            // A feed that was never read falls back to the install time, so objects older than the
            // install do not count as unread.
            long lastRead = feed.lastReadTime == 0 ? client.getInitialInstallTime() : feed.lastReadTime;
            boolean muted = Boolean.TRUE.equals(identity.owned) || Boolean.TRUE.equals(extObj.silent);
            // An explicit notify list overrides the owned and silent flags: the object notifies
            // only if the account from client.Auth is listed, even when silent is true.
            if (extObj.notify != null) {
                muted = !extObj.notify.contains(client.Auth.getAccount());
            }
            if (!muted) {
                if (extObj.serverTimestamp > client.getInitialInstallTime()) {
                    client.getNotificationProvider().queueObjectPushedEvent(extObj);
                }
                // In the active feed the object is marked read at once; otherwise the unread count
                // rises and the feed row is saved below.
                if (extObj.serverTimestamp > lastRead) {
                    if (client.Feed.isFeedActive(feed.id)) {
                        client.Feed.markFeedReadFromProcessorThread(feed, database, postCommit);
                    } else {
                        feed.numUnread++;
                        updateFeed = true;
                    }
                }
            }

            // Feed changes are gathered in updateFeed so this method writes the feed row at most
            // once per object.
            if (updateFeed) {
                database.updateObject(feed);
            }
        }
        // Set whether or not the object was accepted; the timestamp estimate above reads it, so a
        // record that already has a local id is not estimated again.
        receipt.localObjectId = extObj.id;
    }

    protected boolean isObjectAccepted(final LongdanClient client, final OMSQLiteHelper database,
                                    final OMObject obj, final OMFeed feed,
                                    final OMAccount identity, final LongdanMessages.Envelope envelope) {
        return true;
    }

    @Override
    public void processDelete(final LongdanClient client, final OMSQLiteHelper database,
                              final PostCommit postCommit, final OMFeed feed,
                              final LongdanMessages.Envelope envelope,
                              final DurableMessageProcessor.ProcessedMessageReceipt receipt) {
        OMObject obj = database.getObjectByKey(OMObject.class, receipt.databaseRecord.id);
        if (obj != null) {
            DeleteProcessor.performDelete(database, postCommit, feed, obj);
        }
    }

    @Override
    public void endBatch(final LongdanClient client, final OMSQLiteHelper database, final PostCommit postCommit) {

    }
}

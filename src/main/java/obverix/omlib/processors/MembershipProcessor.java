/*
 * Keeps feed membership in step with add and remove messages. processMessage makes sure the
 * adder's and the added member's accounts exist, then registers the member, and on success posts a
 * local "!member" notice when the account has a name. It then raises memberCount and, when the
 * local user is the one added, restores write access. processDelete posts a ":removal" notice,
 * removes the member and drops write access if the local user was removed. Feed ids that need
 * generated details or a refetch are collected in two sets over a batch, and endBatch hands them
 * to ops for detail regeneration on the database thread and fetch queuing. beginBatch creates the
 * sets and endBatch nulls them, so processing calls belong between the two.
 */
package obverix.omlib.processors;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import obverix.imaging.Logger;
import obverix.longdan.LongdanMessages;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.interfaces.DurableMessageProcessor;
import obverix.omlib.db.DatabaseRunnable;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMObject;
import obverix.omlib.model.OmletModel;
import obverix.serialization.Json;
import obverix.serialization.JsonAnnotations.JsonField;

import omlet.game.sdk.R;

public class MembershipProcessor implements DurableMessageProcessor {
    /**
     * Ids of feeds with no specified name, or that the feed client reports as needing generated
     * details; processed in endBatch.
     */
    Set<Long> feedsNeedingDetails;
    /**
     * Ids of feeds whose write access the local user regained, queued for fetch in endBatch.
     */
    Set<Long> feedsToFetch;

    @Override
    public void beginBatch(LongdanClient client, OMSQLiteHelper helper) {
        feedsToFetch = new HashSet<Long>();
        feedsNeedingDetails = new HashSet<Long>();
    }

    @Override
    public void processMessage(LongdanClient client, OMSQLiteHelper helper, PostCommit ops, OMFeed feed, OMAccount
            senderId, LongdanMessages.Envelope envelope, ProcessedMessageReceipt info)
    {
        MembershipACL membership = Json.fromBytes(envelope.body, MembershipACL.class);

        // The typedId id bytes hold the added member's account string.
        String newMemberId = new String(envelope.typedId.id);
        if (Logger.level <= 2) {
            Logger.verbose("Omlib", "Processing member " + newMemberId + " from " + membership.adderAccount);
        }
        // Without an adder the whole message is ignored, including the member itself.
        if (membership.adderAccount == null) return;
        OMAccount adder = client.Identity.ensureAccountInTransaction(membership.adderAccount, helper, ops, OmletModel.DisplayIdentityType.NotSet);


        OMAccount added = client.Identity.ensureAccountInTransaction(new String(envelope.typedId.id), helper, ops, OmletModel.DisplayIdentityType.NotSet);
        // A false result ends processing here, so the notice, the count and the access changes
        // happen only when it returns true.
        if (!client.Feed.ensureFeedMember(helper, ops, feed, added)) {
            return;
        }
        if (added.name != null) {
            Context context = client.getApplicationContext();
            // Envelope timestamps are in microseconds; divided by 1000 they give the milliseconds
            // stored in serverTimestamp.
            long timeMillis = envelope.timestamp / 1000;
            OMObject obj = new OMObject();
            obj.type = "!member";
            obj.feedId = feed.id;
            obj.senderId = added.id;
            // The local user sees a fixed "you were added" text; anyone else gets the member's
            // name formatted into a string resource.
            obj.text = added.owned ? context.getResources().getString(R.string.oml_you_were_added) :
                    context.getResources().getString(R.string.oml_was_added, added.name);
            obj.serverTimestamp = timeMillis;
            helper.insertObject(obj);

            // Show the notice in the feed list only if it is less than two weeks old
            if (feed.renderableObjId == 0 && (System.currentTimeMillis() - timeMillis) < 1000L * 3600 * 24 * 14) {
                feed.renderableObjId = obj.id;
                feed.renderableTime = obj.serverTimestamp;
                helper.updateObject(feed);
            }
        }

        feed.memberCount += 1;
        // Boolean.TRUE.equals treats a null owned as not owned.
        if (Boolean.TRUE.equals(added.owned)){
            // Rejoining an expired or read-only feed revives it, sets bit 1 of syncMask and
            // schedules a fetch at batch end.
            if (feed.expired || !feed.hasWriteAccess) {
                feed.expired = false;
                feed.hasWriteAccess = true;
                feed.syncMask |= 1;
                feedsToFetch.add(feed.id);
            }
        }
        if (feed.specifiedName == null || feed.specifiedName.isEmpty()) {
            // the feed has no set name.
            feedsNeedingDetails.add(feed.id);
        }
        helper.updateObject(feed);
    }

    @Override
    public void processDelete(LongdanClient client, OMSQLiteHelper helper, PostCommit ops, OMFeed feed, LongdanMessages.Envelope envelope, ProcessedMessageReceipt info) {
        // The key is the removed account's string from typedId, and an unknown account means
        // nothing is recorded.
        String removedMemberKey = new String(envelope.typedId.id);
        OMAccount removedMember = helper.getObjectByKey(OMAccount.class, removedMemberKey);
        Context context = client.getApplicationContext();
        if (removedMember == null) {
            return;
        }

        if (removedMember.name != null) {
            OMObject obj = new OMObject();
            obj.type = ":removal";
            obj.feedId = feed.id;
            obj.senderId = removedMember.id;
            obj.text = removedMember.owned ? context.getResources().getString(R.string.oml_you_were_removed) :
                    context.getResources().getString(R.string.oml_was_removed, removedMember.name);
            // The same microsecond-to-millisecond conversion as in processMessage.
            obj.serverTimestamp = envelope.timestamp / 1000;
            helper.insertObject(obj);
        }

        // The count drops only when the local removal reports true.
        if (client.Feed.removeFeedMemberLocal(helper, ops, feed, removedMember)) {
            feed.memberCount -= 1;
        }
        if (Boolean.TRUE.equals(removedMember.owned)) {
            feed.hasWriteAccess = false;
        }
        if (client.Feed.feedNeedsDetailGenerated(feed)) {
            feedsNeedingDetails.add(feed.id);
        }
        helper.updateObject(feed);
    }

    @Override
    public void endBatch(final LongdanClient client, final OMSQLiteHelper helper, PostCommit ops) {
        // The sets are captured and the fields cleared before queuing, so the Runnable keeps this
        // batch's sets while the next beginBatch creates fresh ones.
        final Set<Long> feeds = feedsNeedingDetails;
        final Set<Long> feedIds = feedsToFetch;

        feedsNeedingDetails = null;
        feedsToFetch = null;
        // The work is deferred through ops rather than done inline in the batch.
        ops.add(new Runnable() {
            @Override
            public void run() {
                // Detail generation is scheduled on the database thread. The fetch loop is inside
                // try, so an exception stops the remaining fetches and is only logged.
                generateFeedDetails(client, feeds);
                try {
                    OMSQLiteHelper dbHelper = client.getDbHelper();
                    for (Long feedId : feedIds) {
                        // Each feed is reloaded by id from the client's helper rather than reusing
                        // the batch's objects.
                        OMFeed feed = dbHelper.getObjectById(OMFeed.class, feedId);
                        client.getMessageConsumer().enqueueFeedForFetch(feed, false);
                    }
                } catch (Exception e) {
                    Logger.error("Omlib-processor", "Error finalizing memberships", e);
                }
            }
        });
    }

    /**
     * Runs on the database thread with that thread's helper and regenerates and writes each feed
     * in turn; an exception ends the loop and is logged.
     */
    private void generateFeedDetails(
            final LongdanClient client, final Set<Long> feeds) {
        client.runOnDbThread(new DatabaseRunnable() {
            @Override
            public void run(OMSQLiteHelper helper, PostCommit ops) {
                try {
                    for (Long feedId : feeds) {
                        OMFeed feed = helper.getObjectById(OMFeed.class, feedId);
                        client.Feed.generateDetailsForFeed(helper, ops, feed);
                        helper.updateObject(feed);
                    }
                } catch (Exception e) {
                    Logger.error("Omlib-processor", "Error refreshing feeds", e);
                }
            }
        });
    }

    /**
     * The membership message body; only the adder's account string is read.
     */
    public static class MembershipACL {
        @JsonField(name = "adderAccount")
        public String adderAccount;
    }
}

/*
 * Manages the local and server-side life of feeds (conversations): creating them, finding an
 * existing feed for a set of accounts, changing members, names, pictures and push acceptance, and
 * deleting them. Local changes go through the SQLite helper, often on the database thread via
 * runOnDbThreadAndWait or callOnDbThreadAndWait. The matching server requests are either queued as
 * durable ControlMessageJobHandler jobs or sent directly through msgClient. A second part tracks
 * which feeds the UI has open: markFeedActive registers a RealtimeFeedEventListener, starts a
 * realtime session listener and, for public feeds, joins the public chat, while markFeedInactive
 * undoes these steps. Realtime push objects are kept per feed, pruned by a Timer when they expire,
 * and delivered to the listener on the main thread. The maps that hold this state are each guarded
 * by synchronizing on the map itself.
 */
package obverix.omlib.client;

import android.util.Log;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;
import obverix.longdan.LongdanMessages;
import obverix.longdan.exception.LongdanException;
import obverix.longdan.net.WsRpcConnection;
import obverix.longdan.net.WsRpcConnectionHandler;
import obverix.imaging.Logger;
import obverix.imaging.OmlibUtils;
import obverix.omlib.api.OmletFeedApi;
import obverix.omlib.client.interfaces.RealtimeFeedEventListener;
import obverix.omlib.db.DatabaseCallable;
import obverix.omlib.db.DatabaseRunnable;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMFeedMember;
import obverix.omlib.db.entity.OMMessage;
import obverix.omlib.exception.NetworkException;
import obverix.omlib.jobs.ControlMessageJobHandler;
import obverix.omlib.jobs.UploadFeedProfilePictureJob;
import obverix.omlib.model.ChatMember;
import obverix.omlib.model.OmletModel;
import obverix.omlib.model.RealtimePushObject;
import obverix.omlib.sendable.JsonSendable;
import obverix.serialization.JsonAnnotations.JsonField;
import obverix.serialization.Json;

import omlet.game.sdk.R;

import org.json.JSONException;

/**
 * Holds a reference to the owning LongdanClient and reaches the auth, identity, database, job and
 * messaging parts of the client through it; instances are created only from within the package.
 */
public class ClientFeedUtils {
    public static final String FEED_KIND_CHAT = null;
    /**
     * Control-kind feeds are the only ones that isMeFeed, isFeaturesFeed and isBuiltInFeed accept
     * before comparing ids.
     */
    public static final String FEED_KIND_CONTROL = "c";
    public static final String FEED_KIND_SMS = "s";

    public static final byte[] ME_FEED = new byte[0];
    /**
     * Ids of built-in control feeds; isBuiltInFeed compares them with Arrays.equals, so the byte
     * content matters and array identity does not.
     */
    public static final byte[] CONTACTS = "contacts".getBytes();
    public static final byte[] GAME_ACHIEVEMENTS = "gachievements".getBytes();
    public static final byte[] FEATURES = "features".getBytes();

    private final LongdanClient client;
    /**
     * Keyed by local feed row id; each entry stands for one incrementInterest call on the message
     * client, and every removal path calls decrementInterest exactly when its remove returns an
     * entry.
     */
    final Map<Long,PublicChatSubscriber> publicChatSubscribers = new HashMap<Long,PublicChatSubscriber>();
    /**
     * At most one per feed id; subscribeListener creates it when the first event listener for the
     * feed arrives, and unsubscribeListener removes and unregisters it.
     */
    final Map<Long,RealtimeSessionListener> realtimeSessionListeners = new HashMap<Long,RealtimeSessionListener>();
    /**
     * Selection for OMAccount rows; the single placeholder is bound to the feed row id, so it
     * yields every account with a feedMembers row in that feed, including owned accounts.
     */
    final String accountsInFeedQuery = "_id IN (SELECT accountId FROM feedMembers WHERE feedId=?)";
    
    /**
     * Sent as durationSeconds in every feedActivity update built by sendActiveStatusIndicator.
     */
    public static final int DEFAULT_REALTIME_DURATION = 15;
   
    /**
     * A java.util.Timer runs all its tasks on one background thread, so RealtimeNotifyTask runs
     * never overlap each other.
     */
    private Timer timer = new Timer();
    /**
     * Feed id mapped to (object id mapped to push object); guarded by synchronizing on this outer
     * map, and expired entries are removed by RealtimeNotifyTask and by subscribeListener.
     */
    private Map<Long, Map<Long, RealtimePushObject>> realtimePushObjects = new HashMap<>();
    /**
     * Last status indicator sent per feed, with its local expiry; used to suppress repeated
     * identical updates inside a five second window.
     */
    private Map<Long, RealtimePushObject> statusIndicatorObjects = new HashMap<>();
    /**
     * A concurrent set, so isFeedActive can be called from any thread without taking a lock.
     */
    private final Set<Long> activeFeedIds = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
   
    /**
     * One listener per feed id; registering a new listener for the same feed replaces the old one.
     * Readers copy the value out while holding the map's monitor and call it outside.
     */
    private final Map<Long, RealtimeFeedEventListener> feedEventListeners = new HashMap<>();


    ClientFeedUtils(LongdanClient client) {
        this.client = client;
    }

    /**
     * Picks a fresh random feed id for the local account and delegates to the three-argument
     * overload to store and announce it.
     */
    public OMFeed createFeed(OmletFeedApi.FeedKind kind, OMSQLiteHelper helper) {
        LongdanMessages.SecureBlob ldFeed = new LongdanMessages.SecureBlob();
        ldFeed.account = client.Auth.getAccount();
        
        OMFeed f;
        // Each pass draws a new message id and probes the feed table with the full key (account,
        // id, kind); the loop ends on the first id with no local row.
        while (true) {
            ldFeed.id = ClientMessagingUtils.generateMessageId();
            ldFeed.kind = kind.getValue();
            f = helper.getObjectByKey(OMFeed.class, ldFeed);
            if (f == null) {
                break;
            }
        }

        // Only the chosen id is carried over; the overload rebuilds the key from the same kind and
        // local account.
        return createFeed(kind, ldFeed.id, helper);
    } 
    
    /**
     * Creates the feed with the given id and schedules the control message that announces it.
     */
    public OMFeed createFeed(OmletFeedApi.FeedKind kind, byte[] feedId, OMSQLiteHelper helper) {
        LongdanMessages.CreateFeedRequest blob = new LongdanMessages.CreateFeedRequest();
        LongdanMessages.SecureBlob ldFeed = new LongdanMessages.SecureBlob();
        ldFeed.kind = kind.getValue();
        ldFeed.account = client.Auth.getAccount();
        ldFeed.id = feedId;

        // Writes the local row first (and enqueues it for fetch if new), so the feed is usable
        // locally before the queued server request runs.
        OMFeed f = client.Feed.getOrCreateFeed(helper, null, ldFeed);
        blob.feed = ldFeed;
        // The durable job carries both the request and the target feed key, so the create request
        // is retried by the job processor rather than sent inline.
        ControlMessageJobHandler jobHandler = new ControlMessageJobHandler(blob, ldFeed);
        client.getDurableJobProcessor().scheduleJob(jobHandler);
        return f;
    }

    /**
     * Constructs a stable fixed-membership feed consisting of self and the specified user(s).
     * @param kind Kind of feed to construct. Must be Direct.
     * @param accountIds
     * @return The feed.
     */
    public OMFeed getFixedMembershipFeed(OmletFeedApi.FeedKind kind, List<String> accountIds) {
        // SMS is rejected before the Direct check so that callers get the more specific message.
        if (kind == OmletFeedApi.FeedKind.SMS) {
            throw new IllegalArgumentException("Must use oob apis for sms feeds");
        }
        if (kind != OmletFeedApi.FeedKind.Direct) {
            throw new IllegalArgumentException("Fixed membership feeds must have kind 'Direct'");
        }
        final String localAccount = client.Auth.getAccount();
        if (localAccount == null) {
            throw new IllegalStateException("User not authenticated");
        }
        // Sized for the given accounts plus possibly the local one; identities only ever holds the
        // caller's accounts, while memberAccounts also gets the local account.
        final List<String> memberAccounts = new ArrayList<String>(accountIds.size() + 1);
        final List<LongdanMessages.IdentityProvider> identities = new ArrayList<LongdanMessages.IdentityProvider>(accountIds.size() + 1);
        for (String oid : accountIds) {
            memberAccounts.add(oid);
            LongdanMessages.IdentityProvider id = new LongdanMessages.IdentityProvider();
            id.type = "account";
            id.value = oid;
            identities.add(id);
        }
        // The local account is added only if absent, so a caller that already included it does not
        // create a duplicate entry that would change the digest.
        if (!memberAccounts.contains(localAccount)) {
            memberAccounts.add(localAccount);
        }
        // The key is a digest of the sorted member list, so the same set of accounts yields the
        // same key in any input order; for example [bob, alice] and [alice, bob] both hash as
        // alice then bob.
        final LongdanMessages.SecureBlob feedKey = client.Feed.makeCanonicalFeedKey(memberAccounts, kind.getValue());
        // Fast path: an existing feed with this key is returned without touching the database
        // thread or scheduling any job.
        OMFeed feed = client.getDbHelper().getObjectByKey(OMFeed.class, feedKey);
        if (feed != null) {
            return feed;
        }

        // A one-element array lets the anonymous runnable hand its result back, since it can only
        // capture effectively final locals.
        final OMFeed[] result = new OMFeed[1];
        // Blocks until the runnable has run on the database thread, so result[0] is set by the
        // time it is returned below.
        client.runOnDbThreadAndWait(new DatabaseRunnable() {
            @Override
            public void run(OMSQLiteHelper helper, PostCommit postCommit) {
                // Account rows for every member are ensured inside the same transaction before the
                // feed row, so display details can find them.
                for (LongdanMessages.IdentityProvider id : identities) {
                    String accountId = id.value;
                    client.Identity.ensureAccountInTransaction(accountId, helper, postCommit,
                            OmletModel.DisplayIdentityType.ExplicitShow);
                }
                // Passes this transaction's postCommit, unlike the null used by createFeed.
                result[0] = client.Feed.getOrCreateFeed(helper, postCommit, feedKey);
                LongdanMessages.CreateFixedMembershipFeedRequest blob = new LongdanMessages.CreateFixedMembershipFeedRequest();
                blob.members = identities;
                blob.owner = new LongdanMessages.IdentityProvider();
                blob.owner.type = "account";
                blob.owner.value = localAccount;
                blob.kind = kind.getValue();
                ControlMessageJobHandler jobHandler = new ControlMessageJobHandler(blob, feedKey);
                // Scheduling from the database thread with the same helper and postCommit ties the
                // job to the transaction that created the feed row.
                client.getDurableJobProcessor().scheduleFromDbThread(jobHandler, helper, postCommit);
            }
        });
        return result[0];
    }
    
    /**
     * Returns the feed consisting of the local user and the specified recipients.
     * Generates the feed if it doesn't yet exist.
     */
    public OMFeed getOrCreateFeedWithAccounts(final OmletFeedApi.FeedKind kind, final List<String> accounts) {
        // At least one account is required; the lookups below read invitees.get(0) and
        // accountIds[0].
        if (accounts == null || accounts.isEmpty()) {
            throw new IllegalArgumentException("Can't provide no accounts to this method");
        }
        // All lookups and any creation run on the database thread and the caller blocks until the
        // feed is returned.
        return client.callOnDbThreadAndWait(new DatabaseCallable<OMFeed>() {
            @Override
            public OMFeed call(OMSQLiteHelper helper) {
                // Copied so the caller's list is not modified by the remove below.
                List<String> invitees = new ArrayList<>(accounts);
                final String myAccount = client.Auth.getAccount();
                // Single account: reuse the newest matching feed
                if (invitees.size() == 1) {
                    // Counts the expected members including self: 1 when the only account is the
                    // local one, otherwise 2. Example: local "alice", accounts [bob] gives 2.
                    int audienceSize = 1;
                    String otherAccount = invitees.get(0);
                    if (!myAccount.equals(otherAccount)) {
                        audienceSize++;
                    }
                    
                    // If the other account has no local row, no existing feed can contain it and
                    // creation happens below.
                    OMAccount a = helper.getObjectByKey(OMAccount.class, otherAccount);
                    long newestRenderable = 0;
                    OMFeed theOne = null;
                    if (a != null) {
                        String query = "accountId=?";
                        String[] args = new String[] { Long.toString(a.id) };
                        // Every feed membership of the other account; each is checked against the
                        // wanted kind, write access and member count.
                        List<OMFeedMember> feedMembers = helper.getObjectsByQuery(OMFeedMember.class, query, args);
                        if (feedMembers != null) {
                            for (OMFeedMember fm : feedMembers) {
                                OMFeed feed = helper.getObjectById(OMFeed.class, fm.feedId);
                                // Skips deleted feeds, read-only feeds, other kinds and feeds
                                // whose size differs from audienceSize.
                                if (feed == null || !feed.hasWriteAccess ||
                                        !kind.equals(feed.kind) || feed.memberCount != audienceSize) {
                                    continue;
                                }

                                // Keeps the candidate with the largest renderableTime; the first
                                // match is taken even when its renderableTime is zero.
                                if (theOne == null || feed.renderableTime > newestRenderable) {
                                    theOne = feed;
                                    newestRenderable = feed.renderableTime;
                                }
                            }
                        }
                    }
                    if (theOne != null) {
                        return theOne;
                    } else {
                        // Only the local account was requested, so a feed is created without
                        // sending any invites.
                        if (myAccount.equals(invitees.get(0))) {
                            // Want a feed with 0 other members?
                            return createFeed(kind, helper);
                        } else {
                            // Invites just the other account; the local user owns the new feed
                            // already.
                            final String[] toSendTo = new String[] { otherAccount };
                            return createFeedWithAccounts(kind, toSendTo, helper);
                        }
                    }
                }

                // Invitees should not include self.
                invitees.remove(myAccount);
                // Accounts should have representation.
                boolean missingAccounts = false;
                // Counted after the local account was removed, so it holds other invitees only.
                long inviteeCount = invitees.size();
                long[] accountIds = new long[(int)inviteeCount];
                // Stops at the first invitee without an OMAccount row; later slots stay at their
                // default.
                for (int i = 0; i < invitees.size(); i++) {
                    OMAccount a = helper.getObjectByKey(OMAccount.class, invitees.get(i));
                    // An account with no local row cannot be in any local feed, so the reuse
                    // search is skipped and a new feed is created.
                    if (a == null) {
                        missingAccounts = true;
                        accountIds[i] = -1;
                        break;
                    }
                    accountIds[i] = a.id;
                }

                // Gather feeds that contain the first party.
                long firstPartyId = accountIds[0];
                // Candidates come from the first invitee's memberships; the remaining invitees are
                // checked against each candidate below.
                List<OMFeedMember> allMembers = helper.getObjectsByQuery(OMFeedMember.class, "accountId=?", new String[] {
                    Long.toString(firstPartyId)
                });

                // Reuse is attempted only when every invitee is known and the first invitee has
                // memberships.
                if (!missingAccounts && allMembers != null && allMembers.size() > 0) {
                    // Check to see if anyone else is missing.
                    for (OMFeedMember invited : allMembers) {
                        boolean missingFeedMember = false;
                        long feedId = invited.feedId;
                        OMFeed feed = helper.getObjectById(OMFeed.class, feedId);
                        // A match must contain the invitees plus self, so two invitees require
                        // memberCount 3, and it must have the requested kind and write access.
                        if (feed == null || feed.memberCount != (inviteeCount + 1) ||
                                !kind.equals(feed.kind) || !feed.hasWriteAccess) {
                            continue;
                        }

                        // Check for second through last members.
                        for (int i = 1; i < inviteeCount; i++) {
                            // Starts at index 1 because the first invitee is already a member of
                            // every candidate through allMembers.
                            long accountId = accountIds[i];
                            // Membership is tested by the composite row key, one lookup per
                            // invitee per candidate.
                            OMFeedMember fm = helper.getObjectByKey(OMFeedMember.class, getFeedMemberRowKey(accountId, feedId));
                            if (fm == null) {
                                missingFeedMember = true;
                                break;
                            }
                        }
                        // Correct size plus every invitee present means the member set matches
                        // exactly, so the feed is reused.
                        if (!missingFeedMember) {
                            return feed;
                        }
                    }
                }

                // No existing feed matched, so a new one is created and each remaining invitee is
                // invited.
                return createFeedWithAccounts(kind, invitees.toArray(new String[invitees.size()]), helper);
            }
        });
    }

    /**
     * Creates a random-id feed and then queues one add-member job per account; no local
     * feedMembers rows are written here.
     */
    OMFeed createFeedWithAccounts(OmletFeedApi.FeedKind kind, String[] toInvite, OMSQLiteHelper helper) {
        OMFeed feed = createFeed(kind, helper);
        
        for(String otherAccount : toInvite) {
            addAccountToFeed(otherAccount, feed);
        }
        return feed;
    }
    
    /**
     * Queues a server removal and updates local rows; does nothing when the feed or account row is
     * missing locally.
     */
    public void removeMemberFromFeed(long feedId, String accountId)
    {
        final OMFeed feed = client.getDbHelper().getObjectById(OMFeed.class, feedId);
        final OMAccount account = client.getDbHelper().getObjectByKey(OMAccount.class, accountId);
        String localAccount = client.Auth.getAccount();
        
        if (feed == null || account == null)
        {
            return;
        }
        
        LongdanMessages.SecureBlob ldfeed = feed.getLdFeed();
        
        // The account stored as the feed key's account cannot be removed by someone else; a toast
        // is shown on the main thread and nothing is sent.
        if(ldfeed.account.equals(accountId) && !localAccount.equals(accountId))
        {
            OmlibUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(client.getApplicationContext(), R.string.oml_feed_remove_error, Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        
        // The request carries the full feed key and the account string, not local row ids.
        LongdanMessages.RemoveMemberRequest blob = new LongdanMessages.RemoveMemberRequest();
        blob.feed = ldfeed;
        blob.account = accountId;
       
        // The durable job is queued before the local rows are deleted, so the removal reaches the
        // server even though the feed row is about to disappear.
        client.getDurableJobProcessor().scheduleJob(new ControlMessageJobHandler(blob, ldfeed));
        
        // Leaving the feed oneself removes all local data for it; removing another member removes
        // only that membership row.
        if(localAccount.equals(accountId))
        {
            // the user is leaving the feed
            client.runOnDbThreadAndWait(new DatabaseRunnable() {
                @Override
                public void run(OMSQLiteHelper helper, PostCommit postCommit) {
                    // Deletes messages, objects and membership rows first and the feed row last,
                    // all bound to the same feed id.
                    String[] selectionArg = new String[]{ Long.toString(feed.id) };
                    helper.deleteObjectsByQuery(OMMessage.class, "feedId=?", selectionArg);
                    helper.deleteObjectsByQuery(obverix.omlib.db.entity.OMObject.class, "feedId=?", selectionArg);
                    helper.deleteObjectsByQuery(OMFeedMember.class, "feedId=?", selectionArg);
                    helper.deleteObjectsByQuery(OMFeed.class, "_id=?", selectionArg);
                }
            });
        }
        else
        {
            // Only the row pairing this feed with this account is deleted; the feed and its
            // content remain.
            client.runOnDbThreadAndWait(new DatabaseRunnable() {
                @Override
                public void run(OMSQLiteHelper helper, PostCommit postCommit) {
                    helper.deleteObjectsByQuery(OMFeedMember.class, "feedId=? AND accountId=?", new String[]{ Long.toString(feed.id), Long.toString(account.id) });
                }
            });
        }
    }
    
    /**
     * Inserts the membership row if it is missing and returns true only in that case, so callers
     * can tell whether the member list changed.
     */
    public boolean ensureFeedMember(OMSQLiteHelper database, PostCommit postCommit, OMFeed feed, OMAccount account) {
        long accountId = account.id;
        long feedId = feed.id;
        // The same 16-byte key used for lookups is stored in the row's AccountFeed field, so later
        // key lookups find this row.
        byte[] k = getFeedMemberRowKey(accountId, feedId);
        OMFeedMember f = database.getObjectByKey(OMFeedMember.class, k);
        if (f == null) {
            f = new OMFeedMember();
            f.accountId = accountId;
            f.feedId = feedId;
            f.AccountFeed = k;
            database.insertObject(f);
            return true;
        }

        return false;
    }

    /**
     * Create a feed row with the specified identifier.
     * @param db database
     * @param key Unique identifier for this feed. If it already exists, an existing row is returned.
     * @return The object for the row, possibly new.
     */
    public OMFeed getOrCreateFeed(OMSQLiteHelper db, PostCommit postCommit, LongdanMessages.SecureBlob key) {
        // Looks the feed up by its key and inserts a new row only when none exists; an existing
        // row is returned unchanged.
        OMFeed feed = db.getObjectByKey(OMFeed.class, key);
        if (feed == null) {
            feed = new OMFeed();
            feed.identifier = key.toString();
            feed.kind = key.kind;
            feed.syncMask = 31;
            // 14 days ago, in microseconds
            feed.newestFromService = (System.currentTimeMillis() - 1209600000L) * 1000;
            db.insertObject(feed);
            // Newly inserted feeds are queued for a fetch from the service so their content is
            // loaded.
            client.getMessageConsumer().enqueueFeedForFetch(feed, false);
        }
        return feed;
    }

    /**
     * Invite the specified user to the feed.
     * @param account Account to add.
     * @param feed
     */
    public void addAccountToFeed(String account, OMFeed feed) {
        // Only queues the add-member control job; the local membership row is left to whatever
        // processes the server's response.
        LongdanMessages.AddMemberRequest blob = new LongdanMessages.AddMemberRequest();
        blob.feed = feed.getLdFeed();
        blob.account = account;
        ControlMessageJobHandler jobHandler = new ControlMessageJobHandler(blob, feed.getLdFeed());
        client.getDurableJobProcessor().scheduleJob(jobHandler);
    }

    /**
     * Removes the local feed member row for the account, if present.
     *
     * @return whether a row was deleted
     */
    public boolean removeFeedMemberLocal(OMSQLiteHelper db, PostCommit postCommit, OMFeed feed, OMAccount account) {
        // Uses the same composite key as ensureFeedMember, so it finds exactly the row that method
        // inserts.
        byte[] k = getFeedMemberRowKey(account.id, feed.id);
        OMFeedMember f = db.getObjectByKey(OMFeedMember.class, k);
        if (f != null) {
            return db.deleteObject(f);
        } else {
            return false;
        }
    }

    /**
     * Get or create a public chat feed with the given context.
     *
     * @param context Context for the public chat.
     * @param capacity Desired capacity.
     */
    public OMFeed getPublicChat(String context, Integer capacity) throws LongdanException {
        // Asks the server synchronously on the calling thread for the feed key of the public chat
        // with this context and capacity, then makes sure a local row exists.
        LongdanMessages.GetPublicChatRequest blob = new LongdanMessages.GetPublicChatRequest();
        blob.context = context;
        blob.capacity = capacity;
        // Throws LongdanException when the request fails, before any database work is done.
        LongdanMessages.GetPublicChatResponse rqressp =
                client.msgClient().callSynchronous(blob, LongdanMessages.GetPublicChatResponse.class);

        final LongdanMessages.SecureBlob feedKey = rqressp.feed;
        return client.callOnDbThreadAndWait(new DatabaseCallable<OMFeed>() {
            @Override
            public OMFeed call(OMSQLiteHelper helper) {
                OMFeed feed = client.getDbHelper().getObjectByKey(OMFeed.class, feedKey);
                // Unlike getOrCreateFeed, a new public chat row is inserted without being queued
                // for a fetch.
                if (feed == null) {
                    feed = new OMFeed();
                    feed.identifier = feedKey.toString();
                    feed.kind = feedKey.kind;
                    feed.newestFromService = (System.currentTimeMillis() - 1209600000L) * 1000;
                    helper.insertObject(feed);
                }
                return feed;
            }
        });
    }

    /**
     * Sync the public chat history of this feed from the server.
     * @param feedId Feed to sync.
     * @param clean If true, delete the local messages and objects of the feed first.
     */
    public void syncPublicChatHistory(final long feedId, boolean clean) throws LongdanException {
        // Deletes local content when asked, fetches history synchronously, then stores it in one
        // database transaction.
        OMFeed feed = client.getDbHelper().getObjectById(OMFeed.class, feedId);
        if (feed == null) {
            return;
        }
        // Cleaning runs and completes before the request is sent, so the fetched history lands in
        // an empty feed.
        if (clean) {
            client.runOnDbThreadAndWait(new DatabaseRunnable() {
                @Override
                public void run(OMSQLiteHelper helper, PostCommit postCommit) {
                    String query;
                    // The feed id is a long, so concatenating it into the query yields a purely
                    // numeric clause.
                    query = "feedId=" + feedId;
                    helper.deleteObjectsByQuery(obverix.omlib.db.entity.OMObject.class, query, null);
                    query = "feedId=" + feedId;
                    helper.deleteObjectsByQuery(OMMessage.class, query, null);
                }
            });
        }

        // The history request throws LongdanException on failure; in that case cleaned content is
        // not restored.
        LongdanMessages.GetPublicChatHistoryRequest blob = new LongdanMessages.GetPublicChatHistoryRequest();
        blob.feed = feed.getLdFeed();
        final LongdanMessages.GetPublicChatHistoryResponse rcvdBlob =
                client.msgClient().callSynchronous(blob, LongdanMessages.GetPublicChatHistoryResponse.class);

        // All received messages are processed within one database transaction.
        client.runOnDbThreadAndWait(new DatabaseRunnable() {
            @Override
            public void run(OMSQLiteHelper helper, PostCommit postCommit) {
                client.getMessageProcessor().processDurableMessagesInTransaction(rcvdBlob.messages, helper, postCommit);
            }
        });
    }

    /**
     * Registers at most one subscriber per feed; the join request itself is sent by the subscriber
     * each time a session is established.
     */
    public void joinPublicChat(final OMFeed feed) {
        synchronized (publicChatSubscribers) {
            // A second call for the same feed is a no-op, which keeps one interest increment per
            // subscriber.
            if (!publicChatSubscribers.containsKey(feed.id)) {
                PublicChatSubscriber sub = new PublicChatSubscriber(feed);
                publicChatSubscribers.put(feed.id, sub);
                client.msgClient().incrementInterest();
                client.msgClient().addSessionListener(sub);
            }
        }
    }
    
    /**
     * Unregisters the subscriber and releases its interest if one was registered, then tells the
     * server to leave.
     */
    public void leavePublicChat(final OMFeed feed) {
        synchronized(publicChatSubscribers) {
            PublicChatSubscriber sub = publicChatSubscribers.remove(feed.id);
            if (sub != null) {
                client.msgClient().removeSessionListener(sub);
                client.msgClient().decrementInterest();
            }
        }
        
        // The leave request is sent even when no subscriber was registered locally.
        LongdanMessages.LeavePublicChatRequest blob = new LongdanMessages.LeavePublicChatRequest();
        blob.feed = feed.getLdFeed();
        // Sent without a response callback, so the outcome of the leave request is ignored.
        client.msgClient().call(blob, LongdanMessages.ValueResponse.class, null);
    }

    /**
     * Only public feeds are accepted; network failures are reported as NetworkException.
     */
    public List<ChatMember> getPublicChatMembers(final OMFeed feed) throws NetworkException {
        if (!OmletFeedApi.FeedKind.Public.equals(feed.kind)) {
            throw new IllegalArgumentException("Feed must be of kind 'public' (p)");
        }
        
        LongdanMessages.GetPublicChatMembersRequest blob = new LongdanMessages.GetPublicChatMembersRequest();
        blob.feed = feed.getLdFeed();
        try {
            LongdanMessages.GetPublicChatMembersResponse memberBlob =
                    client.msgClient().callSynchronous(blob, LongdanMessages.GetPublicChatMembersResponse.class);
            // The response holds parallel lists, names and accounts, read at the same index; the
            // size is taken from names.
            List<ChatMember> list = new ArrayList<ChatMember>(memberBlob.names.size());
            for (int i = 0; i < memberBlob.names.size(); i++) {
                ChatMember m = new ChatMember();
                m.account = memberBlob.accounts.get(i);
                m.name = memberBlob.names.get(i);
                list.add(m);
            }
            
            // Sorts by name with null names last. Example: bob, null, amy becomes amy, bob, null.
            Collections.sort(list, new Comparator<ChatMember>() {
                @Override
                public int compare(ChatMember s1, ChatMember s2) {
                    if (s1.name == null) {
                        return s2.name == null ? 0 : 1;
                    } else if (s2.name == null) {
                        return -1;
                    } else {
                        return s1.name.compareTo(s2.name);
                    }
                }
            });
            return list;
        } catch(LongdanException e) {
            throw new NetworkException(e);
        }
    }
    
    /**
     * @param accountId database id
     * @param feedId database id
     * @return key in the feedMembers table
     */
    public static byte[] getFeedMemberRowKey(long accountId, long feedId) {
        // ByteBuffer writes big-endian, so the key is 8 bytes of accountId followed by 8 bytes of
        // feedId. Example: accountId 1, feedId 2 gives seven zero bytes, 01, seven zero bytes, 02.
        ByteBuffer bb = ByteBuffer.allocate(16); // long long
        bb.putLong(accountId);
        bb.putLong(feedId);
        return bb.array();
    }


    /**
     * Given a feed, generates a name and thumbnail for the feed. This may
     * result in multiple db reads. You must call the update statement afterwards. 
     * 
     * 
     * @param db database
     * @param feed feed to generate a display name for
     */
    public void generateDetailsForFeed(OMSQLiteHelper db, PostCommit postCommit, OMFeed feed) {
        // Derived fields are cleared first so stale names or pictures do not survive when
        // specified values were removed.
        feed.name = null;
        feed.thumbnailHash = null;
        if (feed.specifiedName != null) {
            feed.name = feed.specifiedName;
        }

        if (feed.specifiedThumbnailHash != null) {
            feed.thumbnailHash = feed.specifiedThumbnailHash;
        }

        // When both values come from specified fields, the member query is skipped.
        if (feed.name != null && feed.thumbnailHash != null) return;

        // Members include owned accounts; buildFeedName and pickThumbnailHash skip them where
        // needed.
        List<OMAccount> members = db.getObjectsByQuery(OMAccount.class, accountsInFeedQuery,
                new String[] { Long.toString(feed.id) });

        if (feed.name == null) {
            feed.name = buildFeedName(members);
        }

        if (feed.thumbnailHash == null) {
            feed.thumbnailHash = pickThumbnailHash(members);
        }
    }

    /**
     * Given a set of account ids, for any feed whose name needs to be updated,
     * regenerates name and picture details and writes them to disk.
     *
     * @param db
     * @param feedList Account ids whose feeds to regenerate names for.
     */
    public void generateFeedNamesWithMembers(OMSQLiteHelper db, PostCommit postCommit, Set<Long> feedList) {
        // Several changed members can share a feed, so feeds are collected by id and each is
        // loaded once.
        Map<Long, OMFeed> feedsById = new HashMap<>();
        // Membership rows whose account id is in the given set.
        List<OMFeedMember> changedMembers = queryFeedMembers(db, postCommit, feedList);
        for (OMFeedMember member : changedMembers) {
            if (feedsById.containsKey(member.feedId)) {
                continue;
            }
            OMFeed feed = db.getObjectById(OMFeed.class, member.feedId);
            if (feed != null) {
                feedsById.put(feed.id, feed);
            }
        }
        // Only feeds lacking a specified name or thumbnail are regenerated, and each is written
        // back right after.
        for (OMFeed feed : feedsById.values()) {
            if (feedNeedsDetailGenerated(feed)) {
                generateDetailsForFeed(db, postCommit, feed);
                db.updateObject(feed);
            }
        }
    }

    /**
     * Builds an IN clause from the ids. Example: ids 4 and 9 give ",4,9)", and substring(1) yields
     * the selection "accountId IN (4,9)".
     */
    private List<OMFeedMember> queryFeedMembers(OMSQLiteHelper db, PostCommit postCommit, Collection<Long> accountIds) {
        // The capacity is only a size hint; the builder grows as needed.
        StringBuilder query = new StringBuilder(accountIds.size() * 3 + 10);
        for (Long accountId : accountIds) {
            query.append(',').append(accountId);
        }
        query.append(')');
        return db.getObjectsByQuery(OMFeedMember.class, "accountId IN (" + query.substring(1));
    }

    /**
     * Names the feed after its non-owned members: none gives "You", one gives that member's name,
     * more give a list joined with commas and a final ampersand.
     */
    String buildFeedName(List<OMAccount> members) {
        int otherCount = 0;
        for (OMAccount a : members) {
            if (a.owned) {
                continue;
            }
            otherCount++;
        }

        if (otherCount == 0) {
            return "You";
        }

        // With exactly one other member, the loop returns on the first non-owned account.
        if (otherCount == 1) {
            for (OMAccount a : members) {
                if (a.owned) {
                    continue;
                }
                return accountDisplayName(a);
            }
        }

        // Example with Ann, Bob and Cy: after Ann c is 1 so ", " is added, after Bob c is 2, equal
        // to otherCount - 1, so " & " is added, giving "Ann, Bob & Cy".
        StringBuilder sb = new StringBuilder(50);
        int c = 0;
        for (OMAccount a : members) {
            if (a.owned) {
                continue;
            }
            sb.append(accountDisplayName(a));
            c++;

            // For two others, c is 1 after the first name, which equals otherCount - 1, so the
            // result is "Ann & Bob".
            if (c == otherCount -1) {
                sb.append(" & ");
            } else if (c < otherCount) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    /**
     * Uses a member's picture only for a feed of self alone or self plus one other; larger groups
     * and members without pictures give null.
     */
    byte[] pickThumbnailHash(List<OMAccount> members) {
        int otherCount = 0;
        for (OMAccount a : members) {
            if (a.owned) {
                continue;
            }
            otherCount++;
        }

        // Thumbnail from self
        if (otherCount == 0 && !members.isEmpty()) {
            // With no other members the first row is used, which is an owned account.
            OMAccount a = members.get(0);
            if (a.thumbnailHash != null) {
                return a.thumbnailHash;
            }
        }

        // Thumbnail from singleton
        if (otherCount == 1) {
            // Returns the first non-owned member that has a picture.
            for (OMAccount a : members) {
                if (a.owned) {
                    continue;
                }
                if (a.thumbnailHash != null) {
                    return a.thumbnailHash;
                }
            }
        }
        return null;
    }

    /**
     * True when the specified name is null or empty, or when no thumbnail was specified.
     */
    public boolean feedNeedsDetailGenerated(OMFeed feed) {
        return (feed.specifiedName == null || feed.specifiedName.isEmpty())
                || feed.specifiedThumbnailHash == null;
    }

    /**
     * Members without a name are shown as "Someone".
     */
    private String accountDisplayName(OMAccount a) {
        if (a.name == null) {
            return "Someone";
        } else {
            return a.name;
        }
    }

    /**
     * Returns whether the feed is the special me feed.
     */
    public boolean isMeFeed(LongdanMessages.SecureBlob feed) {
        // Both the control kind and the id must match; the same id under another kind does not
        // count.
        return FEED_KIND_CONTROL.equals(feed.kind) && Arrays.equals(feed.id, ME_FEED);
    }

    public boolean isFeaturesFeed(LongdanMessages.SecureBlob feed) {
        return FEED_KIND_CONTROL.equals(feed.kind) && Arrays.equals(feed.id, FEATURES);
    }

    @SneakyThrows
    public URI getFeedSharingLink(OMFeed feed) {
        LongdanMessages.GetFeedLinkRequest getFeedLink = new LongdanMessages.GetFeedLinkRequest();
        getFeedLink.feed = feed.getLdFeed();
        LongdanMessages.PostResponse result;
        try {
            // Request failures and malformed links are both reported as NetworkException.
            result = client.msgClient().callSynchronous(getFeedLink, LongdanMessages.PostResponse.class);
            return new URI(result.link.url);
        } catch (LongdanException e) {
            throw new NetworkException(e);
        } catch (URISyntaxException e) {
            throw new NetworkException(e);
        }
    }

    /**
     * Marks a feed as read.
     * @param feedId Feed to mark read.
     */
    public void markFeedRead(final long feedId) {
        // Runs on the database thread and waits; an unknown feed id is ignored.
        client.runOnDbThreadAndWait(new DatabaseRunnable() {
            @Override
            public void run(OMSQLiteHelper helper, PostCommit postCommit) {
                OMFeed f = helper.getObjectById(OMFeed.class, feedId);
                if (f != null) {
                    markFeedReadFromProcessorThread(f, helper, postCommit);
                }
            }
        });
    }

    /**
     * Marks a feed read from within the processor thread.
     */
    public void markFeedReadFromProcessorThread(OMFeed f, OMSQLiteHelper helper, PostCommit postCommit) {
        // Public feeds and null feeds are not tracked for read state.
        if (!isNonPublicFeed(f)) {
            return;
        }
        // A feed with nothing renderable has nothing to mark read.
        if (f.renderableTime <= 0) {
            return;
        }
        final long renderableTime = f.renderableTime;
        // The read marker only moves forward, so a repeat call for an already-read feed writes
        // nothing and sends nothing.
        if (f.lastReadTime < renderableTime) {
            f.lastReadTime = renderableTime;
            f.numUnread = 0;
            helper.updateObject(f);
            // The lastRead message is sent only after the transaction commits, so it reflects a
            // saved row.
            postCommit.add(new Runnable() {
                @Override
                public void run() {
                    JsonSendable lastReadJson = new JsonSendable("lastRead");
                    // The message id is the local account's bytes, and the body carries
                    // renderableTime as lastReadTime.
                    lastReadJson.setId(client.Auth.getAccount().getBytes());
                    try {
                        lastReadJson.getBodyAsJson().put("lastReadTime", renderableTime);
                    } catch (JSONException e) {
                        throw new IllegalStateException("Json exception", e);
                    }
                    client.Messaging.send(f.getLdFeed(), lastReadJson);
                }
            });
        }
    }

    /**
     * True for any existing feed whose kind is not public, including control and direct feeds.
     */
    boolean isNonPublicFeed(OMFeed feed) {
        return feed != null && !OmletFeedApi.FeedKind.Public.equals(feed.kind);
    }

    /**
     * Marks a feed as active and registers the listener for real-time updates on it.
     * @param feedId Feed to listen for real-time updates on.
     * @param listener {@link RealtimeFeedEventListener} callback.
     */
    public void markFeedActive(long feedId, RealtimeFeedEventListener listener) {
        // Marks the feed active, clears its unread state, attaches the listener with its realtime
        // session and, for public feeds, joins the chat.
        activeFeedIds.add(feedId);
        markFeedRead(feedId);
        subscribeListener(feedId, listener);
        OMFeed feed = client.getDbHelper().getObjectById(OMFeed.class, feedId);
        if (feed != null && OmletFeedApi.FeedKind.Public.equals(feed.kind)) {
            joinPublicChat(feed);
        }
    }

    /**
     * Reverses markFeedActive and also tells the feed that the local user's activity indicator is
     * cleared.
     */
    public void markFeedInactive(long feedId) {
        activeFeedIds.remove(feedId);
        unsubscribeListener(feedId);
        sendActiveStatusIndicator(feedId, OmletFeedApi.StatusIndicator.NOTHING);
        OMFeed feed = client.getDbHelper().getObjectById(OMFeed.class, feedId);
        if (feed != null && OmletFeedApi.FeedKind.Public.equals(feed.kind)) {
            leavePublicChat(feed);
        }
    }

    public boolean isFeedActive(long feedId) {
        return activeFeedIds.contains(feedId);
    }

    /**
     * Toggles push for a feed while keeping it restricted if it already was. Example: Restricted
     * with enabled true becomes RestrictedPush; Provisional with enabled true becomes PushEnabled.
     */
    public void enablePushNotifications(final long feedId, final boolean enabled) {
        client.runOnDbThreadAndWait(new DatabaseRunnable() {
            @Override
            public void run(OMSQLiteHelper helper, PostCommit postCommit) {
                OMFeed feed = helper.getObjectById(OMFeed.class, feedId);
                // The stored acceptance is an Acceptance ordinal, so it is compared and set
                // through ordinal().
                long oldAcceptance = feed.acceptance;
                if (feed.acceptance == Acceptance.RestrictedPush.ordinal() ||
                        feed.acceptance == Acceptance.Restricted.ordinal()) {
                    feed.acceptance = enabled ? Acceptance.RestrictedPush.ordinal() : Acceptance.Restricted.ordinal();
                } else {
                    feed.acceptance = enabled ? Acceptance.PushEnabled.ordinal() : Acceptance.Accepted.ordinal();
                }
                // The row is written and the server told only when the value actually changed.
                if (oldAcceptance != feed.acceptance) {
                    helper.updateObject(feed);

                    LongdanMessages.SetAcceptanceRequest rb = new LongdanMessages.SetAcceptanceRequest();
                    rb.feed = feed.getLdFeed();
                    // The stored ordinal is mapped back to the enum and sent as its string form,
                    // such as "Push" or "Restricted".
                    rb.acceptance = getStringFromAcceptance(Acceptance.values()[(int)feed.acceptance]);
                    ControlMessageJobHandler jobHandler =
                            new ControlMessageJobHandler(rb, rb.feed);
                    // Scheduled inside the same database transaction, so the job is tied to the
                    // updated row.
                    client.getDurableJobProcessor().scheduleFromDbThread(jobHandler, false, helper, postCommit);
                }
            }
        });
    }

    /**
     * True only for control-kind feeds whose id matches one of the four built-in ids.
     */
    boolean isBuiltInFeed(OMFeed feed) {
        LongdanMessages.SecureBlob ldFeed = feed.getLdFeed();
        if (ldFeed == null) {
            return false;
        }
        if (!FEED_KIND_CONTROL.equals(feed.kind)) {
            return false;
        }

        if (Arrays.equals(ldFeed.id, ME_FEED)) {
            return true;
        }
        if (Arrays.equals(ldFeed.id, CONTACTS)) {
            return true;
        }
        if (Arrays.equals(ldFeed.id, GAME_ACHIEVEMENTS)) {
            return true;
        }
        if (Arrays.equals(ldFeed.id, FEATURES)) {
            return true;
        }
        return false;
    }

    /**
     * Saves the image locally, hashes it, hands the blob to the upload job for this feed and
     * returns the hash.
     */
    public byte[] setFeedImage(long feedId, InputStream in) {
        OMFeed feed = client.getDbHelper().getObjectById(OMFeed.class, feedId);
        if (feed == null) {
            throw new IllegalArgumentException("Invalid feed");
        }
        // Direct and SMS feeds cannot take a picture, matching the same check in setFeedName.
        if (OmletFeedApi.FeedKind.Direct.equals(feed.kind) ||
                OmletFeedApi.FeedKind.SMS.equals(feed.kind)) {
            throw new IllegalArgumentException("Cannot set picture for direct feeds");
        }
        obverix.longdan.LDObjects.BlobReferenceObj ref = client.Blob.saveAndHashBlob(in);
        UploadFeedProfilePictureJob job = new UploadFeedProfilePictureJob();
        job.feed = feed.getLdFeed();
        client.Blob.ensureBlobSentToFeed(ref, feed.getLdFeed(), job, null);
        // The hash is returned right away; the upload itself is handled by the blob layer and the
        // job.
        return ref.Hash;
    }

    /**
     * Queues a rename for the feed; the local name is not changed here.
     */
    public void setFeedName(long feedId, String newName) {
        OMFeed feed = client.getDbHelper().getObjectById(OMFeed.class, feedId);
        if (feed == null) {
            throw new IllegalArgumentException("Invalid feed");
        }

        if (OmletFeedApi.FeedKind.Direct.equals(feed.kind) ||
                OmletFeedApi.FeedKind.SMS.equals(feed.kind)) {
            throw new IllegalArgumentException("Cannot set name for direct feeds");
        }

        LongdanMessages.SecureBlob dstn = feed.getLdFeed();
        LongdanMessages.SetFeedNameRequest ln = new LongdanMessages.SetFeedNameRequest();
        ln.feed = dstn;
        ln.name = newName;

        // The rename goes through the durable job processor, so it is retried rather than sent
        // once.
        ControlMessageJobHandler jobHandler = new ControlMessageJobHandler(ln, dstn);
        client.getDurableJobProcessor().scheduleJob(jobHandler);
    }

    /**
     * Notify feed of realtime status.
     */
    public void notifyFeedStatus(long objId, RealtimePushObject tvObj) {
        // Stores the object under its id, replacing an earlier one with the same id, then pushes
        // the whole current set to the feed's listener and schedules pruning.
        synchronized (realtimePushObjects) {
            // The per-feed map is created lazily on the first object for that feed.
            Map<Long, RealtimePushObject> feedStream = realtimePushObjects.get(tvObj.feedId);
            if (feedStream == null) {
                feedStream = new HashMap<>();
                realtimePushObjects.put(tvObj.feedId, feedStream);
            }
            feedStream.put(objId, tvObj);

            final long feedId = tvObj.feedId;
            final RealtimeFeedEventListener listener;
            // The listener map is locked separately and only briefly, to copy the reference out.
            synchronized (feedEventListeners) {
                listener = feedEventListeners.get(feedId);
            }
            if (listener != null) {
                // A snapshot is copied under the lock so the main-thread callback does not read
                // the live map.
                final ArrayList<RealtimePushObject> tvObjects = new ArrayList(feedStream.values());
                // The listener is read again on the main thread, so a listener removed in between
                // is not called.
                OmlibUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        RealtimeFeedEventListener listener;
                        synchronized (feedEventListeners) {
                            listener = feedEventListeners.get(feedId);
                        }
                        if (listener != null) {
                            listener.onRealtimeMessage(feedId, tvObjects);
                        }
                    }
                });
            }
        }

        // Milliseconds until this object expires; the task then removes expired objects and pushes
        // what remains.
        long delay = tvObj.expiration - System.currentTimeMillis();
        timer.schedule(new RealtimeNotifyTask(tvObj.feedId), delay);
    }

    /**
     * Sends the local user's activity status (for example typing) to a non-public feed, skipping
     * repeats of the same status inside five seconds.
     */
    public void sendActiveStatusIndicator(final long feedId, OmletFeedApi.StatusIndicator status) {
        final OMFeed feed = client.getDbHelper().getObjectById(OMFeed.class, feedId);
        if (feed == null) {
            Logger.warn("ClientFeedUtils", "Trying to update mFeed activity on a mFeed that hasn't been synced yet");
            return;
        }

        // Public feeds get no status indicators.
        if (OmletFeedApi.FeedKind.Public.equals(feed.kind)) {
            return;
        }

        long now = System.currentTimeMillis();
        synchronized (statusIndicatorObjects) {
            RealtimePushObject statusObj = statusIndicatorObjects.get(feedId);
            if (statusObj != null) {
                // An unexpired entry with the same action means the same status was just sent, so
                // nothing is sent again.
                if (now < statusObj.expiration &&
                        statusObj.action.equals(status.toString()) &&
                        now < statusObj.expiration) {
                    return;
                }
            }
            // Clearing the cache on NOTHING means the next real status is sent at once.
            if (status == OmletFeedApi.StatusIndicator.NOTHING) {
                statusIndicatorObjects.remove(feedId);
            } else {
                statusObj = new RealtimePushObject();
                // A sent status suppresses identical ones for 5 seconds (1000 * 5 ms).
                statusObj.expiration = now + 1000 * 5;
                statusObj.action = status.toString();
                statusIndicatorObjects.put(feedId, statusObj);
            }
        }

        LongdanMessages.RealtimeMessageRequest req = new LongdanMessages.RealtimeMessageRequest();
        RealtimeUpdate update = new RealtimeUpdate();
        // Sent as the status name; a null status gives a null activity.
        update.activity = status != null ? status.toString() : null;
        update.durationSeconds = DEFAULT_REALTIME_DURATION;
        // Serialized with the short JSON names "a" and "d" declared on RealtimeUpdate.
        req.body = Json.toBytes(update);
        req.feed = feed.getLdFeed();
        req.type = "feedActivity";

        // Sent asynchronously; success is ignored and failures are only logged.
        client.msgClient().call(req, LongdanMessages.ValueResponse.class, new WsRpcConnection.OnRpcResponse() {
            @Override
            public void onResponse(LongdanMessages.BaseMessage response) {

            }

            @Override
            public void onException(LongdanException e) {
                Logger.warn("ClientFeedUtils", "Sending realtime update failed", e);
            }
        });
    }

    /**
     * JSON body of a feedActivity message: the activity name and its duration in seconds.
     */
    private static class RealtimeUpdate {
        @JsonField(name = "a")
        String activity;

        @JsonField(name = "d")
        long durationSeconds;
    }

    /**
     * Runs on the timer thread for one feed: removes expired push objects and pushes the remaining
     * set, possibly empty, to the listener so it can clear stale items.
     */
    class RealtimeNotifyTask extends TimerTask  {
        final long feedId;

        public RealtimeNotifyTask(long feedId) {
            this.feedId = feedId;
        }
        
        @Override
        public void run() {
            // One timestamp for the whole pass, so every object is judged against the same moment.
            long now = System.currentTimeMillis();
            synchronized(realtimePushObjects) {
                Map<Long, RealtimePushObject> feedStream = realtimePushObjects.get(feedId);
                if (feedStream == null) {
                    return;
                }

                // Removal goes through the iterator, which is how entries can be removed during
                // iteration without a ConcurrentModificationException.
                for (Iterator<Long> it = feedStream.keySet().iterator(); it.hasNext();) {
                    RealtimePushObject tvObj = feedStream.get(it.next());
                    if (tvObj.expiration <= now) {
                        it.remove();
                    }
                }

                // The snapshot is taken after pruning, so the listener sees only live objects.
                final ArrayList<RealtimePushObject> tvObjects = new ArrayList(feedStream.values());
                final RealtimeFeedEventListener listener;
                synchronized(feedEventListeners) {
                    listener = feedEventListeners.get(feedId);
                }
                
                // The listener was captured here, not read again on the main thread as
                // notifyFeedStatus does.
                if (listener != null) {
                    
                    OmlibUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRealtimeMessage(feedId, tvObjects);
                        }
                    });
                }
            }
        }

    }


    /**
     * JSON message key pairing a feed key ("f") with a typed id ("i"); built by makeFeedIdTypedId
     * and read by the two decode methods.
     */
    public static class FeedIdTypedId {
        @JsonField(name = "f")
        public LongdanMessages.SecureBlob feed;

        @JsonField(name = "i")
        public LongdanMessages.TypedId id;
    }

    /**
     * Removes the feed's objects with raw SQL, then the feed row itself, on the caller's helper.
     */
    public void deleteFeedAndContents(OMSQLiteHelper db, PostCommit postCommit, final OMFeed feed) {
        // feed.id is a long, so the concatenated statement contains only a number.
        db.getWritableDatabase().execSQL("DELETE FROM objects WHERE feedId = " + feed.id);
        db.deleteObject(feed);
    }

    /**
     * Subscribes one non-public feed to realtime updates whenever a session is established, and
     * records whether the server accepted.
     */
    class RealtimeSessionListener implements WsRpcConnectionHandler.SessionListener {
        private final LongdanMessages.SecureBlob feed;
        /**
         * Set once the server confirms the subscription for the current session;
         * unsubscribeListener sends an unsubscribe only when it is true.
         */
        private boolean connected;

        public RealtimeSessionListener(OMFeed feed) {
            this.feed = feed.getLdFeed();
        }

        /**
         * Called for every new session, so the subscription is renewed after each reconnect.
         */
        @Override
        public void onSessionEstablished(WsRpcConnectionHandler conn) {
            LongdanMessages.SubscribeRealtimeRequest mrb = new LongdanMessages.SubscribeRealtimeRequest();
            mrb.feed = feed;

            // Public feeds are not subscribed here; they get events through PublicChatSubscriber.
            if (!OmletFeedApi.FeedKind.Public.equals(feed.kind)) {
                client.msgClient().call(mrb, LongdanMessages.ValueResponse.class,
                        new WsRpcConnection.OnRpcResponse<LongdanMessages.ValueResponse>() {
                    @Override
                    public void onResponse(LongdanMessages.ValueResponse response) {
                        connected = true;
                    }

                    @Override
                    public void onException(LongdanException exception) {
                        // A server reply saying the feed is already subscribed counts as success.
                        if (exception.getMessage().contains("AlreadySubscribed")) {
                            connected = true;
                        } else {
                            connected = false;
                            Logger.warn("ClientFeedUtils", "Session established but realtime not available", exception);
                        }
                    }
                });
            }
        }

        @Override
        public void onSessionDisconnected(WsRpcConnectionHandler conn) {
            // Any disconnect drops the subscription state until the next session is established.
            connected = false;
        }

        public boolean isConnected() {
            return connected;
        }

        public LongdanMessages.SecureBlob getFeed() {
            return feed;
        }
    }
    
    /**
     * Joins one public chat on every new session and tells the feed's listener about join and
     * leave changes.
     */
    private class PublicChatSubscriber implements WsRpcConnectionHandler.SessionListener {
        final long feedId;
        final LongdanMessages.SecureBlob feed;
        /**
         * True between a successful join and the next disconnect; subscribeListener reads it to
         * replay the join to a new listener.
         */
        boolean joined;

        public PublicChatSubscriber(OMFeed feed) {
            this.feedId = feed.id;
            this.feed = feed.getLdFeed();
        }
        
        @Override
        public void onSessionEstablished(WsRpcConnectionHandler conn) {
            // Picks the name to join with: "Anonymous" when signed out, otherwise the Omlet id,
            // falling back to the account row's name.
            String displayName = null;
            if (client.Auth.getAccount() == null) {
                displayName = "Anonymous";
            } else {
                displayName = client.Identity.getMyOmletId();
                if (displayName == null || displayName.isEmpty()) {
                    OMAccount a = client.getDbHelper().getObjectByKey(OMAccount.class, client.Auth.getAccount());
                    displayName = a.name;
                }
            }
            
            LongdanMessages.JoinPublicChatRequest blob = new LongdanMessages.JoinPublicChatRequest();
            blob.feed = feed;
            blob.displayName = displayName;
            try {
                // Sent synchronously on the connection passed to the callback, so joined is set
                // only after the server accepted.
                conn.callSynchronous(blob);
                joined = true;
                notifyMembershipChanged(true);
            } catch (LongdanException e) {
                // A failed join undoes joinPublicChat: the listener is unregistered and interest
                // released, at most once because only one remove returns the entry.
                synchronized (publicChatSubscribers) {
                    client.msgClient().removeSessionListener(this);
                    if (publicChatSubscribers.remove(this.feedId) != null) {
                        client.msgClient().decrementInterest();
                    }
                }
                
                Logger.warn("ClientFeedUtils", "Public chat subscription failed", e);
            }
            
        }
        
        @Override
        public void onSessionDisconnected(WsRpcConnectionHandler conn) {
            // Membership is treated as lost on disconnect and restored by the next
            // onSessionEstablished.
            joined = false;
            notifyMembershipChanged(false);
        }
        
        /**
         * Reads the listener on the calling thread and again on the main thread, so only a
         * listener still registered gets onJoin or onLeave.
         */
        private void notifyMembershipChanged(final boolean isJoined) {
            final RealtimeFeedEventListener listener;
            synchronized (feedEventListeners) {
                listener = feedEventListeners.get(feedId);
            }
            if (listener != null) {
                OmlibUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        RealtimeFeedEventListener l;
                        synchronized (feedEventListeners) {
                            l = feedEventListeners.get(feedId);
                        }
                        if (l != null) {
                            if (isJoined)
                                l.onJoin(feedId);
                            else
                                l.onLeave(feedId);
                        }
                    }
                });
            }
        }
    }

    /**
     * Registers the listener for the feed, replays pending realtime objects to it and
     * starts the realtime session for the feed's first listener.
     */
    private void subscribeListener(final long feedId, final RealtimeFeedEventListener listener) {
        // Nothing is registered for a feed with no local row.
        OMFeed feed = client.getDbHelper().getObjectById(OMFeed.class, feedId);
        if (feed == null) {
            Log.w("ClientFeedUtils", "Trying to subscribe to a mFeed that has been deleted");
            return;
        }

        final boolean feedConnected;
        // Locks publicChatSubscribers then feedEventListeners, the same order as
        // onSessionEstablished's failure path and notifyMembershipChanged use them.
        synchronized(publicChatSubscribers) {
            PublicChatSubscriber sub = publicChatSubscribers.get(feedId);
            // A chat that is already joined is reported to the new listener at once, on the
            // calling thread.
            if (sub != null && sub.joined) {
                listener.onJoin(feedId);
            }
            
            synchronized(feedEventListeners) {
                // True only when no listener was registered before; a replacement listener reuses
                // the existing realtime session listener.
                feedConnected = !feedEventListeners.containsKey(feedId);
                feedEventListeners.put(feedId, listener);
            }

        }

        synchronized (realtimePushObjects) {
            // Objects that arrived before the listener registered are replayed to it below.
            Map<Long, RealtimePushObject> feedStream = realtimePushObjects.get(feedId);
            if (feedStream != null && !feedStream.isEmpty()) {
                final long now = System.currentTimeMillis();
                // Expired objects are dropped; each live one gets its own pruning task at its
                // expiry time.
                for(Iterator<Long> it = feedStream.keySet().iterator(); it.hasNext();) {
                    RealtimePushObject tvObj = feedStream.get(it.next());
                    if (tvObj.expiration <= now) {
                        it.remove();
                    } else {
                        timer.schedule(new RealtimeNotifyTask(feedId), tvObj.expiration - now);
                    }
                }

                // Snapshot taken after pruning, so only live objects are replayed.
                final ArrayList<RealtimePushObject> tvObjects = new ArrayList<>(feedStream.values());
                OmlibUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        RealtimeFeedEventListener l;
                        synchronized(feedEventListeners) {
                            l = feedEventListeners.get(feedId);
                        }
                        // Compared by identity, so the replay is skipped if another listener
                        // replaced this one before the main thread ran.
                        if (l == listener) {
                            listener.onRealtimeMessage(feedId, tvObjects);
                        }
                    }
                });
            }
        }
        
        // Starts the realtime subscription only for the feed's first listener; the session
        // listener subscribes when a session is established.
        if (feedConnected) {
            synchronized (realtimeSessionListeners) {
                RealtimeSessionListener connList = new RealtimeSessionListener(feed);
                realtimeSessionListeners.put(feedId, connList);
                client.msgClient().addSessionListener(connList);
            }
        }
    }

    /**
     * Removes the feed's listener and its realtime session listener, asking the server to
     * unsubscribe only if the subscription was confirmed.
     */
    private void unsubscribeListener(long feedId) {
        synchronized(feedEventListeners) {
            feedEventListeners.remove(feedId);
            RealtimeSessionListener listener;
            synchronized (realtimeSessionListeners) {
                listener = realtimeSessionListeners.remove(feedId);
            }
            // No session listener exists if subscribeListener returned early for a missing feed.
            if (listener != null) {
                client.msgClient().removeSessionListener(listener);
                if (listener.isConnected()) {
                    LongdanMessages.UnsubscribeRealtimeRequest mrb = new LongdanMessages.UnsubscribeRealtimeRequest();
                    mrb.feed = listener.getFeed();
                    // Sent without a callback, so failures of the unsubscribe are ignored.
                    client.msgClient().call(mrb, LongdanMessages.ValueResponse.class, null);
                }
            }
        }
    }

    /**
     * Parses the server's acceptance string case-insensitively; null and unknown strings both map
     * to PushEnabled. Example: "yes" gives Accepted.
     */
    public Acceptance getAcceptanceFromString(String acceptance) {
        if (acceptance == null) {
            return Acceptance.PushEnabled;
        } else if ("No".equalsIgnoreCase(acceptance)) {
            return Acceptance.Provisional;
        } else if ("Yes".equalsIgnoreCase(acceptance)) {
            return Acceptance.Accepted;
        } else if ("Push".equalsIgnoreCase(acceptance)) {
            return Acceptance.PushEnabled;
        } else if ("Removed".equalsIgnoreCase(acceptance)) {
            return Acceptance.Removed;
        } else if ("Restricted".equalsIgnoreCase(acceptance)) {
            return Acceptance.Restricted;
        } else if ("RestrictedPush".equalsIgnoreCase(acceptance)) {
            return Acceptance.RestrictedPush;
        } else if ("Blocked".equalsIgnoreCase(acceptance)) {
            return Acceptance.Blocked;
        }
        return Acceptance.PushEnabled;
    }

    /**
     * Inverse of getAcceptanceFromString for every enum value, so each value survives a round
     * trip.
     */
    public String getStringFromAcceptance(Acceptance acceptance) {
        switch (acceptance) {
            case Provisional:
                return "No";
            case Accepted:
                return "Yes";
            case PushEnabled:
                return "Push";
            case Removed:
                return "Removed";
            case Restricted:
                return "Restricted";
            case RestrictedPush:
                return "RestrictedPush";
            case Blocked:
                return "Blocked";
        }
        // Reached only if a value is added to Acceptance without a case here.
        throw new IllegalArgumentException("Missing enum value");
    }

    /**
     * Resolves the owner and each member to account strings and builds the canonical key; any
     * identity that does not resolve gives null.
     */
    public LongdanMessages.SecureBlob makeCanonicalFeedKey(LongdanMessages.IdentityProvider owner, List<LongdanMessages.IdentityProvider> members, String kind) {
        String[] forFeedId = new String[members.size() + 1];
        forFeedId[0] = client.Identity.accountForLdIdentity(owner);
        // The owner is put first, but makeCanonicalFeedKey sorts the list, so its position does
        // not affect the key.
        if (forFeedId[0] == null) {
            return null;
        }
        for (int i = 1; i < forFeedId.length; i++) {
            forFeedId[i] = client.Identity.accountForLdIdentity(members.get(i - 1));
            if (forFeedId[i] == null) {
                return null;
            }
        }
        return makeCanonicalFeedKey(Arrays.asList(forFeedId), kind);
    }

    /**
     * @param members List of member accounts.
     * @return feed key
     */
    public LongdanMessages.SecureBlob makeCanonicalFeedKey(List<String> members, String kind) {
        // Sorts the caller's list in place, which makes the key independent of input order and
        // fixes which member becomes key.account.
        Collections.sort(members);

        MessageDigest md = null;
        try {
            // getInstance throws a checked exception if the algorithm is unavailable; it is
            // rethrown as IllegalStateException below.
            md = MessageDigest.getInstance("MD5");

            // Special case for SMS messages.
            byte[] scope = null;
            if (OmletFeedApi.FeedKind.SMS.equals(kind)) {
                scope = ("sms").getBytes();
            } else {
                // Without the OmletChat scope, feed keys are app-scoped.
                if (!client.hasScope("OmletChat")) {
                    scope = client.getAppId();
                }
            }
            // SMS keys are prefixed with "sms"; other keys get the app id only when the client
            // lacks the OmletChat scope.
            if (scope != null) {
                md.update(scope);
            }

            // Each sorted member's bytes are fed into the digest in order after the scope.
            for (String member : members) {
                byte[] bs = member.getBytes();
                md.update(bs, 0, bs.length);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }

        // The digest becomes the feed id, so the same members, kind and scope always yield the
        // same id.
        byte[] digest = md.digest();

        LongdanMessages.SecureBlob key = new LongdanMessages.SecureBlob();
        // The first member in sorted order becomes the key's account. Example: carol and alice
        // sort to alice, carol, so the account is alice.
        key.account = members.get(0);
        key.id = digest;
        key.kind = kind;
        return key;
    }

    /**
     * Decodes the JSON message key and returns only its typed id part.
     */
    public static LongdanMessages.TypedId decodeTypedIdFromMessageKey(byte[] objKey) {
        return Json.fromBytes(objKey, FeedIdTypedId.class).id;
    }

    /**
     * Decodes the whole message key, giving both the feed key and the typed id.
     */
    public static FeedIdTypedId decodeMessageKey(byte[] objKey) {
        return Json.fromBytes(objKey, FeedIdTypedId.class);
    }

    /**
     * Encodes a feed key and typed id as JSON bytes, the format the two decode methods read.
     */
    public byte[] makeFeedIdTypedId(LongdanMessages.SecureBlob feed, LongdanMessages.TypedId tid) {
        FeedIdTypedId mk = new FeedIdTypedId();
        mk.feed = feed;
        mk.id = tid;
        return Json.toBytes(mk);
    }
    
    /**
     * Feed rows store these as ordinals and enablePushNotifications maps them back with values(),
     * so reordering the constants changes the meaning of saved rows.
     */
    public static enum Acceptance {
        Provisional,
        Accepted,
        PushEnabled,
        Removed,
        Restricted,
        RestrictedPush,
        Blocked
    }

}

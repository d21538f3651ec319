/*
 * Keeps the local feed database in step with the Longdan message service. Push receivers hand
 * incoming messages to the client's message processor. A catch-up pass asks the service which
 * feeds changed since the stored bounds and queues them for fetching. Queued feeds sit in a
 * priority queue, deduplicated by identifier, that four poller threads drain; each poller runs the
 * fetch steps chosen by bits of the feed's syncMask and re-queues the feed while other bits
 * remain. start must run before a session is established, because it creates the executor that
 * session work is submitted to. A counter of reported entries drives the Running/Finished sync
 * state sent to listeners.
 */
package obverix.omlib.client;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import obverix.longdan.LongdanMessages;
import obverix.longdan.exception.LongdanException;
import obverix.longdan.net.WsRpcConnectionHandler;
import obverix.omlib.db.DatabaseRunnable;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMDevice;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.interfaces.OnAccountConnectedListener;
import obverix.omlib.interfaces.SyncStateListener;
import obverix.imaging.Logger;

/**
 * Acts as a session listener of the message client, so each established session triggers a
 * subscribe and a fresh catch-up.
 */
public class LongdanMessageConsumer implements WsRpcConnectionHandler.SessionListener {

    private static final String LOG_TAG = "LongdanMessageConsumer";

    /**
     * Pending feeds ordered by FeedQueueEntry.compareTo, so the feed with the latest dirty time is
     * taken first; pollers block on take when it is empty.
     */
    private final PriorityBlockingQueue<FeedQueueEntry> feedQueue;
    /**
     * Identifiers currently in feedQueue or being polled. add returning false is how duplicates
     * are rejected, so each id must be removed once its entry is taken or drained, or it can never
     * be queued again.
     */
    private final Set<String> queuedFeedIds;
    private final LongdanClient client;
    /**
     * Single thread created in start; session handling runs here one job at a time.
     */
    private ExecutorService workExecutor;
    /**
     * Hosts the long-running feedPoller loops started in the constructor.
     */
    private ExecutorService pollExecutor;
    private OMSQLiteHelper dbHelper;
    /**
     * Shared retry multiplier for subscribe retries and catch-up backoff; the delay is 2000 ms
     * times this value, capped by MAX_MULTIPLIER.
     */
    private int backoffLevel;
    /**
     * Checked by each poller loop; set by stop before the poll threads are interrupted.
     */
    private boolean stopped;
    /**
     * Count of queued entries created with reporting on and not yet finished; reaching zero or
     * below switches the state to Finished.
     */
    private AtomicInteger pendingConsumerFeeds;
    /**
     * Guards syncStateListeners and syncState updates; listener callbacks themselves run outside
     * it.
     */
    private final Object listenerLock = new Object();
    private SyncStateListener.SyncState syncState;
    private final Set<SyncStateListener> syncStateListeners;

    /**
     * Equal core and maximum sizes give a fixed pool of four threads, one per poller loop.
     */
    final int threadCount = 4;
    final int maxThreadCount = 4;
    final long keepAliveSeconds = 10L;

    /**
     * The poll threads start here, before start is called, and block on the empty queue until
     * feeds are enqueued.
     */
    public LongdanMessageConsumer(LongdanClient client) {
        this.client = client;
        this.syncStateListeners = new HashSet<>();
        this.pendingConsumerFeeds = new AtomicInteger(0);
        this.syncState = SyncStateListener.SyncState.Finished;
        this.feedQueue = new PriorityBlockingQueue<FeedQueueEntry>();
        // Concurrent set view because pollers, session work and outside callers all add and remove
        // identifiers.
        this.queuedFeedIds = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        this.dbHelper = client.getDbHelper();

        ThreadPoolExecutor executor = new ThreadPoolExecutor(threadCount, maxThreadCount, keepAliveSeconds, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Lets even core threads end after ten idle seconds; threads running a poller loop stay
        // busy inside take and do not count as idle.
        executor.allowCoreThreadTimeOut(true);
        pollExecutor = executor;
        // Submits exactly threadCount poller loops so each pool thread runs one.
        for(int i = 0; i < threadCount; i++) {
            pollExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Returns only after stopped is set; an unexpected exception ends this one
                        // poller and leaves the others running.
                        feedPoller();
                    } catch(Exception e) {
                        Logger.warn(LOG_TAG, "FeedPoller quit", e);
                    }
                }
            });
        }
    }

    /**
     * Must precede any session callback, since submitJob uses workExecutor created here. The
     * remaining push receivers and the session listener are added only later, once the account
     * connects.
     */
    public synchronized void start() {
        workExecutor = Executors.newSingleThreadExecutor();
        client.Auth.addAccountConnectedListener(accountConnectedListener);

        // Public chat deliveries are handled from start onward, without waiting for an account
        // connection.
        client.msgClient().addPushReceiver(LongdanMessages.LDPublicChatMessageDeliveryPush.class, new WsRpcConnectionHandler.OnPushListener() {
            @Override
            public void onPushReceived(LongdanMessages.BaseMessage msg) {
                Logger.debug(LOG_TAG, "Push received: LDPublicChatMessageDeliveryPush");
                client.getMessageProcessor().processDurableMessageFromPush(((LongdanMessages.LDPublicChatMessageDeliveryPush) msg).message);
            }
        });
    }

    /**
     * Called from accountConnectedListener on each account connection. Durable deliveries go to
     * processDurableMessageFromPush, realtime ones to processRealtimeMessage, and the three
     * terminated pushes are routed to their handlers.
     */
    private void registerPushReceivers() {
        client.msgClient().addPushReceiver(LongdanMessages.LDMessageDeliveryPush.class, new WsRpcConnectionHandler.OnPushListener() {
            @Override
            public void onPushReceived(LongdanMessages.BaseMessage msg) {
                Logger.debug(LOG_TAG, "Push received: LDMessageDeliveryPush");
                client.getMessageProcessor().processDurableMessageFromPush(((LongdanMessages.LDMessageDeliveryPush) msg).message);
            }
        });

        client.msgClient().addPushReceiver(LongdanMessages.LDInboxDeliveryMessagePush.class, new WsRpcConnectionHandler.OnPushListener() {
            @Override
            public void onPushReceived(LongdanMessages.BaseMessage msg) {
                Logger.debug(LOG_TAG, "Push received: LDInboxDeliveryMessagePush");
                client.getMessageProcessor().processDurableMessageFromPush(((LongdanMessages.LDInboxDeliveryMessagePush) msg).message);
            }
        });

        client.msgClient().addPushReceiver(LongdanMessages.LDRealtimeMessageDeliveryPush.class, new WsRpcConnectionHandler.OnPushListener() {
            @Override
            public void onPushReceived(LongdanMessages.BaseMessage msg) {
                Logger.debug(LOG_TAG, "Push received: LDRealtimeMessageDeliveryPush");
                client.getMessageProcessor().processRealtimeMessage(((LongdanMessages.LDRealtimeMessageDeliveryPush) msg).message);
            }
        });

        client.msgClient().addPushReceiver(LongdanMessages.LDInboxDeliveryTerminatedPush.class, new WsRpcConnectionHandler.OnPushListener() {
            @Override
            public void onPushReceived(LongdanMessages.BaseMessage msg) {
                Logger.debug(LOG_TAG, "Push received: LDInboxDeliveryTerminatedPush");
                onInboxDeliveryTerminated();
            }
        });

        client.msgClient().addPushReceiver(LongdanMessages.LDMessageTerminatedPush.class, new WsRpcConnectionHandler.OnPushListener() {
            @Override
            public void onPushReceived(LongdanMessages.BaseMessage msg) {
                Logger.debug(LOG_TAG, "Push received: LDMessageTerminatedPush");
                onMessageDeliveryTerminated();
            }
        });

        client.msgClient().addPushReceiver(LongdanMessages.LDPublicChatMessageTerminatedPush.class, new WsRpcConnectionHandler.OnPushListener() {
            @Override
            public void onPushReceived(LongdanMessages.BaseMessage msg) {
                Logger.debug(LOG_TAG, "Push received: LDPublicChatMessageTerminatedPush");
                onMessageDeliveryTerminated();
            }
        });
    }

    private void onMessageDeliveryTerminated() {
    }

    private void onInboxDeliveryTerminated() {
    }

    /**
     * Returns false instead of throwing, so onSessionEstablished can schedule a retry with
     * backoff.
     */
    private boolean subscribeToMessages() {
        try {
            client.msgClient().callForSubscribe(new LongdanMessages.LDSubscribeRequest());
            return true;
        } catch(LongdanException e) {
            Logger.error(LOG_TAG, "error subscribing", e);
            return false;
        }
    }

    /**
     * Both executors are shut down with interrupts, which wakes pollers blocked in take; only the
     * work executor is given up to two seconds to finish.
     */
    public synchronized void stop() {
        stopped = true;
        client.Auth.removeAccountConnectedListener(accountConnectedListener);
        pollExecutor.shutdownNow();
        try {
            workExecutor.shutdownNow();
            workExecutor.awaitTermination(2, TimeUnit.SECONDS);
        } catch(Exception e) {

        }
    }

    /**
     * After stop the executor rejects new jobs; the rejection is logged and the job is dropped.
     */
    private void submitJob(Runnable task) {
        try {
            workExecutor.submit(task);
        } catch(Exception e) {
            Logger.warn(LOG_TAG, "Executor not accepting job", e);
        }
    }

    /**
     * Delivery is asynchronous: listeners are copied under the lock when the callback runs, then
     * called without it, so a listener may add or remove listeners without blocking or disturbing
     * the iteration.
     */
    public void postSyncStateChanged(final SyncStateListener.SyncState newState) {
        try {
            client.getCallbackExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    Set<SyncStateListener> listenersCopy;
                    synchronized (listenerLock) {
                        listenersCopy = new HashSet<>(syncStateListeners);
                    }
                    for(SyncStateListener listener : listenersCopy) {
                        listener.onSyncStateChanged(newState);
                    }
                }
            });
        } catch(Exception e) {
            Logger.error(LOG_TAG, "Could not post sync callback");
        }
    }

    /**
     * Posting the current state on registration tells the new listener where sync stands. Every
     * listener in the set receives this post, not just the new one.
     */
    public void addSyncStateListener(SyncStateListener listener) {
        synchronized (listenerLock) {
            syncStateListeners.add(listener);
            postSyncStateChanged(syncState);
        }
    }

    public void removeSyncStateListener(SyncStateListener listener) {
        synchronized (listenerLock) {
            syncStateListeners.remove(listener);
        }
    }

    public SyncStateListener.SyncState getSyncState() {
        return syncState;
    }

    /**
     * Writing the state and posting it under the same lock keeps concurrent changes from being
     * posted in a different order than they were stored.
     */
    private void setSyncState(SyncStateListener.SyncState state) {
        synchronized (listenerLock) {
            syncState = state;
            postSyncStateChanged(state);
        }
    }

    /**
     * Merges another consumer's listeners into this one, so a replacement consumer keeps notifying
     * the same subscribers. Only this instance's lock is taken.
     */
    void copyListenersFrom(LongdanMessageConsumer oldConsumer) {
        synchronized(listenerLock) {
            syncStateListeners.addAll(oldConsumer.syncStateListeners);
        }
    }

    /**
     * Interface methods
     */
    @Override
    public void onSessionEstablished(final WsRpcConnectionHandler handler) {
        // Runs on the single work thread, so subscribe, queue reset and catch-up for successive
        // sessions never overlap.
        submitJob(new Runnable() {
            @Override
            public void run() {
                Logger.debug(LOG_TAG, "Session established to message client");
                // On failure the retry re-runs this whole method from a timer. Example: with
                // backoffLevel 2 the log says 4 seconds, the level becomes 3 and the retry fires
                // after 6000 ms.
                if (!subscribeToMessages()) {
                    if (Logger.level <= Log.WARN) {
                        Logger.warn(LOG_TAG, "subscribe failed, sleeping for: " + (backoffLevel * 2) + " seconds then trying again.");
                    }
                    // Caps the multiplier at 30, so retry delays stop growing at 60 s.
                    if (backoffLevel < MAX_MULTIPLIER) {
                        backoffLevel += 1;
                    }
                    client.getTimer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            onSessionEstablished(handler);
                        }
                    }, 2000 * backoffLevel);
                    return;
                }

                // Interest is raised for the duration of the sync work and lowered in the finally
                // block even if a step throws.
                client.msgClient().incrementInterest();
                try {
                    // Discards everything queued before this session. Each drained id is freed for
                    // re-queuing and its pending count settled, so the Running state can still
                    // reach Finished.
                    List<FeedQueueEntry> drained = new ArrayList<FeedQueueEntry>();
                    feedQueue.drainTo(drained);
                    for (FeedQueueEntry entry : drained) {
                        queuedFeedIds.remove(entry.getIdentifier());
                        finishQueueEntry(entry);
                    }
                    // Any feed with a nonzero syncMask still has work left, so all such feeds are
                    // queued again alongside what the catch-up finds.
                    List<OMFeed> feeds = dbHelper.getObjectsByQuery(OMFeed.class, "syncMask != 0");
                    enqueueFeedsForFetch(feeds, true);
                    catchUpFeedSync();
                } finally {
                    client.msgClient().decrementInterest();
                }
            }
        });
    }

    @Override
    public void onSessionDisconnected(WsRpcConnectionHandler handler) {

    }

    /**
     * Two phases driven by the device row with id 1. In the first, changes are requested from
     * feedSyncEnd forward until the service reports no more, and caughtUp becomes true. In the
     * second, the range from feedSyncStart up to feedSyncSplit is filled in page by page until
     * start reaches split. Temporary errors back off and retry; permanent errors or an interrupt
     * end the loop.
     */
    private void catchUpFeedSync() {
        // Each catch-up starts with no backoff, and the level is reset again on every exit path.
        backoffLevel = 0;
        boolean caughtUp = false;
        boolean needsBackoff = false;
        while (true) {
            // The sleep grows 2 s per failure up to 60 s. Example: after three temporary failures
            // in a row the waits are 2, 4 and 6 seconds.
            if (needsBackoff) {
                if (Logger.level <= Log.DEBUG) {
                    Logger.debug(LOG_TAG, "needs backoff, sleeping for: " + backoffLevel * 2 + " seconds");
                }
                if (backoffLevel < MAX_MULTIPLIER) {
                    backoffLevel += 1;
                }
                try {
                    Thread.sleep(2000 * backoffLevel);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that sleep cleared and abandons the catch-up.
                    Thread.currentThread().interrupt();
                    break;
                }
                needsBackoff = false;
            }

            OMDevice device = dbHelper.getObjectById(OMDevice.class, 1L);
            // One-element array so the database callback can raise the bound while the variable
            // stays final, as anonymous classes require.
            final long[] bound = new long[1];
            if (Logger.level <= Log.DEBUG) {
                Logger.debug(LOG_TAG, "caughtup: " + caughtUp + " feedSyncStart: " + device.feedSyncStart + " feedSyncSplit: " + device.feedSyncSplit);
            }
            // Example for the second phase: feedSyncStart 100 and feedSyncSplit 400 request
            // changes since 100; once start reaches 400 or more the loop exits.
            if (!caughtUp) {
                bound[0] = device.feedSyncEnd;
            } else if (device.feedSyncStart >= device.feedSyncSplit) {
                break;
            } else {
                bound[0] = device.feedSyncStart;
            }
            final LongdanMessages.LDGetDirtyFeedsRequest request = new LongdanMessages.LDGetDirtyFeedsRequest();
            request.since = bound[0];
            // Captures caughtUp for this pass, since the callback needs a final value and caughtUp
            // may flip at the end of the pass.
            final boolean caughtUpSnapshot = caughtUp;
            try {
                final LinkedList<OMFeed> feeds = new LinkedList<>();
                final LongdanMessages.LDDirtyFeedsResponse response = client.msgClient().callSynchronous(request, LongdanMessages.LDDirtyFeedsResponse.class, true);
                if (Logger.level <= Log.DEBUG) {
                    Logger.debug(LOG_TAG, "got dirty feeds resp: " + response);
                }
                // All feed rows from one response are written in a single database job, and this
                // thread waits for it before enqueuing.
                client.runOnDbThreadAndWait(new DatabaseRunnable() {
                    @Override
                    public void run(OMSQLiteHelper helper, PostCommit commit) {
                        for (LongdanMessages.LDDirtyFeed dirtyFeed : response.dirtyFeeds) {
                            // The bound becomes the highest dirty time seen so far, including
                            // entries skipped below.
                            bound[0] = Math.max(bound[0], dirtyFeed.dirtyTime);
                            // In the second phase, changes past the split belong to the range the
                            // first phase already covered; this stops processing at the first such
                            // entry.
                            if (caughtUpSnapshot && dirtyFeed.dirtyTime > device.feedSyncSplit) {
                                break;
                            }

                            final OMFeed localFeed = helper.getObjectByKey(OMFeed.class, dirtyFeed.feed);
                            boolean exists = localFeed != null;
                            OMFeed feed = localFeed;
                            // Feeds unknown locally are created marked expired, with every fetch
                            // step pending, and with both message cursors set to fourteen days
                            // ago.
                            if (feed == null) {
                                feed = new OMFeed();
                                // 31 sets bits 1, 2, 4, 8 and 0x10: newer messages, feed state,
                                // feed details, last read and membership.
                                feed.syncMask = 31;
                                feed.identifier = dirtyFeed.feed.toString();
                                feed.kind = dirtyFeed.feed.kind;
                                feed.expired = true;
                                // 14 days is 1,209,600,000 ms, which still fits in an int. The
                                // result is in microseconds: a current time of 2,000,000,000,000
                                // ms gives 790,400,000,000 ms times 1000.
                                feed.newestFromService = (System.currentTimeMillis() - (14 * 24 * 60 * 60 * 1000)) * 1000;
                                feed.oldestFromService = feed.newestFromService;
                                // Older-message fetching (0x20) is only requested for built-in
                                // feeds.
                                if (client.Feed.isBuiltInFeed(feed)) {
                                    feed.syncMask |= 0x20;
                                }
                            }
                            ClientFeedUtils.Acceptance accept = client.Feed.getAcceptanceFromString(dirtyFeed.acceptance);
                            feed.acceptance = accept.ordinal();
                            feed.hasWriteAccess = true;
                            feed.approximateDirtyTime = dirtyFeed.dirtyTime + response.timeOffset;
                            // Newer messages are always requested for a dirty feed, and the
                            // feed-state step is cleared because the dirty entry already carries
                            // the acceptance.
                            feed.syncMask |= 1;
                            feed.syncMask &= ~2;

                            // A blocked feed drops the newer-message bit; if no other bit is left
                            // it is neither saved nor queued.
                            if (accept == ClientFeedUtils.Acceptance.Blocked) {
                                feed.syncMask &= ~1;
                                if (feed.syncMask == 0) {
                                    continue;
                                }
                            }

                            // Removed feeds are deleted locally and not queued.
                            if (accept == ClientFeedUtils.Acceptance.Removed) {
                                helper.deleteObject(feed);
                                continue;
                            }

                            // Adding at the front reverses response order; enqueueFeedsForFetch
                            // walks lists from the end, so feeds are enqueued in response order.
                            feeds.addFirst(feed);
                            if (exists) {
                                helper.updateObject(feed);
                            } else {
                                helper.insertObject(feed);
                            }
                        }
                    }
                });

                // Add the new feeds to be crawled
                enqueueFeedsForFetch(feeds, true);

                // Copies for the second database callback, which must see final values.
                final boolean caughtUpCopy = caughtUp;
                final long boundCopy = bound[0];
                client.runOnDbThreadAndWait(new DatabaseRunnable() {
                    @Override
                    public void run(OMSQLiteHelper helper, PostCommit commit) {
                        final OMDevice deviceCopy = helper.getObjectById(OMDevice.class, 1L);
                        // First phase: feedSyncEnd advances only when the new bound lies past the
                        // split. Example: split 400 and bound 610 set feedSyncEnd to 610; a bound
                        // of 350 leaves it unchanged.
                        if (!caughtUpCopy) {
                            if (boundCopy > deviceCopy.feedSyncSplit) {
                                deviceCopy.feedSyncEnd = boundCopy;
                            }
                        } else if (!Boolean.TRUE.equals(response.hasMore)) {
                            deviceCopy.feedSyncStart = deviceCopy.feedSyncSplit;
                        } else {
                            deviceCopy.feedSyncStart = boundCopy;
                        }
                        helper.updateObject(deviceCopy);
                    }
                });

                // A missing or false hasMore counts as the end of the current phase.
                if (!Boolean.TRUE.equals(response.hasMore)) {
                    caughtUp = true;
                }
            } catch (LongdanException e) {
                // A permanent error sets the state to Finished and ends the catch-up without
                // backoff.
                if (e.isPermanentError()) {
                    setSyncState(SyncStateListener.SyncState.Finished);
                    Logger.error(LOG_TAG, "catchup failed permanently", e);
                    backoffLevel = 0;
                    break;
                } else {
                    Logger.error(LOG_TAG, "catchup failed temporarily", e);
                }
                // Temporary failures fall through to the backoff sleep at the top of the next
                // pass.
                needsBackoff = true;
            }
            Logger.debug(LOG_TAG, "putting sync time: " + bound[0]);
        }
        backoffLevel = 0;
    }

    /**
     * Sync logic methods
     */
    public void enqueueFeedsForFetch(List<OMFeed> feeds, boolean shouldNotify) {
        // Iterates from the last element to the first.
        for (int i = feeds.size() - 1; i >= 0; i--) {
            enqueueFeedForFetch(feeds.get(i), shouldNotify);
        }
    }

    /**
     * Duplicate identifiers are ignored, including a feed a poller is working on, since its id
     * stays in queuedFeedIds until the poller finishes. Only reported entries move the state to
     * Running and count toward the pending total.
     */
    public void enqueueFeedForFetch(OMFeed feed, boolean reportToListeners) {
        if (!queuedFeedIds.add(feed.identifier)) {
            if (Logger.level <= Log.DEBUG) {
                Logger.debug(LOG_TAG, "feed: " + feed.id + " already in queue");
            }
            return;
        }
        final FeedQueueEntry queueEntry = new FeedQueueEntry(feed.identifier, feed.approximateDirtyTime, reportToListeners);

        // The state check and update happen under the listener lock, so only the first of several
        // concurrent enqueues posts Running.
        if (reportToListeners) {
            synchronized (listenerLock) {
                if (syncState != SyncStateListener.SyncState.Running) {
                    setSyncState(SyncStateListener.SyncState.Running);
                }
            }
            pendingConsumerFeeds.incrementAndGet();
        }
        // The count is raised before the entry becomes visible, so a poller finishing it cannot
        // drop the count below the true number of pending entries.
        feedQueue.put(queueEntry);
    }

    /**
     * Handles syncMask bit 2. Success stores the service's acceptance, clears the bit and grants
     * write access; a permanent error clears the bit and revokes write access; a temporary error
     * leaves the bit set so the poller queues the feed again.
     */
    private void fetchFeedState(final OMFeed feed) {
        if (feed == null) return;
        Logger.debug(LOG_TAG, "fetching feed state");
        LongdanMessages.LDGetFeedStateRequest request = new LongdanMessages.LDGetFeedStateRequest();
        request.feed = feed.getLdFeed();
        final String identifier = feed.identifier;
        try {
            // The feed is looked up again by identifier inside the database job, because the row
            // may have changed or been deleted since the poller read it.
            final LongdanMessages.LDFeedStateResponse response = client.msgClient().callSynchronous(request, LongdanMessages.LDFeedStateResponse.class, true);            client.runOnDbThreadAndWait(new DatabaseRunnable() {
                @Override
                public void run(OMSQLiteHelper helper, PostCommit commit) {
                    OMFeed feed = helper.getObjectByKey(OMFeed.class, identifier);
                    if (feed != null) {
                        feed.acceptance = client.Feed.getAcceptanceFromString(response.acceptance).ordinal();
                        feed.syncMask &= ~2;
                        feed.hasWriteAccess = true;
                        helper.updateObject(feed);
                        Logger.debug(LOG_TAG, "updated state");
                    }
                }
            });
        } catch(LongdanException e) {
            Logger.warn(LOG_TAG, "Failed to get feed state ", e);
            if (e.isPermanentError()) {
                client.runOnDbThreadAndWait(new DatabaseRunnable() {
                    @Override
                    public void run(OMSQLiteHelper helper, PostCommit commit) {
                        OMFeed feed = helper.getObjectByKey(OMFeed.class, identifier);
                        if (feed != null) {
                            feed.syncMask &= ~2;
                            feed.hasWriteAccess = false;
                            helper.updateObject(feed);
                            Logger.debug(LOG_TAG, "updated state");
                        }
                    }
                });
            }
        }
    }

    /**
     * Fetches one keyed message of the feed and clears the given mask bit. The bit is cleared when
     * the call succeeds or fails permanently; a temporary failure leaves it set for another
     * attempt.
     */
    private void syncFeedProperty(final OMFeed feed, final LongdanMessages.TypedId request, final int mask) {
        if(feed == null) return;
        if (Logger.level <= Log.DEBUG) {
            Logger.debug(LOG_TAG, "syncing messages for " + feed.identifier + " - mask: " + mask);
        }
        LongdanMessages.LDGetMessageRequest requestEnvelope = new LongdanMessages.LDGetMessageRequest();
        requestEnvelope.feed = feed.getLdFeed();
        requestEnvelope.key = request;
        boolean succeeded = true;
        LongdanMessages.LDGetMessageResponse response = null;
        try {
            response = client.msgClient().callSynchronous(requestEnvelope, LongdanMessages.LDGetMessageResponse.class, true);
        } catch (LongdanException e) {
            Logger.info(LOG_TAG, "Failed to sync messages", e);
            // A permanent error counts as done, so the bit is cleared and a feed that can never
            // answer is not retried forever.
            succeeded = e.isPermanentError();
        }
        final boolean finalSucceeded = succeeded;
        final LongdanMessages.LDGetMessageResponse finalResponse = response;
        client.runOnDbThreadAndWait(new DatabaseRunnable() {
            @Override
            public void run(OMSQLiteHelper helper, PostCommit commit) {
                OMFeed feedCopy = helper.getObjectByKey(OMFeed.class, feed.identifier);
                if (feedCopy != null && finalSucceeded) {
                    feedCopy.syncMask &= ~mask;
                    helper.updateObject(feedCopy);
                }
                // Any returned message is processed in the same transaction that clears the bit.
                if (finalResponse != null && finalResponse.message != null) {
                    client.getMessageProcessor().processDurableMessageInTransaction(finalResponse.message, helper, commit);
                }
            }
        });
    }

    /**
     * Handles bit 0x10 by paging through all member messages with the continuation token until
     * none is returned.
     */
    private void syncFeedMembership(final OMFeed feed) {
        if (feed == null) return;
        final int mask = 0x10;
        byte[] continuation = null;
        LongdanMessages.LDGetMessagesByTypeRequest request = new LongdanMessages.LDGetMessagesByTypeRequest();
        request.feed = feed.getLdFeed();
        request.type = "!member";
        final List<LongdanMessages.Envelope> members = new ArrayList<LongdanMessages.Envelope>();
        // Stays true unless a temporary error occurs, in which case nothing is written and the bit
        // stays set for retry.
        boolean permanent = true;
        boolean fetchedMembership = false;
        try {
            do {
                request.continuation = continuation;
                LongdanMessages.LDGetMessagesByTypeResponse response = client.msgClient().callSynchronous(request, LongdanMessages.LDGetMessagesByTypeResponse.class, true);
                members.addAll(response.messages);
                continuation = response.continuation;
            } while(continuation != null);
            fetchedMembership = true;
        } catch(LongdanException e) {
            Logger.info(LOG_TAG, "Error getting membership", e);
            permanent = e.isPermanentError();
        }
        final boolean finalFetched = fetchedMembership;
        // Runs on success and on permanent errors; only a full fetch processes members and marks
        // the feed writable and not expired.
        if(permanent) {
            client.runOnDbThreadAndWait(new DatabaseRunnable() {
                @Override
                public void run(OMSQLiteHelper helper, PostCommit commit) {
                    if (finalFetched) {
                        client.getMessageProcessor().processDurableMessagesInTransaction(members, helper, commit);
                    }
                    OMFeed feedCopy = helper.getObjectByKey(OMFeed.class, feed.identifier);
                    if (feedCopy != null) {
                        if (finalFetched) {
                            feedCopy.hasWriteAccess = true;
                            feedCopy.expired = false;
                        }
                        feedCopy.syncMask &= ~mask;
                        helper.updateObject(feedCopy);
                    }
                }
            });
        }
    }

    /**
     * Handles bit 0x20, paging backward from oldestFromService. Each round collects pages until
     * the service has no more or at least 100 messages are gathered; example: pages of 40, 40 and
     * 30 messages stop after the third, with 110 collected. The results are stored in one database
     * job.
     */
    private void fetchOlderMessages(final OMFeed feed, Long minimumTime) {
        if (feed == null) return;
        // The cursor persists across rounds, so each round continues from the oldest timestamp
        // reached by the previous one.
        long cursor = feed.oldestFromService;
        // Rounds repeat while the passed feed's oldestFromService is nonzero and above
        // minimumTime; setting it to zero on the final page ends the loop.
        do {
            if (Logger.level <= Log.DEBUG) {
                Logger.debug(LOG_TAG, "fetching messages older for feed: " + feed.identifier);
            }
            List<LongdanMessages.LDMessagesResponse> batches = new ArrayList<LongdanMessages.LDMessagesResponse>();
            boolean hasMore = true;
            int total = 0;
            do {
                LongdanMessages.LDGetMessagesBeforeRequest request = new LongdanMessages.LDGetMessagesBeforeRequest();
                request.timestamp = cursor;
                request.feed = feed.getLdFeed();
                try {
                    LongdanMessages.LDMessagesResponse response = client.msgClient().callSynchronous(request, LongdanMessages.LDMessagesResponse.class, true);
                    batches.add(response);
                    total += response.messages.size();
                    hasMore = response.hasMore;

                    if (!hasMore || total >= 100) break;

                    // Page on from the last returned message
                    cursor = response.messages.get(response.messages.size() - 1).timestamp;
                } catch (LongdanException e) {
                    // A permanent error clears only the older-message bit; any pages collected in
                    // this round are not stored.
                    if (e.isPermanentError()) {
                        client.runOnDbThreadAndWait(new DatabaseRunnable() {
                            @Override
                            public void run(OMSQLiteHelper helper, PostCommit commit) {
                                OMFeed feedCopy = helper.getObjectByKey(OMFeed.class, feed.identifier);
                                if(feedCopy != null) {
                                    feedCopy.syncMask &= ~0x20;
                                    helper.updateObject(feedCopy);
                                }
                            }
                        });
                    }
                    Logger.warn(LOG_TAG, "Error while syncing older messages", e);
                    return;
                }
            } while (true);

            // Update the feed cursor
            for (LongdanMessages.LDMessagesResponse batch : batches) {
                // The stored cursor is the oldest timestamp across all collected pages.
                for (LongdanMessages.Envelope message : batch.messages) {
                    cursor = Math.min(cursor, message.timestamp);
                }
            }
            final long cursorCopy = cursor;
            final boolean moreCopy = hasMore;
            client.runOnDbThreadAndWait(new DatabaseRunnable() {
                @Override
                public void run(OMSQLiteHelper helper, PostCommit commit) {
                    OMFeed feedCopy = helper.getObjectByKey(OMFeed.class, feed.identifier);
                    if (feedCopy != null) {
                        // Messages are processed before the feed row is read again, so the update
                        // below starts from the row as processing left it.
                        processMessageBatches(batches, helper, commit);
                        feedCopy = helper.getObjectByKey(OMFeed.class, feed.identifier);
                        feedCopy.oldestFromService = cursorCopy;
                        // With no older messages left, the cursor is zeroed and the older-message
                        // bit cleared.
                        if (!moreCopy) {
                            feed.oldestFromService = 0L;
                            feedCopy.oldestFromService = 0L;
                            feedCopy.syncMask &= ~0x20;
                        }
                        feedCopy.hasWriteAccess = true;
                        feedCopy.expired = false;
                        helper.updateObject(feedCopy);
                    }
                }
            });

            // Continue syncing until cursor is before end value
        } while (minimumTime != null && feed.oldestFromService != 0 && feed.oldestFromService > minimumTime);
    }

    /**
     * Handles bit 1, paging forward from newestFromService. Each round stops once the service has
     * no more or at least 250 messages are gathered, stores them in one database job, and another
     * round follows while hasMore was true.
     */
    private void fetchNewerMessages(final OMFeed feed) {
        if(feed == null) return;
        // The cursor carries over between rounds and only moves forward, to the newest timestamp
        // seen.
        long cursor = feed.newestFromService;
        boolean hasMore;
        do {
            final List<LongdanMessages.LDMessagesResponse> batches = new ArrayList<LongdanMessages.LDMessagesResponse>();
            int total = 0;
            do {
                LongdanMessages.LDGetMessagesSinceRequest request = new LongdanMessages.LDGetMessagesSinceRequest();
                request.timestamp = cursor;
                request.feed = feed.getLdFeed();
                try {
                    LongdanMessages.LDMessagesResponse response = client.msgClient().callSynchronous(request, LongdanMessages.LDMessagesResponse.class, true);
                    batches.add(response);

                    total += response.messages.size();

                    // Example: cursor 1000 and messages at 1200 and 1100 move the cursor to 1200
                    // for the next request.
                    for (LongdanMessages.Envelope message : response.messages) {
                        cursor = Math.max(cursor, message.timestamp);
                    }

                    if (Logger.level <= Log.DEBUG) {
                        Logger.debug(LOG_TAG, "fetched " + response.messages.size() + " messages newer than " + cursor + " for " + feed.identifier.hashCode());
                    }
                    hasMore = response.hasMore;
                    if (!hasMore || total >= 250) break;
                } catch (LongdanException e) {
                    // A permanent error clears the newer-message bit; pages collected in this
                    // round are dropped.
                    if (e.isPermanentError()) {
                        client.runOnDbThreadAndWait(new DatabaseRunnable() {
                            @Override
                            public void run(OMSQLiteHelper helper, PostCommit commit) {
                                OMFeed feedCopy = helper.getObjectByKey(OMFeed.class, feed.identifier);
                                if(feedCopy != null) {
                                    feedCopy.syncMask &= ~1;
                                    helper.updateObject(feedCopy);
                                }
                            }
                        });
                    }
                    Logger.error(LOG_TAG, "error syncing messages for feed: " + feed.name, e);
                    return;
                }
            } while (true);

            // Final copies for the database callback.
            final long cursorCopy = cursor;
            final boolean moreCopy = hasMore;
            client.runOnDbThreadAndWait(new DatabaseRunnable() {
                @Override
                public void run(OMSQLiteHelper helper, PostCommit commit) {
                    processMessageBatches(batches, helper, commit);
                    OMFeed feedCopy = helper.getObjectByKey(OMFeed.class, feed.identifier);
                    if (feedCopy != null) {
                        feedCopy.newestFromService = cursorCopy;
                        // Server time is taken as local time plus the service delta, converted
                        // from ms to the microsecond scale of approximateDirtyTime. The bit is
                        // cleared only when no pages remain and that dirty time has passed;
                        // otherwise bit 1 stays set.
                        if (!moreCopy && (System.currentTimeMillis() + client.msgClient().getServerTimeDelta()) * 1000 > feedCopy.approximateDirtyTime) {
                            if (Logger.level <= Log.DEBUG) {
                                Logger.debug(LOG_TAG, "removing newer flag from: " + feedCopy.identifier);
                            }
                            feedCopy.syncMask &= ~1;
                        } else {
                            if (Logger.level <= Log.DEBUG) {
                                Logger.debug(LOG_TAG, "not removing newer flag from: " + feedCopy.identifier + " because " + (moreCopy ? "was partial sync" : " feed dirty time is in the future"));
                            }
                        }
                        feedCopy.hasWriteAccess = true;
                        feedCopy.expired = false;
                        helper.updateObject(feedCopy);
                    }
                }
            });

            // Continue syncing if more results
        } while (hasMore);
    }

    /**
     * Concatenates the message lists of all responses and hands them to the processor in the
     * caller's transaction. Later lists are appended onto the first response's own list; with no
     * responses or only empty ones nothing is processed.
     */
    private void processMessageBatches(List<LongdanMessages.LDMessagesResponse> responses, OMSQLiteHelper helper, PostCommit commit) {
        List<LongdanMessages.Envelope> messages = null;
        for (LongdanMessages.LDMessagesResponse response : responses) {
            if (messages == null) {
                messages = response.messages;
            } else {
                messages.addAll(response.messages);
            }
        }
        if (messages == null || messages.isEmpty()) {
            return;
        }
        client.getMessageProcessor().processDurableMessagesInTransaction(messages, helper, commit);
    }

    /**
     * Each account connection registers the push receivers and session listener, which then
     * triggers the subscribe and catch-up in onSessionEstablished.
     */
    private final OnAccountConnectedListener accountConnectedListener = new OnAccountConnectedListener() {
        @Override
        public void onAccountConnected(String account) {
            Logger.debug(LOG_TAG, "got account async");
            registerPushReceivers();
            client.msgClient().addSessionListener(LongdanMessageConsumer.this);
        }
    };

    /**
     * Runs on each poll thread until stopped. Each pass takes the latest-dirty feed and runs the
     * steps chosen by its syncMask in a fixed order. It then frees the identifier and re-queues
     * the feed if bits other than bit 1 remain, and finally settles the entry's pending count.
     */
    public void feedPoller() {
        while(!stopped) {
            String pollFeedId = null;
            FeedQueueEntry queueEntry = null;
            try {
                // Blocks while the queue is empty; stop interrupts this wait.
                queueEntry = feedQueue.take();
                pollFeedId = queueEntry.getIdentifier();
                try {
                    final OMFeed feed = dbHelper.getObjectByKey(OMFeed.class, queueEntry.getIdentifier());
                    // A queued feed missing from the database skips every fetch step; its id is
                    // still freed below.
                    if (feed == null) {
                        throw new IllegalStateException();
                    }

                    if(Logger.level <= Log.DEBUG) {
                        Logger.verbose(LOG_TAG, "Thread: " + Thread.currentThread().getId() + " fetching for: " + feed.identifier + " with mask: " + feed.syncMask);
                    }

                    // All the mask checks read the copy loaded at the start of this pass, so bits
                    // cleared by one step do not stop the later checks in the same pass.
                    if ((feed.syncMask & 2) != 0) {
                        fetchFeedState(feed);
                    }

                    // Bit 4 fetches the feed details message, keyed by an empty id.
                    if((feed.syncMask & 4) != 0) {
                        LongdanMessages.TypedId request = new LongdanMessages.TypedId();
                        request.type = "!feed_details";
                        request.id = new byte[0];
                        syncFeedProperty(feed, request, 4);
                    }

                    // Bit 8 fetches this account's lastRead message, keyed by the account name's
                    // bytes.
                    if ((feed.syncMask & 8) != 0) {
                        LongdanMessages.TypedId request = new LongdanMessages.TypedId();
                        request.type = "lastRead";
                        request.id = client.Auth.getAccount().getBytes();
                        syncFeedProperty(feed, request, 8);
                    }

                    if((feed.syncMask & 0x10) != 0) {
                        syncFeedMembership(feed);
                    }

                    if((feed.syncMask & 1) != 0) {
                        fetchNewerMessages(feed);
                    }

                    if ((feed.syncMask & 0x20) != 0) {
                        // A minimum of zero keeps fetchOlderMessages paging until the service
                        // reports no older messages.
                        long minimumTime = 0;
                        fetchOlderMessages(feed, minimumTime);
                    }

                } catch (IllegalStateException e) {
                    Logger.warn(LOG_TAG, "Wanted to fetch for: " + queueEntry.getIdentifier() + " but it isn't in db (probably manually deleted)");
                }

            } catch (InterruptedException e) {
                Logger.error(LOG_TAG, "consumer sync interrupted", e);
            }

            // Runs after every taken entry, whether or not the feed existed. The fresh read
            // decides re-queuing; a mask of exactly 1 is not re-queued here.
            if (pollFeedId != null) {
                queuedFeedIds.remove(pollFeedId);
                OMFeed feed = dbHelper.getObjectByKey(OMFeed.class, pollFeedId);
                // The re-queued entry keeps the reporting flag of the entry it replaces, so the
                // pending count stays above zero until the feed stops being re-queued.
                if (feed != null && feed.syncMask != 0 && feed.syncMask != 1) {
                    enqueueFeedForFetch(feed, queueEntry != null && queueEntry.isFromConsumer());
                }
            }

            // After an interrupted take the entry is null and this returns without changing the
            // count.
            finishQueueEntry(queueEntry);
        }
    }

    /**
     * Only entries created with reporting on change the count; reaching zero or less switches the
     * state to Finished.
     */
    private void finishQueueEntry(FeedQueueEntry entry) {
        if(entry == null || !entry.isFromConsumer()) return;
        int pending = pendingConsumerFeeds.decrementAndGet();
        if (pending <= 0) {
            setSyncState(SyncStateListener.SyncState.Finished);
        }
    }

    /**
     * Caps the backoff multiplier, giving a longest wait of 2000 ms times 30 = 60 s.
     */
    public static final int MAX_MULTIPLIER = 30;
    /**
     * Queue element carrying a feed identifier, the feed's approximate dirty time used for
     * ordering, and whether it counts toward the pending total.
     */
    private class FeedQueueEntry implements Comparable<FeedQueueEntry> {
        private boolean fromConsumer;
        private String identifier;
        private long dirtyTime;
        public FeedQueueEntry(String identifier, long dirtyTime, boolean fromConsumer) {
            this.fromConsumer = fromConsumer;
            this.dirtyTime = dirtyTime;
            this.identifier = identifier;
        }
        public String getIdentifier() {
            return identifier;
        }
        public boolean isFromConsumer() {
            return fromConsumer;
        }

        /**
         * Reverses the natural order so the priority queue's head is the entry with the largest
         * dirty time. Example: entries with 900 and 300 yield 900 first.
         */
        @Override
        public int compareTo(FeedQueueEntry another) {
            long otherDirty = another.dirtyTime;
            if (dirtyTime < otherDirty)
                return 1; // Reverse ordering: later dirty times come first
            else if (dirtyTime > otherDirty)
                return -1;
            else
                return 0;
        }

        /**
         * Equality and hashCode both depend only on the identifier, unlike ordering, which depends
         * only on dirty time.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            if (obj instanceof OMFeed)
                return identifier.equals(((OMFeed) obj).identifier);
            FeedQueueEntry that = (FeedQueueEntry) obj;
            return identifier.equals(that.identifier);
        }

        @Override
        public int hashCode() {
            return identifier != null ? identifier.hashCode() : 0;
        }
    }
}

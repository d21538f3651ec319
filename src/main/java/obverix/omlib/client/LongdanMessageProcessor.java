/*
 * Turns incoming durable and realtime envelopes into database changes by routing each one to a
 * processor chosen from its type string. Database work runs on a single executor thread, which
 * renames itself so that later calls can recognise it. start queues a first job that gives this
 * thread its name and makes it the helper's required write thread; stop sets a flag that the
 * message and database entry points check before doing anything. Durable batches run inside a
 * transaction, with a PostCommit collector whose runnables go to the client's callback executor
 * once the transaction has ended. Messages waiting on another message are parked in a bounded map
 * and queued again as a new batch once that message is stored, and a per-feed table tracks message
 * ids marked pending.
 */
package obverix.omlib.client;

import android.database.sqlite.SQLiteDatabase;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import obverix.longdan.LongdanMessages;
import obverix.omlib.client.interfaces.DurableMessageProcessor;
import obverix.omlib.client.interfaces.NotificationProvider;
import obverix.omlib.client.interfaces.RealtimeMessageProcessor;
import obverix.omlib.db.DatabaseCallable;
import obverix.omlib.db.DatabaseRunnable;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMMessage;
import obverix.omlib.helper.SafeRunnable;
import obverix.omlib.model.OmletModel;
import obverix.omlib.processors.AcceptanceChangeProcessor;
import obverix.omlib.processors.AckProcessor;
import obverix.omlib.processors.BlobRefProcessor;
import obverix.omlib.processors.ChatObjectProcessor;
import obverix.omlib.processors.ContactProcessor;
import obverix.omlib.processors.DeleteProcessor;
import obverix.omlib.processors.FeedActivityRealtimeProcessor;
import obverix.omlib.processors.FeedDetailsProcessor;
import obverix.omlib.processors.LastReadProcessor;
import obverix.omlib.processors.LikeProcessor;
import obverix.omlib.processors.MembershipProcessor;
import obverix.omlib.processors.NotificationProcessor;
import obverix.omlib.processors.PersonalProfileProcessor;
import obverix.omlib.processors.PictureProcessor;
import obverix.omlib.processors.PublicProfileStateProcessor;
import obverix.omlib.processors.SmsParticipationProcessor;
import obverix.omlib.processors.StoreItemProcessor;
import obverix.imaging.Logger;

/**
 * Handles processing of messages for the client.
 * Database actions are run on a single processor thread owned by this class.
 */
public class LongdanMessageProcessor {
    /**
     * Log tag only; it happens to equal the thread name but is not compared against anything.
     */
    public static final String TAG = "Omlib-processor";

    /**
     * isProcessorThread compares the current thread's name against this exact string, and start
     * gives the executor thread this name.
     */
    public static final String PROCESSOR_THREAD_NAME = "Omlib-processor";

    // Messages waiting for a dependency, keyed by that dependency.
    final Map<ByteBuffer, ArrayList<LongdanMessages.Envelope>> pendingDependencies = new LRUCache<ByteBuffer, ArrayList<LongdanMessages.Envelope>>(80);
    /**
     * Maps a feed id to the database ids of messages marked pending in that feed; every access
     * locks on this map itself.
     */
    final Map<Long, List<Long>> pendingMessages  = new HashMap<Long, List<Long>>();

    private final LongdanClient client;
    private final OMSQLiteHelper dbHelper;
    /**
     * Single thread, so queued jobs run one at a time in submission order and all run on the
     * thread renamed by start.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * volatile so that a stop on one thread is seen without locking by entry points called from
     * other threads.
     */
    private volatile boolean stopped;

    public LongdanMessageProcessor(LongdanClient client) {
        this.client = client;
        this.dbHelper = client.getDbHelper();
    }

    public synchronized void start() {
        // Queued as the first job, so it runs before any job submitted later, and the thread
        // carries the processor name from then on.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Tell the database helper to expect all write transactions in this thread.
                dbHelper.setRequiredDbWriteThread(PROCESSOR_THREAD_NAME);
                // Without this rename isProcessorThread never matches, and runOrQueue would queue
                // nested actions instead of running them inline.
                Thread.currentThread().setName(PROCESSOR_THREAD_NAME);
            }
        });
    }

    private void submitJob(Runnable r) {
        try {
            executor.submit(new SafeRunnable(r));
        } catch (Exception e) {
            // After shutdownNow the executor rejects new jobs with RejectedExecutionException; it
            // is logged here so a late request does not fail its caller.
            Logger.warn(TAG, "Executor not accepting job", e);
        }
    }

    public synchronized void stop() {
        stopped = true;
        // Undoes the setting made by the first job queued in start.
        dbHelper.setRequiredDbWriteThread(null);

        try {
            // shutdownNow interrupts the running job and discards the queued ones, so queued
            // database actions never run; the wait is capped at 2 seconds and any interruption is
            // swallowed.
            executor.shutdownNow();
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (Exception e) {
        }
    }

    private void runOrQueue(final Runnable r) {
        if (stopped) {
            Logger.warn(TAG, "Message processor has been stopped, ignoring request.");
            return;
        }
        // Running inline keeps an action issued from inside a processor job in step with that job,
        // instead of placing it behind everything already queued.
        if (isProcessorThread()) {
            try {
                // Caught here so that a failed nested action does not unwind the job that called
                // it.
                r.run();
            } catch (Exception e) {
                Logger.error(TAG, "Error processing database action", e);
            }
        } else {
            submitJob(r);
        }
    }

    private <V> Future<V> submitCallable(Callable<V> r) {
        if (stopped) {
            Logger.warn(TAG, "Message processor has been stopped, ignoring request.");
            // A stopped processor returns an already-cancelled future whose get returns null at
            // once instead of blocking.
            return new CancelledFuture<V>();
        }
        // Unlike runOrQueue, this always queues, even when called on the processor thread.
        return executor.submit(r);
    }

    /**
     * Processes a database transaction possibly on the processor thread.
     * See {@link DatabaseRunnable} for more details.
     *
     * @param r the database operation to perform.
     */
    public void processDatabaseAction(final DatabaseRunnable r) {
        if (stopped) {
            Logger.warn(TAG, "Message processor has been stopped, ignoring request.");
            return;
        }
        runOrQueue(new Runnable() {
            // One collector per call; runnables the action adds are held until commit below.
            PostCommitRunner commitRunner = new PostCommitRunner();
            @Override
            public void run() {
                NotificationProvider np = client.getNotificationProvider();
                // Notifications are collected from here until releaseNotifications, which runs
                // only after the transaction has ended.
                np.beginNotificationBatch();

                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // If this runs inline inside another transaction on the processor thread, SQLite
                // on Android nests it, and the data is written only when the outermost transaction
                // ends.
                db.beginTransaction();
                try {
                    r.run(dbHelper, commitRunner);
                    // Reached only if r.run returns normally; on an exception the transaction is
                    // not marked successful, so endTransaction rolls it back.
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    Logger.error(TAG, "Transaction execution failed ", e);
                } finally {
                    db.endTransaction();
                }
                np.releaseNotifications();

                // commit runs whether or not the transaction succeeded and hands every collected
                // runnable to the client's callback executor; runnables added after this point go
                // to that executor straight away.
                commitRunner.commit();
            }
        });
    }

    public <V> Future<V> processDatabaseActionAsync(final DatabaseCallable<V> r) {
        if (stopped) {
            Logger.warn(TAG, "Message processor has been stopped, ignoring request.");
            return new CancelledFuture<V>();
        }
        // Always queued, even from the processor thread, and it uses no PostCommit or notification
        // batch, unlike processDatabaseAction.
        return submitCallable(new Callable<V>() {
            @Override
            public V call() {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    // An exception from r.call skips setTransactionSuccessful, so the finally
                    // block rolls back, and the exception reaches the caller through the Future's
                    // get wrapped in an ExecutionException.
                    V ret = r.call(dbHelper);
                    db.setTransactionSuccessful();
                    return ret;
                } finally {
                    db.endTransaction();
                }
            }
        });
    }

    /**
     * @return true if called within the main message processor thread.
     */
    public boolean isProcessorThread() {
        // Matching by name means any thread carrying this name counts; the executor thread gets it
        // from the first job queued by start.
        return PROCESSOR_THREAD_NAME.equals(Thread.currentThread().getName());
    }

    public void processDurableMessageForSending(final LongdanMessages.Envelope msg, final DurableMessageProcessor.ProcessedMessageReceipt receipt, OMSQLiteHelper dbh, PostCommit postCommit) {
        // Runs synchronously inside the caller's transaction; the receipt is passed in so that its
        // hashForSend decides how upsertMessage treats a row that is already stored.
        processDurableMessageInTransaction(msg, receipt, dbh, postCommit);
    }

    public void processDurableMessageFromPush(final LongdanMessages.Envelope msg) {
        processDurableMessageFromPush(msg, null);
    }

    /**
     * Process a durable message at a later point in time.
     */
    public void processDurableMessageFromPush(final LongdanMessages.Envelope msg, final Runnable postCommitAction) {
        if (stopped) {
            Logger.warn(TAG, "Message processor has been stopped, ignoring request.");
            return;
        }
        DurableMessageProcessor.ProcessedMessageReceipt receipt = new DurableMessageProcessor.ProcessedMessageReceipt();
        // Marks the receipt as pushed; it is the only receipt in this one-message batch.
        receipt.pushed = true;
        // Unlike the InTransaction variants, this queues its own transaction through
        // processDatabaseAction, and postCommitAction runs only after that transaction has ended.
        processDatabaseAction(new ProcessDurableMessagesTask(Collections.singletonList(msg), Collections.singletonList(receipt), postCommitAction));
    }

    /**
     * Process a durable message within a currently running transaction.
     * @param helper the database helper with a running transaction.
     * @param postCommit a manager for actions to be run after the transaction.
     */
    public void processDurableMessageInTransaction(final LongdanMessages.Envelope msg, OMSQLiteHelper helper, PostCommit postCommit) {
        if (stopped) {
            Logger.warn(TAG, "Message processor has been stopped, ignoring request.");
            return;
        }
        // The caller must already hold a transaction and must not be inside another
        // ProcessDurableMessagesTask, since run throws IllegalStateException while one is active.
        new ProcessDurableMessagesTask(Collections.singletonList(msg)).run(helper, postCommit);
    }

    public void processDurableMessageInTransaction(final LongdanMessages.Envelope msg, final DurableMessageProcessor.ProcessedMessageReceipt receipt, OMSQLiteHelper helper, PostCommit postcommit) {
        if (stopped) {
            Logger.warn(TAG, "Message processor has been stopped, ignoring request.");
            return;
        }
        // Same as above, but the caller's receipt receives the stored row in databaseRecord.
        new ProcessDurableMessagesTask(Collections.singletonList(msg), Collections.singletonList(receipt)).run(helper, postcommit);
    }

    /**
     * Process multiple durable messages within a currently running transaction.
     * @param helper the database helper with a running transaction.
     */
    public void processDurableMessagesInTransaction(List<LongdanMessages.Envelope> msgs, OMSQLiteHelper helper, PostCommit postCommit) {
        if (stopped) {
            Logger.warn(TAG, "Message processor has been stopped, ignoring request.");
            return;
        }
        // All messages share one task, so each processor's beginBatch and endBatch run once for
        // the whole list.
        new ProcessDurableMessagesTask(msgs).run(helper, postCommit);
    }

    /**
     * Route realtime messages to appropriate processor.
     */
    public void processRealtimeMessage(LongdanMessages.RealtimeEnvelope msg) {
        if (stopped) {
            Logger.warn(TAG, "Message processor has been stopped, ignoring request.");
            return;
        }
        // Processors are looked up by topic; only feedActivity is registered, so other topics are
        // logged and dropped.
        RealtimeMessageProcessor processor = RealtimeMessageProcessors.getProcessorForType(msg.topic);
        if (processor == null) {
            Logger.debug(TAG, "Ignoring realtime msg of type " + msg.topic);
        } else {
            // Runs on the calling thread and is not queued on the processor executor.
            processor.processMessage(client, msg);
        }
    }

    /**
     * One batch of durable messages processed inside a transaction that the caller already holds,
     * with an optional receipt list and an optional action added to the PostCommit at the end.
     */
    class ProcessDurableMessagesTask implements DatabaseRunnable {
        final List<LongdanMessages.Envelope> messages;
        final List<DurableMessageProcessor.ProcessedMessageReceipt> receipts;
        /**
         * Processors that have had beginBatch called during this run; endBatch is called once for
         * each, and the set is then cleared.
         */
        final Set<DurableMessageProcessor> batchProcessors = new HashSet<DurableMessageProcessor>();
        final Runnable postCommitAction;
        /**
         * Taken from the static taskCounter, so the numbering is shared by all processor
         * instances.
         */
        final int taskId;
        public ProcessDurableMessagesTask(List<LongdanMessages.Envelope> messages) {
            this.messages = messages;
            this.receipts = null;
            this.postCommitAction = null;
            this.taskId = taskCounter++;
        }
        public ProcessDurableMessagesTask(List<LongdanMessages.Envelope> messages, List<DurableMessageProcessor.ProcessedMessageReceipt> receipts) {
            this.messages = messages;
            this.receipts = receipts;
            this.postCommitAction = null;
            this.taskId = taskCounter++;
        }
        public ProcessDurableMessagesTask(List<LongdanMessages.Envelope> messages, List<DurableMessageProcessor.ProcessedMessageReceipt> receipts, Runnable postCommitAction) {
            this.messages = messages;
            this.receipts = receipts;
            this.postCommitAction = postCommitAction;
            this.taskId = taskCounter++;
        }

        @Override
        public void run(OMSQLiteHelper db, PostCommit postCommit) {
            if (stopped) {
                Logger.warn(TAG, "Message processor has been stopped, voiding request.");
                return;
            }
            // activeTask is static, so this guard covers every processor instance, and a processor
            // that starts another batch from within this one fails here; the throw comes before
            // the try, so the outer task's activeTask stays set.
            if (activeTask != null) {
                throw new IllegalStateException("Cannot stack multiple durable message requests in a single transaction");
            }
            activeTask = this;
            try {
                // This local list shadows the pendingDependencies field; it gathers the messages
                // released by the ones stored in this batch.
                List<LongdanMessages.Envelope> pendingDependencies = null;
                int processIndex = 0;
                // Without a receipt list, this one receipt object is reused for every message in
                // the batch.
                DurableMessageProcessor.ProcessedMessageReceipt receipt = new DurableMessageProcessor.ProcessedMessageReceipt();
                for (LongdanMessages.Envelope msg : messages) {
                    if (receipts != null) {
                        receipt = receipts.get(processIndex);
                    }
                    // The feed row is fetched or created even for messages that are then skipped.
                    OMFeed feed = client.Feed.getOrCreateFeed(db, postCommit, msg.feed);
                    OMMessage dbMsg = upsertMessage(db, msg, receipt.hashForSend, feed);
                    if (dbMsg == null) {
                        if (Logger.level <= 3) Logger.debug(TAG, "Not processing message of type " + msg.typedId.type);
                        continue;
                    }
                    receipt.databaseRecord = dbMsg;
                    // Messages deferred on this message's feedIdTypedId are taken out of the map
                    // now, before the owner check or the processor runs, and are queued again
                    // after commit.
                    ArrayList<LongdanMessages.Envelope> pendingOnThis = client.getMessageProcessor().getMessagesRequiringDependency(dbMsg.feedIdTypedId);
                    if (pendingOnThis != null) {
                        if (pendingDependencies == null) {
                            pendingDependencies = pendingOnThis;
                        } else {
                            // The first list taken from the map is reused and extended; it has
                            // already been removed from the map, so this task owns it.
                            pendingDependencies.addAll(pendingOnThis);
                        }
                    }

                    if (Logger.level <= 2) Logger.verbose(TAG, "got message of type: " + msg.typedId.type);

                    DurableMessageProcessor processor = DurableMessageProcessors.getProcessorForType(msg.typedId.type);
                    // Several types share one processor instance (every plain chat type maps to
                    // the same ChatObjectProcessor), so beginBatch runs once per instance per
                    // task, on that instance's first message.
                    if (processor != null && !batchProcessors.contains(processor)) {
                        try {
                            processor.beginBatch(client, db);
                        } catch (Exception e) {
                            Logger.error(TAG, "Processor exception in beginBatch for " + msg.typedId.type, e);
                        }
                        // Added even if beginBatch threw, so endBatch is still called for it.
                        batchProcessors.add(processor);
                    }

                    if (processor != null) {
                        // A message with no account is skipped unless it is a deletion;
                        // Boolean.TRUE.equals treats a null deleted flag as false.
                        if (msg.account == null && !Boolean.TRUE.equals(msg.deleted)) {
                            if (Logger.level <= 5) Logger.warn(TAG, "Missing owner for msg " + msg.typedId);
                            continue;
                        }
                        try {
                            // Deletions go to processDelete without any owner lookup; only other
                            // messages resolve an account.
                            if (msg.deleted != null && msg.deleted) {
                                processor.processDelete(client, db, postCommit, feed, msg, receipt);
                            } else {
                                // Makes sure the sender's account row exists within the same
                                // transaction before the processor uses it.
                                OMAccount owner = client.Identity.ensureAccountInTransaction(msg.account, db, postCommit, OmletModel.DisplayIdentityType.NotSet);
                                processor.processMessage(client, db, postCommit, feed, owner, msg, receipt);
                            }
                        } catch (Exception e) {
                            // Errors are logged and the loop continues, so one failing message
                            // does not stop the rest of the batch or roll back the transaction.
                            Logger.error(TAG, "Processor exception in processing message for " + msg.typedId.type, e);
                        }
                    } else {
                        if (Logger.level <= 3) Logger.debug(TAG, "Not handling msg of type " + msg.typedId.type);
                    }
                }

                // endBatch runs for every processor that saw a message, in HashSet order, which
                // need not match the order of the messages.
                for (DurableMessageProcessor processor : batchProcessors) {
                    try {
                        processor.endBatch(client, db, postCommit);
                    } catch (Exception e) {
                        Logger.error(TAG, "Processor exception in endBatch", e);
                    }
                }
                batchProcessors.clear();

                // Run the post transaction action if provided.
                if (postCommitAction != null) {
                    // Added after all processing to whatever PostCommit the caller supplied;
                    // through processDatabaseAction, it runs on the callback executor once the
                    // transaction has ended.
                    postCommit.add(postCommitAction);
                }

                if (pendingDependencies != null) {
                    final ArrayList<LongdanMessages.Envelope> deferredMessages = (ArrayList<LongdanMessages.Envelope>) pendingDependencies;
                    // Deferred messages are queued again only after this transaction ends, so the
                    // message they depend on has been stored before they run; they get fresh
                    // receipts because no receipt list is passed.
                    postCommit.add(new Runnable() {
                        @Override
                        public void run() {
                            // processDatabaseAction checks the stopped flag, so these messages are
                            // dropped if stop has been called by then.
                            processDatabaseAction(new ProcessDurableMessagesTask(deferredMessages, null, null));
                        }
                    });
                }
            } finally {
                // Cleared in finally so that an exception from the feed or message lookup does not
                // leave the guard set and block every later batch.
                activeTask = null;
            }
        }

        /**
         * @return the stored message if it was inserted or updated, or null if the message is already stored with
         * a later or equal timestamp or is still pending.
         */
        OMMessage upsertMessage(OMSQLiteHelper db, LongdanMessages.Envelope msg, Long lastHashForSend, OMFeed f) {
            // The row is keyed by the feed and the typed id together.
            byte[] feedIdTypedId = client.Feed.makeFeedIdTypedId(msg.feed, msg.typedId);
            OMMessage dbMsg = db.getObjectByKey(OMMessage.class, feedIdTypedId);
            // A new row is stored with the envelope's timestamp and the send hash, if any, and is
            // always returned for processing.
            if (dbMsg == null) {
                dbMsg = new OMMessage();
                dbMsg.feedIdTypedId = feedIdTypedId;
                dbMsg.feedId = f.id;
                dbMsg.timestamp = msg.timestamp;
                dbMsg.lastHashForSend = lastHashForSend;
                db.insertObject(dbMsg);
            } else {
                // With no send hash, only a strictly newer timestamp is reprocessed: if the stored
                // timestamp is 100, an incoming 100 returns null, while an incoming 150 updates
                // the row to 150 and goes on.
                if (lastHashForSend == null) {
                    boolean newer = dbMsg.timestamp < msg.timestamp;
                    if (!newer) {
                        return null; // do not reprocess
                    } else {
                        dbMsg.timestamp = msg.timestamp;
                        db.updateObject(dbMsg);
                    }

                    boolean alreadyProcessed = false;
                    // A row with a stored send hash is checked against the pending table using the
                    // envelope's computed hash; on a hit null is returned, though the newer
                    // timestamp has already been saved.
                    if (dbMsg.lastHashForSend != null) {
                        long lastHash = client.Messaging.getHashForSend(msg);
                        if (isMessagePending(dbMsg.id, lastHash)) {
                            alreadyProcessed = true;
                        }
                    }
                    if (alreadyProcessed) {
                        return null;
                    }
                } else {
                    // With a send hash, the row is updated and returned whatever its timestamp, so
                    // a message being sent is always processed.
                    dbMsg.lastHashForSend = lastHashForSend;
                    db.updateObject(dbMsg);
                }
            }
            return dbMsg;
        }
    }

    /**
     * Returned when stopped; it reports cancelled and done, cancel returns false, and both get
     * methods return null at once instead of throwing CancellationException.
     */
    private class CancelledFuture<V> implements Future<V> {
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return true;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public V get() {
            return null;
        }

        @Override
        public V get(long timeout, TimeUnit unit) {
            return null;
        }
    }

    /**
     * Holds the post-commit runnables for one processDatabaseAction call until commit, then hands
     * them to the client's callback executor; being backed by a HashSet, a runnable added twice
     * before commit runs once, and the run order is not the order in which they were added.
     */
    private class PostCommitRunner implements PostCommit {
        private final Set<Runnable> pendingRunnables = new HashSet<Runnable>();
        private boolean committed;

        @Override
        public void add(Runnable r) {
            if (committed) {
                // After commit, new runnables are no longer held and go straight to the executor.
                client.getCallbackExecutor().execute(r);
            } else {
                pendingRunnables.add(r);
            }
        }

        public void commit() {
            committed = true;
            Executor executor = client.getCallbackExecutor();
            for (Runnable r : pendingRunnables) {
                executor.execute(new SafeRunnable(r));
            }
        }
    }

    public void addPendingMessage(long feedId, long dbMessageId) {
        synchronized(pendingMessages) {
            List<Long> messageIds = pendingMessages.get(feedId);
            if (messageIds == null) {
                messageIds = new ArrayList<Long>();
                pendingMessages.put(feedId, messageIds);
            }
            // Duplicate ids are ignored, so each id appears at most once per feed.
            if (!messageIds.contains(dbMessageId)) {
                messageIds.add(dbMessageId);
            }
        }
    }

    public boolean isMessagePending(long feedId, long dbMessageId) {
        synchronized(pendingMessages) {
            List<Long> messageIds = pendingMessages.get(feedId);
            if (messageIds == null) return false;
            return messageIds.contains(dbMessageId);
        }
    }

    /**
     * Also synchronized on this, in addition to the lock on the map below.
     */
    public synchronized boolean removePendingMessage(long feedId, long dbMessageId) {
        synchronized(pendingMessages) {
            List<Long> messageIds = pendingMessages.get(feedId);
            // Returns true when the feed has no pending ids left, whether it had none to begin
            // with or this removal emptied its list; for example, with feed 7 holding [3, 9],
            // removing 3 leaves [9] and returns false, and removing 9 drops the feed entry and
            // returns true.
            if (messageIds == null) return true;
            // The long argument boxes to Long, so this removes by value, not by index.
            messageIds.remove(dbMessageId);
            if (messageIds.isEmpty()) {
                pendingMessages.remove(feedId);
                return true;
            }
        }
        return false;
    }

    public void deferMessageForDependency(LongdanMessages.Envelope msg, byte[] dependency) {
        // ByteBuffer equality and hashing use the buffer's bytes, so separate arrays with the same
        // content share one entry.
        ByteBuffer k = ByteBuffer.wrap(dependency);
        ArrayList<LongdanMessages.Envelope> list;
        // The get after containsKey marks the entry as most recently used in the access-ordered
        // map.
        if (pendingDependencies.containsKey(k)) {
            list = pendingDependencies.get(k);
        } else {
            list = new ArrayList<LongdanMessages.Envelope>();
            // Inserting a new dependency may evict the least recently used one, and its deferred
            // messages go with it.
            pendingDependencies.put(k, list);
        }
        list.add(msg);
    }

    public ArrayList<LongdanMessages.Envelope> getMessagesRequiringDependency(byte[] hash) {
        // Removes the list so that the caller takes it over; returns null when nothing is waiting
        // on this hash.
        return pendingDependencies.remove(ByteBuffer.wrap(hash));
    }

    private class LRUCache<K, V> extends LinkedHashMap<K, V> {
        private int capacity;
        public LRUCache(int capacity) {
            // accessOrder is true, so reads as well as writes move an entry to the recent end, and
            // eviction picks the least recently accessed key.
            super(16, 0.75f, true);
            this.capacity = capacity;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
            // Checked after each insert; evicting once the size reaches capacity keeps at most
            // capacity minus one entries, so the 80th distinct key brings the map back to 79.
            return size() >= capacity;
        }
    }

    /**
     * Static, so it is shared by every processor instance; it is set for the duration of
     * ProcessDurableMessagesTask.run and serves as that method's reentry guard.
     */
    static ProcessDurableMessagesTask activeTask;
    static int taskCounter;

    private static class RealtimeMessageProcessors {
        final static HashMap<String, RealtimeMessageProcessor> processors = new HashMap<String,RealtimeMessageProcessor>();
        static {
            // The only topic with a realtime processor.
            processors.put("feedActivity", new FeedActivityRealtimeProcessor());
        }

        public static RealtimeMessageProcessor getProcessorForType(String msgType) {
            return processors.get(msgType);
        }
    }

    private static class DurableMessageProcessors {
        /**
         * Keyed by the envelope's type string; several keys share one processor instance, which
         * matters because batching is done per instance.
         */
        final static HashMap<String, DurableMessageProcessor> processors = new HashMap<String,DurableMessageProcessor>();
        final static DurableMessageProcessor chatProcessor = new ChatObjectProcessor();

        static {
            final NotificationProcessor notificationProcessor = new NotificationProcessor();
            // All plain chat object types map to this one instance, which getProcessorForType also
            // returns for unregistered types starting with a plus sign.
            final DurableMessageProcessor defaultProcessor = chatProcessor;

            /* Object processors */
            processors.put("picture", new PictureProcessor());
            processors.put("text", defaultProcessor);
            processors.put("comment", defaultProcessor);
            processors.put("ilbc", defaultProcessor);
            processors.put("location", defaultProcessor);
            processors.put("animated_gif", defaultProcessor);
            processors.put("canvas", defaultProcessor);
            processors.put("app", defaultProcessor);
            processors.put("rdl", defaultProcessor);
            processors.put("sticker", defaultProcessor);
            processors.put("audio", defaultProcessor);
            processors.put("video", defaultProcessor);
            processors.put("file", defaultProcessor);

            /* Notifications */
            processors.put("notifyPostLike", notificationProcessor);
            processors.put("notifyPostLikeSummary", notificationProcessor);
            processors.put("notifyPostFollower", notificationProcessor);
            processors.put("notifyPostFollowerSummary", notificationProcessor);

            /* Metadata processors */
            processors.put("!contact", new ContactProcessor());
            processors.put("lastRead", new LastReadProcessor());
            processors.put("ack", new AckProcessor());
            processors.put("like", new LikeProcessor());
            processors.put("delete", new DeleteProcessor());
            processors.put("!feed_details", new FeedDetailsProcessor());
            processors.put("!profile", new PersonalProfileProcessor());
            processors.put("!profilePublicState", new PublicProfileStateProcessor());
            processors.put("!itemId", new StoreItemProcessor());
            processors.put("!oobsms", new SmsParticipationProcessor());
            // ref and eref get separate instances, so in a batch holding both, each gets its own
            // beginBatch and endBatch.
            processors.put("ref", new BlobRefProcessor());
            processors.put("eref", new BlobRefProcessor());
            processors.put("!member", new MembershipProcessor());
            processors.put("-acceptance", new AcceptanceChangeProcessor());
        }

        public static DurableMessageProcessor getProcessorForType(String msgType) {
            // The exact type is looked up first; if it is not registered, the prefix check below
            // applies, and any other type returns null, which the batch loop logs as not handled.
            DurableMessageProcessor proc = processors.get(msgType);
            if (proc != null) {
                return proc;
            }
            // Unregistered types starting with "+" are chat messages.
            if (msgType.startsWith("+")) {
                return chatProcessor;
            }
            return null;
        }
    }
}

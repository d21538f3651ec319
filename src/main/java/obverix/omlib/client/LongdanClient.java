/*
 * Central client that owns two WebSocket RPC connections, one to an identity endpoint and one to a
 * messaging cluster, plus the processors and helper objects that share them. The constructor
 * builds everything, picks endpoints through initConnections and connectToCluster, and starts blob
 * downloading. The other processors run only between startDataSync and stopDataSync, which are
 * serialized on the static sharedLock. Database work is funnelled onto the message processor's
 * thread, and connectivity callbacks run on one named callback thread. A bad-authentication report
 * from the messaging connection disposes both connections and logs out.
 */
package obverix.omlib.client;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import obverix.longdan.ClusterConfig;
import obverix.longdan.LongdanMessages;
import obverix.longdan.net.ClientDeviceInfo;
import obverix.longdan.net.ClientVersionInfo;
import obverix.longdan.net.WsRpcConnectionHandler;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.client.interfaces.NotificationProvider;
import obverix.omlib.db.DatabaseCallable;
import obverix.omlib.db.DatabaseRunnable;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMDevice;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMFeedMember;
import obverix.omlib.db.entity.OMObject;
import obverix.omlib.exception.AuthenticationException;
import obverix.omlib.interfaces.OnAccountConnectedListener;
import obverix.omlib.interfaces.SyncStateListener;
import obverix.omlib.service.util.ConfigHelper;
import obverix.imaging.Logger;

public class LongdanClient
    implements WsRpcConnectionHandler.BadAuthenticationListener
{
    public static final String TAG = "Omlib";

    public final ClientAppUtils Util;
    public final ClientGameUtils Games;
    public final ClientAuthUtils Auth;
    public final ClientBlobUtils Blob;
    public final ClientFeedUtils Feed;
    public final ClientIdentityUtils Identity;
    public final ClientMessagingUtils Messaging;
    public final ClientOobUtils Oob;
    public final ClientStoreItemUtils StoreItem;

    private final LongdanMessageProcessor messageProcessor;
    private final LongdanMessageConsumer messageConsumer;
    private final LongdanBlobDownloadProcessor blobDownloadProcessor;
    private final LongdanBlobUploadProcessor blobUploadProcessor;
    private final LongdanDurableJobProcessor durableJobProcessor;

    private final Context appContext;
    private final WsRpcConnectionHandler idpConnection;
    private final WsRpcConnectionHandler msgConnection;
    private final OMSQLiteHelper dbHelper;
    private final PlatformConfiguration platformConfiguration;
    private String clusterId;
    private long initialInstallTime;
    private final byte[] devicePrivateKey;
    private byte[] appId;
    private String[] scopes;
    private NotificationProvider notificationProvider;
    private boolean dataSyncRunning;
    /**
     * A single thread runs callbacks one at a time in submission order, and runOnDbThreadAndWait
     * recognizes this thread by its name.
     */
    private final Executor callbackExecutor;
    private final Timer timer;
    private boolean disposed;
    /**
     * Read by connectToCluster: when true and no cluster is known, a read-only endpoint is used.
     * Being static, it affects every client instance.
     */
    public static boolean ALLOW_READ_ONLY = true;

    public static final String CALLBACK_EXECUTOR_THREAD_NAME = "CallbackExecutor";

    /**
     * Static, so startDataSync and stopDataSync are serialized across all LongdanClient instances,
     * not only this one.
     */
    public static final Object sharedLock = new Object();


    /**
     * Registered only on the identity connection; once a session comes up with no account known,
     * it fetches the account details.
     */
    private final WsRpcConnectionHandler.SessionListener sessionListener = new WsRpcConnectionHandler.SessionListener() {
        @Override
        public void onSessionEstablished(WsRpcConnectionHandler connection) {
            // fetch account details
            if(Auth.getAccount() == null)
            {
                Auth.fetchAccountDetails();
            }
        }

        @Override
        public void onSessionDisconnected(WsRpcConnectionHandler connection) {

        }
    };

    /**
     * Each AccountDetailsPush from the identity connection triggers a fresh fetch.
     */
    private final WsRpcConnectionHandler.OnPushListener<LongdanMessages.AccountDetailsPush> pushListener = new WsRpcConnectionHandler.OnPushListener<LongdanMessages.AccountDetailsPush>() {
        @Override
        public void onPushReceived(LongdanMessages.AccountDetailsPush notification) {
            Auth.fetchAccountDetails();
        }
    };

    public LongdanClient(Context context,
                  PlatformConfiguration platformConfig,
                  ClientVersionInfo versionInfo,
                  ClientDeviceInfo deviceInfo,
                  NotificationProvider notificationProvider) {
        this.devicePrivateKey = deviceInfo.devicePrivateKey;
        this.platformConfiguration = platformConfig;
        this.clusterId = deviceInfo.cluster;
        this.initialInstallTime = deviceInfo.initialInstallTime;
        this.appId = deviceInfo.appId;
        this.scopes = deviceInfo.scopes;
        this.callbackExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread ret = new Thread(r);
                ret.setName(CALLBACK_EXECUTOR_THREAD_NAME);
                return ret;
            }
        });
        this.timer = new Timer();

        this.appContext = context.getApplicationContext();

        this.dbHelper = OMSQLiteHelper.getInstance(appContext);

        this.idpConnection = new WsRpcConnectionHandler(versionInfo, LongdanMessages.IdpRequestContainer.class,
                LongdanMessages.IdpResponseContainer.class, null);

        // Passing this makes onBadAuth fire for the messaging connection, while the identity
        // connection was given null.
        this.msgConnection = new WsRpcConnectionHandler(versionInfo, LongdanMessages.MsgRequestContainer.class,
                LongdanMessages.MsgResponseContainer.class, this);

        idpConnection.addSessionListener(sessionListener);
        idpConnection.addPushReceiver(LongdanMessages.AccountDetailsPush.class, pushListener);

        this.messageProcessor = new LongdanMessageProcessor(this);
        this.messageConsumer = new LongdanMessageConsumer(this);
        this.blobDownloadProcessor = new LongdanBlobDownloadProcessor(this);
        this.blobUploadProcessor = new LongdanBlobUploadProcessor(this);
        this.durableJobProcessor = new LongdanDurableJobProcessor(this);

        this.notificationProvider = notificationProvider;
        this.dbHelper.setNotificationProvider(notificationProvider);

        this.Auth = new ClientAuthUtils(this, deviceInfo.account);
        this.Blob = new ClientBlobUtils(this);
        this.Feed = new ClientFeedUtils(this);
        this.Identity = new ClientIdentityUtils(this);
        this.Messaging = new ClientMessagingUtils(this);
        this.Games = new ClientGameUtils(this);
        this.Oob = new ClientOobUtils(this);
        this.Util = new ClientAppUtils(this);
        this.StoreItem = new ClientStoreItemUtils(this);

        // Both calls decode the API key and secret through Auth, so Auth must be assigned above
        // before they run.
        this.initConnections();
        this.connectToCluster(deviceInfo.cluster);

        // Blob downloading starts with the client, while the other processors wait for
        // startDataSync; stopDataSync stops this one as well.
        blobDownloadProcessor.start();
    }

    /**
     * Copies account listeners, connection state and message-consumer listeners from an earlier
     * client, so callers registered there keep getting events here. A null listener list from the
     * old client is skipped.
     */
    public void loadState(LongdanClient client)
    {
        List<OnAccountConnectedListener> accountConnectedListeners = client.Auth.getAccountConnectedListeners();
        if (accountConnectedListeners != null)
        {
            for (OnAccountConnectedListener listener : accountConnectedListeners)
            {
                Auth.addAccountConnectedListener(listener);
            }
        }

        idpConnection.loadState(client.idpConnection);
        msgConnection.loadState(client.msgConnection);
        messageConsumer.copyListenersFrom(client.getMessageConsumer());
    }

    /**
     * Both connections are disposed before logout. An AuthenticationException from logout is only
     * logged, and the connections stay disposed.
     */
    @Override
    public void onBadAuth() {
        try
        {
            idpConnection.dispose();
            msgConnection.dispose();
            OmlibApiManager.getInstance(appContext).auth().logout();
        }
        catch (AuthenticationException e)
        {
            Logger.warn(LongdanClient.TAG, "Logout failed", e);
        }
    }

    public void addSyncListener(SyncStateListener listener)
    {
        messageConsumer.addSyncStateListener(listener);
    }

    public void removeSyncListener(SyncStateListener listener)
    {
        messageConsumer.removeSyncStateListener(listener);
    }

    public SyncStateListener.SyncState getCurrentSyncState()
    {
        return messageConsumer.getSyncState();
    }

    /**
     * The flag checked under sharedLock makes repeat calls no-ops. The upload pool starts first,
     * then the message processor, the durable jobs and the consumer.
     */
    public void startDataSync()
    {
        synchronized (sharedLock)
        {
            if (!dataSyncRunning)
            {
                dataSyncRunning = true;

                blobUploadProcessor.start();
                messageProcessor.start();
                durableJobProcessor.start();
                messageConsumer.start();
            }
        }
    }

    /**
     * Stops in a different order than startDataSync, starting with durable jobs. It also stops the
     * blob downloader started by the constructor, and stopping the upload pool interrupts running
     * uploads.
     */
    public void stopDataSync()
    {
        Logger.warn(TAG, "Halting client data sync.");
        synchronized (sharedLock)
        {
            if (dataSyncRunning)
            {
                dataSyncRunning = false;

                durableJobProcessor.stop();
                messageConsumer.stop();
                messageProcessor.stop();
                blobDownloadProcessor.stop();
                blobUploadProcessor.stop();
            }
        }
    }

    public boolean isDataSyncRunning()
    {
        return dataSyncRunning;
    }

    /**
     * Sync must be stopped first, or IllegalStateException is thrown. A failed database delete is
     * only logged, and blobs are still purged and the helper closed.
     */
    public void clearUserData()
    {
        if (dataSyncRunning)
            throw new IllegalStateException("Cant clear data while client is running");

        //Delete database
        boolean deleted = getApplicationContext().deleteDatabase("omlib.db");

        if (!deleted)
            Logger.debug(TAG, "Error deleting database");

        //Delete blobs
        getBlobDownloader().purgeBlobs();
        OMSQLiteHelper.getInstance(getApplicationContext()).close();
    }

    public void dispose()
    {
        // The disposed flag ensures the connections are disposed at most once.
        if (!disposed)
        {
            disposed = true;
            idpConnection.dispose();
            msgConnection.dispose();
        }
    }

    public boolean isDisposed()
    {
        return disposed;
    }

    /**
     * Post notification of network connectivity change.
     * @param hasConnectivity boolean indicating that the client has network connectivity
     */
    public void postNetworkConnectivityChange(final boolean hasConnectivity) {
        // Runs on the callback thread, not the caller's. Reconnecting and restarting waiting
        // durable jobs happen only when connectivity returned and sync is running. The
        // downloader's backoff is set in either case, switched on when connectivity is lost.
        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // indicates network failure has been resolved
                // => attempt reestablishment of any sessions in backoff
                if(hasConnectivity && isDataSyncRunning())
                {
                    msgClient().reconnect(false);
                    idpClient().reconnect(false);

                    getDurableJobProcessor().restartWaitingJobs();
                }

                // blob downloading moves in and out of backoff mode depending on connection state
                getBlobDownloader().setBackingOff(!hasConnectivity);
            }
        });
    }

    protected Executor getCallbackExecutor()
    {
        return callbackExecutor;
    }

    protected Timer getTimer()
    {
        return timer;
    }

    public long getInitialInstallTime()
    {
        return initialInstallTime;
    }

    /**
     * The trailing throw gives every path an outcome for enum values the switch does not list.
     */
    private WsRpcConnectionHandler getConnectionHandler(ConnectionType connection) {
        switch (connection)
        {
            case Idp:
                return idpConnection;
            case Msg:
                return msgConnection;
        }

        throw new IllegalArgumentException("Invalid connection type " + connection);
    }

    public void incrementInterestForConnection(ConnectionType connection) {
        getConnectionHandler(connection).incrementInterest();
    }

    public void incrementInterestForConnection(ConnectionType connection, long timeOutTs, Runnable onTimeout) {
        getConnectionHandler(connection).incrementInterest(timeOutTs, onTimeout);
    }

    public void decrementInterestForConnection(ConnectionType connection) {
        getConnectionHandler(connection).decrementInterest();
    }

    /**
     * No-op provider that getNotificationProvider hands out when none was supplied.
     */
    private class StubNotificationProvider implements NotificationProvider{
        @Override
        public void beginNotificationBatch() {}

        @Override
        public void queueAccountChangedEvent(OMAccount account) {}

        @Override
        public void queueFeedMemberChangedEvent(OMFeedMember feedMember) {}

        @Override
        public void queueFeedChangedEvent(OMFeed feed) {}

        @Override
        public void queueObjectChangedEvent() {}

        @Override
        public void queueObjectPushedEvent(OMObject object) {}

        @Override
        public void releaseNotifications() {}
    }

    /**
     * Lazily replaces a null provider with the stub, so callers never receive null. The db helper
     * still holds whatever was passed to the constructor, which may be null.
     */
    public NotificationProvider getNotificationProvider()
    {
        if (notificationProvider == null)
            notificationProvider = new StubNotificationProvider();

        return notificationProvider;
    }

    public Context getApplicationContext()
    {
        return appContext;
    }

    /**
     * Looks up the shared instance on each call instead of returning the dbHelper field.
     */
    public OMSQLiteHelper getDbHelper()
    {
        return OMSQLiteHelper.getInstance(getApplicationContext());
    }

    /**
     * Picks one identity endpoint at random, and an empty list makes nextInt throw. A missing
     * omlet.apikey or omlet.secret aborts with IllegalStateException before any setup. Both values
     * are decoded from hex through Auth, and the identity path is the endpoint plus "/device".
     */
    void initConnections()
    {
        ClusterConfig config = ClusterConfig.load(appContext);

        // choose at random from available idp
        List<String> idpEndpoints = config.idpEndpoints;

        int idpIndex = new Random().nextInt(idpEndpoints.size());
        String idpEndpoint = idpEndpoints.get(idpIndex);

        ConfigHelper.ConfigProvider config2 = ConfigHelper.getProvider(appContext);

        String apiKey = config2.getString("omlet.apikey");
        String apiSecret = config2.getString("omlet.secret");

        if(apiKey == null || apiSecret == null) {
            throw new IllegalStateException("Must specify omlet.apikey and omlet.secret in application metadata");
        }

        final byte[] apiKeyBytes = Auth.hexToBytes(apiKey);
        final byte[] apiSecretBytes = Auth.hexToBytes(apiSecret);

        this.idpConnection.setup(idpEndpoint + "/device", config.idpKey,
                this.devicePrivateKey,
                apiKeyBytes,
                apiSecretBytes);
    }

    /**
     * Scopes arrive as one comma-separated string, so "a,b" becomes {"a", "b"}, and a null string
     * keeps the current scopes. The messaging connection is then pointed at the device's cluster.
     */
    void applyDeviceInfo(OMDevice device)
    {
        this.initialInstallTime = device.initialInstallTime;
        this.appId = device.appId;
        if (device.scopes != null)
            this.scopes = device.scopes.split(",");

        connectToCluster(device.cluster);
    }

    /**
     * With no cluster, a random read-only endpoint plus "/readonlydevice" is used when
     * ALLOW_READ_ONLY is set and any exist; otherwise endpoint stays null and the messaging
     * connection is left as it was. With a cluster, clusterId is recorded and a random endpoint of
     * that cluster plus "/device" is set up with the cluster's key. The cluster must be a key of
     * config.clusterEndpoints, because its endpoint list is used without a null check.
     */
    void connectToCluster(String cluster)
    {
        String endpoint = null;
        byte[] serverKey = null;
        ClusterConfig config = ClusterConfig.load(appContext);
        if (cluster == null)
        {
            if(ALLOW_READ_ONLY) {
                // choose at random from available msg endpoints
                List<String> clusterEndpoints = config.readOnlyEndpoints;

                if(clusterEndpoints != null && clusterEndpoints.size() > 0) {
                    Random r = new Random();

                    endpoint = clusterEndpoints.get(r.nextInt(clusterEndpoints.size())) + "/readonlydevice";
                    serverKey = config.readOnlyKey;
                }
            }
        }
        else {
            clusterId = cluster;

            // choose at random from available msg endpoints
            List<String> clusterEndpoints = config.clusterEndpoints.get(cluster);
            Random r = new Random();
            endpoint = clusterEndpoints.get(r.nextInt(clusterEndpoints.size())) + "/device";

            serverKey = config.clusterKeys.get(cluster);
        }

        if (endpoint == null)
            return;

        ConfigHelper.ConfigProvider config2 = ConfigHelper.getProvider(appContext);
        byte[] apiKey = Auth.hexToBytes(config2.getString("omlet.apikey"));
        byte[] secret = Auth.hexToBytes(config2.getString("omlet.secret"));

        this.msgConnection.setup(endpoint, serverKey,
                this.devicePrivateKey,
                apiKey, secret);
    }

    public String getClusterId()
    {
        return this.clusterId;
    }

    /**
     * Both getters lock this client and return the same final handler on every call.
     */
    public synchronized WsRpcConnectionHandler<?, ?> idpClient()
    {
        return this.idpConnection;
    }

    public synchronized WsRpcConnectionHandler<?, ?> msgClient()
    {
        return this.msgConnection;
    }

    public void runOnDbThread(DatabaseRunnable dbAction)
    {
        messageProcessor.processDatabaseAction(dbAction);
    }

    /**
     * Calling from the callback thread throws. On the db thread the action is only enqueued,
     * because waiting there would block the thread that must run it. Elsewhere the caller waits on
     * a latch that is released by a runnable added to post before the action runs, not by the
     * action itself. An interrupt is logged, the interrupt flag is restored and the method returns
     * without waiting further.
     */
    public void runOnDbThreadAndWait(final DatabaseRunnable action)
    {
        // if we're running on the callback thread it's an error to block here
        if (CALLBACK_EXECUTOR_THREAD_NAME.equals(Thread.currentThread().getName()))
            throw new IllegalArgumentException("Cannot block db thread from callback thread");

        if (getMessageProcessor().isProcessorThread())
        {
            Logger.warn(TAG, "runOnDbThreadAndWait called from the db thread!\n" + Arrays.toString(Thread.currentThread().getStackTrace()));
            messageProcessor.processDatabaseAction(action);
        }
        else
        {
            final CountDownLatch latch = new CountDownLatch(1);
            messageProcessor.processDatabaseAction(new DatabaseRunnable()
            {
                @Override
                public void run(OMSQLiteHelper helper, PostCommit post)
                {
                    post.add(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            latch.countDown();
                        }
                    });

                    action.run(helper, post);
                }
            });

            try
            {
                latch.await();
            }
            catch (InterruptedException e)
            {
                Logger.error(TAG, "run on db thread interrupted", e);
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * On the processor thread the callable runs directly, and elsewhere it is queued while the
     * caller blocks on get(). Any exception, from queuing, waiting or the callable itself, is
     * rethrown wrapped in IllegalStateException. Unlike runOnDbThreadAndWait, this method does not
     * reject the callback thread.
     */
    public <TResult> TResult callOnDbThreadAndWait(final DatabaseCallable<TResult> callable) {
        try {
            if (getMessageProcessor().isProcessorThread()) {
                return callable.call(getDbHelper());
            } else {
                return messageProcessor.processDatabaseActionAsync(new DatabaseCallable<TResult>() {
                    @Override
                    public TResult call(final OMSQLiteHelper helper) {
                        return callable.call(helper);
                    }
                }).get();
            }
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public LongdanMessageProcessor getMessageProcessor()
    {
        return messageProcessor;
    }

    public LongdanMessageConsumer getMessageConsumer()
    {
        return messageConsumer;
    }

    public LongdanBlobDownloadProcessor getBlobDownloader()
    {
        return this.blobDownloadProcessor;
    }

    public LongdanBlobUploadProcessor getBlobUploader()
    {
        return this.blobUploadProcessor;
    }

    public LongdanDurableJobProcessor getDurableJobProcessor()
    {
        return this.durableJobProcessor;
    }

    public PlatformConfiguration getPlatformConfiguration() {
        return platformConfiguration;
    }

    /**
     * Derives the 32-byte X25519 public key by multiplying the base point by devicePrivateKey,
     * recomputed on every call.
     */
    public byte[] getDevicePublicKey()
    {
        byte[] ret = new byte[32];
        org.bouncycastle.math.ec.rfc7748.X25519.scalarMultBase(devicePrivateKey, 0, ret, 0);
        return ret;
    }

    public byte[] getAppId()
    {
        return this.appId;
    }

    /**
     * The match ignores case, so "READ" matches a stored "read", and with no scopes the answer is
     * false.
     */
    public boolean hasScope(String scope)
    {
        if (scopes == null)
            return false;

        for (String s : scopes)
        {
            if (s.equalsIgnoreCase(scope))
                return true;
        }

        return false;
    }

    public static enum ConnectionType{
        Idp,
        Msg
    }
}

/*
 * Fronts one WsRpcConnection. Requests made while the socket is down are held and replayed in
 * order once it connects, or all failed when a connection attempt fails. While such requests wait,
 * the connection's interest is raised by one, and after a failed attempt by one more until the
 * next connect. Errors raised here and session notifications arrive on one callback thread shared
 * by all handlers. callSynchronous turns the asynchronous path into a blocking call.
 */
package obverix.longdan.net;

import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import obverix.imaging.Logger;
import obverix.imaging.OmlibUtils;
import obverix.longdan.LongdanMessages.BaseMessage;
import obverix.longdan.LongdanMessages.RequestContainer;
import obverix.longdan.LongdanMessages.RpcResponseContainer;
import obverix.longdan.exception.LongdanClientException;
import obverix.longdan.exception.LongdanException;
import obverix.longdan.exception.LongdanNetworkException;
import obverix.longdan.exception.LongdanPermanentException;
import obverix.longdan.net.WsRpcConnection.OnClosestClusterListener;
import obverix.longdan.net.WsRpcConnection.OnRpcResponse;

public class WsRpcConnectionHandler<TRequestContainer extends RequestContainer, TResponseContainer extends RpcResponseContainer> {
    /**
     * Every send, interest change and reconnect is forwarded here, and the listeners below feed
     * connection state back into this handler.
     */
    final private WsRpcConnection connection;
    /**
     * Guards connected, connectingInterest, requestInterest and the pendingRequests reference. The
     * session, push and cluster collections use their own monitors.
     */
    final private Object lock = new Object();
    
    //lock synchronizes these data members
    private boolean connected;
    private long connectionCount = 0;
    /**
     * Set by a failed connection attempt and cleared by the next connect. While it is set, one
     * extra interest is held and new requests without allowConnectionFailed fail at once.
     */
    private boolean connectingInterest;
    /**
     * True while one interest is held for queued requests. It is set by the first request queued
     * into an empty list and released by a connect or a failed attempt.
     */
    private boolean requestInterest;
    /**
     * Replaced by a fresh list under the lock rather than cleared, so the old list can be replayed
     * or failed outside the lock.
     */
    private Queue<PendingRpcRequest<TRequestContainer, TResponseContainer>>pendingRequests;
    /**
     * Once true, sendRequest rejects every request with a permanent exception.
     */
    private boolean disposed;
    private BadAuthenticationListener badAuthListener;
    private final Set<OnClosestClusterListener> closestClusterListeners = new HashSet<OnClosestClusterListener>();

    /**
     * Added to and removed from only on callbackExecutor, where the notifiers also iterate it.
     */
    private final Set<SessionListener> sessionListeners = new HashSet<SessionListener>();
    /**
     * Keyed by the exact runtime class of a push, so a listener registered for a superclass does
     * not receive pushes of a subclass.
     */
    private final Map<Class<? extends BaseMessage>, Set<OnPushListener<? extends BaseMessage>>> pushListeners = new HashMap<Class<? extends BaseMessage>, Set<OnPushListener<? extends BaseMessage>>>();
    /**
     * Static, so one thread serves every handler. Callbacks run one at a time in submission order,
     * and a slow callback delays all the others.
     */
    private static final Executor callbackExecutor = Executors.newSingleThreadExecutor();
    private static final Executor connectionExecutor = Executors.newSingleThreadExecutor();

    /**
     * Holds the arguments of a call deferred until the socket connects; they are replayed
     * unchanged through connection.call.
     */
    class PendingRpcRequest<TRpcRequest extends BaseMessage, TRpcResponse extends BaseMessage> {
        final TRpcRequest request;
        Class<TRpcResponse> responseClass;
        OnRpcResponse<TRpcResponse> callback;
        public PendingRpcRequest(final TRpcRequest request, Class<TRpcResponse> responseClass, OnRpcResponse<TRpcResponse> callback)
        {
            this.request = request;
            this.responseClass = responseClass;
            this.callback = callback;
        }
    }

    /**
     * Carries the outcome from the callback thread to the thread waiting in callSynchronous. The
     * write happens before countDown and the read after await, which makes the write visible to
     * the waiting thread.
     */
    class ResponseContainer<TRpcResponse extends BaseMessage> {
        public TRpcResponse response;
        public LongdanException exception;
    }

    /**
     * Field initializers have already run when this body executes, so the three listener fields
     * are non-null when they are registered here.
     */
    public WsRpcConnectionHandler(ClientVersionInfo clientVersionInfo, Class<TRequestContainer> requestClass, Class<TResponseContainer> responseClass, BadAuthenticationListener badAuthListener)
    {
        this.badAuthListener = badAuthListener;
        this.connection = new WsRpcConnection(connectionExecutor, clientVersionInfo,
                requestClass, responseClass);
        connection.setConnectivityChangedListener(connectivityListener);
        connection.setPushReceivedListener(pushReceivedListener);
        connection.setClosestClusterListener(closestClusterListener);
        pendingRequests = new LinkedList<PendingRpcRequest<TRequestContainer, TResponseContainer>>();
    }

    /******************************************************************
     * Connection Management
     ******************************************************************/

    public void setup(final String baseUri, final byte[] accountPriv, final byte[] accountPub, final byte[] firebasePriv, final byte[] firebasePub) {
        connection.setup(baseUri, accountPriv, accountPub, firebasePriv, firebasePub);
    }
    
    public void incrementInterest() {
        connection.incrementInterest();
    }

    public void incrementInterest(long timeoutMs, Runnable later) {
        connection.incrementInterest(timeoutMs, later);
    }

    public void decrementInterest() {
        connection.decrementInterest();
    }

    /**
     * Adds the other handler's interest count on top of what is already held, one increment at a
     * time. For example, a count of 3 gives three incrementInterest calls.
     */
    public void loadState(WsRpcConnectionHandler state) {
        int interest = state.connection.interestCount();
        for(int i = 0; i < interest; i++) {
            connection.incrementInterest();
        }
    }

    public long getServerTimeDelta() {
        return connection.getServerTimeDelta();
    }

    public long getLastServerTimestamp() {
        return connection.getLastServerTimestamp();
    }

    /**
     * Counts only requests queued while disconnected; requests sent straight through the
     * connection are not tracked here.
     */
    public boolean hasPendingRequests() {
        return !pendingRequests.isEmpty();
    }

    public void dispose()
    {
        disposed = true;
        connection.dispose();
    }

    public boolean hasRegisteredSessionListeners() {
        return !sessionListeners.isEmpty();
    }

    public boolean hasNetworkInterest() {
        return hasPendingRequests() || hasRegisteredSessionListeners();
    }

    /**
     * Goes straight to the connection, skipping the disposed check, the queue and the interest
     * handling that call performs.
     */
    public <TRpcRequest extends BaseMessage,TRpcResponse extends BaseMessage >void callImmediate(
            TRpcRequest request,
            Class<TRpcResponse> responseClass,
            OnRpcResponse<TRpcResponse> response) {
        this.connection.call(request, responseClass, response);

    }


    /*** This makes an rpc over a web socket. Exactly one of onResponse or
     * onException will be called at some point in the future if the
     * connectivity remains in the current state (up or down).
     * before the network connection is up, they are queued.
     */
    public <TRpcRequest extends BaseMessage, TRpcResponse extends BaseMessage> void call(
            TRpcRequest request,
            Class<TRpcResponse> responseClass,
            OnRpcResponse<TRpcResponse> response) {
        sendRequest(request, responseClass, response, false);
    }

    /**
     * Chooses one path under the lock: send now if connected, fail if an attempt has failed and
     * allowConnectionFailed is false, otherwise queue. For example, two calls made while
     * disconnected: the first sets requestInterest and increments interest, the second only
     * queues, and a later connect sends both and decrements once.
     */
    private void sendRequest(
            final BaseMessage request,
            Class<? extends BaseMessage> responseClass,
            final OnRpcResponse<? extends BaseMessage> callback,
            boolean allowConnectionFailed) {
        if(disposed) {
            // The error arrives on callbackExecutor, never on the caller's thread. With a null
            // callback it is only logged.
            callbackExecutor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    if(callback != null) {
                        callback.onException(new LongdanPermanentException("Connection has been disposed"));
                   } else {
                        Log.e("WsRpcConnectionHandler", "unhandled exception for request ", new LongdanPermanentException("Connection has been disposed"));

                    }
                }
            });
            Logger.debug("WsRpcConnectionHandler", "Connection has been disposed");
            return;
        }
        boolean isConnected;
        boolean isConnectionFailed;
        boolean claimInterest = false;
        // The decision is made from a snapshot taken under the lock, but the send and the interest
        // change happen after the lock is released.
        synchronized(lock) {
            isConnected = connected;
            // allowConnectionFailed lets the request queue even after a failed attempt, so it
            // waits for the next connect.
            isConnectionFailed = connectingInterest && !allowConnectionFailed;
            if(!isConnected && !isConnectionFailed) {
                // Only the request that finds the list empty claims interest, so a whole batch of
                // queued requests holds a single increment.
                claimInterest = pendingRequests.isEmpty();
                if(claimInterest) {
                    if(requestInterest) {
                        Logger.error("WsRpcConnectionHandler", "First interest claimed, but was already holding interest for requests");
                    }
                    requestInterest = true;
                }
                pendingRequests.add(new PendingRpcRequest(request, responseClass, callback));
            }
        }
        if(isConnected) {
            this.connection.call(request, responseClass, callback);
        } else if(isConnectionFailed) {
            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if(callback != null) {
                        callback.onException(new LongdanNetworkException("Not connected"));
                    } else {
                        Log.e("WsRpcConnectionHandler", "unhandled exception for request ", new LongdanNetworkException("Not connected"));

                    }
                }
            });
        } else if(claimInterest) {
            // Made outside the lock. It is released through requestInterest by onSocketConnected
            // or onSocketConnectionAttemptFailed.
            connection.incrementInterest();
        }
    }

    public <TRpcRequest extends BaseMessage> void callSynchronous(
            TRpcRequest request
            ) throws LongdanException {
        callSynchronous(request, null, false);
    }

    public <TRpcRequest extends BaseMessage> void callSynchronous(
            TRpcRequest request, boolean allowConnectionFailed
    ) throws LongdanException {
        callSynchronous(request, null, allowConnectionFailed);
    }

    public <TRpcRequest extends BaseMessage, TRpcResponse extends BaseMessage> TRpcResponse callSynchronous(
            TRpcRequest request,
            Class<TRpcResponse> responseClass
    ) throws LongdanException {
        return callSynchronous(request, responseClass, false);
    }

    /**
     * Blocks until the callback fires and returns the response, or rethrows the delivered
     * LongdanException. With a null responseClass, a null response is accepted and null is
     * returned.
     */
    public <TRpcRequest extends BaseMessage, TRpcResponse extends BaseMessage> TRpcResponse callSynchronous(
            TRpcRequest request,
            Class<TRpcResponse> responseClass,
            boolean allowConnectionFailed) throws LongdanException {
        // Refused on the main thread because the wait below has no timeout.
        if(OmlibUtils.isMainThread()) {
            throw new IllegalStateException("Synchronous network call from main thread");
        }
        // Count of one: whichever of onResponse or onException runs first releases the waiting
        // thread.
        final CountDownLatch latch = new CountDownLatch(1);
        final ResponseContainer<TRpcResponse> container = new ResponseContainer<TRpcResponse>();
        sendRequest(request, responseClass, new OnRpcResponse<TRpcResponse>() {
            @Override
            public void onResponse(TRpcResponse response) {
                container.response = response;
                latch.countDown();
            }

            @Override
            public void onException(LongdanException exception) {
                container.exception = exception;
                latch.countDown();
            }
        }, allowConnectionFailed);
        try {
            latch.await();
        } catch(InterruptedException e) {
            // An interrupted wait becomes a client exception that reports itself as not permanent.
            container.exception = new LongdanClientException(e, false);
        }
        if(container.exception != null) {
            // Rethrows the stored exception with its real type, so callers can still check
            // isNetworkError and isPermanentError.
            throw sneakyThrow(container.exception);
        }
        // Only the overloads that pass a null responseClass may end with a null response.
        if(container.response == null && responseClass != null) {
            throw sneakyThrow(new LongdanNetworkException("Missing response"));
        }
        return container.response;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /*** Sends the request directly through the connection; nothing is queued here.
     */
    public <TRpcRequest extends BaseMessage> void callForSubscribe(TRpcRequest requestBody) throws LongdanException {
        this.connection.callForSubscribe(requestBody);
    }

    /*** Registers a listener for session transitions. If the connection is up
     * when it is added, the listener immediately receives onSessionEstablished().
     */
    public void addSessionListener(final SessionListener listener) {
        // connected is read and the task is submitted under the same lock the connectivity
        // listener holds when it queues its notifiers. On the single callback thread, this task
        // and those notifiers therefore run in the order the state changed.
        synchronized(lock) {
            final boolean isConnected = connected;
            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // If connected, this call stands in for the established notifier that already
                    // ran. If a connect follows the snapshot, its notifier runs after this task
                    // and finds the listener already added.
                    if(isConnected) {
                        listener.onSessionEstablished(WsRpcConnectionHandler.this);
                    }
                    synchronized(sessionListeners) {
                        sessionListeners.add(listener);
                    }
                }
            });
        }
    }

    public void removeSessionListener(final SessionListener listener) {
        // Removal is queued, so notifications already submitted ahead of it still reach the
        // listener.
        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized(sessionListeners) {
                    sessionListeners.remove(listener);
                }
            }
        });
    }

    /*** this gives the listener a chance to react to any incoming push messages
     */
    public <T extends BaseMessage> void addPushReceiver(Class<T> klass, OnPushListener<T> listener) {
        // Creates the set for a class on first use. Adding the same listener twice has no effect.
        synchronized(pushListeners) {
            Set<OnPushListener<? extends BaseMessage>> listeners = pushListeners.get(klass);
            if(listeners == null) {
                listeners = new HashSet<OnPushListener<? extends BaseMessage>>();
                pushListeners.put(klass, listeners);
            }
            listeners.add(listener);
        }
    }


    WsRpcConnection.OnConnectivityChangedListener connectivityListener = new WsRpcConnection.OnConnectivityChangedListener() {
        @Override
        public void onSocketConnected() {
            boolean wasRequestInterest = false;
            Queue<PendingRpcRequest<TRequestContainer, TResponseContainer>> tmpPendingRequests = null;
            synchronized (lock) {
                // A successful connect ends the failed state and returns the interest taken in
                // onSocketConnectionAttemptFailed.
                if(connectingInterest) {
                    connectingInterest = false;
                    connection.decrementInterest();
                }
            }
            // Setting connected and swapping the list in one block means any later sendRequest
            // sends directly instead of joining the list being replayed.
            synchronized(lock) {
                connected = true;
                connectionCount++;
                wasRequestInterest = requestInterest;
                requestInterest = false;
                tmpPendingRequests = pendingRequests;
                pendingRequests = new LinkedList<PendingRpcRequest<TRequestContainer, TResponseContainer>>();
                // Queued under the lock so that it is ordered with addSessionListener and the
                // disconnected notifier.
                callbackExecutor.execute(sessionEstablishedNotifier);
            }
            // Replayed outside the lock in FIFO order. The finally block returns the requests'
            // interest even if a send throws.
            if(!tmpPendingRequests.isEmpty()) {
                try {
                    PendingRpcRequest<TRequestContainer, TResponseContainer> rq;
                    while(null != (rq = tmpPendingRequests.poll())) {
                        connection.call(rq.request, rq.responseClass, rq.callback);
                    }
                } finally {
                    if(wasRequestInterest) {
                        // releases the interest for the connection we used to send the pending requests
                        connection.decrementInterest();
                    }
                }
            }
        }

        @Override
        public void onSocketDisconnected() {
            synchronized(lock) {
                connected = false;
                callbackExecutor.execute(sessionDisconnectedNotifier);
            }
        }

        @Override
        public void onSocketConnectionAttemptFailed(int errorCode) {
            Queue<PendingRpcRequest<TRequestContainer, TResponseContainer>> tmpPendingRequests = null;
            synchronized(lock) {
                // Interest is taken only on the first failure, so repeated failures do not stack
                // increments.
                if(!connectingInterest) {
                    connectingInterest = true;
                    connection.incrementInterest();
                }
            }
            synchronized(lock) {
                tmpPendingRequests = pendingRequests;
                pendingRequests = new LinkedList<PendingRpcRequest<TRequestContainer, TResponseContainer>>();
            }
            if(!tmpPendingRequests.isEmpty()) {
                final Queue<PendingRpcRequest<TRequestContainer, TResponseContainer>> pending = tmpPendingRequests;
                callbackExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        PendingRpcRequest<TRequestContainer, TResponseContainer> rq;
                        while(null != (rq = pending.poll())) {
                            // Queued requests with a null callback are dropped without notice.
                            if(rq.callback != null) {
                                rq.callback.onException(new LongdanNetworkException("Connection attempt failed"));
                            }
                        }
                    }
                });
            }
            boolean wasRequestInterest = false;
            synchronized (lock) {
                // The request interest is kept if a request joined the new list between the two
                // lock blocks. Only allowConnectionFailed requests can do so, because
                // connectingInterest is already set.
                if(pendingRequests.isEmpty()) {
                    wasRequestInterest = requestInterest;
                    requestInterest = false;
                }
            }
            if(wasRequestInterest) {
                connection.decrementInterest();
            }

            // Runs on the thread that reported the failure, not on callbackExecutor. Other error
            // codes skip it.
            if (badAuthListener != null && errorCode == 1) {
                badAuthListener.onBadAuth();
            }
        }
    };

    private Runnable sessionEstablishedNotifier = new Runnable() {
        @Override
        public void run() {
            synchronized(sessionListeners) {
                for(SessionListener l : sessionListeners) {
                    l.onSessionEstablished(WsRpcConnectionHandler.this);
                }
            }
        }
    };

    private Runnable sessionDisconnectedNotifier = new Runnable() {
        @Override
        public void run() {
            synchronized(sessionListeners) {
                for(SessionListener l: sessionListeners) {
                    l.onSessionDisconnected(WsRpcConnectionHandler.this);
                }
            }
        }
    };

    /**
     * Dispatches on the reporting thread while holding the pushListeners monitor, and matches only
     * the message's exact class.
     */
    WsRpcConnection.OnPushReceivedListener pushReceivedListener = new WsRpcConnection.OnPushReceivedListener() {
        @Override
        public void onPushReceived(final BaseMessage objectMessage) {
            synchronized(pushListeners) {
                Class<? extends BaseMessage> objectClass = objectMessage.getClass();
                Set<OnPushListener<? extends BaseMessage>> listeners = pushListeners.get(objectClass);
                if(listeners != null) {
                    for(OnPushListener l : listeners) {
                        l.onPushReceived(objectMessage);
                    }
                }
            }

        }
    };

    WsRpcConnection.OnClosestClusterListener closestClusterListener = new WsRpcConnection.OnClosestClusterListener() {

        @Override
        public void onClosestCluster(String clusterName) {
            synchronized (closestClusterListeners) {
                // Iterates a copy, so a listener can add or remove cluster listeners from its
                // callback; the monitor is reentrant on this thread.
                for(OnClosestClusterListener listener : new HashSet<OnClosestClusterListener>(closestClusterListeners)) {
                    listener.onClosestCluster(clusterName);
                }
            }
        }
    };

    public void addClosestClusterListener(
            final WsRpcConnection.OnClosestClusterListener closestClusterListener) {
        synchronized (closestClusterListeners) {
            closestClusterListeners.add(closestClusterListener);
        }
    }

    public void removeClosestClusterListener(
            final WsRpcConnection.OnClosestClusterListener closestClusterListener) {
        synchronized (closestClusterListeners) {
            closestClusterListeners.remove(closestClusterListener);
        }
    }

    public void reconnect(boolean hard) {
        this.connection.reconnect(hard);
    }


    public interface OnPushListener<T extends BaseMessage> {
        public void onPushReceived(T objectMessage);
    }

    /**
     * Called on callbackExecutor, in the order connects and disconnects happened.
     */
    public interface SessionListener {
        public void onSessionEstablished(WsRpcConnectionHandler handler);
        public void onSessionDisconnected(WsRpcConnectionHandler handler);
    }

    public interface BadAuthenticationListener {
        public void onBadAuth();
    }

}

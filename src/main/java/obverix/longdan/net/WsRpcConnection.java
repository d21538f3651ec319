/*
 * Keeps one WebSocket to an RPC endpoint, authenticates it with an X25519 shared secret and a
 * two-way SHA-256 challenge, and carries JSON envelopes that pair each request with its reply by
 * request id. Callers supply the endpoint and keys through setup, then raise interest, directly or
 * through call, which starts connect. The socket listener moves the state from CONNECTING to
 * UNAUTHENTICATED when the socket opens, runs the challenge and Hello exchange, and reaches
 * AUTHENTICATED. Requests are sent on the callback executor and wait in pendingResponses until a
 * reply with a matching replyToId arrives, or until a socket failure fails them all together. The
 * inner Encoder uses reflection to place each message in its container field of the wrapper
 * classes and to pull replies and server pushes back out.
 */
package obverix.longdan.net;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import obverix.longdan.LongdanMessages.BaseMessage;
import obverix.longdan.LongdanMessages.ChallengeRequest;
import obverix.longdan.LongdanMessages.ChallengeResponse;
import obverix.longdan.LongdanMessages.HelloRequest;
import obverix.longdan.LongdanMessages.HelloResponse;
import obverix.longdan.LongdanMessages.KeepAliveRequest;
import obverix.longdan.LongdanMessages.KeepAliveResponse;
import obverix.longdan.LongdanMessages.RequestContainer;
import obverix.longdan.LongdanMessages.ResponseContainer;
import obverix.longdan.LongdanMessages.RpcRequest;
import obverix.longdan.LongdanMessages.RpcResponse;
import obverix.longdan.exception.LongdanApiException;
import obverix.longdan.exception.LongdanClientException;
import obverix.longdan.exception.LongdanException;
import obverix.longdan.exception.LongdanNetworkException;
import obverix.longdan.exception.LongdanPermanentException;
import obverix.imaging.Logger;
import obverix.serialization.Json;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.ws.WebSocket;
import okhttp3.ws.WebSocketCall;
import okhttp3.ws.WebSocketListener;
import okio.Buffer;
import org.bouncycastle.math.ec.rfc7748.X25519;

/**
 * TRequest and TResponse are the envelope classes. Encoder scans their public fields, and the
 * fields of the container types they hold, to learn where each message type goes.
 */
public class WsRpcConnection<TRequest extends RpcRequest, TResponse extends RpcResponse> {
    /**
     * setup appends "-idp" or "-message" once, on its first call, so every later log line keeps
     * that first suffix.
     */
    private String logTag = "WsRpcConnection";
    /**
     * Set by reconnect(true) and cleared when scheduleReconnect queues a task. onClose reconnects
     * only while it is set.
     */
    private boolean forceReconnect = false;
    /**
     * Once true it stays true. connect, reconnect, onAuthenticated, onOpen and the challenge reply
     * handler then return without acting.
     */
    private boolean disposed = false;

    public interface OnConnectivityChangedListener {
        void onSocketConnected();
        void onSocketDisconnected();
        /**
         * reason is REASON_NETWORK or REASON_BAD_AUTH; the callback is always delivered on
         * callbackExecutor.
         */
        void onSocketConnectionAttemptFailed(int reason);
    }

    /**
     * Receives the closestCluster value of a successful HelloResponse, posted on callbackExecutor.
     */
    public interface OnClosestClusterListener {
        void onClosestCluster(String url);
    }

    /**
     * Caller-facing callback for call and callCore. The internal wrapper invokes it from a
     * runnable on callbackExecutor.
     */
    public interface OnRpcResponse<T extends BaseMessage> {
        void onResponse(T response);
        void onException(LongdanException ex);
    }

    public static final int REASON_NETWORK = 0;
    public static final int REASON_BAD_AUTH = 1;

    /**
     * The form kept in pendingResponses. getResponseType tells handleRpcResponse which class to
     * decode the reply into; a null type delivers a null response.
     */
    private static interface OnInternalRpcResponse<TResponse> {
        Class<TResponse> getResponseType();
        void onResponse(TResponse response);
        void onException(LongdanException ex);
    }

    /**
     * connect moves DISCONNECTED to CONNECTING, onOpen moves it to UNAUTHENTICATED, and
     * onAuthenticated moves it to AUTHENTICATED. handleFailure returns to DISCONNECTED from any
     * state except INVALID_KEYS, which it leaves in place. connect, scheduleReconnect and
     * sendRequest all refuse work while INVALID_KEYS holds.
     */
    enum State {
        DISCONNECTED,
        DISCONNECTING,
        CONNECTING,
        UNAUTHENTICATED,
        AUTHENTICATED,
        INVALID_KEYS,
    }

    /**
     * The 32-second read timeout is longer than the 28-second keepalive period, so each keepalive
     * reply arrives within the window.
     */
    private final OkHttpClient httpClient;
    private final ClientVersionInfo versionInfo;
    private final Executor callbackExecutor;
    private final SecureRandom random;
    /**
     * Guards state, socket, nextRequestId, the timer tasks and the listener fields. setState calls
     * notifyAll on it, which wakes the waitFor methods.
     */
    private final Object stateLock = new Object();
    private WebSocket socket;
    /**
     * Guards pendingResponses only. sendRequest takes it while holding stateLock, so any code that
     * needs both locks must take stateLock first.
     */
    private final Object pendingLock = new Object();
    /**
     * Keyed by request id. Ids restart at 1 for each socket, which is why handleFailure empties
     * this map before the next socket opens.
     */
    private Map<Long, OnInternalRpcResponse> pendingResponses;
    /**
     * Server clock minus local clock plus the last round trip, updated on each successful
     * keepalive.
     */
    private long serverTimeDelta;
    private long lastRoundTripMillis;
    private long lastServerTimestamp;
    /**
     * Next id handed out by sendRequest and callForSubscribe. It is reset to 1 in onOpen.
     */
    private long nextRequestId;
    private State state;
    private String endpoint;
    /**
     * The endpoint of the current connection attempt; setup() may move endpoint on while the
     * attempt is still connecting or handshaking.
     */
    private String attemptEndpoint;
    /**
     * The class that encodeRequest and encodeCoreRequest instantiate for each outgoing envelope.
     */
    private Class<TRequest> requestClass;
    /**
     * RpcWrapper parameterised with the two envelope classes, so Json can give envelope.request
     * and envelope.response their concrete types.
     */
    private final Type wrapperType;
    /**
     * Delay before the next scheduled reconnect. It doubles each time one is scheduled, is capped
     * at 900 seconds, and returns to 1 when a socket opens.
     */
    private long backoffSeconds = 1;
    /**
     * Runs reconnect, close-on-idle and interest-timeout tasks. Keepalives use their own
     * keepAliveTimer, which dispose cancels.
     */
    private final Timer timer;
    private final Timer keepAliveTimer;
    private TimerTask reconnectTask;
    private TimerTask keepAliveTask;
    /**
     * At most one idle-close task is held here; incrementInterest cancels it.
     */
    private CloseSocketTask closeSocketTask;

    /**
     * keyMaterialB is the scalar and keyMaterialA the point given to X25519.scalarMult, which
     * makes the shared apiKey in startChallenge.
     */
    private byte[] keyMaterialA;
    private byte[] keyMaterialB;
    /**
     * hashSeedA is sent as the challenge seed and decides whether a seedProof is built. hashSeedB
     * is hashed with the server nonce to make that proof.
     */
    private byte[] hashSeedA;
    private byte[] hashSeedB;

    private Encoder encoder;
    /**
     * Count of current users of the connection. A count above zero allows connects and reconnects;
     * a drop below one schedules a close of the socket.
     */
    private AtomicInteger interest;

    /**
     * Written under stateLock by the setters and read when each event is delivered.
     */
    OnConnectivityChangedListener connectivityListener;
    OnPushReceivedListener pushListener;
    OnClosestClusterListener closestClusterListener;

    /**
     * Builds the reflective Encoder eagerly but opens nothing. A connection starts only after
     * setup has supplied an endpoint and connect runs, directly or through interest.
     */
    public WsRpcConnection(Executor callbackExecutor, ClientVersionInfo versionInfo, Class<TRequest> requestClass, Class<TResponse> responseClass) {
        this.callbackExecutor = callbackExecutor;
        this.httpClient = new OkHttpClient.Builder()
                .readTimeout(32000L, TimeUnit.MILLISECONDS)
                .build();
        this.interest = new AtomicInteger(0);
        // setState can lock here because field initialisers, including stateLock and logTag, run
        // before the constructor body.
        this.setState(State.DISCONNECTED);
        this.versionInfo = versionInfo;
        this.random = new SecureRandom();
        this.nextRequestId = 1;
        this.timer = new Timer();
        this.keepAliveTimer = new Timer();
        this.encoder = new Encoder(requestClass, responseClass);
        this.requestClass = requestClass;
        this.pendingResponses = new HashMap<Long, OnInternalRpcResponse>();
        wrapperType = createWrapperType(requestClass, responseClass);
    }

    /**
     * Stores the endpoint and keys, and forces a reconnect only when the endpoint changes to a new
     * non-null value or keyMaterialB differs, and only while a connection exists or is wanted. For
     * example, the same endpoint and the same B key with a new A key store quietly; the new A key
     * is used at the next challenge.
     */
    public void setup(String endpoint, byte[] keyMaterialA, byte[] keyMaterialB, byte[] hashSeedA, byte[] hashSeedB) {
        if (!logTag.contains("-")) {
            logTag += "-" + ((endpoint.contains("idp.") || endpoint.contains(":4001")) ? "idp" : "message");
        }
        boolean keysChanged = false;
        if (endpoint != null && !endpoint.equals(this.endpoint)) {
            keysChanged = true;
        }
        // Arrays.equals treats two nulls as equal. The comparison must run before the field is
        // overwritten on the next lines.
        keysChanged |= !Arrays.equals(keyMaterialB, this.keyMaterialB);
        this.endpoint = endpoint;
        this.keyMaterialB = keyMaterialB;
        this.keyMaterialA = keyMaterialA;
        this.hashSeedA = hashSeedA;
        this.hashSeedB = hashSeedB;
        Logger.debug(logTag, "setup connection " +endpoint);
        // If the connection is DISCONNECTED and interest is 0, the new values only wait for the
        // next connect.
        if (keysChanged && (state != State.DISCONNECTED || interest.intValue() > 0)) {
            Logger.debug(logTag, "forcing reconnect...");
            reconnect(true);
        }
    }

    /**
     * Starts an asynchronous socket open only from DISCONNECTED with a known endpoint. The result
     * arrives later through socketListener.onOpen or onFailure.
     */
    void connect() {
        if (disposed) {
            Logger.debug(logTag, "This connection was disposed. Stack trace:\n" + Arrays.toString(Thread.currentThread().getStackTrace()));
            return;
        }

        // This quick check reads state without the lock; the locked check below is the one that
        // decides.
        if (state == State.AUTHENTICATED) {
            return;
        }
        if (state == State.INVALID_KEYS) {
            postConnectionAttemptFailed(REASON_BAD_AUTH);
            return;
        }

        if (Logger.level <= 3) Logger.debug(logTag, "initializing connection " + endpoint);

        // Checking and setting CONNECTING under one lock means that concurrent calls to connect
        // start only one socket.
        synchronized (stateLock) {
            if (state != State.DISCONNECTED || endpoint == null) {
                if (Logger.level <= 3) Logger.debug(logTag, "initconnection called but state is: " + state + " and endpoint is: " + endpoint);
                return;
            }
            // A queued backoff reconnect would be redundant once this attempt starts, so it is
            // cancelled.
            if (reconnectTask != null) {
                reconnectTask.cancel();
                reconnectTask = null;
            }
            setState(State.CONNECTING);
            attemptEndpoint = endpoint;
        }
        Logger.debug(logTag, "initiating connection from state: " + state);
        // The URL comes from attemptEndpoint, the same value handleFailure later compares against
        // endpoint.
        WebSocketCall.create(httpClient, new Request.Builder()
                .get()
                .url(attemptEndpoint)
                .build()).enqueue(socketListener);
    }

    /**
     * Fails every pending request, clears the socket and keepalive, and then reports the loss in
     * exactly one of four ways.
     */
    private void handleFailure(LongdanException ex) {
        ArrayList<OnInternalRpcResponse> pending;
        synchronized (pendingLock) {
            // The pending callbacks are copied and cleared under the lock, so each one drained
            // here gets this exception once and none survives into the next socket's id space.
            pending = new ArrayList<OnInternalRpcResponse>(pendingResponses.values());
            pendingResponses.clear();
        }
        postInternalExceptions(ex, pending);
        boolean authenticated;
        synchronized (stateLock) {
            // With socket null, sendRequest rejects new requests with "Socket is closed" until the
            // next onOpen.
            socket = null;
            if (keepAliveTask != null) {
                keepAliveTask.cancel();
                keepAliveTask = null;
            }
            // Whether the socket was authenticated must be read before the next line overwrites
            // state.
            authenticated = (state == State.AUTHENTICATED);
            if (state != State.INVALID_KEYS) setState(State.DISCONNECTED);
        }
        // An attempt that setup() moved to another endpoint before it authenticated (closed by
        // reconnect(true), or its handshake ran the new keys against the old endpoint) is no
        // failed attempt: the attempt to the new endpoint follows the exceptions posted above,
        // and the requests queued for the connection wait for it. Next, the bad-auth check wins
        // even for an authenticated socket. Otherwise, a drop from AUTHENTICATED counts as a
        // disconnect and anything earlier as a failed attempt.
        if (!authenticated && !attemptEndpoint.equals(endpoint)) {
            // state is now DISCONNECTED, unless it is INVALID_KEYS, so this connect passes its
            // guard and opens to the current endpoint.
            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    connect();
                }
            });
        } else if (ex.getMessage() != null && ex.getMessage().contains("BadAuthentication")) {
            postConnectionAttemptFailed(REASON_BAD_AUTH);
        } else if (authenticated) {
            postSocketDisconnected();
        } else {
            postConnectionAttemptFailed(REASON_NETWORK);
        }
    }

    /**
     * Queues one delayed connect, but only when a reconnect was forced or interest is above 0. The
     * delay runs 1, 2, 4, … 512 seconds, then min(1024, 900) = 900, and stays there.
     */
    private void scheduleReconnect() {
        if (disposed || state == State.INVALID_KEYS) {
            Logger.warn(logTag, "Socket no longer valid, aborting.");
            return;
        }
        synchronized (stateLock) {
            if (forceReconnect || interest.get() > 0) {
                if (reconnectTask != null) {
                    // Any earlier queued task is replaced, so at most one reconnect is pending.
                    reconnectTask.cancel();
                }
                reconnectTask = new TimerTask() {
                    @Override
                    public void run() {
                        WsRpcConnection.this.connect();
                    }
                };
                // A forced reconnect is consumed here, so the next close without a new force does
                // not reconnect again.
                forceReconnect = false;
                timer.schedule(reconnectTask, backoffSeconds * 1000);
                if (Logger.level <= 3) Logger.debug(logTag, "socked died - interest is: " + interest + ", reconnecting in " + backoffSeconds + " seconds");
                backoffSeconds = Math.min(backoffSeconds * 2, 15 * 60); // min with 15 min
            }
        }
    }

    /**
     * Called from the Hello reply. It marks the socket usable for ordinary calls and notifies the
     * connectivity listener.
     */
    void onAuthenticated() {
        if (disposed) {
            Logger.debug(logTag, "This connection was disposed. Stack trace:\n" + Arrays.toString(Thread.currentThread().getStackTrace()));
            return;
        }
        if (Logger.level <= 3) Logger.debug(logTag, "Authentication complete for endpoint: " + endpoint);
        synchronized (stateLock) {
            // This wakes threads blocked in waitForConnection.
            setState(State.AUTHENTICATED);
            postSocketConnected();
        }
    }

    /**
     * Closes with code 1001 and the exception message, or "goodbye", as the reason. State cleanup
     * happens later, in onClose and handleFailure, not here.
     */
    public void disconnect(Exception reason) {
        try {
            synchronized (stateLock) {
                if (socket != null) {
                    if (reason != null && reason.getMessage() != null) {
                        socket.close(1001, reason.getMessage());
                    } else {
                        socket.close(1001, "goodbye");
                    }
                }
            }
        } catch (Exception e) {
            // An exception thrown by close is logged, not passed to the caller.
            Logger.warn(logTag, "Error closing socket", e);
        }
    }

    public void disconnect() {
        disconnect(null);
    }


    /**
     * Marks the object disposed and stops keepalives for good. After this keepAliveTimer cannot
     * schedule again, so onOpen catches the exception its schedule call throws.
     */
    public void dispose() {
        disposed = true;
        synchronized (stateLock) {
            if (keepAliveTask != null) {
                keepAliveTask.cancel();
                keepAliveTask = null;
            }
            keepAliveTimer.cancel();
        }
    }

    /**
     * The listener is read when the runnable runs, not when it is posted, so a listener swapped in
     * between receives the event.
     */
    private void postSocketConnected() {
        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug(logTag, "Posting socket connected");
                if (connectivityListener != null) {
                    connectivityListener.onSocketConnected();
                }
            }
        });
    }

    private void postSocketDisconnected() {
        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug(logTag, "Posting socket disconnected");
                if (connectivityListener != null) {
                    connectivityListener.onSocketDisconnected();
                }
            }
        });
    }

    private void postConnectionAttemptFailed(final int reason) {
        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug(logTag, "Posting socket connection attempt failed");
                if (connectivityListener != null) {
                    connectivityListener.onSocketConnectionAttemptFailed(reason);
                }
            }
        });
    }

    /**
     * A null callback is skipped rather than posted.
     */
    private void postInternalResponse(final OnInternalRpcResponse responseCallback, final BaseMessage response) {
        if (responseCallback == null) {
            return;
        }
        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug(logTag, "Posting internal onResponse");
                responseCallback.onResponse(response);
            }
        });
    }

    private void postInternalException(final OnInternalRpcResponse responseCallback, final LongdanException ex) {
        if (responseCallback == null) {
            return;
        }
        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug(logTag, "Posting internal onException");
                responseCallback.onException(ex);
            }
        });
    }

    private void postResponseException(final OnRpcResponse callback, final LongdanException ex) {
        if (callback == null) {
            return;
        }
        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug(logTag, "Posting onResponse");
                callback.onException(ex);
            }
        });
    }

    /**
     * Delivers all the failures from one runnable, in the order of the collection.
     */
    private void postInternalExceptions(final LongdanException ex, final Collection<OnInternalRpcResponse> responseCallbacks) {
        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug(logTag, "Posting internal exceptions");
                for (OnInternalRpcResponse callback : responseCallbacks) {
                    callback.onException(ex);
                }
            }
        });
    }

    /**
     * Reentrant: callers that already hold stateLock, such as onAuthenticated, can call this
     * method.
     */
    private void setState(State state) {
        synchronized (stateLock) {
            if (Logger.level <= 3) Logger.debug(logTag, "setting connection state: " + state);
            this.state = state;
            stateLock.notifyAll();
        }
    }

    /**
     * Interrupts are swallowed, so only reaching AUTHENTICATED ends the wait. While the connection
     * fails or sits in INVALID_KEYS, this call keeps blocking.
     */
    public WsRpcConnection waitForConnection() {
        synchronized (stateLock) {
            while (state != State.AUTHENTICATED) {
                try {
                    stateLock.wait();
                } catch (InterruptedException ignore) {}
            }
            return this;
        }
    }

    /**
     * Returns once state is UNAUTHENTICATED, AUTHENTICATED, DISCONNECTING or INVALID_KEYS.
     */
    public WsRpcConnection waitForConnectionWithoutAuthentication() {
        synchronized (stateLock) {
            while (state == State.DISCONNECTED || state == State.CONNECTING) {
                try {
                    stateLock.wait();
                } catch (InterruptedException ignore) {}
            }
            return this;
        }
    }

    public void setConnectivityChangedListener(OnConnectivityChangedListener listener) {
        synchronized (stateLock) {
            this.connectivityListener = listener;
        }
    }

    public void setPushReceivedListener(OnPushReceivedListener listener) {
        synchronized (stateLock) {
            this.pushListener = listener;
        }
    }

    public void setClosestClusterListener(OnClosestClusterListener listener) {
        synchronized (stateLock) {
            this.closestClusterListener = listener;
        }
    }

    public long getServerTimeDelta() {
        return serverTimeDelta;
    }

    public long getLastServerTimestamp() {
        return lastServerTimestamp;
    }

    /**
     * Runs on keepAliveTimer and blocks that thread for up to 32 seconds while it waits for the
     * reply. Any failure closes the socket.
     */
    private void sendKeepAlive() {
        if (state == State.DISCONNECTED || state == State.CONNECTING) {
            // socket isn't up, this'll get called again by onOpen
            return;
        }

        try {
            KeepAliveRequest request = new KeepAliveRequest();
            // This matches the 28000 ms period that onOpen gives keepAliveTimer.
            request.interval = 28000L;
            request.lastRoundTrip = lastRoundTripMillis;
            long startTime = System.currentTimeMillis();
            final CountDownLatch latch = new CountDownLatch(1);
            // Holds either the response or the exception from the callback thread, for the waiting
            // thread to read.
            final Object[] result = new Object[1];
            callCore(request, KeepAliveResponse.class, new OnRpcResponse<KeepAliveResponse>() {
                @Override
                public void onResponse(KeepAliveResponse response) {
                    result[0] = response;
                    latch.countDown();
                }

                @Override
                public void onException(LongdanException ex) {
                    latch.countDown();
                    result[0] = ex;
                }
            });
            // On timeout result[0] is still null. The serverTime read below then throws, and the
            // catch disconnects.
            latch.await(32000L, TimeUnit.MILLISECONDS);
            if (result[0] instanceof LongdanException) {
                throw (LongdanException) result[0];
            }
            KeepAliveResponse response = (KeepAliveResponse)result[0];
            long endTime = System.currentTimeMillis();
            lastRoundTripMillis = endTime - startTime;
            lastServerTimestamp = response.serverTime;
            // Example: start 1000, end 1200, serverTime 5000. Then rtt = 200 and delta = 5000 −
            // 1200 + 200 = 4000.
            serverTimeDelta = lastServerTimestamp - endTime + lastRoundTripMillis;
        } catch (Exception e) {
            disconnect();
            Logger.info(logTag, "keepalive failed: rtt: " + lastRoundTripMillis, e);
        }
    }

    /**
     * Sends the client public point and a nonce, checks the server's proof, then answers with a
     * Hello holding its own proof. The reply marks the connection AUTHENTICATED; any failure
     * closes the socket.
     */
    private void startChallenge() {
        byte[] apiKey = new byte[32];
        // apiKey is the 32-byte X25519 shared secret of scalar keyMaterialB and point
        // keyMaterialA. Both sides prove they know it without sending it.
        X25519.scalarMult(keyMaterialB, 0, keyMaterialA, 0, apiKey, 0);

        byte[] keyHash = new byte[32];
        // keyHash holds the public point of scalar keyMaterialB, which lets the server find the
        // matching key.
        X25519.scalarMultBase(keyMaterialB, 0, keyHash, 0);

        ChallengeRequest challengeRequest = new ChallengeRequest();
        challengeRequest.keyHash = keyHash;
        challengeRequest.seed = hashSeedA;
        final byte[] nonce = new byte[32];
        random.nextBytes(nonce);
        challengeRequest.nonce = nonce;
        // callCore is used because the state is only UNAUTHENTICATED at this point, and callCore
        // allows that state.
        callCore(challengeRequest, ChallengeResponse.class, new OnRpcResponse<ChallengeResponse>() {
            @Override
            public void onResponse(ChallengeResponse response) {
                if (disposed) {
                    Logger.debug(logTag, "This connection was disposed. Stack trace:\n" + Arrays.toString(Thread.currentThread().getStackTrace()));
                    return;
                }
                byte[] receivedServerNonce = response.serverNonce;
                // The server nonce must be at least 32 bytes. A longer nonce is accepted and used
                // whole below.
                if (receivedServerNonce.length < nonce.length) {
                    fail(new SecurityException("Challenge too small"));
                    return;
                }
                // the server proves knowledge of the key by hashing it with our nonce
                byte[] authMessage = new byte[apiKey.length + nonce.length + 1];
                // Layout: byte 1, then 32 bytes of apiKey, then 32 bytes of nonce, 65 bytes in
                // all. The expected proof is SHA-256 of this message.
                authMessage[0] = 1;
                System.arraycopy(apiKey, 0, authMessage, 1, apiKey.length);
                System.arraycopy(nonce, 0, authMessage, 1 + apiKey.length, nonce.length);

                MessageDigest digest;
                try {
                    digest = MessageDigest.getInstance("SHA-256");
                } catch (NoSuchAlgorithmException e) {
                    fail(e);
                    return;
                }
                byte[] authHash = digest.digest(authMessage);
                // Arrays.equals returns false for a null proof, so a missing proof also fails as
                // BadAuthentication.
                if (!Arrays.equals(authHash, response.proof)) {
                    Logger.error(logTag, "AUTHERROR - expected: " + authHash + " got: " + response.proof);
                    fail(new SecurityException("BadAuthentication"));
                    return;
                }

                // Layout: byte 2, then apiKey, then the whole server nonce; that is 65 bytes for a
                // 32-byte nonce. Its SHA-256 is the client's challengeResponse.
                byte[] responseMessage = new byte[apiKey.length + receivedServerNonce.length + 1];
                responseMessage[0] = 2;
                System.arraycopy(apiKey, 0, responseMessage, 1, apiKey.length);
                System.arraycopy(receivedServerNonce, 0, responseMessage, 1 + apiKey.length, receivedServerNonce.length);

                digest.reset();
                byte[] responseHash = digest.digest(responseMessage);

                final HelloRequest helloRequest = new HelloRequest();
                helloRequest.challengeResponse = responseHash;

                // A seedProof is added only when hashSeedA is set, and hashSeedB must then be
                // non-null too. The proof is SHA-256 of hashSeedB followed by the server nonce.
                if (hashSeedA != null) {
                    digest.reset();
                    byte[] seedMessage = new byte[receivedServerNonce.length + hashSeedB.length];
                    System.arraycopy(hashSeedB, 0, seedMessage, 0, hashSeedB.length);
                    System.arraycopy(receivedServerNonce, 0, seedMessage, hashSeedB.length, receivedServerNonce.length);
                    helloRequest.seedProof = digest.digest(seedMessage);
                }

                fillClientInfo(helloRequest);
                // Hello also goes through callCore because the state is still UNAUTHENTICATED.
                callCore(helloRequest, HelloResponse.class, new OnRpcResponse<HelloResponse>() {
                    @Override
                    public void onResponse(final HelloResponse response) {
                        // The state becomes AUTHENTICATED before the closest cluster is reported.
                        onAuthenticated();
                        // The listener is copied to a local so that the null check and the later
                        // call see the same listener.
                        final OnClosestClusterListener listener = closestClusterListener;
                        if (listener != null) {
                            callbackExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onClosestCluster(response.closestCluster);
                                }
                            });
                        }
                    }

                    @Override
                    public void onException(LongdanException ex) {
                        Logger.warn(logTag, "Hello challenge failed with exception", ex);
                        fail(ex);
                    }
                });
            }

            @Override
            public void onException(LongdanException ex) {
                fail(ex);
            }

            // Closing with e's message as the reason lets handleFailure, through onClose, tell a
            // bad-auth failure from a network failure.
            void fail(Exception e) {
                Logger.warn(logTag, "Failed to complete challenge/response", e);
                disconnect(e);
            }
        });
    }

    void fillClientInfo(HelloRequest helloRequest) {
        helloRequest.platform = "Android-Omlib";
        helloRequest.packageVersion = versionInfo.PackageVersion;
        helloRequest.omlibVersion = versionInfo.OmlibVersion;
        helloRequest.model = versionInfo.Model;
        helloRequest.osVersion = versionInfo.OsVersion;
        helloRequest.manufacturer = versionInfo.Manufacturer;
        helloRequest.locale = versionInfo.Locale;
        helloRequest.packageId = versionInfo.PackageId;
    }

    /**
     * Socket callbacks: onOpen starts keepalives and the challenge, onMessage routes replies and
     * pushes, and onFailure and onClose both end in handleFailure.
     */
    WebSocketListener socketListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            if (disposed) {
                Logger.debug(logTag, "This connection was disposed. Stack trace:\n" + Arrays.toString(Thread.currentThread().getStackTrace()));
                return;
            }
            // 101 is the HTTP Switching Protocols status of a completed WebSocket upgrade.
            if (response.code() == 101) {
                if (Logger.level <= 3) {
                    Logger.debug(logTag, "Got a connected socket " + webSocket);
                }
                synchronized (stateLock) {
                    // Request ids restart for each socket. The pending map was emptied when the
                    // previous socket failed.
                    nextRequestId = 1;
                    socket = webSocket;
                    // A successful open resets the reconnect backoff to its first step of 1
                    // second.
                    backoffSeconds = 1;
                }
                setState(State.UNAUTHENTICATED);
                synchronized (stateLock) {
                    if (keepAliveTask != null) {
                        keepAliveTask.cancel();
                    }
                    keepAliveTask = new TimerTask() {
                        @Override
                        public void run() {
                            sendKeepAlive();
                        }
                    };
                    try {
                        // The first keepalive goes out 14 seconds after open, then one every 28
                        // seconds.
                        keepAliveTimer.schedule(keepAliveTask, 14000L, 28000L);
                    } catch (Exception e) {
                        // the timer may already have been cancelled by dispose()
                    }
                }
                startChallenge();
            } else {
                // For any other status nothing is stored and the state stays CONNECTING.
                Logger.error(logTag, "Connected in a bad state");
            }
        }

        @Override
        public void onFailure(java.io.IOException e, Response response) {
            Logger.warn(logTag, "Socket failure", e);
            handleFailure(new LongdanNetworkException(e));
            scheduleReconnect();
        }

        @Override
        public void onMessage(ResponseBody message) throws IOException {
            // Only text frames are parsed. Any other content type is logged and dropped.
            if (WebSocket.TEXT.equals(message.contentType())) {
                RpcWrapper envelope;
                // At verbose logging the body is read as a string so it can be logged; otherwise
                // the bytes are parsed and the body is closed explicitly.
                if (Logger.level <= 2) {
                    String s = message.string();
                    Logger.verbose(logTag, "got from server: " + s);
                    envelope = (RpcWrapper) Json.fromJson(s, wrapperType);
                } else {
                    try {
                        envelope = (RpcWrapper) Json.fromBytes(message.bytes(), wrapperType);
                    } finally {
                        message.close();
                    }
                }

                // An envelope with a response is a reply; one with only a request is a server
                // push. An envelope with neither is ignored.
                if (envelope.response != null) {
                    RpcResponse response = (RpcResponse) envelope.response;
                    handleRpcResponse(response);
                } else if (envelope.request != null) {
                    RpcRequest request = (RpcRequest) envelope.request;
                    handleServerPush(request);
                }
            }
            else {
                Logger.error(logTag, "Received improperly framed data from the socket");
            }
        }

        @Override
        public void onPong(Buffer payload) {
        }

        @Override
        public void onClose(int status, String reason) {
            if (Logger.level <= 3) {
                Logger.debug(logTag, "socket closed: " + reason + "(" + status + ")");
            }
            // Unlike onFailure, this schedules a reconnect only when one was forced.
            LongdanException ex = new LongdanNetworkException(reason);
            // handleFailure fails pending requests and reports the loss before any reconnect is
            // queued.
            handleFailure(ex);
            if (forceReconnect) {
                scheduleReconnect();
            }
        }
    };

    /**
     * Puts a message that is a direct field of RpcRequest into a new requestClass envelope and
     * sends it even before authentication, without touching interest. If that envelope cannot be
     * created, the callback is never called.
     */
    public <TRpcRequest extends BaseMessage, TRpcResponse extends BaseMessage> void callCore(final TRpcRequest coreRequest, final Class<TRpcResponse> responseType, final OnRpcResponse<TRpcResponse> callback) {
        try {
            sendRequest(
                encoder.encodeCoreRequest(coreRequest, requestClass),
                new OnInternalRpcResponse<TRpcResponse>() {
                    @Override
                    public Class<TRpcResponse> getResponseType() {
                        return responseType;
                    }

                    @Override
                    public void onResponse(TRpcResponse response) {
                        callback.onResponse(response);
                    }

                    @Override
                    public void onException(LongdanException ex) {
                        callback.onException(ex);
                    }
                },
                true
            );
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sent only in the AUTHENTICATED state. No pending entry is stored, so any reply with this id
     * is logged as unsolicited.
     */
    public <TRpcRequest extends BaseMessage> void callForSubscribe(final TRpcRequest request) {
        // subscriptions are sent without a callback and get no response
        final RpcRequest encoded;
        try {
            encoded = encoder.encodeRequest(request);
        } catch (Exception e) {
            Logger.error(logTag, "Error encoding subscribe", e);
            return;
        }
        if (Logger.level <= 2) {
            Logger.verbose(logTag, "posting subscribe raw: " + request);
        }
        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (stateLock) {
                    if (!isSocketReady(false) || socket == null) {
                        Logger.error(logTag, "subscribe could not be sent because socket is not in valid state: " + request);
                        return;
                    }
                    RpcWrapper wrappedRequest = new RpcWrapper();
                    // The id is taken under stateLock, so it never collides with an id handed out
                    // by sendRequest.
                    encoded.requestId = nextRequestId++;
                    wrappedRequest.request = encoded;
                    String requestString = Json.toJson(wrappedRequest);
                    if (Logger.level <= 2) {
                        Logger.verbose(logTag, "sending subscribe string: " + requestString + " with class: " + encoded.getClass().getSimpleName());
                    }
                    try {
                        socket.sendMessage(RequestBody.create(WebSocket.TEXT, requestString));
                    } catch (Exception e) {
                        Logger.error(logTag, "Subscribe failed, socket no longer valid.");
                    }
                }
            }
        });
    }


    /**
     * Raises interest before sending and lowers it on either outcome, which keeps the connection
     * wanted until the request finishes. If the socket is not AUTHENTICATED when sendRequest runs,
     * the callback receives a LongdanNetworkException.
     */
    public <TRpcRequest extends BaseMessage, TRpcResponse extends BaseMessage> void call(final TRpcRequest request, final Class<TRpcResponse> responseType, final OnRpcResponse<TRpcResponse> callback) {
        final RpcRequest encoded;
        try {
            encoded = encoder.encodeRequest(request);
        } catch (Exception e) {
            postResponseException(callback, new LongdanClientException("Error encoding request", e));
            return;
        }

        if (Logger.level <= 2) {
             Logger.verbose(logTag, "sending normal request of class: " + request.getClass());
        }
        incrementInterest();
        // The encoded request is cast to TRequest without a check; encodeRequest builds
        // requestClass instances.
        sendRequest(
                (TRequest) encoded,
                new OnInternalRpcResponse<TRpcResponse>() {
                    @Override
                    public Class<TRpcResponse> getResponseType() {
                        return responseType;
                    }

                    @Override
                    public void onResponse(TRpcResponse response) {
                        decrementInterest();
                        if (callback != null) {
                            callback.onResponse(response);
                        }
                    }

                    @Override
                    public void onException(LongdanException ex) {
                        decrementInterest();
                        if (callback != null) {
                            callback.onException(ex);
                        }
                    }
                },
                false
        );
    }

    /**
     * A forced reconnect closes a live socket, and onClose then schedules the reconnect; with no
     * socket it schedules one directly. A reconnect without force connects at once, but only while
     * interest is above 0.
     */
    public void reconnect(boolean force) {
        if (disposed) {
            Logger.debug(logTag, "This connection was disposed. Stack trace:\n" + Arrays.toString(Thread.currentThread().getStackTrace()));
            return;
        }
        if (Logger.level <= 3) Logger.debug(logTag, "issuing reconnect from state " + state + ", force=" + force + ", interest=" + interest);
        if (force) {
            synchronized (stateLock) {
                forceReconnect = true;
                if (socket != null) {
                    // disconnect takes stateLock again, which is allowed because Java monitors are
                    // reentrant.
                    disconnect();
                } else {
                    scheduleReconnect();
                }
            }
        } else {
            if (interest.intValue() > 0) {
                synchronized (stateLock) {
                    if (reconnectTask != null) {
                        reconnectTask.cancel();
                        reconnectTask = null;
                    }
                }
                connect();
            }
        }
    }

    /**
     * Read without stateLock, so the value may already be stale when the caller uses it.
     */
    public WebSocket getSocket() {
        return socket;
    }

    /**
     * Uses this object's monitor, not stateLock, to order its change to interest with
     * decrementInterest. It calls connect each time, and connect returns early when a connection
     * is already connecting or authenticated.
     */
    public void incrementInterest() {
        boolean connectNow = false;
        synchronized (this) {
            if (interest.incrementAndGet() > 0) {
                if (closeSocketTask != null) {
                    closeSocketTask.cancel();
                    closeSocketTask = null;
                }
                connectNow = true;
            }
        }

        if (connectNow) {
            connect();
        } else {
            Logger.error(logTag, "synchronization error, interest somehow became negative");
        }
        if (Logger.level <= 3) {
            Logger.debug(logTag, "incremented interest to : " + interest);
        }
    }

    /**
     * Holds interest for timeout ms. Then the timer thread releases it and runs callback, so
     * callback runs on the timer thread.
     */
    public void incrementInterest(long timeout, final Runnable callback) {
        TimerTask reconnectTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                decrementInterest();
                if (callback != null) {
                    callback.run();
                }
            }
        };
        incrementInterest();
        timer.schedule(reconnectTimeoutTask, timeout);
    }

    /**
     * When interest drops below 1 while a socket exists, a close is scheduled for 15 seconds
     * later. For example, going from 1 to 0 at time t closes the socket at t+15 s unless
     * incrementInterest cancels the close first. A negative count is reset to 0.
     */
    public void decrementInterest() {
        synchronized(this) {
            int val = interest.decrementAndGet();
            if (socket != null) {
                if (val < 1) {
                    if (closeSocketTask != null) {
                        Logger.warn(logTag, "Connection timeout already pending...");
                    } else {
                        if (Logger.level <= 3) {
                            Logger.debug(logTag, "Scheduling socket close because interest is less than 1, interest: " + val);
                        }
                        closeSocketTask = new CloseSocketTask();
                        timer.schedule(closeSocketTask, 15000L);
                    }
                }
            }
            if (Logger.level <= 3) {
                Logger.debug(logTag, "decremented interest to : " + val);
            }
            if (val < 0) {
                Logger.error(logTag, "Critical error, interest dropped below 0! Resetting to 0.", new Exception());
                interest.set(0);
            }
        }
    }

    int interestCount() {
       return interest.get();
    }

    /**
     * Runs on callbackExecutor. The id and the pending entry are set under the locks, but the
     * socket send happens outside them. A send that throws removes its own entry and fails it.
     */
    private void sendRequest(final TRequest request, final OnInternalRpcResponse responseCallback, boolean allowUnauthenticated) {
        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                WebSocket sock = null;
                long id = -1;
                synchronized (stateLock) {
                    // INVALID_KEYS is reported as a permanent exception, separate from an ordinary
                    // closed socket.
                    if (state == State.INVALID_KEYS) {
                        postInternalException(responseCallback, new LongdanPermanentException("Invalid Api key/secret"));
                    } else if (!isSocketReady(allowUnauthenticated) || socket == null) {
                        postInternalException(responseCallback, new LongdanNetworkException("Socket is closed"));
                        Logger.error(logTag, "request could not be sent because socket is not in valid state: " + request);
                    } else {
                        sock = socket;
                        // The entry is registered before the send, so a reply that arrives at once
                        // still finds its callback.
                        id = nextRequestId++;
                        synchronized (pendingLock) {
                            pendingResponses.put(id, responseCallback);
                        }
                    }
                }

                if (sock != null) {
                    try {
                        RpcWrapper wrappedRequest = new RpcWrapper();
                        wrappedRequest.request = request;
                        request.requestId = id;
                        String requestString = Json.toJson(wrappedRequest);
                        if (Logger.level <= 2) {
                            Logger.verbose(logTag, "sending request raw: " + requestString);
                        }
                        sock.sendMessage(RequestBody.create(WebSocket.TEXT, requestString));
                    } catch (Exception e) {
                        OnInternalRpcResponse r;
                        synchronized (pendingLock) {
                            // remove returns null if handleFailure has already drained this entry,
                            // so the callback is not failed a second time.
                            r = pendingResponses.remove(id);
                        }
                        if (r != null) {
                            postInternalException(r, new LongdanNetworkException("Invalid socket", e));
                        }
                    }
                }
            }
        });
    }

    private boolean isSocketReady(boolean allowUnauthenticated) {
        // Ordinary calls pass false and need AUTHENTICATED. The handshake calls pass true and may
        // also run in UNAUTHENTICATED.
        return (state == State.AUTHENTICATED) || (allowUnauthenticated && state == State.UNAUTHENTICATED);
    }

    /**
     * Matches a reply to its pending callback by replyToId. errorType or errorMessage wins over
     * any payload. A null response type delivers null, and a decode failure becomes a
     * LongdanClientException.
     */
    void handleRpcResponse(RpcResponse response) {
        OnInternalRpcResponse r;
        synchronized (pendingLock) {
            r = pendingResponses.remove(response.replyToId);
        }
        if (r == null) {
            Logger.warn(logTag, "Received unsolicited rpc response");
            return;
        }
        if (response.errorType != null || response.errorMessage != null) {
            postInternalException(r, new LongdanApiException(response.errorType, response.errorMessage));
            return;
        } else {
            if (r.getResponseType() == null) {
                postInternalResponse(r, null);
            } else {
                BaseMessage rawResponse;
                try {
                    rawResponse = encoder.decodeResponse(response, r.getResponseType());
                    if (Logger.level <= 2) {
                        Logger.verbose(logTag, "got rpc response " + rawResponse.getClass());
                    }
                } catch (Exception e) {
                    postInternalException(r, new LongdanClientException("Failed to decode response into class: " + r.getResponseType(), e));
                    return;
                }
                postInternalResponse(r, rawResponse);
            }
        }
    }
    /**
     * Receives each non-empty server push. The call is made directly from handleServerPush, not
     * through callbackExecutor.
     */
    interface OnPushReceivedListener {
        void onPushReceived(BaseMessage pushMessage);
    }

    /**
     * Runs on the thread that delivered onMessage, so a slow listener delays reading the next
     * frames.
     */
    void handleServerPush(final RpcRequest rpcRequest) {
        OnPushReceivedListener listener = pushListener;
        if (listener == null) {
            return;
        }
        BaseMessage rawRequest = encoder.extractServerRequest(rpcRequest);
        if (rawRequest == null) {
            Logger.warn(logTag, "received empty server push!");
        } else {
            listener.onPushReceived(rawRequest);
        }
    }

    /**
     * Idle-close task that decrementInterest schedules 15 seconds after interest falls below 1.
     */
    private class CloseSocketTask extends TimerTask {
        @Override
        public void run() {
            disconnect();
        }
    }

    /**
     * Builds RpcWrapper<TRequest, TResponse> at run time, since generic type arguments are not
     * available at run time from the class objects alone.
     */
    private ParameterizedType createWrapperType(final Class<TRequest> requestClass, final Class<TResponse> responseClass) {
        return new ParameterizedType() {
            @Override
            public Type[] getActualTypeArguments() {
                return new Type[] { requestClass, responseClass };
            }

            @Override
            public Type getOwnerType() {
                return null;
            }

            @Override
            public Type getRawType() {
                return RpcWrapper.class;
            }
        };
    }

    /**
     * A null rootField means childField sits directly on the envelope; otherwise childField is
     * read from the container held in rootField.
     */
    class FieldPair {
        public FieldPair(Field rootField, Field childField) {
            this.rootField = rootField;
            this.childField = childField;
        }
        private final Field rootField;
        private final Field childField;
        public Field getRootField() {
            return rootField;
        }
        public Field getChildField() {
            return childField;
        }
    }

    /**
     * Builds three lookup tables once, in the constructor. After that, encoding and decoding are
     * map lookups plus reflective reads and writes.
     */
    class Encoder {

        /**
         * Maps a message type to its field on RpcRequest, for encodeCoreRequest. When two fields
         * share a type, the later one overwrites the earlier.
         */
        Map<Class<BaseMessage>, Field> requestFields = new HashMap<Class<BaseMessage>, Field>();
        Map<Class<BaseMessage>, FieldPair> requestFieldPairs;
        /**
         * A list per type, because one type may appear in several places. decodeResponse tries the
         * places in insertion order.
         */
        Map<Class<BaseMessage>, List<FieldPair>> responseFieldPairs = new HashMap<Class<BaseMessage>, List<FieldPair>>();

        public Encoder(Class<TRequest> requestClass, Class<TResponse> responseClass) {
            requestFieldPairs = new HashMap<Class<BaseMessage>, FieldPair>();

            for (Field f : RpcRequest.class.getFields()) {
                requestFields.put((Class<BaseMessage>)f.getType(), f);
            }
            for (Field f : RpcResponse.class.getFields()) {
                List<FieldPair> pairs = responseFieldPairs.get((Class<BaseMessage>)f.getType());
                if (pairs == null) {
                    pairs = new ArrayList<FieldPair>();
                    responseFieldPairs.put((Class<BaseMessage>)f.getType(), pairs);
                }
                pairs.add(new FieldPair(null, f));
            }

            // Container fields of the response class are expanded one level; every other field
            // maps directly.
            for (Field f : responseClass.getFields()) {
                if (ResponseContainer.class.isAssignableFrom(f.getType())) {
                    for (Field f2 : f.getType().getFields()) {
                        List<FieldPair> pairs = responseFieldPairs.get((Class<BaseMessage>)f2.getType());
                        if (pairs == null) {
                            pairs = new ArrayList<FieldPair>();
                            responseFieldPairs.put((Class<BaseMessage>)f2.getType(), pairs);
                        }
                        pairs.add(new FieldPair(f, f2));
                    }
                } else {
                    List<FieldPair> pairs = responseFieldPairs.get((Class<BaseMessage>)f.getType());
                    if (pairs == null) {
                        pairs = new ArrayList<FieldPair>();
                        responseFieldPairs.put((Class<BaseMessage>)f.getType(), pairs);
                    }
                    pairs.add(new FieldPair(null, f));
                }
            }

            // each message type maps to its container field and the field inside it
            for (Field f : requestClass.getFields()) {
                // Every field of requestClass is treated as a container. When a message type
                // appears in two containers, the last one scanned wins.
                for (Field f2 : f.getType().getFields()) {
                    requestFieldPairs.put((Class<BaseMessage>) f2.getType(), new FieldPair(f, f2));
                }
            }
        }

        /**
         * Returns the first non-null value among the places where responseType can appear. For
         * example, if the fields for the type are a direct field that is null and then container c
         * holding x, a reply with c set returns c.x.
         */
        public BaseMessage decodeResponse(RpcResponse rpcResponse, Class<BaseMessage> responseType) throws ClassNotFoundException, IllegalAccessException {
            List<FieldPair> fieldChain = responseFieldPairs.get(responseType);
            if (fieldChain == null) {
                throw new ClassNotFoundException("Missing protocol for " + responseType.getName());
            }

            for (FieldPair fp : fieldChain) {
                BaseMessage response = null;
                Field root = fp.getRootField();
                if (root != null) {
                    Object rootInstance = root.get(rpcResponse);
                    // A missing container means this place is not used in this reply, so the next
                    // place is tried.
                    if (rootInstance == null) {
                        continue;
                    }
                    response = (BaseMessage) fp.getChildField().get(rootInstance);
                } else {
                    response = (BaseMessage) fp.getChildField().get(rpcResponse);
                }
                if (response != null) {
                    return response;
                }
            }
            // The type is known but absent from this reply; handleRpcResponse turns this into a
            // client exception.
            throw new ClassNotFoundException("Response not found. " + responseType);
        }

        /**
         * Returns the first non-null BaseMessage inside the first non-null RequestContainer field.
         * A reflection error is logged and the next field is tried; null means nothing was found.
         */
        public BaseMessage extractServerRequest(RpcRequest rpcRequest) {
            for (Field f : rpcRequest.getClass().getFields()) {
                try {
                    Object sub = f.get(rpcRequest);
                    if (sub == null || !(sub instanceof RequestContainer)) continue;

                    Field[] fields = sub.getClass().getFields();
                    for (Field subField : fields) {
                        Object baseMessage = subField.get(sub);
                        if (baseMessage == null || !(baseMessage instanceof BaseMessage)) continue;
                        return (BaseMessage)baseMessage;
                    }
                } catch (Exception ex) {
                    Logger.error(logTag, "Error getting field from server push", ex);
                }
            }
            return null;
        }

        /**
         * This TRequest type parameter is the method's own and hides the class's. The message is
         * set directly on the new envelope, with no container.
         */
        public <TRequest> TRequest encodeCoreRequest(BaseMessage coreRequest, Class<TRequest> requestClass) throws InstantiationException {
            try {
                TRequest request = requestClass.newInstance();
                requestFields.get(coreRequest.getClass()).set(request, coreRequest);
                return request;
            } catch (IllegalAccessException e) {
                throw new InstantiationException(e.getMessage());
            }
        }

        /**
         * Builds a new envelope and a new container with their no-argument constructors, then
         * links them: rpcRequest.root = new Container(), then container.child = request.
         */
        public TRequest encodeRequest(BaseMessage request) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
            FieldPair mapping = requestFieldPairs.get(request.getClass());
            if (mapping == null) {
                throw new ClassNotFoundException("Missing protocol for " + request.getClass());
            }

            TRequest rpcRequest = requestClass.newInstance();
            Object instance = mapping.rootField.getType().newInstance();
            mapping.rootField.set(rpcRequest, instance);
            mapping.childField.set(instance, request);
            return rpcRequest;
        }
    }

}

/*
 * Builds, for each test, an in-process backend with an identity endpoint and a message cluster on
 * free loopback ports. It points the client library's cluster config at those ports and builds the
 * app's singletons afresh. Subclasses then use signIn to move the app onto the account's cluster,
 * and Device to act as another account over its own RPC connection. They use blocking and await to
 * run calls off the test thread and to poll for background work. stop() runs after each test to
 * dispose the client, quit the api's looper thread and clear the same static instances that
 * newProcess clears.
 */
package obverix.omlib.api;

import static org.junit.Assert.fail;

import android.app.Application;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import obverix.longdan.LongdanMessages;
import obverix.longdan.LongdanMessages.AuthPageResponse;
import obverix.longdan.LongdanMessages.ClusterConfig;
import obverix.longdan.LongdanMessages.IdpRequestContainer;
import obverix.longdan.LongdanMessages.IdpResponseContainer;
import obverix.longdan.LongdanMessages.MsgRequestContainer;
import obverix.longdan.LongdanMessages.MsgResponseContainer;
import obverix.longdan.exception.LongdanException;
import obverix.longdan.exception.LongdanNetworkException;
import obverix.longdan.net.ClientVersionInfo;
import obverix.longdan.net.WsRpcConnectionHandler;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.interfaces.BlobUploadListener;
import obverix.omlib.service.LongdanClientHelper;
import obverix.serialization.Json;
import obverix.stub.backend.LongdanStandIn;

/**
 * Blobs, sticker packs, picture messages and push through OmlibApiManager against the backend
 * stand-in on free loopback ports. A second device of another account speaks the client
 * library's own RPC connections.
 */
public abstract class StandInApiTest {
    /**
     * One thread runs every blocking call, so calls from a test run in the order they are
     * submitted and never on the test thread itself.
     */
    protected final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Supplies the device keys and the random feed and message ids.
     */
    final SecureRandom random = new SecureRandom();
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * The cluster config with the bound ports patched in; it is installed as the library's static
     * instance, and Device reads its endpoints.
     */
    obverix.longdan.ClusterConfig config;
    protected LongdanStandIn standIn;

    @Before
    public void startStandIn() throws Exception {
        // The key set for the backend's identity, cluster and read-only endpoints, read from a
        // JSON file.
        ClusterConfig keys = Json.fromJson(read("stubs/obverix/stub/backend/testpk-private.json"), ClusterConfig.class);
        standIn = new LongdanStandIn();
        standIn.startWeb();
        // Port 0 lets the system pick a free port; the port actually bound is read back so the
        // config can name it.
        int idp = standIn.open(URI.create("ws://127.0.0.1:0"), "/device", "ONE", keys.idpKey,
                IdpRequestContainer.class, IdpResponseContainer.class).getPort();
        int cluster = standIn.open(URI.create("ws://127.0.0.1:0"), "/device", "ONE", keys.clusterKeys.get("ONE"),
                MsgRequestContainer.class, MsgResponseContainer.class).getPort();
        // The read-only endpoint shares the cluster's port under another path, so it is opened on
        // the port just bound rather than on 0.
        standIn.open(URI.create("ws://127.0.0.1:" + cluster), "/readonlydevice", "ONE", keys.readOnlyKey,
                MsgRequestContainer.class, MsgResponseContainer.class);
        // The shipped config names ports 3880 and 3881, and each is replaced with the matching
        // bound port: with the identity endpoint bound to 41234, the text ending in :3880" becomes
        // :41234".
        config = Json.fromJson(read("src/main/res/raw/testpk").replace(":3880\"", ":" + idp + "\"").replace(":3881\"", ":" + cluster + "\""),
                obverix.longdan.ClusterConfig.class);
        set(obverix.longdan.ClusterConfig.class, "instance", config);
        // The singletons are built only after the patched config is installed, so they take the
        // loopback endpoints.
        newProcess();
    }

    @After
    public void stop() throws Exception {
        LongdanClient client = LongdanClientHelper.getInstance(app);
        client.stopDataSync();
        client.dispose();
        // The static field is read directly, so a test that never built the api manager leaves it
        // null and skips the looper step.
        Field instance = OmlibApiManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        OmlibApiManager api = (OmlibApiManager) instance.get(null);
        if (api != null) {
            // Only an api thread that got as far as its looper is quit; run() waits for one forever.
            Field looperThread = OmlibApiManager.class.getDeclaredField("looperThread");
            looperThread.setAccessible(true);
            Object thread = looperThread.get(api);
            Field handler = thread.getClass().getDeclaredField("handler");
            handler.setAccessible(true);
            // Looper.myLooper() is the looper of whatever thread runs the callback, so this ends
            // the loop only because the callback runs on the api's thread.
            if (handler.get(thread) != null) api.run(done -> Looper.myLooper().quit());
        }
        // shutdownNow interrupts a blocking call that is still running, so the worker thread does
        // not outlive the test.
        worker.shutdownNow();
        standIn.stop();
        set(obverix.longdan.ClusterConfig.class, "instance", null);
        forgetSingletons();
    }

    /** The app's process starts afresh: its singletons are built again. */
    void newProcess() throws Exception {
        forgetSingletons();
        // Built at once for this app, before threads left from earlier tests can build one for theirs.
        synchronized (LongdanClient.sharedLock) {
            OMSQLiteHelper.getInstance(app);
            LongdanClientHelper.getInstance(app);
        }
    }

    /**
     * Shared by newProcess and stop, so both leave the same three static instances null and the
     * next getInstance call builds new ones.
     */
    private static void forgetSingletons() throws Exception {
        set(OmlibApiManager.class, "instance", null);
        set(LongdanClientHelper.class, "clientInstance", null);
        set(OMSQLiteHelper.class, "instance", null);
    }

    /**
     * Writes a static field through reflection, private ones included; the null target means it
     * works only on static fields.
     */
    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * The path is resolved against the process's working directory.
     */
    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    protected <T> T blocking(Callable<T> call) throws Exception {
        // Waits at most 60 seconds, which ends in a TimeoutException. A failure inside the call
        // comes out as ExecutionException, which the await in signIn catches.
        return worker.submit(call).get(60, TimeUnit.SECONDS);
    }

    protected OmlibApiManager api() {
        return OmlibApiManager.getInstance(app);
    }

    /**
     * The types are pasted into an SQL IN list, so callers pass names that are already quoted,
     * such as 'direct-upload', 'msg-direct-overwrite'. The result is true once no durable job of
     * those types remains.
     */
    static boolean noJobs(LongdanClient client, String types) {
        return DatabaseUtils.queryNumEntries(client.getDbHelper().getReadableDatabase(), "durableJob", "type IN (" + types + ")") == 0;
    }

    protected static void await(String what, Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        // The condition is checked before each 100 ms sleep, so a condition that already holds
        // returns at once; after 30 seconds fail() ends the test with the given description.
        while (!done.call()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    /**
     * Signs the app in through the sign-in page, as SignInFragment does, and waits until the
     * message cluster takes the account's calls.
     */
    protected String signIn(String name) throws Exception {
        LongdanClient client = api().getLdClient();
        // A one-element array lets the listener, which runs on a connection thread, set the flag
        // that the await below reads.
        boolean[] session = new boolean[1];
        client.msgClient().addSessionListener(new WsRpcConnectionHandler.SessionListener() {
            // The flag is set only when a session begins while an account is signed in, so
            // sessions of the signed-out client before the confirm leave it false.
            public void onSessionEstablished(WsRpcConnectionHandler handler) { session[0] |= client.Auth.getAccount() != null; }
            public void onSessionDisconnected(WsRpcConnectionHandler handler) { }
        });
        AuthPageResponse page = blocking(() -> client.Auth.getAuthPageBlocking("embedded://auth",
                Collections.singletonList("PublicProfile"), "", null, null, null));
        String[] codeAndKey = submitSignInPage(page, name);
        // The read-only session is set up first: the move to the cluster must not meet its handshake.
        blocking(() -> api().identity().lookupProfile(name));
        blocking(() -> {
            client.Auth.confirmAuthCodeBlocking(app, codeAndKey[0], codeAndKey[1], "");
            return null;
        });
        // Known race (README): a call may still meet the read-only session or the closing socket in
        // the move to the account's cluster. A call reconnects it; one kept on the read-only
        // session is reconnected by force.
        // Done once a session began with the account and the account's calls are taken.
        await("a session on the account's cluster", () -> {
            try {
                // A successful call shows that the cluster takes the account's calls, but the
                // await also needs the session flag.
                blocking(() -> { api().getLdClient().msgClient().callSynchronous(new LongdanMessages.AmIFollowingRequest()); return null; });
                return session[0];
            } catch (java.util.concurrent.ExecutionException e) {
                // Only an API error forces a reconnect; any other failure just returns false, and
                // the next poll tries again.
                if (e.getCause() instanceof obverix.longdan.exception.LongdanApiException) api().getLdClient().msgClient().reconnect(true);
                return false;
            }
        });
        return client.Auth.getAccount();
    }

    static String[] submitSignInPage(AuthPageResponse page, String name) throws Exception {
        // The page URL already carries a query, so the name is appended with an ampersand.
        // Redirects are not followed, so the Location header with the code stays readable.
        HttpURLConnection submit = (HttpURLConnection) new URL(page.url + "&name=" + name).openConnection();
        submit.setInstanceFollowRedirects(false);
        String location = submit.getHeaderField("Location");
        return new String[] { location.substring(location.indexOf("code=") + 5), page.url.substring(page.url.indexOf("k=") + 2) };
    }

    /** Another device: signs in as name on the IdP and talks to the message cluster with the same key. */
    protected class Device {
        /**
         * Kept open after construction so that tests can call the cluster as this account; each
         * test disposes it.
         */
        final WsRpcConnectionHandler<MsgRequestContainer, MsgResponseContainer> msg;
        public final String account;

        public Device(String name) throws Exception {
            // One random 32-byte device key serves both the identity connection and the cluster
            // connection, so the cluster sees the key that the sign-in bound to the account.
            byte[] key = new byte[32];
            random.nextBytes(key);
            WsRpcConnectionHandler<IdpRequestContainer, IdpResponseContainer> idp = new WsRpcConnectionHandler<>(
                    new ClientVersionInfo(), IdpRequestContainer.class, IdpResponseContainer.class, null);
            idp.setup(config.idpEndpoints.get(0) + "/device", config.idpKey, key, new byte[16], new byte[16]);
            LongdanMessages.AuthPageRequest pageRequest = new LongdanMessages.AuthPageRequest();
            pageRequest.service = "embedded://auth";
            String[] codeAndKey = submitSignInPage(idp.callSynchronous(pageRequest, AuthPageResponse.class), name);
            LongdanMessages.AuthCodeRequest codeRequest = new LongdanMessages.AuthCodeRequest();
            codeRequest.service = codeAndKey[0];
            codeRequest.code = codeAndKey[1];
            // Only the account id is kept from the sign-in; the identity connection is disposed
            // once it is known.
            account = idp.callSynchronous(codeRequest, LongdanMessages.AuthResponse.class).accountDetails.account;
            idp.dispose();
            msg = new WsRpcConnectionHandler<>(new ClientVersionInfo(), MsgRequestContainer.class, MsgResponseContainer.class, null);
            // A Device always connects to the first endpoint of cluster ONE, with that cluster's
            // key.
            msg.setup(config.clusterEndpoints.get("ONE").get(0) + "/device", config.clusterKeys.get("ONE"), key, new byte[16], new byte[16]);
        }

        /**
         * Runs on the shared worker, so a device call waits behind any other blocking call and
         * fails after 60 seconds.
         */
        public void call(LongdanMessages.BaseMessage request) throws Exception {
            blocking(() -> {
                msg.callSynchronous(request);
                return null;
            });
        }
    }

    /**
     * Overwrites any earlier file of the same name in the app's cache directory.
     */
    protected File file(String name, byte[] bytes) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** A solid PNG of this colour in the app's cache, as a picture to send. */
    protected Uri photo(int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The file is named after the colour in hex, so 0xff3366cc gives ff3366cc.png, and two
        // calls with the same colour write the same file.
        File png = new File(app.getCacheDir(), Integer.toHexString(color) + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(png);
    }

    protected byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * Ignores progress and failures, and returns false from onRetryableError so that no network
     * error is retried.
     */
    protected static final BlobUploadListener IGNORE_PROGRESS = new BlobUploadListener() {
        public void onPartUploaded(float progress) { }
        public void onPermanentFailure(LongdanException e) { }
        public boolean onRetryableError(LongdanNetworkException e) { return false; }
    };

    /** Uploads through blobs() and records the link as a source of its hash, as a post's reader does. */
    byte[] upload(byte[] bytes) throws Exception {
        // The upload runs on the worker, and only the blob link string of its result is kept;
        // every upload reuses the cache file picture.png.
        String link = blocking(() -> api().blobs().uploadBlobWithProgress(file("picture.png", bytes), IGNORE_PROGRESS, "image/png", null)).blobLinkString;
        LongdanClient client = api().getLdClient();
        byte[][] hash = new byte[1][];
        // The source is recorded on the client's db thread with its postCommit, and the call waits
        // for it; the one-slot array carries the hash out of the lambda.
        client.runOnDbThreadAndWait((db, postCommit) -> hash[0] = client.Blob.ensurePermanentBlobSource(db, postCommit, link, null, "image/png", null));
        return hash[0];
    }

}

/*
 * Runs durable jobs and a pushed object end to end under Robolectric. Setup starts LongdanStandIn
 * on loopback sockets and points the loaded endpoint config at them. It then signs a client in
 * through the auth page's redirect, starts data sync and creates a direct feed on the server. Each
 * test schedules jobs on the client's durable job processor, or feeds an envelope to its message
 * processor, and then polls the local database or the server until the effect shows. Blocking
 * network calls go through off so the main looper keeps running. Teardown nulls three static
 * singletons so the next test builds fresh ones.
 */
package obverix.omlib.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.net.Uri;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import obverix.longdan.LongdanMessages;
import obverix.longdan.LongdanMessages.ClusterConfig;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.db.entity.OMMessage;
import obverix.omlib.db.entity.OMObject;
import obverix.omlib.service.LongdanClientHelper;
import obverix.serialization.Json;
import obverix.stub.backend.LongdanStandIn;
import obverix.stub.backend.RpcSocket;

/**
 * Durable jobs (control, message overwrite) and an incoming object, through a signed-in
 * client against the backend stand-in on the endpoints of raw/testpk.
 */
@RunWith(RobolectricTestRunner.class)
public class DurableJobsTest {
    Context context;
    LongdanStandIn standIn;
    LongdanClient client;
    /**
     * The feed that setup creates on the server; every test writes into it or reads from it.
     */
    LongdanMessages.SecureBlob feed;

    @Before
    public void signIn() throws Exception {
        // The stand-in takes free loopback ports, and the client's cached config is pointed at them.
        ClusterConfig keys = config("stubs/obverix/stub/backend/testpk-private.json");
        standIn = new LongdanStandIn();
        standIn.startWeb();
        // The identity-provider socket; its bound port becomes the client's only idp endpoint at
        // 107.
        RpcSocket idp = standIn.open(URI.create("ws://127.0.0.1:0"), "/device", "ONE", keys.idpKey,
                LongdanMessages.IdpRequestContainer.class, LongdanMessages.IdpResponseContainer.class);
        RpcSocket msg = standIn.open(URI.create("ws://127.0.0.1:0"), "/device", "ONE", keys.clusterKeys.get("ONE"),
                LongdanMessages.MsgRequestContainer.class, LongdanMessages.MsgResponseContainer.class);
        // The read-only socket opened next uses this same address under another path, so the
        // cluster and read-only endpoints set at 108-109 both name it.
        String msgUri = "ws://127.0.0.1:" + msg.getPort();
        standIn.open(URI.create(msgUri), "/readonlydevice", "ONE", keys.readOnlyKey,
                LongdanMessages.MsgRequestContainer.class, LongdanMessages.MsgResponseContainer.class);
        context = RuntimeEnvironment.getApplication();
        // The endpoint fields are overwritten here, before LongdanClientHelper.getInstance builds
        // the client at 110; tearDown clears ClusterConfig's static instance again.
        obverix.longdan.ClusterConfig config = obverix.longdan.ClusterConfig.load(context);
        config.idpEndpoints = Collections.singletonList("ws://127.0.0.1:" + idp.getPort());
        config.clusterEndpoints = Collections.singletonMap("ONE", Collections.singletonList(msgUri));
        config.readOnlyEndpoints = Collections.singletonList(msgUri);
        client = LongdanClientHelper.getInstance(context);
        // The auth page request blocks on the network, so it runs through off; its URL carries the
        // form to submit and the k parameter needed at 115.
        LongdanMessages.AuthPageResponse page = off(() -> client.Auth.getAuthPageBlocking("embedded://auth", null, null, null, null, null));
        // Appending a name submits the page's form; with redirects turned off, the Location header
        // stays readable, and its code parameter is the auth code to confirm.
        HttpURLConnection form = (HttpURLConnection) new URL(page.url + "&name=tester").openConnection();
        form.setInstanceFollowRedirects(false);
        final String code = Uri.parse(form.getHeaderField("Location")).getQueryParameter("code");
        off(() -> { client.Auth.confirmAuthCodeBlocking(context, code, Uri.parse(page.url).getQueryParameter("k"), null); return null; });
        client.startDataSync();
        feed = new LongdanMessages.SecureBlob();
        feed.account = client.Auth.getAccount();
        // A direct-kind feed: chat feeds (kind null) wait on ClientMessagingUtils.getHashForSend
        // (notes/jobs-to-client.md, 7).
        feed.kind = "d";
        // Sixteen random bytes give the feed an id of its own in each run.
        feed.id = new byte[16];
        new SecureRandom().nextBytes(feed.id);
        LongdanMessages.CreateFeedRequest create = new LongdanMessages.CreateFeedRequest();
        create.feed = feed;
        // The server must hold the feed before the tests send into it, so the create call blocks
        // until it answers.
        off(() -> { client.msgClient().callSynchronous(create, true); return null; });
    }

    @After
    public void tearDown() throws Exception {
        if (client != null) {
            client.stopDataSync();
            client.dispose();
        }
        standIn.stop();
        // Stops later getInstance calls from handing back objects tied to a stopped
        // LongdanStandIn; the database helper is closed before its own static field is cleared.
        reset(LongdanClientHelper.class, "clientInstance");
        OMSQLiteHelper.getInstance(context).close();
        reset(OMSQLiteHelper.class, "instance");
        reset(obverix.longdan.ClusterConfig.class, "instance");
    }

    /**
     * Parses a JSON key file, found relative to the working directory, into the LongdanMessages
     * ClusterConfig. This is a different type from obverix.longdan.ClusterConfig, which holds the
     * endpoints.
     */
    static ClusterConfig config(String path) throws Exception {
        return Json.fromJson(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8), ClusterConfig.class);
    }

    /**
     * getDeclaredField finds private fields but only on c itself, not on its superclasses; an
     * unknown name throws NoSuchFieldException.
     */
    static void reset(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Network calls may not block the main thread; this runs one on another and waits for it. */
    static <T> T off(Callable<T> call) throws Exception {
        // The call runs on a new thread. Meanwhile the main looper is idled every 10 ms, so work
        // the call posts to the main thread can run. task.get rethrows a failure wrapped in
        // ExecutionException. There is no time limit here, unlike waitFor.
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        while (!task.isDone()) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return task.get();
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for up to 20000 ms, idling the main looper before each deadline check;
        // an exception from the condition ends the wait at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /**
     * Counts rows of the durableJob table for one job type; the tests read 0 as that type's queue
     * being empty.
     */
    int pendingJobs(String type) {
        return (int) DatabaseUtils.queryNumEntries(client.getDbHelper().getReadableDatabase(), "durableJob",
                "type=?", new String[] {type});
    }

    /**
     * Writes the body straight to the server under the given typed id in the test feed, bypassing
     * the job processor; used to plant !feed_details content.
     */
    void overwrite(String type, byte[] id, String body) throws Exception {
        LongdanMessages.OverwriteRequest request = new LongdanMessages.OverwriteRequest();
        request.feed = feed;
        request.messageId = new LongdanMessages.TypedId();
        request.messageId.type = type;
        request.messageId.id = id;
        request.body = body.getBytes(StandardCharsets.UTF_8);
        off(() -> client.msgClient().callSynchronous(request, LongdanMessages.ValueResponse.class, true));
    }

    @Test
    public void controlJobRetriesUntilAcceptedAndPermanentErrorEndsIt() throws Exception {
        // A permanent error (unknown feed) drops the job, so the job behind it on the slice runs.
        LongdanMessages.SecureBlob unknown = new LongdanMessages.SecureBlob();
        // An account and a one-byte id that no feed on the server has.
        unknown.account = "nobody";
        unknown.id = new byte[] {1};
        LongdanMessages.SetAcceptanceRequest refused = new LongdanMessages.SetAcceptanceRequest();
        refused.feed = unknown;
        refused.acceptance = "Blocked";
        client.getDurableJobProcessor().scheduleJob(new ControlMessageJobHandler(refused, feed));

        // Feed details the server cannot read make the rename fail with a temporary error.
        overwrite("!feed_details", new byte[0], "not json");
        LongdanMessages.SetFeedNameRequest rename = new LongdanMessages.SetFeedNameRequest();
        rename.feed = feed;
        rename.name = "Squad";
        client.getDurableJobProcessor().scheduleJob(new ControlMessageJobHandler(rename, feed));
        Thread.sleep(3000);
        // Two control jobs were scheduled and only one row remains: the refused job is gone while
        // the rename is still kept for retry.
        assertEquals(1, pendingJobs(ControlMessageJobHandler.TYPE));

        // Valid JSON now lets the rename's next retry succeed, after which the count drops to 0.
        overwrite("!feed_details", new byte[0], "{}");
        waitFor("the rename to be accepted", () -> pendingJobs(ControlMessageJobHandler.TYPE) == 0);
        LongdanMessages.LDGetMessageRequest get = new LongdanMessages.LDGetMessageRequest();
        get.feed = feed;
        get.key = new LongdanMessages.TypedId();
        get.key.type = "!feed_details";
        get.key.id = new byte[0];
        // Reads the details message back from the server to show that the rename wrote the new
        // name into it.
        LongdanMessages.Envelope details = off(() -> client.msgClient().callSynchronous(get, LongdanMessages.LDGetMessageResponse.class, true)).message;
        assertTrue(new String(details.body, StandardCharsets.UTF_8).contains("Squad"));
    }

    @Test
    public void messageOverwriteJobSendsAndLocalRowGetsServerTimestamp() throws Exception {
        // A fresh typed id of type text; the same id fetches the server's copy at 228.
        LongdanMessages.TypedId id = client.Messaging.generateTypedId("text");
        MessageOverwriteJobHandler job = MessageOverwriteJobHandler.create(feed, id,
                "{\"text\":\"hello\"}".getBytes(StandardCharsets.UTF_8));
        client.getDurableJobProcessor().scheduleJob(job);
        // The job sets localObjId when it writes its local rows, so both that and an empty queue
        // are awaited.
        waitFor("the message to be sent", () -> job.localObjId != null && pendingJobs(MessageOverwriteJobHandler.TYPE) == 0);

        LongdanMessages.LDGetMessageRequest get = new LongdanMessages.LDGetMessageRequest();
        get.feed = feed;
        get.key = id;
        long serverTime = off(() -> client.msgClient().callSynchronous(get, LongdanMessages.LDGetMessageResponse.class, true)).message.timestamp;
        OMMessage message = client.getDbHelper().getObjectById(OMMessage.class, job.localMsgId);
        // The local message row keeps the server timestamp as is, while the object's
        // serverTimestamp is 1000 times coarser: a server time of 5000000 gives 5000.
        assertEquals(serverTime, message.timestamp);
        OMObject object = client.getDbHelper().getObjectById(OMObject.class, job.localObjId);
        assertEquals(2, (int) object.messageStatus);
        assertEquals(serverTime / 1000, (long) object.serverTimestamp);
        assertEquals("hello", object.text);
    }

    @Test
    public void incomingChatObjectIsStoredAndCountedUnread() throws Exception {
        LongdanMessages.Envelope pushed = new LongdanMessages.Envelope();
        pushed.feed = feed;
        pushed.typedId = client.Messaging.generateTypedId("text");
        pushed.account = "friend";
        pushed.timestamp = System.currentTimeMillis() * 1000;
        pushed.body = "{\"text\":\"hi there\"}".getBytes(StandardCharsets.UTF_8);
        // The push is stored off the calling thread, so the object is polled for rather than read
        // at once.
        client.getMessageProcessor().processDurableMessageFromPush(pushed);

        waitFor("the object", () -> !client.getDbHelper().getObjectsByQuery(OMObject.class, "text=?", new String[] {"hi there"}).isEmpty());
        OMObject object = client.getDbHelper().getObjectsByQuery(OMObject.class, "text=?", new String[] {"hi there"}).get(0);
        OMAccount sender = client.getDbHelper().getObjectById(OMAccount.class, object.senderId);
        assertEquals("friend", sender.account);
        assertEquals(0, (int) object.messageStatus);
        OMFeed local = client.getDbHelper().getObjectById(OMFeed.class, object.feedId);
        assertNotNull(local);
        // The one pushed object counts as unread, and the feed's renderable object points to it.
        assertEquals(1, local.numUnread);
        assertEquals((long) object.id, local.renderableObjId);
    }
}

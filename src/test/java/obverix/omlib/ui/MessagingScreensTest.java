package obverix.omlib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import obverix.longdan.LongdanMessages;
import obverix.longdan.LongdanMessages.AuthPageResponse;
import obverix.longdan.LongdanMessages.ClusterConfig;
import obverix.longdan.LongdanMessages.IdpRequestContainer;
import obverix.longdan.LongdanMessages.IdpResponseContainer;
import obverix.longdan.LongdanMessages.MsgRequestContainer;
import obverix.longdan.LongdanMessages.MsgResponseContainer;
import obverix.omlib.api.OmletFeedApi;
import obverix.omlib.api.OmlibApiManager;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMFeed;
import obverix.omlib.service.LongdanClientHelper;
import obverix.omlib.ui.activity.ChatActivity;
import obverix.serialization.Json;
import obverix.stub.backend.LongdanStandIn;

import omlet.game.sdk.R;

/** The messaging screens, opened from their intents against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagingScreensTest {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private LongdanStandIn standIn;
    private Context app;
    private OmlibApiManager api;
    private LongdanClient client;

    @Before
    public void signIn() throws Exception {
        ClusterConfig keys = Json.fromJson(read("stubs/obverix/stub/backend/testpk-private.json"), ClusterConfig.class);
        standIn = new LongdanStandIn();
        standIn.startWeb();
        int idp = standIn.open(URI.create("ws://127.0.0.1:0"), "/device", "ONE", keys.idpKey,
                IdpRequestContainer.class, IdpResponseContainer.class).getPort();
        int cluster = standIn.open(URI.create("ws://127.0.0.1:0"), "/device", "ONE", keys.clusterKeys.get("ONE"),
                MsgRequestContainer.class, MsgResponseContainer.class).getPort();
        standIn.open(URI.create("ws://127.0.0.1:" + cluster), "/readonlydevice", "ONE", keys.readOnlyKey,
                MsgRequestContainer.class, MsgResponseContainer.class);
        setStatic(obverix.longdan.ClusterConfig.class, "instance", Json.fromJson(read("src/main/res/raw/testpk")
                .replace(":3880", ":" + idp).replace(":3881", ":" + cluster), obverix.longdan.ClusterConfig.class));
        setStatic(OmlibApiManager.class, "instance", null);
        setStatic(LongdanClientHelper.class, "clientInstance", null);
        setStatic(OMSQLiteHelper.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        client = LongdanClientHelper.getInstance(app);
        AuthPageResponse page = blocking(() -> client.Auth.getAuthPageBlocking("embedded://auth",
                Collections.singletonList("PublicProfile"), "", null, null, null));
        String location = redirect(page.url + "&name=alice");
        String code = location.substring(location.indexOf("code=") + 5);
        blocking(() -> {
            client.Auth.confirmAuthCodeBlocking(app, code, page.url.substring(page.url.indexOf("k=") + 2), "");
            return null;
        });
        api = OmlibApiManager.getInstance(app);
        api.connect();
    }

    @After
    public void stop() throws Exception {
        worker.shutdownNow();
        client.dispose();
        standIn.stop();
        setStatic(obverix.longdan.ClusterConfig.class, "instance", null);
        setStatic(OmlibApiManager.class, "instance", null);
        setStatic(LongdanClientHelper.class, "clientInstance", null);
        setStatic(OMSQLiteHelper.class, "instance", null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    static String redirect(String url) throws Exception {
        HttpURLConnection submit = (HttpURLConnection) new URL(url).openConnection();
        submit.setInstanceFollowRedirects(false);
        return submit.getHeaderField("Location");
    }

    <T> T blocking(Callable<T> call) throws Exception {
        return worker.submit(call).get(30, TimeUnit.SECONDS);
    }

    /** Runs the main looper until the condition holds (background threads run meanwhile). */
    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** A chat feed of alice's, once the server holds it. */
    Uri newChat() throws Exception {
        Uri feed = blocking(() -> api.feeds().createFeed(OmletFeedApi.FeedKind.Chat));
        waitFor("the feed on the server", () -> serverMessages(feed, null) != null);
        return feed;
    }

    LongdanMessages.SecureBlob ldFeed(Uri feed) {
        return client.getDbHelper().getObjectById(OMFeed.class, ContentUris.parseId(feed)).getLdFeed();
    }

    /** The server's messages of one type in the feed (null when the feed is not there or not reachable). */
    List<LongdanMessages.Envelope> serverMessages(Uri feed, String type) {
        try {
            return blocking(() -> {
                LongdanMessages.LDGetMessagesSinceRequest request = new LongdanMessages.LDGetMessagesSinceRequest();
                request.feed = ldFeed(feed);
                LongdanMessages.LDMessagesResponse response = client.msgClient().callSynchronous(request,
                        LongdanMessages.LDMessagesResponse.class);
                List<LongdanMessages.Envelope> found = new ArrayList<>();
                for (LongdanMessages.Envelope message : response.messages) {
                    if (type == null || type.equals(message.typedId.type)) found.add(message);
                }
                return found;
            });
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void chatSendsTypedTextAndIgnoresAnEmptyOne() throws Exception {
        Uri feed = newChat();
        Activity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(Intent.ACTION_VIEW, feed).setPackage(app.getPackageName())).setup().get();
        EditText text = chat.findViewById(R.id.text_to_send);

        chat.findViewById(R.id.btn_send).performClick();
        text.setText("hello there");
        chat.findViewById(R.id.btn_send).performClick();

        waitFor("the text on the server", () -> serverMessages(feed, "text").size() == 1);
        JSONObject body = new JSONObject(new String(serverMessages(feed, "text").get(0).body, StandardCharsets.UTF_8));
        assertEquals("hello there", body.getString("text"));
        assertEquals("", text.getText().toString());
    }
}

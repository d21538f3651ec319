package obverix.asynctasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import obverix.longdan.LongdanMessages.AuthPageResponse;
import obverix.longdan.LongdanMessages.ClusterConfig;
import obverix.longdan.LongdanMessages.GameTag;
import obverix.longdan.LongdanMessages.IdpRequestContainer;
import obverix.longdan.LongdanMessages.IdpResponseContainer;
import obverix.longdan.LongdanMessages.MsgRequestContainer;
import obverix.longdan.LongdanMessages.MsgResponseContainer;
import obverix.longdan.LongdanMessages.WallResponse;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.service.LongdanClientHelper;
import obverix.serialization.Json;
import obverix.stub.backend.LongdanStandIn;

/** The latest page's fetch (WallFetcher2) lists a game's posts newest first and pages on. */
@RunWith(RobolectricTestRunner.class)
public class GameWallPagingTest {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private LongdanStandIn standIn;

    @Before
    public void startStandIn() throws Exception {
        ClusterConfig keys = Json.fromJson(read("stubs/obverix/stub/backend/testpk-private.json"), ClusterConfig.class);
        standIn = new LongdanStandIn();
        standIn.startWeb();
        int idp = standIn.open(URI.create("ws://127.0.0.1:0"), "/device", "ONE", keys.idpKey,
                IdpRequestContainer.class, IdpResponseContainer.class).getPort();
        int cluster = standIn.open(URI.create("ws://127.0.0.1:0"), "/device", "ONE", keys.clusterKeys.get("ONE"),
                MsgRequestContainer.class, MsgResponseContainer.class).getPort();
        standIn.open(URI.create("ws://127.0.0.1:" + cluster), "/readonlydevice", "ONE", keys.readOnlyKey,
                MsgRequestContainer.class, MsgResponseContainer.class);
        configInstance().set(null, Json.fromJson(read("src/main/res/raw/testpk").replace(":3880", ":" + idp)
                .replace(":3881", ":" + cluster), obverix.longdan.ClusterConfig.class));
    }

    @After
    public void stop() throws Exception {
        worker.shutdownNow();
        standIn.stop();
        configInstance().set(null, null);
    }

    private static Field configInstance() throws Exception {
        Field instance = obverix.longdan.ClusterConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        return instance;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private <T> T blocking(Callable<T> call) throws Exception {
        return worker.submit(call).get(30, TimeUnit.SECONDS);
    }

    private LongdanClient signIn(Context context, String name) throws Exception {
        LongdanClient client = LongdanClientHelper.getInstance(context);
        AuthPageResponse page = blocking(() -> client.Auth.getAuthPageBlocking("embedded://auth",
                Collections.singletonList("PublicProfile"), "", null, null, null));
        HttpURLConnection submit = (HttpURLConnection) new URL(page.url + "&name=" + name).openConnection();
        submit.setInstanceFollowRedirects(false);
        String location = submit.getHeaderField("Location");
        String code = location.substring(location.indexOf("code=") + 5);
        String key = page.url.substring(page.url.indexOf("k=") + 2);
        blocking(() -> { client.Auth.confirmAuthCodeBlocking(context, code, key, ""); return null; });
        return client;
    }

    private static GameTag game(String pkg) {
        GameTag tag = new GameTag();
        tag.tagType = GameTag.TagKind.GAME;
        tag.tagValue = pkg;
        return tag;
    }

    @Test
    public void latestWallListsTheGamesPostsAndPagesOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LongdanClient client = signIn(context, "alice");
        blocking(() -> {
            for (int i = 0; i < 22; i++) {
                client.Games.postVideo("", "clip " + i, null, null, game("com.game"), null, 480, 720, 3.0,
                        new HashMap<>(), "hosted://clip" + i, "video/mp4");
            }
            client.Games.postVideo("", "other game", null, null, game("com.other"), null, 480, 720, 3.0,
                    new HashMap<>(), "hosted://other", "video/mp4");
            return null;
        });

        WallResponse first = blocking(() -> new WallFetcher2(null, context, null, "com.game", null).fetchWall());
        assertEquals(20, first.wall.posts.size());
        assertEquals("clip 21", first.wall.posts.get(0).videoPost.title);
        WallResponse second = blocking(() -> new WallFetcher2(null, context, first.wall.continuationKey, "com.game", null).fetchWall());
        assertEquals(2, second.wall.posts.size());
        assertEquals("clip 0", second.wall.posts.get(1).videoPost.title);
        assertNull(second.wall.continuationKey);
    }
}

package obverix.omlib.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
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
import obverix.longdan.LongdanMessages.IdpRequestContainer;
import obverix.longdan.LongdanMessages.IdpResponseContainer;
import obverix.longdan.LongdanMessages.MsgRequestContainer;
import obverix.longdan.LongdanMessages.MsgResponseContainer;
import obverix.omlib.db.entity.OMDevice;
import obverix.omlib.service.LongdanClientHelper;
import obverix.serialization.Json;
import obverix.stub.backend.LongdanStandIn;

/** Signing in through the web page flow against the backend stand-in, as SignInFragment does. */
@RunWith(RobolectricTestRunner.class)
public class ClientSignInTest {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private LongdanStandIn standIn;

    @Before
    public void startStandIn() throws Exception {
        // The stand-in listens on free ports, and the client is pointed at them with testpk's keys.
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

    @Test
    public void signInStoresTheAccountOnTheDevice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LongdanClient client = LongdanClientHelper.getInstance(context);
        assertNull(client.Auth.getAccount());

        AuthPageResponse page = blocking(() -> client.Auth.getAuthPageBlocking("embedded://auth",
                Collections.singletonList("PublicProfile"), "", null, null, null));
        HttpURLConnection submit = (HttpURLConnection) new URL(page.url + "&name=alice").openConnection();
        submit.setInstanceFollowRedirects(false);
        String location = submit.getHeaderField("Location");
        assertTrue(location, location.startsWith("embedded://auth?code="));
        String code = location.substring(location.indexOf("code=") + 5);
        String key = page.url.substring(page.url.indexOf("k=") + 2);

        blocking(() -> {
            client.Auth.confirmAuthCodeBlocking(context, code, key, "");
            return null;
        });

        String account = client.Auth.getAccount();
        assertTrue(account != null && !account.isEmpty());
        OMDevice device = client.getDbHelper().getObjectById(OMDevice.class, 1L);
        assertEquals(account, device.account);
        assertEquals("ONE", device.cluster);
        LongdanClient restarted = LongdanClientHelper.resetInstance(context, client);
        assertEquals(account, restarted.Auth.getAccount());
        restarted.dispose();
    }
}

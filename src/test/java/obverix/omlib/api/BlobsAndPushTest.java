package obverix.omlib.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.database.DatabaseUtils;
import android.content.Context;
import android.content.Intent;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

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
import obverix.longdan.exception.LongdanException;
import obverix.longdan.exception.LongdanNetworkException;
import obverix.longdan.net.ClientVersionInfo;
import obverix.longdan.net.WsRpcConnectionHandler;
import obverix.omlib.client.ClientStoreItemUtils;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMObject;
import obverix.omlib.db.entity.OMSticker;
import obverix.omlib.exception.NetworkException;
import obverix.omlib.interfaces.BlobUploadListener;
import obverix.omlib.sendable.SendUtils;
import obverix.omlib.service.LongdanClientHelper;
import obverix.serialization.Json;
import obverix.stub.backend.LongdanStandIn;

/**
 * Blobs, sticker packs, picture messages and push through OmlibApiManager against the backend
 * stand-in on free loopback ports. A second device of another account speaks the client
 * library's own RPC connections.
 */
@RunWith(RobolectricTestRunner.class)
public class BlobsAndPushTest {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final SecureRandom random = new SecureRandom();
    private final Application app = RuntimeEnvironment.getApplication();
    private obverix.longdan.ClusterConfig config;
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
        config = Json.fromJson(read("src/main/res/raw/testpk").replace(":3880", ":" + idp).replace(":3881", ":" + cluster),
                obverix.longdan.ClusterConfig.class);
        set(obverix.longdan.ClusterConfig.class, "instance", config);
        newProcess();
    }

    @After
    public void stop() throws Exception {
        LongdanClientHelper.getInstance(app).dispose();
        worker.shutdownNow();
        standIn.stop();
        set(obverix.longdan.ClusterConfig.class, "instance", null);
    }

    /** The app's process starts afresh: its singletons are built again on first use. */
    private void newProcess() throws Exception {
        set(OmlibApiManager.class, "instance", null);
        set(LongdanClientHelper.class, "clientInstance", null);
        set(OMSQLiteHelper.class, "instance", null);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private <T> T blocking(Callable<T> call) throws Exception {
        return worker.submit(call).get(60, TimeUnit.SECONDS);
    }

    private OmlibApiManager api() {
        return OmlibApiManager.getInstance(app);
    }

    private static boolean noJobs(LongdanClient client, String types) {
        return DatabaseUtils.queryNumEntries(client.getDbHelper().getReadableDatabase(), "durableJob", "type IN (" + types + ")") == 0;
    }

    private static void await(String what, Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!done.call()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            Thread.sleep(100);
        }
    }

    /** Signs the app in through the sign-in page, as SignInFragment does. */
    private String signIn(String name) throws Exception {
        LongdanClient client = api().getLdClient();
        AuthPageResponse page = blocking(() -> client.Auth.getAuthPageBlocking("embedded://auth",
                Collections.singletonList("PublicProfile"), "", null, null, null));
        String[] codeAndKey = submitSignInPage(page, name);
        blocking(() -> {
            client.Auth.confirmAuthCodeBlocking(app, codeAndKey[0], codeAndKey[1], "");
            return null;
        });
        return client.Auth.getAccount();
    }

    private static String[] submitSignInPage(AuthPageResponse page, String name) throws Exception {
        HttpURLConnection submit = (HttpURLConnection) new URL(page.url + "&name=" + name).openConnection();
        submit.setInstanceFollowRedirects(false);
        String location = submit.getHeaderField("Location");
        return new String[] { location.substring(location.indexOf("code=") + 5), page.url.substring(page.url.indexOf("k=") + 2) };
    }

    /** Another device: signs in as name on the IdP and talks to the message cluster with the same key. */
    private class Device {
        final WsRpcConnectionHandler<MsgRequestContainer, MsgResponseContainer> msg;
        final String account;

        Device(String name) throws Exception {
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
            account = idp.callSynchronous(codeRequest, LongdanMessages.AuthResponse.class).accountDetails.account;
            idp.dispose();
            msg = new WsRpcConnectionHandler<>(new ClientVersionInfo(), MsgRequestContainer.class, MsgResponseContainer.class, null);
            msg.setup(config.clusterEndpoints.get("ONE").get(0) + "/device", config.clusterKeys.get("ONE"), key, new byte[16], new byte[16]);
        }

        void call(LongdanMessages.BaseMessage request) throws Exception {
            blocking(() -> {
                msg.callSynchronous(request);
                return null;
            });
        }
    }

    private File file(String name, byte[] bytes) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    private static final BlobUploadListener IGNORE_PROGRESS = new BlobUploadListener() {
        public void onPartUploaded(float progress) { }
        public void onPermanentFailure(LongdanException e) { }
        public boolean onRetryableError(LongdanNetworkException e) { return false; }
    };

    /** Uploads through blobs() and records the link as a source of its hash, as a post's reader does. */
    private byte[] upload(byte[] bytes) throws Exception {
        String link = blocking(() -> api().blobs().uploadBlobWithProgress(file("picture.png", bytes), IGNORE_PROGRESS, "image/png", null)).blobLinkString;
        LongdanClient client = api().getLdClient();
        byte[][] hash = new byte[1][];
        client.runOnDbThreadAndWait((db, postCommit) -> hash[0] = client.Blob.ensurePermanentBlobSource(db, postCommit, link, null, "image/png", null));
        return hash[0];
    }

    @Test
    public void picturesUploadAndDownloadBackByteIdenticalAndACorruptedCopyFailsItsHashCheck() throws Exception {
        signIn("alice");
        // One picture fits a single upload; the other is sent in 5 MiB parts.
        for (byte[] picture : Arrays.asList(randomBytes(300_000), randomBytes(6 * 1024 * 1024 + 1000))) {
            byte[] hash = upload(picture);
            File downloaded = blocking(() -> api().blobs().getBlobForHash(hash, false, null));
            assertArrayEquals(picture, Files.readAllBytes(downloaded.toPath()));
        }

        byte[] hash = upload(randomBytes(1000));
        standIn.blobs.stored.get(obverix.omlib.model.OmletModel.Blobs.bytesToHex(hash).toLowerCase())[10] ^= 1;
        try {
            blocking(() -> api().blobs().getBlobForHash(hash, false, null));
            fail("a corrupted blob was accepted");
        } catch (java.util.concurrent.ExecutionException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof NetworkException);
        }
        assertFalse(api().getLdClient().Blob.getStoragePathForBlobWithHash(hash).exists());
    }

    @Test
    public void defaultStickerPackLoadsWithItsImages() throws Exception {
        signIn("alice");
        List<byte[]> images = Arrays.asList(randomBytes(2000), randomBytes(3000));
        LongdanMessages.ItemRef pack = standIn.blobs.publishStickerPack(ClientStoreItemUtils.STICKER_CREATOR,
                ClientStoreItemUtils.STICKER_HERO_EGG_ID, "Heroes", images);
        api().getLdClient().StoreItem.loadDefaultStickers();

        OMSQLiteHelper db = api().getLdClient().getDbHelper();
        await("the sticker pack", () -> db.getObjectByKey(OMSticker.class, Json.toBytes(pack)) != null);
        OMSticker sticker = db.getObjectByKey(OMSticker.class, Json.toBytes(pack));
        assertTrue(sticker.chattable);
        LongdanMessages.StickerMessage content = Json.fromJson(sticker.json, LongdanMessages.StickerMessage.class);
        assertEquals("Heroes", content.settings.details.name);
        // Sticker images are kept encrypted and come back decrypted.
        byte[] secondImage = content.settings.details.images.get(1).fullHash;
        File file = blocking(() -> api().blobs().getBlobForHash(secondImage, true, null));
        assertArrayEquals(images.get(1), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void pictureMessageReachesASecondAccountWithThePicture() throws Exception {
        String bob = blocking(() -> new Device("bob")).account;
        signIn("alice");
        Uri feed = api().feeds().createFeed(OmletFeedApi.FeedKind.Chat);
        api().feeds().addAccountsToFeed(feed, bob);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        File png = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        api().messaging().send(feed, SendUtils.createPicture(Uri.fromFile(png)));

        LongdanClient alice = api().getLdClient();
        await("the picture and its blobs to be sent",
                () -> noJobs(alice, "'upload', 'msg-overwrite'")
                        && !alice.getDbHelper().getObjectsByQuery(OMObject.class, "type='picture' AND messageStatus=2").isEmpty());
        OMObject sent = alice.getDbHelper().getObjectsByQuery(OMObject.class, "type='picture'").get(0);
        byte[] picture = Files.readAllBytes(alice.Blob.getStoragePathForBlobWithHash(sent.fullsizeHash).toPath());

        // The same device changes hands: alice logs out (her data and blobs are deleted), bob signs in.
        blocking(() -> {
            api().auth().logout();
            return null;
        });
        assertFalse(alice.Blob.getStoragePathForBlobWithHash(sent.fullsizeHash).exists());
        signIn("bob");
        OMSQLiteHelper db = api().getLdClient().getDbHelper();
        await("the picture at bob", () -> !db.getObjectsByQuery(OMObject.class, "type='picture'").isEmpty());
        OMObject received = db.getObjectsByQuery(OMObject.class, "type='picture'").get(0);
        assertArrayEquals(sent.fullsizeHash, received.fullsizeHash);
        File file = blocking(() -> api().blobs().getBlobForHash(received.fullsizeHash, false, null));
        assertArrayEquals(picture, Files.readAllBytes(file.toPath()));
    }

    /** What the system does for the app: broadcasts reach the manifest's receivers, started services run. */
    private void runSystem() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
        }
    }

    @Test
    public void pushWakesSyncThroughTheNotificationServiceAndPostsANotification() throws Exception {
        Device alice = blocking(() -> new Device("alice"));
        signIn("bob");
        LongdanClient bob = api().getLdClient();
        // Push registration runs on sign-in: a GCM token, then its key in a control message.
        await("push registration", () -> noJobs(bob, "'gcm-registration', 'CONTROL'")
                && app.getSharedPreferences("gms-instance-id", Context.MODE_PRIVATE).getAll().size() == 1);
        Thread.sleep(500);
        await("push registration", () -> noJobs(bob, "'gcm-registration', 'CONTROL'"));
        // The app's process ends; the push brings it back.
        bob.dispose();
        newProcess();

        LongdanMessages.SecureBlob feed = new LongdanMessages.SecureBlob();
        feed.account = alice.account;
        feed.id = randomBytes(32);
        LongdanMessages.CreateFeedRequest create = new LongdanMessages.CreateFeedRequest();
        create.feed = feed;
        alice.call(create);
        LongdanMessages.AddMemberRequest add = new LongdanMessages.AddMemberRequest();
        add.feed = feed;
        add.account = bob.Auth.getAccount();
        alice.call(add);
        LongdanMessages.OverwriteRequest text = new LongdanMessages.OverwriteRequest();
        text.feed = feed;
        text.messageId = new LongdanMessages.TypedId();
        text.messageId.type = "text";
        text.messageId.id = randomBytes(32);
        text.body = "{\"text\":\"ping\"}".getBytes(StandardCharsets.UTF_8);
        alice.call(text);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await("a notification", () -> {
            runSystem();
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).endsWith("ping")) return true;
            }
            return false;
        });
        alice.msg.dispose();
    }
}

/*
 * Exercises OmlibApiManager against a LongdanStandIn server on local ports: sign-in by IdP page,
 * service token, e-mailed or texted PIN, then feeds, messaging, sync, identity linking, profile
 * jobs and the failure paths. setUp() starts the server, rewrites the bundled cluster config to
 * its ports and connects a fresh API; tearDown() stops the API looper, disposes the client and
 * closes the database before clearing the singletons. Blocking client calls go through
 * onApiThread(), and every wait goes through waitFor(), which keeps the main looper running
 * because the client posts its callbacks there. signIn() returns only once the message socket has
 * a session for the new account.
 */
package obverix.omlib.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import obverix.longdan.LongdanMessages;
import obverix.longdan.LongdanMessages.IdpRequestContainer;
import obverix.longdan.LongdanMessages.IdpResponseContainer;
import obverix.longdan.LongdanMessages.MsgRequestContainer;
import obverix.longdan.LongdanMessages.MsgResponseContainer;
import obverix.longdan.exception.LongdanException;
import obverix.longdan.net.WsRpcConnectionHandler;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMAccount;
import obverix.omlib.exception.AuthenticationException;
import obverix.omlib.exception.NetworkException;
import obverix.omlib.interfaces.OnAuthenticationCompleteListener;
import obverix.omlib.jobs.RefreshPersonalProfileJobHandler;
import obverix.omlib.model.AccountProfile;
import obverix.omlib.model.OmletModel;
import obverix.omlib.model.RawIdentity;
import obverix.omlib.sendable.SendUtils;
import obverix.omlib.service.LongdanClientHelper;
import obverix.omlib.service.OmlibContentProvider;
import obverix.serialization.Json;
import obverix.stub.backend.LongdanStandIn;

/**
 * The public API against the backend stand-in (raw/testpk's keys, on free ports): sign-in through the
 * IdP page or with a sign-in service's token, logout, feeds and messages, sync to a second account,
 * identity linking by PIN, the own profile name, picture and details jobs, contact profile refresh,
 * and the error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class OmlibApiManagerTest {
    private Context context;
    /**
     * The private cluster config read from the test keys; it supplies the IdP, cluster and
     * read-only keys the server is opened with.
     */
    private LongdanMessages.ClusterConfig keys;
    private LongdanStandIn standIn;
    /**
     * The ports chosen when the server first opens its endpoints; a test can reopen on the same
     * ports so the client's config still points at them.
     */
    private int idpPort;
    private int clusterPort;
    /**
     * The API singleton for this test, created in setUp() after the config has been replaced.
     */
    private OmlibApiManager api;

    /**
     * The order matters: old singletons are cleared first, the content provider and server come
     * next, and the config can only be rewritten once the server's ports are known.
     */
    @Before
    public void setUp() throws Exception {
        clearSingletons();
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(OmlibContentProvider.class, OmlibContentProvider.getAuthority(context));
        keys = Json.fromJson(read("stubs/obverix/stub/backend/testpk-private.json"), LongdanMessages.ClusterConfig.class);
        startStandIn(keys.clusterKeys.get("ONE"), 0, 0);
        // The client is pointed at the stand-in's free ports with testpk's public keys.
        Field config = obverix.longdan.ClusterConfig.class.getDeclaredField("instance");
        config.setAccessible(true);
        // The bundled config's ports are replaced by the real ones, e.g. ":3880" becomes ":" +
        // idpPort, before the instance is stored by reflection.
        config.set(null, Json.fromJson(read("src/main/res/raw/testpk").replace(":3880", ":" + idpPort)
                .replace(":3881", ":" + clusterPort), obverix.longdan.ClusterConfig.class));
        api = OmlibApiManager.getInstance(context);
        api.connect();
    }

    /**
     * Port 0 lets the system pick a free port; passing earlier ports reopens on them. The
     * read-only endpoint shares the cluster port under its own path and key.
     */
    private void startStandIn(byte[] clusterKey, int idp, int cluster) throws Exception {
        standIn = new LongdanStandIn();
        standIn.startWeb();
        idpPort = standIn.open(URI.create("ws://127.0.0.1:" + idp), "/device", "ONE", keys.idpKey,
                IdpRequestContainer.class, IdpResponseContainer.class).getPort();
        clusterPort = standIn.open(URI.create("ws://127.0.0.1:" + cluster), "/device", "ONE", clusterKey,
                MsgRequestContainer.class, MsgResponseContainer.class).getPort();
        standIn.open(URI.create("ws://127.0.0.1:" + clusterPort), "/readonlydevice", "ONE", keys.readOnlyKey,
                MsgRequestContainer.class, MsgResponseContainer.class);
    }

    /**
     * Paths are relative to the working directory the tests run in.
     */
    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /** The API, its client and database are process singletons: each test starts them anew. */
    @After
    public void tearDown() throws Exception {
        // The API's looper is stopped before the client is disposed; disposal holds the client's
        // shared lock, and the server goes down last.
        api.looperThread.handler.getLooper().quit();
        synchronized (LongdanClient.sharedLock) {
            LongdanClientHelper.getInstance(context).dispose();
        }
        OMSQLiteHelper.getInstance(context).close();
        clearSingletons();
        standIn.stop();
    }

    /**
     * Nulls each static instance field so the next getInstance call builds a new object.
     */
    private static void clearSingletons() throws Exception {
        clear(OmlibApiManager.class, "instance");
        clear(LongdanClientHelper.class, "clientInstance");
        clear(OMSQLiteHelper.class, "instance");
        clear(obverix.longdan.ClusterConfig.class, "instance");
    }

    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the call on the API thread, where blocking network calls are allowed. */
    private <T> T onApiThread(Callable<T> call) throws Exception {
        Object[] result = new Object[1];
        CountDownLatch done = new CountDownLatch(1);
        api.run(a -> {
            try {
                result[0] = call.call();
            } catch (Throwable t) {
                result[0] = t;
            }
            done.countDown();
        });
        // Waiting with waitFor rather than on the latch alone keeps the main looper running while
        // the API thread works.
        waitFor("API call", () -> done.getCount() == 0);
        if (result[0] instanceof Exception) throw (Exception) result[0];
        if (result[0] instanceof Error) throw (Error) result[0];
        @SuppressWarnings("unchecked") T value = (T) result[0];
        return value;
    }

    /** Polls while running the main looper, which the client posts its callbacks to. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * Signs in as SignInFragment does (the auth page, the Omlet ID form, then the code) and waits
     * until the message socket has a session on the account's cluster.
     */
    private String signIn(String name) throws Exception {
        CountDownLatch session = new CountDownLatch(1);
        // Registered before sign-in so no session event can be missed; sessions opened while no
        // account is set are ignored.
        api.getLdClient().msgClient().addSessionListener(new WsRpcConnectionHandler.SessionListener() {
            @Override
            public void onSessionEstablished(WsRpcConnectionHandler handler) {
                if (api.auth().getAccount() != null) session.countDown();
            }

            @Override
            public void onSessionDisconnected(WsRpcConnectionHandler handler) {
            }
        });
        onApiThread(() -> {
            LongdanMessages.AuthPageResponse page = api.getLdClient().Auth.getAuthPageBlocking(
                    "embedded://auth", Collections.singletonList("PublicProfile"), null, null, null, null);
            // The page URL already has a query, so the name is appended as a parameter; redirects
            // are left unfollowed so the code can be read from the Location header.
            HttpURLConnection form = (HttpURLConnection) new URL(page.url + "&name=" + name).openConnection();
            form.setInstanceFollowRedirects(false);
            String location = form.getHeaderField("Location");
            Uri redirect = Uri.parse(location);
            // The code from the redirect is confirmed together with the page's "k" parameter.
            api.getLdClient().Auth.confirmAuthCodeBlocking(context, redirect.getQueryParameter("code"),
                    Uri.parse(page.url).getQueryParameter("k"), "");
            return null;
        });
        waitFor("account", () -> api.auth().getAccount() != null);
        String account = api.auth().getAccount();
        // A call reconnects the socket if the move to the cluster failed on the way.
        long end = System.currentTimeMillis() + 30000;
        // Every 200 ms without a session, a profile lookup makes the client reconnect;
        // NetworkException from that lookup is expected and ignored.
        while (!session.await(200, TimeUnit.MILLISECONDS)) {
            assertTrue("timed out waiting for a session on the account's cluster", System.currentTimeMillis() < end);
            try {
                onApiThread(() -> api.identity().lookupProfile(account));
            } catch (NetworkException retried) {
            }
        }
        return account;
    }

    private void logout() throws Exception {
        onApiThread(() -> {
            api.auth().logout();
            return null;
        });
    }

    /**
     * A null cursor counts as zero rows.
     */
    private int count(Uri uri, String selection, String... args) {
        try (Cursor c = context.getContentResolver().query(uri, null, selection, args, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    @Test
    public void signsInThroughTheIdpAndLogoutClearsTheAccountAndItsData() throws Exception {
        CountDownLatch connected = new CountDownLatch(1);
        // The listener is added before sign-in; the test waits on it only after isAuthenticated()
        // turns true.
        api.auth().addOnAccountConnectedListener(account -> connected.countDown());
        assertFalse(api.auth().isAuthenticated());

        String alice = signIn("alice");
        assertTrue(api.auth().isAuthenticated());
        waitFor("account listener", () -> connected.getCount() == 0);
        assertEquals("alice", onApiThread(() -> api.identity().lookupProfile(alice)).name);
        Uri feed = onApiThread(() -> api.feeds().createFeed(OmletFeedApi.FeedKind.Chat));
        // Creating a chat feed leaves exactly one feed row locally, and logout is expected to
        // remove it.
        assertEquals(1, count(OmletModel.Feeds.getUri(context), null));

        logout();
        assertNull(api.auth().getAccount());
        assertFalse(api.auth().isAuthenticated());
        assertEquals(0, count(OmletModel.Feeds.getUri(context), null));
        assertNotNull(feed);
    }

    @Test
    public void textSentToANewFeedIsStampedByTheServerAndReachesTheOtherMemberThroughSync() throws Exception {
        // Bob signs in first so his account exists on the server before Alice adds him to a feed.
        String bob = signIn("bob");
        logout();
        signIn("alice");

        Uri feed = onApiThread(() -> api.feeds().createFeed(OmletFeedApi.FeedKind.Chat));
        api.feeds().addAccountsToFeed(feed, bob);
        onApiThread(() -> {
            api.feeds().setFeedName(feed, "Squad");
            api.messaging().send(feed, SendUtils.createText("hello bob"));
            return null;
        });
        String feedId = Long.toString(android.content.ContentUris.parseId(feed));
        // Waits for exactly one row matching the text in this feed with the status the server sets
        // once it accepts the message.
        waitFor("the text accepted and stamped by the server", () -> count(OmletModel.Objects.getUri(context),
                "feedId=? AND type='text' AND text='hello bob' AND messageStatus=2", feedId) == 1);

        logout();
        signIn("bob");
        // After switching accounts, the text and the feed name must reach Bob through sync alone.
        waitFor("alice's text synced to bob", () -> count(OmletModel.Objects.getUri(context),
                "type='text' AND text='hello bob'") == 1);
        waitFor("the feed name synced to bob", () -> count(OmletModel.Feeds.getUri(context), "name='Squad'") == 1);
    }

    @Test
    public void anUnknownAccountHasNoProfileAndAServerThatIsDownGivesNetworkException() throws Exception {
        signIn("carol");
        // An account the server does not know yields a null profile, not an exception.
        assertNull(onApiThread(() -> api.identity().lookupProfile("no-such-account")));

        // With the server stopped, the same lookup must fail with NetworkException.
        standIn.stop();
        try {
            onApiThread(() -> api.identity().lookupProfile("no-such-account"));
            fail("lookup reached a stopped server");
        } catch (NetworkException expected) {
        }
    }

    @Test
    public void aClusterThatFailsAuthenticationLogsTheDeviceOut() throws Exception {
        String dave = signIn("dave");
        standIn.stop();
        // The same endpoints under another key: the client's check of the challenge proof fails
        // when the next call reconnects.
        startStandIn(keys.idpKey, idpPort, clusterPort);
        try {
            // The lookup itself may fail with NetworkException; what the test checks is that the
            // account is cleared afterwards.
            onApiThread(() -> api.identity().lookupProfile(dave));
        } catch (NetworkException expected) {
        }

        waitFor("logout on bad authentication", () -> api.auth().getAccount() == null);
    }

    /**
     * The account row stored locally, or null when none exists.
     */
    private OMAccount account(String account) {
        return api.getLdClient().getDbHelper().getObjectByKey(OMAccount.class, account);
    }

    private boolean linked(String value) {
        return api.auth().getLinkedIdentities().stream().anyMatch(identity -> value.equals(identity.value));
    }

    /** Confirms the PIN as a user would type it; the result is the server's refusal, or null. */
    private LongdanException confirmPin(LongdanMessages.IdentityProvider identity, String pin) throws Exception {
        LongdanException[] result = new LongdanException[1];
        CountDownLatch done = new CountDownLatch(1);
        api.getLdClient().Auth.confirmPinForIdentity(identity, pin, new OnAuthenticationCompleteListener() {
            @Override
            public void onAccountConnected(String account) {
                done.countDown();
            }

            @Override
            public void onException(LongdanException e) {
                result[0] = e;
                done.countDown();
            }
        });
        waitFor("the PIN confirmed or refused", () -> done.getCount() == 0);
        return result[0];
    }

    /** Signs in with a sign-in service's token as a host game does; the result is the account connected. */
    private String serviceSignIn(String token) throws Exception {
        Object[] result = new Object[1];
        api.auth().authenticateWithServiceToken("partner", token, new OnAuthenticationCompleteListener() {
            @Override
            public void onAccountConnected(String account) {
                result[0] = account;
            }

            @Override
            public void onException(LongdanException e) {
                result[0] = e;
            }
        });
        waitFor("the service sign-in", () -> result[0] != null);
        assertTrue(String.valueOf(result[0]), result[0] instanceof String);
        return (String) result[0];
    }

    @Test
    public void aServiceTokenSignsInToTheAccountItNamesEachTime() throws Exception {
        String ivy = serviceSignIn("token-of-ivy");
        assertEquals(ivy, api.auth().getAccount());
        logout();
        assertNull(api.auth().getAccount());
        // The same token signs in to the same account again after logout.
        assertEquals(ivy, serviceSignIn("token-of-ivy"));
        waitFor("the account applied", () -> ivy.equals(api.auth().getAccount()));
    }

    @Test
    public void anEmailedPinSignsInWithTheAddressLinkedWhichCanBeUnlinked() throws Exception {
        String address = "erin@example.com";
        // connectEmailBlocking returns only after the PIN is confirmed, so it runs on its own
        // thread while the test reads the PIN the server issued.
        FutureTask<Void> connect = new FutureTask<>(() -> {
            api.getLdClient().Auth.connectEmailBlocking(context, address);
            return null;
        });
        new Thread(connect).start();
        waitFor("the PIN e-mailed", () -> standIn.identities.pin("email", address) != null);
        String pin = standIn.identities.pin("email", address);
        RawIdentity email = RawIdentity.create(address, RawIdentity.IdentityType.Email);

        // "0000" is used unless it is the real PIN, in which case "1111" is used, so the first
        // attempt is always wrong and must leave no account signed in.
        assertNotNull("a wrong PIN is refused", confirmPin(email.asLdIdentity(), pin.equals("0000") ? "1111" : "0000"));
        assertNull(api.auth().getAccount());
        assertNull(confirmPin(email.asLdIdentity(), pin));
        waitFor("the blocking e-mail sign-in", connect::isDone);
        connect.get();
        assertNotNull(api.auth().getAccount());
        waitFor("the address among the linked identities", () -> linked(address));

        onApiThread(() -> {
            api.auth().unlinkIdentity(email);
            return null;
        });
        waitFor("the address unlinked", () -> !linked(address));
        // Unlinking an address that is no longer linked must fail with AuthenticationException.
        try {
            onApiThread(() -> {
                api.auth().unlinkIdentity(email);
                return null;
            });
            fail("an identity that is not linked was unlinked");
        } catch (AuthenticationException expected) {
        }
    }

    @Test
    public void aPinTextedToTheSimsNumberIsReadFromTheSmsAndSignsIn() throws Exception {
        String number = "+14155550123";
        // The SIM's number is set first because connectPhoneBlocking takes no number and is handed
        // none.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(number);
        FutureTask<Void> connect = new FutureTask<>(() -> {
            api.getLdClient().Auth.connectPhoneBlocking(context);
            return null;
        });
        new Thread(connect).start();
        LongdanMessages.IdentityProvider phone = RawIdentity.create(number).asLdIdentity();
        waitFor("the PIN texted", () -> standIn.identities.pin(phone.type, phone.value) != null);

        // The network delivers the text as the system does: an SMS_RECEIVED broadcast of its PDUs.
        context.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] { smsDeliverPdu("16505550100", "Your Omlet PIN is " + standIn.identities.pin(phone.type, phone.value)) }));
        waitFor("the texted sign-in", connect::isDone);
        connect.get();
        assertNotNull(api.auth().getAccount());
    }

    /** A GSM SMS-DELIVER PDU: no SMSC, an international sender, the text in the 7-bit alphabet. */
    private static byte[] smsDeliverPdu(String sender, String text) {
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        // A zero SMSC length, then the first octet, the sender's digit count and the international
        // number type.
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(sender.length());
        pdu.write(0x91);
        // Digits go in pairs with the second in the high nibble, padded with F when the count is
        // odd; for "16505550100" the first byte is 0x61 and the last 0xF0.
        for (int i = 0; i < sender.length(); i += 2) {
            int high = i + 1 < sender.length() ? sender.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (sender.charAt(i) - '0'));
        }
        // Protocol identifier and data coding scheme, both zero for default 7-bit text, followed
        // by the seven timestamp bytes.
        pdu.write(0x00);
        pdu.write(0x00);
        pdu.write(new byte[] { 0x62, 0x21, 0x61, 0x00, 0x00, 0x00, 0x00 }, 0, 7);
        // The length field counts characters (septets), not the bytes that follow.
        pdu.write(text.length());
        int bits = 0;
        int pending = 0;
        // Septets are packed low bits first: "Yo" gives pending 0x59 after 'Y', then 0x37D9 after
        // 'o', writing 0xD9 and keeping 0x37 with six bits pending.
        for (char c : text.toCharArray()) {
            pending |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(pending & 0xFF);
                pending >>>= 8;
                bits -= 8;
            }
        }
        // Any bits left over are written as a final partly filled byte.
        if (bits > 0) pdu.write(pending & 0xFF);
        return pdu.toByteArray();
    }

    @Test
    public void aNewNicknameReachesTheServerAndAnOlderOwnProfileIsNotApplied() throws Exception {
        String frank = signIn("frank");
        api.identity().setUserNickname("Frank F");
        // Setting the nickname is expected to bring the server's profile back as version 1 with
        // the new name.
        waitFor("the server's newer profile applied", () -> account(frank) != null
                && account(frank).profileVersion == 1 && "Frank F".equals(account(frank).name));
        assertEquals("Frank F", onApiThread(() -> api.identity().lookupProfile(frank)).name);

        // A newer profile is already here when an older answer (version 1) comes in.
        LongdanClient client = api.getLdClient();
        // Within one database transaction the local row is raised to version 5 with a new name and
        // a profile refresh is scheduled, so the server's version-1 answer arrives when a newer
        // row is already stored.
        client.runOnDbThreadAndWait((db, postCommit) -> {
            OMAccount me = db.getObjectByKey(OMAccount.class, frank);
            me.name = "Newer";
            me.profileVersion = 5;
            db.updateObject(me);
            client.getDurableJobProcessor().scheduleFromDbThread(new RefreshPersonalProfileJobHandler(), db, postCommit);
        });
        // The refresh is done once no durable job of its type remains; the name must then still be
        // the local one.
        waitFor("the refresh done", () -> android.database.DatabaseUtils.queryNumEntries(
                client.getDbHelper().getReadableDatabase(), "durableJob", "type=?", new String[] {RefreshPersonalProfileJobHandler.TYPE}) == 0);
        assertEquals("Newer", account(frank).name);
    }

    @Test
    public void aNewProfilePictureIsUploadedAndSetOnTheServer() throws Exception {
        String gina = signIn("gina");
        // Bytes framed by the JPEG start and end markers are enough to stand as the picture.
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
        byte[] hash = java.security.MessageDigest.getInstance("MD5").digest(jpeg);
        api.identity().setUserProfileImage(new java.io.ByteArrayInputStream(jpeg));
        waitFor("the server's profile with the picture applied", () -> account(gina).profileVersion == 1);
        // The local thumbnail hash and the hash in the server's picture link must both equal the
        // MD5 of the uploaded bytes.
        assertArrayEquals(hash, account(gina).thumbnailHash);
        String link = onApiThread(() -> api.identity().lookupProfile(gina)).profilePictureLink;
        assertArrayEquals(hash, obverix.omlib.client.ClientBlobUtils.hashFromLongdanUrl(link));
    }

    @Test
    public void staleContactProfilesAreFetchedAndAnUnknownAccountIsNotRetried() throws Exception {
        String bob = signIn("bob");
        logout();
        signIn("alice");

        // Asking for a feed with Bob and an unknown account causes their profiles to be fetched in
        // the background.
        onApiThread(() -> api.feeds().getFixedMembershipFeed(Arrays.asList(bob, "no-such-account")));
        waitFor("bob's profile fetched", () -> account(bob) != null && account(bob).upToDate && "bob".equals(account(bob).name));
        assertEquals("bob", api.getLdClient().Identity.getOmletIdForAccount(bob));
        // The unknown account is marked up to date with no name, so it is not asked for again.
        waitFor("the unknown account given up on", () -> account("no-such-account").upToDate);
        assertNull(account("no-such-account").name);
    }
}

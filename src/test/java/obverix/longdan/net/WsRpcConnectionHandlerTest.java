/*
 * Exercises WsRpcConnectionHandler against a LongdanStandIn web server and an identity socket
 * opened on it with a fresh X25519 server key. Each test sets a handler up with that socket's URL,
 * a server public key, a random client key, the API key and a secret, then makes calls through a
 * blocking helper. The tests cover sign-in through the hosted auth page with its push, failure
 * reporting under a wrong server key, the server time delta learned from keepalives, and a new
 * session when keys are set again. Each test disposes its handler, and the server is stopped after
 * each test.
 */
package obverix.longdan.net;

import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.math.ec.rfc7748.X25519;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obverix.longdan.LongdanMessages.AccountConnectedPush;
import obverix.longdan.LongdanMessages.AuthCodeRequest;
import obverix.longdan.LongdanMessages.AuthPageRequest;
import obverix.longdan.LongdanMessages.AuthPageResponse;
import obverix.longdan.LongdanMessages.AuthResponse;
import obverix.longdan.LongdanMessages.BaseMessage;
import obverix.longdan.LongdanMessages.GetAccountRequest;
import obverix.longdan.LongdanMessages.IdpRequestContainer;
import obverix.longdan.LongdanMessages.IdpResponseContainer;
import obverix.longdan.exception.LongdanException;
import obverix.stub.backend.LongdanStandIn;
import obverix.stub.backend.RpcSocket;

@RunWith(RobolectricTestRunner.class)
public class WsRpcConnectionHandlerTest {
    private final SecureRandom random = new SecureRandom();
    /**
     * Random for each test instance; handlers receive the matching public key through publicKey.
     */
    private final byte[] serverPrivate = randomKey();
    private final byte[] apiKey = "test-api-key".getBytes(StandardCharsets.UTF_8);
    private LongdanStandIn standIn;
    private RpcSocket idp;

    @Before
    public void startStandIn() throws Exception {
        standIn = new LongdanStandIn();
        standIn.startWeb();
        // Port 0 lets the system choose; handlers read the actual port from idp.getPort.
        idp = standIn.open(URI.create("ws://127.0.0.1:0"), "/device", "ONE", serverPrivate,
                IdpRequestContainer.class, IdpResponseContainer.class);
    }

    @After
    public void stopStandIn() throws Exception {
        standIn.stop();
    }

    private byte[] randomKey() {
        byte[] key = new byte[32];
        random.nextBytes(key);
        return key;
    }

    private static byte[] publicKey(byte[] privateKey) {
        byte[] key = new byte[32];
        // Derives the X25519 public key by multiplying the base point by the 32-byte private key.
        X25519.scalarMultBase(privateKey, 0, key, 0);
        return key;
    }

    private WsRpcConnectionHandler handler(byte[] serverPublic, WsRpcConnectionHandler.BadAuthenticationListener badAuth) {
        WsRpcConnectionHandler handler = new WsRpcConnectionHandler(new ClientVersionInfo(),
                IdpRequestContainer.class, IdpResponseContainer.class, badAuth);
        // Each handler gets a new random client private key.
        handler.setup("ws://127.0.0.1:" + idp.getPort() + "/device", serverPublic, randomKey(), apiKey,
                "test-secret".getBytes(StandardCharsets.UTF_8));
        return handler;
    }

    /**
     * Turns the callback API into a blocking call: the callback stores either the response or the
     * exception and releases the latch. Waits up to 10 s, then rethrows a stored LongdanException
     * or casts the response to the requested type.
     */
    private static <T extends BaseMessage> T call(WsRpcConnectionHandler handler, BaseMessage request, Class<T> type) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Object[] result = new Object[1];
        handler.call(request, type, new WsRpcConnection.OnRpcResponse<T>() {
            @Override
            public void onResponse(T response) {
                result[0] = response;
                done.countDown();
            }

            @Override
            public void onException(LongdanException ex) {
                result[0] = ex;
                done.countDown();
            }
        });
        assertTrue("no reply", done.await(10, TimeUnit.SECONDS));
        if (result[0] instanceof Exception) throw (Exception) result[0];
        return type.cast(result[0]);
    }

    @Test
    public void authenticatesAndSignsInThroughThePageWithAccountConnectedPush() throws Exception {
        WsRpcConnectionHandler handler = handler(publicKey(serverPrivate), null);
        CountDownLatch connectedPush = new CountDownLatch(1);
        handler.addPushReceiver(AccountConnectedPush.class, push -> connectedPush.countDown());

        // Before sign-in the account request succeeds but carries no account details.
        assertNull(call(handler, new GetAccountRequest(), AuthResponse.class).accountDetails);

        AuthPageRequest pageRequest = new AuthPageRequest();
        pageRequest.service = "embedded://auth";
        pageRequest.scopes = Collections.singletonList("PublicProfile");
        AuthPageResponse page = call(handler, pageRequest, AuthPageResponse.class);
        // Appending name=alice submits the page; with redirects off, the 302 and its Location can
        // be inspected.
        HttpURLConnection submit = (HttpURLConnection) new URL(page.url + "&name=alice").openConnection();
        submit.setInstanceFollowRedirects(false);
        assertEquals(302, submit.getResponseCode());
        String location = submit.getHeaderField("Location");
        assertTrue(location, location.startsWith("embedded://auth?code="));

        AuthCodeRequest codeRequest = new AuthCodeRequest();
        // service carries the value after code= in the redirect, and code carries the k parameter
        // of the page URL.
        codeRequest.service = location.substring(location.indexOf("code=") + 5);
        codeRequest.code = page.url.substring(page.url.indexOf("k=") + 2);
        codeRequest.locale = "";
        AuthResponse signedIn = call(handler, codeRequest, AuthResponse.class);
        assertEquals("ONE", signedIn.accountDetails.cluster);
        // The signed-in response returns the API key given to setup as appId.
        assertArrayEquals(apiKey, signedIn.appId);
        // AccountConnectedPush arrives apart from the call's reply, so it is awaited separately.
        assertTrue(connectedPush.await(10, TimeUnit.SECONDS));
        // A new account request now returns the same account the sign-in reported.
        assertEquals(signedIn.accountDetails.account,
                call(handler, new GetAccountRequest(), AuthResponse.class).accountDetails.account);
        handler.dispose();
    }

    @Test
    public void wrongServerKeyReportsBadAuthentication() throws Exception {
        CountDownLatch badAuth = new CountDownLatch(1);
        // The handler gets the public key of an unrelated private key, which does not match the
        // server's.
        WsRpcConnectionHandler handler = handler(publicKey(randomKey()), badAuth::countDown);
        try {
            call(handler, new GetAccountRequest(), AuthResponse.class);
            fail("call went through with the wrong server key");
        } catch (LongdanException expected) {
        }
        // Besides failing the call, the handler must report the mismatch through the
        // bad-authentication listener.
        assertTrue(badAuth.await(10, TimeUnit.SECONDS));
        handler.dispose();
    }

    @Test
    public void keepAliveUpdatesServerTimeDelta() throws Exception {
        long offset = 3_600_000L;
        // The server's clock runs one hour ahead of the local one.
        standIn.clock = () -> System.currentTimeMillis() + offset;
        WsRpcConnectionHandler handler = handler(publicKey(serverPrivate), null);
        handler.incrementInterest();
        call(handler, new GetAccountRequest(), AuthResponse.class);
        // The delta is still zero right after the first call; only a keepalive updates it.
        assertEquals(0, handler.getServerTimeDelta());
        // The first keepalive goes 14 s after the socket opens.
        long deadline = System.currentTimeMillis() + 25_000;
        while (handler.getServerTimeDelta() == 0 && System.currentTimeMillis() < deadline) Thread.sleep(200);
        // Within 5 s of tolerance the delta equals the one-hour offset, so it is server time minus
        // local time.
        assertEquals(offset, handler.getServerTimeDelta(), 5_000);
        handler.dispose();
    }

    @Test
    public void newKeysWhileSignedOnReconnectWithNoRequestWaiting() throws Exception {
        WsRpcConnectionHandler handler = handler(publicKey(serverPrivate), null);
        // Two sessions are expected: the first from the call below, the second after setup is
        // called again with new keys.
        CountDownLatch established = new CountDownLatch(2);
        handler.addSessionListener(new WsRpcConnectionHandler.SessionListener() {
            @Override
            public void onSessionEstablished(WsRpcConnectionHandler h) {
                established.countDown();
            }

            @Override
            public void onSessionDisconnected(WsRpcConnectionHandler h) {
            }
        });
        handler.incrementInterest();
        call(handler, new GetAccountRequest(), AuthResponse.class);
        // setup runs again on the live handler with a new client private key, and a new session
        // must open even though no call follows.
        handler.setup("ws://127.0.0.1:" + idp.getPort() + "/device", publicKey(serverPrivate), randomKey(), apiKey,
                "test-secret".getBytes(StandardCharsets.UTF_8));
        assertTrue("no new session", established.await(10, TimeUnit.SECONDS));
        handler.dispose();
    }
}

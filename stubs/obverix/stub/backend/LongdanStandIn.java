// Stand-in for the messaging backend and its IdP (not the real service): see the class comment.
package obverix.stub.backend;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import obverix.longdan.LongdanMessages.AccountConnectedPush;
import obverix.longdan.LongdanMessages.AccountDetails;
import obverix.longdan.LongdanMessages.AuthCodeRequest;
import obverix.longdan.LongdanMessages.AuthPageRequest;
import obverix.longdan.LongdanMessages.AuthPageResponse;
import obverix.longdan.LongdanMessages.AuthResponse;
import obverix.longdan.LongdanMessages.AuthenticationRequest;
import obverix.longdan.LongdanMessages.BaseMessage;
import obverix.longdan.LongdanMessages.ClusterConfig;
import obverix.longdan.LongdanMessages.GetAccountRequest;
import obverix.longdan.LongdanMessages.IdentityProvider;
import obverix.longdan.LongdanMessages.IdpRequestContainer;
import obverix.longdan.LongdanMessages.IdpResponseContainer;
import obverix.longdan.LongdanMessages.MsgRequestContainer;
import obverix.longdan.LongdanMessages.MsgResponseContainer;
import obverix.longdan.LongdanMessages.RpcRequest;
import obverix.longdan.LongdanMessages.RpcResponse;
import obverix.serialization.Json;

/**
 * Stand-in for the messaging backend and its identity provider (IdP), for runs and tests on this
 * machine (own code, written from the client's callers). It listens on 127.0.0.1 at the endpoints
 * of the ClusterConfig file (raw/testpk) with the matching private keys, keeps devices and
 * accounts in memory, and answers each RPC class through the handler registered for it in the
 * constructor. The sign-in page is served over HTTP on loopback and redirects to the code URL the
 * client watches.
 */
public class LongdanStandIn {
    /** Answers one RPC class from the stand-in's state. */
    public interface Handler<T extends BaseMessage> {
        BaseMessage handle(RpcSocket.Session session, T request) throws RpcError;
    }

    /** An error reply: its type and message go to the response's error fields. */
    public static class RpcError extends Exception {
        final String type;

        public RpcError(String type, String message) {
            super(message);
            this.type = type;
        }
    }

    static class Account {
        String id;
        String name;
        /** The profile picture's blob link. */
        String picture;
        /** The Omlet ID: the name given at sign-in (null for an account made by an identity). */
        String omletId;
        String cluster;
        List<String> scopes;
        /** E-mail addresses and phone numbers linked with a PIN (IdentityStandIn). */
        final List<IdentityProvider> linked = new ArrayList<>();
        /** Profile version, raised by each profile change. */
        long version;
    }

    /** A sign-in page handed out under key k; name and code are set once the page is submitted. */
    static class SignIn {
        String redirect;
        List<String> scopes;
        String name;
        String code;
    }

    /** Server time in milliseconds, as keepalive replies report it. */
    public LongSupplier clock = System::currentTimeMillis;
    final SecureRandom random = new SecureRandom();
    private final Map<Class<?>, Handler<BaseMessage>> handlers = new HashMap<>();
    private final List<RpcSocket> sockets = new ArrayList<>();
    private HttpServer web;
    private String defaultCluster;
    public final IdentityStandIn identities = new IdentityStandIn(this);

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> accountsByName = new HashMap<>();
    private final Map<String, Account> deviceAccounts = new HashMap<>();
    private final Map<String, SignIn> signIns = new HashMap<>();
    /** Accounts signed in with a sign-in service's token, by service and token. */
    private final Map<String, Account> serviceAccounts = new HashMap<>();
    public final BlobStandIn blobs;

    public LongdanStandIn() {
        on(GetAccountRequest.class, this::getAccount);
        on(AuthPageRequest.class, this::authPage);
        on(AuthCodeRequest.class, this::authCode);
        on(AuthenticationRequest.class, this::authenticate);
        MessagingStandIn messaging = new MessagingStandIn(this);
        blobs = new BlobStandIn(this, messaging);
        new PostsStandIn(this, messaging);
        new PublicChatStandIn(this);
    }

    synchronized Account accountOf(String deviceKey) {
        return deviceAccounts.get(deviceKey);
    }

    synchronized Account accountById(String id) {
        return id == null ? null : accounts.get(id);
    }

    synchronized Account accountByName(String name) {
        return accountsByName.get(name);
    }

    /** Logs the device out: it has no account until it signs in again. */
    synchronized void unbind(String deviceKey) {
        deviceAccounts.remove(deviceKey);
    }

    @SuppressWarnings("unchecked")
    <T extends BaseMessage> void on(Class<T> type, Handler<T> handler) {
        handlers.put(type, (Handler<BaseMessage>) handler);
    }

    synchronized BaseMessage dispatch(RpcSocket.Session session, BaseMessage request) throws RpcError {
        Handler<BaseMessage> handler = handlers.get(request.getClass());
        if (handler == null) throw new RpcError("UnsupportedRequest", request.getClass().getSimpleName());
        return handler.handle(session, request);
    }

    /** Opens every endpoint of the config with its private key from keys (same JSON shape). */
    public void start(ClusterConfig config, ClusterConfig keys) throws Exception {
        startWeb();
        defaultCluster = config.defaultCluster != null ? config.defaultCluster : config.clusterEndpoints.keySet().iterator().next();
        for (URI uri : config.idpEndpoints) {
            open(uri, "/device", null, keys.idpKey, IdpRequestContainer.class, IdpResponseContainer.class);
        }
        for (URI uri : config.readOnlyEndpoints) {
            open(uri, "/readonlydevice", defaultCluster, keys.readOnlyKey, MsgRequestContainer.class, MsgResponseContainer.class);
        }
        for (Map.Entry<String, List<URI>> cluster : config.clusterEndpoints.entrySet()) {
            for (URI uri : cluster.getValue()) {
                open(uri, "/device", cluster.getKey(), keys.clusterKeys.get(cluster.getKey()), MsgRequestContainer.class, MsgResponseContainer.class);
            }
        }
    }

    /**
     * Serves path at the endpoint's host and port; endpoints on one port (a cluster and the
     * read-only endpoint) share a socket server. Port 0 takes a free port.
     */
    public synchronized RpcSocket open(URI endpoint, String path, String cluster, byte[] privateKey, Class<? extends RpcRequest> requestClass,
                          Class<? extends RpcResponse> responseClass) throws Exception {
        RpcSocket socket = null;
        for (RpcSocket s : sockets) {
            if (endpoint.getPort() != 0 && s.getPort() == endpoint.getPort()) socket = s;
        }
        if (socket == null) {
            socket = new RpcSocket(this, new InetSocketAddress(endpoint.getHost(), endpoint.getPort()), requestClass, responseClass);
            socket.startAndWait();
            sockets.add(socket);
        } else if (socket.requestClass != requestClass) {
            throw new IllegalArgumentException("Port " + endpoint.getPort() + " already serves " + socket.requestClass.getSimpleName());
        }
        socket.routes.put(path, new RpcSocket.Route(path, cluster != null ? cluster : defaultCluster, privateKey));
        return socket;
    }

    /** Serves the sign-in page on an ephemeral loopback port; AuthPageResponse hands out its URL. */
    public void startWeb() throws IOException {
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/auth", this::signInPage);
        web.start();
    }

    public void stop() throws InterruptedException {
        for (RpcSocket socket : sockets) socket.stop(1000);
        if (web != null) web.stop(0);
        blobs.stop();
    }

    // ---- IdP: sign-in ----

    private BaseMessage getAccount(RpcSocket.Session session, GetAccountRequest request) {
        return authResponse(session, deviceAccounts.get(session.deviceKey()));
    }

    private BaseMessage authPage(RpcSocket.Session session, AuthPageRequest request) {
        SignIn signIn = new SignIn();
        signIn.redirect = request.service;
        signIn.scopes = request.scopes;
        String key = token();
        signIns.put(key, signIn);
        AuthPageResponse response = new AuthPageResponse();
        response.url = "http://127.0.0.1:" + web.getAddress().getPort() + "/auth?k=" + key;
        return response;
    }

    /** The client sends the code as service and the page key as code (ClientAuthUtils). */
    private BaseMessage authCode(RpcSocket.Session session, AuthCodeRequest request) throws RpcError {
        SignIn signIn = signIns.get(request.code);
        if (signIn == null || signIn.code == null || !signIn.code.equals(request.service)) {
            throw new RpcError("InvalidAuthCode", "Unknown or unconfirmed sign-in");
        }
        signIns.remove(request.code);
        Account account = accountsByName.get(signIn.name);
        if (account == null) account = newAccount(signIn.name, session.route.cluster);
        account.scopes = signIn.scopes;
        bind(session, account);
        return authResponse(session, account);
    }

    /** The stand-in for a sign-in service takes any token: each service and token names one account. */
    private BaseMessage authenticate(RpcSocket.Session session, AuthenticationRequest request) {
        Account account = serviceAccounts.computeIfAbsent(request.service + ":" + request.code, k -> newAccount(null, session.route.cluster));
        bind(session, account);
        return authResponse(session, account);
    }

    synchronized Account newAccount(String omletId, String cluster) {
        Account account = new Account();
        account.id = token();
        account.name = account.omletId = omletId;
        account.cluster = cluster;
        accounts.put(account.id, account);
        if (omletId != null) accountsByName.put(omletId, account);
        return account;
    }

    synchronized List<Account> accounts() {
        return new ArrayList<>(accounts.values());
    }

    /** Signs the device in to the account and tells its IdP sockets (AccountConnectedPush). */
    synchronized void bind(RpcSocket.Session session, Account account) {
        deviceAccounts.put(session.deviceKey(), account);
        AccountConnectedPush push = new AccountConnectedPush();
        push.account = account.id;
        for (RpcSocket.Session other : sessions(session.socket, session.deviceKey())) other.push(push);
    }

    AuthResponse authResponse(RpcSocket.Session session, Account account) {
        AuthResponse response = new AuthResponse();
        if (account != null) {
            AccountDetails details = new AccountDetails();
            details.account = account.id;
            details.cluster = account.cluster;
            details.identities = MessagingStandIn.identities(account);
            response.accountDetails = details;
            response.appId = session.appId;
            response.scopes = account.scopes;
        }
        return response;
    }

    private List<RpcSocket.Session> sessions(RpcSocket socket, String deviceKey) {
        List<RpcSocket.Session> found = new ArrayList<>();
        for (org.java_websocket.WebSocket connection : socket.getConnections()) {
            RpcSocket.Session session = connection.getAttachment();
            if (session != null && session.authenticated && deviceKey.equals(session.deviceKey())) found.add(session);
        }
        return found;
    }

    /** GET /auth?k=K shows a form asking for an account ID; submitting it redirects to the code URL. */
    private void signInPage(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String key = query.get("k");
        String name = query.get("name");
        String location = null;
        synchronized (this) {
            SignIn signIn = key == null ? null : signIns.get(key);
            if (signIn == null) {
                reply(exchange, 404, "Unknown sign-in");
                return;
            }
            if (name != null && !name.trim().isEmpty()) {
                signIn.name = name.trim();
                signIn.code = token();
                location = signIn.redirect + "?code=" + signIn.code;
            }
        }
        if (location == null) {
            reply(exchange, 200, "<html><body><form action=\"/auth\" method=\"get\">"
                    + "<input type=\"hidden\" name=\"k\" value=\"" + key + "\">"
                    + "Account ID <input name=\"name\"> <button type=\"submit\">Sign in</button></form></body></html>");
        } else {
            exchange.getResponseHeaders().set("Location", location);
            reply(exchange, 302, "");
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Start: mvn -q compile exec:java -Dexec.mainClass=obverix.stub.backend.LongdanStandIn
     * Arguments (optional): the config file (default src/main/res/raw/testpk) and the private-key
     * file in the same JSON shape (default stubs/obverix/stub/backend/testpk-private.json).
     */
    public static void main(String[] args) throws Exception {
        String config = args.length > 0 ? args[0] : "src/main/res/raw/testpk";
        String keys = args.length > 1 ? args[1] : "stubs/obverix/stub/backend/testpk-private.json";
        LongdanStandIn standIn = new LongdanStandIn();
        standIn.start(Json.fromJson(new String(Files.readAllBytes(Paths.get(config)), StandardCharsets.UTF_8), ClusterConfig.class),
                Json.fromJson(new String(Files.readAllBytes(Paths.get(keys)), StandardCharsets.UTF_8), ClusterConfig.class));
        for (RpcSocket socket : standIn.sockets) {
            for (String path : socket.routes.keySet()) {
                System.out.println("listening on ws://" + socket.getAddress().getHostString() + ":" + socket.getPort() + path);
            }
        }
        System.out.println("sign-in page on http://127.0.0.1:" + standIn.web.getAddress().getPort() + "/auth");
        Thread.currentThread().join();
    }
}

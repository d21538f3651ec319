package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for Twitch's HTTP API (api.twitch.tv/kraken), for runs and tests on this machine.
 * It is an HTTPS server on 127.0.0.1 with its own certificate for api.twitch.tv, reached through
 * a CONNECT proxy on 127.0.0.1 that tunnels api.twitch.tv:443 to it and refuses every other host.
 * {@link #useAsProxy()} points this JVM's https proxy at it and trusts its certificate, so the
 * URLs in the code stay as written. It keeps accounts in memory: the authorize page makes an
 * account and redirects to redirect_uri with a new access token in the fragment; /channel answers
 * the token's channel with its stream key; PUT /channels/NAME changes its status and game;
 * /ingests lists the one ingest host given at start.
 */
public class TwitchStandIn implements AutoCloseable {
    static final String HOST = "api.twitch.tv";

    static class Channel {
        String name;
        String streamKey;
        String status = "";
        String game = "";
    }

    final Map<String, Channel> channelsByToken = new ConcurrentHashMap<>();
    final SecureRandom random = new SecureRandom();
    final String ingestHost;
    final HttpsServer server;
    final ServerSocket proxy;
    final File trustStore;

    public TwitchStandIn(String ingestHost) throws Exception {
        this.ingestHost = ingestHost;
        File dir = Files.createTempDirectory("twitch-standin").toFile();
        File keyStore = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", HOST, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "standin".toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        trust.setCertificateEntry(HOST, keys.getCertificate(HOST));
        trustStore = new File(dir, "trust.jks");
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trust.store(out, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/kraken/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        proxy = new ServerSocket(0, 50, loopback);
        Thread accept = new Thread(this::acceptTunnels, "twitch-standin-proxy");
        accept.setDaemon(true);
        accept.start();
    }

    /** Routes this JVM's https requests through the stand-in's proxy and trusts its certificate. */
    public void useAsProxy() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
    }

    public int proxyPort() {
        return proxy.getLocalPort();
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            Channel channel = auth != null && auth.startsWith("OAuth ") ? channelsByToken.get(auth.substring(6)) : null;
            if (method.equals("GET") && path.equals("/kraken/oauth2/authorize")) {
                Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
                String token = newId(15);
                Channel created = new Channel();
                created.name = "user" + newId(4);
                created.streamKey = "live_" + newId(8);
                channelsByToken.put(token, created);
                exchange.getResponseHeaders().add("Location", query.get("redirect_uri")
                        + "#access_token=" + token + "&scope=" + URLEncoder.encode(query.get("scope"), "UTF-8"));
                send(exchange, 302, new HashMap<>());
            } else if (method.equals("GET") && path.equals("/kraken/ingests")) {
                Map<String, Object> ingest = new LinkedHashMap<>();
                ingest.put("name", "stand-in");
                ingest.put("url_template", "rtmp://" + ingestHost + "/app/{stream_key}");
                send(exchange, 200, Collections.singletonMap("ingests", Collections.singletonList(ingest)));
            } else if (channel == null && (path.equals("/kraken/channel") || path.startsWith("/kraken/channels/"))) {
                send(exchange, 401, Collections.singletonMap("error", "Unauthorized"));
            } else if (method.equals("GET") && path.equals("/kraken/channel")) {
                Map<String, Object> json = toJson(channel);
                json.put("stream_key", channel.streamKey);
                send(exchange, 200, json);
            } else if (method.equals("PUT") && path.equals("/kraken/channels/" + channel.name)) {
                Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                channel.status = form.getOrDefault("channel[status]", channel.status);
                channel.game = form.getOrDefault("channel[game]", channel.game);
                send(exchange, 200, toJson(channel));
            } else {
                send(exchange, path.startsWith("/kraken/channels/") ? 403 : 404, Collections.singletonMap("error", "Not Found"));
            }
        } catch (Exception e) {
            send(exchange, 500, Collections.singletonMap("error", String.valueOf(e)));
        }
    }

    static Map<String, Object> toJson(Channel channel) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("name", channel.name);
        json.put("display_name", channel.name);
        json.put("status", channel.status);
        json.put("game", channel.game);
        return json;
    }

    static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    String newId(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static void send(HttpExchange exchange, int code, Map<String, ?> body) throws IOException {
        byte[] bytes = new ObjectMapper().writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                Thread t = new Thread(() -> tunnel(client), "twitch-standin-tunnel");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    void tunnel(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return;
                head.append((char) b);
            }
            String[] requestLine = head.toString().split("\r\n")[0].split(" ");
            if (!requestLine[0].equals("CONNECT") || !requestLine[1].equals(HOST + ":443")) {
                c.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket upstream = new Socket("127.0.0.1", server.getAddress().getPort())) {
                c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                Thread back = new Thread(() -> pipe(upstream, c));
                back.setDaemon(true);
                back.start();
                pipe(c, upstream);
                back.join();
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // either side closed
        }
    }

    @Override
    public void close() throws IOException {
        proxy.close();
        server.stop(0);
    }

    /** Runs the stand-in until stopped; the proxy port is printed for -Dhttps.proxyPort. */
    public static void main(String[] args) throws Exception {
        TwitchStandIn standIn = new TwitchStandIn(args.length > 0 ? args[0] : "127.0.0.1");
        System.out.println("https.proxyHost=127.0.0.1 https.proxyPort=" + standIn.proxyPort()
                + " javax.net.ssl.trustStore=" + standIn.trustStore + " (password standin)");
        Thread.currentThread().join();
    }
}

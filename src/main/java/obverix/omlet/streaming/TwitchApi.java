/*
 * Static, blocking helpers for the Twitch kraken API built on OkHttp and org.json, so callers run
 * them off the main thread. getStreamKey and getChannelName read fields of the channel owned by
 * the token, getIngestHosts lists the ingest host names, and findFastestIngest resolves those
 * hosts and probes them in parallel. updateChannel first looks up the channel name, then sets the
 * channel's status and game. The request methods wrap their failures, including unsuccessful
 * responses, in RuntimeException.
 */
package obverix.omlet.streaming;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwitchApi {

    public static String getStreamKey(String token) {
        OkHttpClient httpClient = new OkHttpClient();
        // The token goes in an "OAuth <token>" Authorization header, and the Accept header asks
        // for the v3 response format.
        Request request = new Request.Builder()
                .url("https://api.twitch.tv/kraken/channel")
                .addHeader("Accept", "application/vnd.twitchtv.v3+json")
                .addHeader("Authorization", "OAuth " + token).build();
        try {
            Response response = httpClient.newCall(request).execute();
            // The body is closed before throwing so the connection is released; the IOException is
            // then wrapped by the catch below.
            if (!response.isSuccessful()) { response.body().close(); throw new IOException("Unexpected code " + response); }
            // getString throws when the field is absent, and that error is wrapped the same way.
            return new JSONObject(response.body().string()).getString("stream_key");
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    public static String getChannelName(String token) {
        OkHttpClient httpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://api.twitch.tv/kraken/channel")
                .addHeader("Accept", "application/vnd.twitchtv.v3+json")
                .addHeader("Authorization", "OAuth " + token).build();
        try {
            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful()) { response.body().close(); throw new IOException("Unexpected code " + response); }
            return new JSONObject(response.body().string()).getString("name");
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    public static String[] getIngestHosts() {
        OkHttpClient httpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://api.twitch.tv/kraken/ingests")
                .addHeader("Accept", "application/vnd.twitchtv.v3+json").build();
        try {
            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful()) { response.body().close(); throw new IOException("Unexpected code " + response); }
            JSONArray ingests = new JSONObject(response.body().string()).getJSONArray("ingests");
            ArrayList<String> hosts = new ArrayList<String>();
            for (int i = 0; i < ingests.length(); i++) {
                JSONObject jingest = ingests.getJSONObject(i);
                String tp = jingest.getString("url_template");
                URI uri = URI.create(tp.substring(0, tp.lastIndexOf("/")));
                hosts.add(uri.getHost());
            }
            return hosts.toArray(new String[hosts.size()]);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    public static String findFastestIngest() throws InterruptedException {
        String[] ingests = getIngestHosts();
        final ArrayList<Thread> threads = new ArrayList<Thread>();
        // Written by every resolver thread at once, hence the concurrent map; hosts that fail to
        // resolve are never added.
        ConcurrentHashMap<String, InetAddress> addresses = new ConcurrentHashMap<String, InetAddress>();

        for (final String host : ingests) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        addresses.put(host, InetAddress.getByName(host));
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                }
            });
            threads.add(t);
            t.start();
        }

        // Waiting for all lookups means the map is complete before probing starts.
        for (Thread t : threads) {
            t.join();
        }
        threads.clear();

        // An empty host list fails here; if hosts exist but none resolve, the probe loop starts no
        // threads and the failure comes later as "no reachable ingest!".
        if (ingests.length == 0) {
            throw new RuntimeException("no injects!");
        }

        // The first ingest that accepts an RTMP connection wins; the latch is also
        // released once all connection attempts are done.
        final String[] reachable = new String[1];
        final CountDownLatch latch = new CountDownLatch(1);
        for (Map.Entry<String, InetAddress> entry : addresses.entrySet()) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Socket socket = new Socket();
                        // Each probe opens a TCP connection to port 1935 and waits at most 5000
                        // ms; failed or timed-out connections are dropped silently.
                        socket.connect(new InetSocketAddress(entry.getValue(), 1935), 5000);
                        if (reachable[0] == null) reachable[0] = entry.getKey();
                        // The latch starts at 1, so the first successful probe releases the
                        // waiting caller.
                        latch.countDown();
                        socket.close();
                    } catch (IOException e) {
                    }
                }
            });
            t.start();
            threads.add(t);
        }
        // This watcher joins every probe and then counts down, so latch.await returns even when no
        // probe connects; counting down a latch that is already at zero has no effect.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Thread t : threads) {
                    try {
                        t.join();
                    } catch (InterruptedException e) {
                    }
                }
                latch.countDown();
            }
        }).start();
        latch.await();
        if (reachable[0] == null) {
            throw new RuntimeException("no reachable ingest!");
        }
        return reachable[0];
    }

    public static void updateChannel(String token, String game, String title) {
        try {
            // The PUT needs the channel name in its path, so the channel is fetched first with the
            // same token.
            String name = getChannelName(token);
            OkHttpClient httpClient = new OkHttpClient();
            // The status and game are sent as form fields in the PUT body.
            FormBody body = new FormBody.Builder()
                    .add("channel[status]", title)
                    .add("channel[game]", game)
                    .build();
            Request request = new Request.Builder()
                    .url("https://api.twitch.tv/kraken/channels/" + name)
                    .addHeader("Authorization", "OAuth " + token)
                    .put(body).build();
            Response response = httpClient.newCall(request).execute();
            // The body is closed before the status check because nothing is read from it.
            response.body().close();
            if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
        } catch (Exception t) {
            throw new RuntimeException(t);
        }
    }
}

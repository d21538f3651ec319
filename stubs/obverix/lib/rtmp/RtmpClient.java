/*
 * Calls must follow the order connect, createStream, then publish: connect performs the version-3
 * handshake on the calling thread, queues the connect command and starts the writer and reader
 * threads, while publish blocks up to ten seconds until the reader sees a _result whose
 * transaction number matches the one createStream reserved. Until that stream id arrives, the
 * shared streamId stays -1, so anything queued earlier is sent on stream 0. A new outgoing chunk
 * size only takes effect after the set-chunk-size message itself has been written. disconnect
 * queues a sentinel that ends the writer, so earlier messages are flushed first, then waits up to
 * ten seconds and closes the socket.
 */
package obverix.lib.rtmp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the RTMP publishing library the streaming code was written against (no served
 * Java package offers it): a small RTMP client of its own that does the simple handshake, then
 * sends AMF0 commands, metadata and FLV audio/video payloads as chunked messages over the socket.
 * Messages go out from a queue on a writer thread (getPendingCount is its length); a reader thread
 * follows the server's chunk size and takes the stream id from createStream's _result.
 * Only the members the streaming code calls are here.
 */
public class RtmpClient {
    private static final int CONTROL_CHUNK_STREAM = 2;
    private static final int COMMAND_CHUNK_STREAM = 3;
    private static final int TYPE_SET_CHUNK_SIZE = 1;
    private static final int TYPE_AUDIO = 8;
    private static final int TYPE_VIDEO = 9;
    private static final int TYPE_DATA = 18;
    private static final int TYPE_COMMAND = 20;

    private final String host;
    private final int port;
    private final String app;
    private Socket socket;
    private OutputStream out;
    private volatile boolean connected;
    private final LinkedBlockingQueue<Message> queue = new LinkedBlockingQueue<>();
    private final Map<Integer, Long> timestamps = new HashMap<>();
    private int outChunkSize = 128;
    private int transactionId = 0;
    private int createStreamTransaction = -1;
    private volatile int streamId = -1;
    private final CountDownLatch streamCreated = new CountDownLatch(1);
    private Thread writer;

    private static class Message {
        int chunkStream;
        int type;
        int stream;
        long timestamp;
        byte[] payload;
    }

    private static final Message CLOSE = new Message();

    public RtmpClient(String host, int port, String app) {
        this.host = host;
        this.port = port;
        this.app = app;
    }

    public void connect() throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), 10000);
        out = socket.getOutputStream();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] c1 = new byte[1536];
        new Random().nextBytes(c1);
        ByteBuffer.wrap(c1).putInt((int) System.currentTimeMillis()).putInt(0);
        out.write(3);
        out.write(c1);
        out.flush();
        if (in.readUnsignedByte() != 3) {
            socket.close();
            throw new IOException("unsupported RTMP version");
        }
        byte[] s1 = new byte[1536];
        in.readFully(s1);
        out.write(s1);
        out.flush();
        in.readFully(new byte[1536]);
        connected = true;

        Map<String, Object> properties = new java.util.LinkedHashMap<>();
        properties.put("app", app);
        properties.put("type", "nonprivate");
        properties.put("flashVer", "FMLE/3.0 (compatible; FMSc/1.0)");
        properties.put("tcUrl", "rtmp://" + host + ":" + port + "/" + app);
        command(0, "connect", properties);

        writer = new Thread(this::writeLoop, "rtmp-writer");
        writer.start();
        Thread reader = new Thread(() -> readLoop(in), "rtmp-reader");
        reader.setDaemon(true);
        reader.start();
    }

    public boolean isConnected() {
        return connected;
    }

    public int getPendingCount() {
        return queue.size();
    }

    public void setChunkSize(int size) {
        queue.add(message(CONTROL_CHUNK_STREAM, TYPE_SET_CHUNK_SIZE, 0, 0, ByteBuffer.allocate(4).putInt(size).array()));
    }

    public void releaseStream(String name) {
        command(0, "releaseStream", null, name);
    }

    public void fcPublish(String name) {
        command(0, "FCPublish", null, name);
    }

    public void createStream() {
        synchronized (this) {
            createStreamTransaction = transactionId + 1;
        }
        command(0, "createStream", (Object) null);
    }

    public void publish(Object commandObject, String name, String type) throws IOException, InterruptedException {
        if (!streamCreated.await(10, TimeUnit.SECONDS)) {
            throw new IOException("no stream created");
        }
        command(streamId, "publish", commandObject, name, type);
    }

    /** onMetaData of a video-only stream. */
    public void setDataFrame(int chunkStream, String name, long duration, int width, int height, int videoDataRate,
                             int frameRate, int videoCodecId, String majorBrand, String compatibleBrands,
                             String minorVersion, String encoder, long fileSize) {
        sendMetaData(chunkStream, name, "duration", duration, "width", width, "height", height,
                "videodatarate", videoDataRate, "framerate", frameRate, "videocodecid", videoCodecId,
                "major_brand", majorBrand, "compatible_brands", compatibleBrands, "minor_version", minorVersion,
                "encoder", encoder, "filesize", fileSize);
    }

    /** onMetaData of a stream with video and audio. */
    public void setDataFrame(int chunkStream, String name, long duration, int width, int height, int videoDataRate,
                             int frameRate, int videoCodecId, int audioDataRate, int audioSampleRate,
                             int audioSampleSize, boolean stereo, int audioCodecId, String majorBrand,
                             String compatibleBrands, String minorVersion, String encoder, long fileSize) {
        sendMetaData(chunkStream, name, "duration", duration, "width", width, "height", height,
                "videodatarate", videoDataRate, "framerate", frameRate, "videocodecid", videoCodecId,
                "audiodatarate", audioDataRate, "audiosamplerate", audioSampleRate,
                "audiosamplesize", audioSampleSize, "stereo", stereo, "audiocodecid", audioCodecId,
                "major_brand", majorBrand, "compatible_brands", compatibleBrands, "minor_version", minorVersion,
                "encoder", encoder, "filesize", fileSize);
    }

    /** An FLV video tag body, timestamped timeDelta ms after the previous one on this chunk stream. */
    public void sendVideo(int chunkStream, byte[] data, int timeDelta) {
        queue.add(message(chunkStream, TYPE_VIDEO, streamId, advance(chunkStream, timeDelta), data));
    }

    public void sendAudio(int chunkStream, byte[] data, int timeDelta) {
        queue.add(message(chunkStream, TYPE_AUDIO, streamId, advance(chunkStream, timeDelta), data));
    }

    /** Sends what is queued, then closes the connection. */
    public void disconnect() {
        queue.add(CLOSE);
        try {
            if (writer != null) {
                writer.join(10000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        close();
    }

    private synchronized long advance(int chunkStream, int timeDelta) {
        long time = timestamps.getOrDefault(chunkStream, 0L) + timeDelta;
        timestamps.put(chunkStream, time);
        return time;
    }

    private void sendMetaData(int chunkStream, String name, Object... keysAndValues) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeAmf(body, "@setDataFrame");
        writeAmf(body, name);
        body.write(8);
        body.write(ByteBuffer.allocate(4).putInt(keysAndValues.length / 2).array(), 0, 4);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            writeKey(body, (String) keysAndValues[i]);
            writeAmf(body, keysAndValues[i + 1]);
        }
        body.write(0);
        body.write(0);
        body.write(9);
        queue.add(message(chunkStream, TYPE_DATA, streamId, 0, body.toByteArray()));
    }

    private void command(int stream, String name, Object... arguments) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeAmf(body, name);
        synchronized (this) {
            writeAmf(body, (double) ++transactionId);
        }
        for (Object argument : arguments) {
            writeAmf(body, argument);
        }
        queue.add(message(COMMAND_CHUNK_STREAM, TYPE_COMMAND, stream, 0, body.toByteArray()));
    }

    private static Message message(int chunkStream, int type, int stream, long timestamp, byte[] payload) {
        Message m = new Message();
        m.chunkStream = chunkStream;
        m.type = type;
        m.stream = Math.max(stream, 0);
        m.timestamp = timestamp;
        m.payload = payload;
        return m;
    }

    private static void writeKey(ByteArrayOutputStream out, String key) {
        byte[] b = key.getBytes(StandardCharsets.UTF_8);
        out.write(b.length >> 8);
        out.write(b.length);
        out.write(b, 0, b.length);
    }

    @SuppressWarnings("unchecked")
    private static void writeAmf(ByteArrayOutputStream out, Object value) {
        if (value == null) {
            out.write(5);
        } else if (value instanceof Number) {
            out.write(0);
            out.write(ByteBuffer.allocate(8).putDouble(((Number) value).doubleValue()).array(), 0, 8);
        } else if (value instanceof Boolean) {
            out.write(1);
            out.write((Boolean) value ? 1 : 0);
        } else if (value instanceof String) {
            out.write(2);
            writeKey(out, (String) value);
        } else {
            out.write(3);
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                writeKey(out, e.getKey());
                writeAmf(out, e.getValue());
            }
            out.write(0);
            out.write(0);
            out.write(9);
        }
    }

    /** Type 0 header on the first chunk, type 3 on the rest; timestamps from 0xFFFFFF on are extended. */
    private void writeLoop() {
        try {
            while (true) {
                Message m = queue.take();
                if (m == CLOSE) {
                    return;
                }
                boolean extended = m.timestamp >= 0xFFFFFF;
                ByteBuffer header = ByteBuffer.allocate(16);
                header.put((byte) m.chunkStream);
                put24(header, extended ? 0xFFFFFF : (int) m.timestamp);
                put24(header, m.payload.length);
                header.put((byte) m.type);
                header.order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(m.stream).order(java.nio.ByteOrder.BIG_ENDIAN);
                if (extended) {
                    header.putInt((int) m.timestamp);
                }
                out.write(header.array(), 0, header.position());
                for (int pos = 0; pos < m.payload.length; pos += outChunkSize) {
                    if (pos > 0) {
                        out.write(0xC0 | m.chunkStream);
                        if (extended) {
                            out.write(ByteBuffer.allocate(4).putInt((int) m.timestamp).array());
                        }
                    }
                    out.write(m.payload, pos, Math.min(outChunkSize, m.payload.length - pos));
                }
                out.flush();
                if (m.type == TYPE_SET_CHUNK_SIZE) {
                    outChunkSize = ByteBuffer.wrap(m.payload).getInt();
                }
            }
        } catch (IOException | InterruptedException e) {
            close();
        }
    }

    private static void put24(ByteBuffer b, int v) {
        b.put((byte) (v >> 16)).put((byte) (v >> 8)).put((byte) v);
    }

    /** Follows the server's chunk size and picks the stream id out of createStream's _result. */
    private void readLoop(DataInputStream in) {
        Map<Integer, int[]> headers = new HashMap<>();
        Map<Integer, ByteArrayOutputStream> partial = new HashMap<>();
        int inChunkSize = 128;
        try {
            while (true) {
                int first = in.readUnsignedByte();
                int fmt = first >> 6;
                int csid = first & 0x3F;
                if (csid == 0) {
                    csid = 64 + in.readUnsignedByte();
                } else if (csid == 1) {
                    csid = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();
                }
                int[] h = headers.computeIfAbsent(csid, k -> new int[3]);
                int time = 0;
                if (fmt <= 2) {
                    time = read24(in);
                }
                if (fmt <= 1) {
                    h[0] = read24(in);
                    h[1] = in.readUnsignedByte();
                }
                if (fmt == 0) {
                    in.readInt();
                }
                if (time == 0xFFFFFF) {
                    in.readInt();
                }
                ByteArrayOutputStream body = partial.computeIfAbsent(csid, k -> new ByteArrayOutputStream());
                byte[] chunk = new byte[Math.min(inChunkSize, h[0] - body.size())];
                in.readFully(chunk);
                body.write(chunk);
                if (body.size() < h[0]) {
                    continue;
                }
                partial.remove(csid);
                ByteBuffer payload = ByteBuffer.wrap(body.toByteArray());
                if (h[1] == TYPE_SET_CHUNK_SIZE) {
                    inChunkSize = payload.getInt();
                } else if (h[1] == TYPE_COMMAND && "_result".equals(readAmf(payload))) {
                    Object transaction = readAmf(payload);
                    readAmf(payload);
                    Object id = payload.hasRemaining() ? readAmf(payload) : null;
                    synchronized (this) {
                        if (transaction instanceof Double && ((Double) transaction).intValue() == createStreamTransaction
                                && id instanceof Double) {
                            streamId = ((Double) id).intValue();
                            streamCreated.countDown();
                        }
                    }
                }
            }
        } catch (IOException e) {
            close();
        }
    }

    private static int read24(InputStream in) throws IOException {
        return (in.read() << 16) | (in.read() << 8) | in.read();
    }

    /** Numbers, booleans, strings, null; objects and ECMA arrays are skipped and read as null. */
    private static Object readAmf(ByteBuffer b) {
        int type = b.get();
        switch (type) {
            case 0:
                return b.getDouble();
            case 1:
                return b.get() != 0;
            case 2:
                byte[] s = new byte[b.getShort() & 0xFFFF];
                b.get(s);
                return new String(s, StandardCharsets.UTF_8);
            case 3:
            case 8:
                if (type == 8) {
                    b.getInt();
                }
                while (true) {
                    int keyLength = b.getShort() & 0xFFFF;
                    if (keyLength == 0 && b.get(b.position()) == 9) {
                        b.get();
                        return null;
                    }
                    b.position(b.position() + keyLength);
                    readAmf(b);
                }
            default:
                return null;
        }
    }

    private void close() {
        connected = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}

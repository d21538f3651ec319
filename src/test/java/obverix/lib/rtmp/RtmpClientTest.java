/*
 * Runs RtmpClient against a minimal RTMP peer on a loopback socket: serve plays the server side of
 * the handshake, joins incoming chunks back into whole messages and answers createStream, while
 * the test issues the publishing calls in order and then compares the recorded messages. A second
 * test checks that connect fails and leaves the client disconnected when the server's handshake
 * reports another version.
 */
package obverix.lib.rtmp;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import org.junit.Test;

public class RtmpClientTest {
    /** A peer that does the server side of the handshake, answers createStream with stream 1 and records each message as {type, stream, payload}. */
    static List<Object[]> serve(ServerSocket server) throws Exception {
        List<Object[]> messages = new ArrayList<>();
        try (Socket s = server.accept()) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] c1 = new byte[1536];
            // C0 must carry RTMP version 3, followed by the 1536-byte C1.
            assertEquals(3, in.readUnsignedByte());
            in.readFully(c1);
            // S0, an all-zero S1, then S2 echoing C1; the client's C2 is read and discarded.
            out.write(3);
            out.write(new byte[1536]);
            out.write(c1);
            in.readFully(new byte[1536]);
            // 128 is the RTMP default chunk size until a Set Chunk Size message, type 1, changes
            // it.
            int chunkSize = 128;
            while (true) {
                int first = in.read();
                if (first < 0) return messages;
                // The first chunk of every message must use format 0, held in the two top bits of
                // the basic header.
                assertEquals("a message starts with a type 0 chunk", 0, first >> 6);
                // After the 3-byte timestamp come a 3-byte big-endian length, the type id and the
                // stream id, which RTMP sends little-endian, hence reverseBytes.
                in.readFully(new byte[3]);
                int length = (in.readUnsignedByte() << 16) | in.readUnsignedShort();
                int type = in.readUnsignedByte();
                int stream = Integer.reverseBytes(in.readInt());
                ByteArrayOutputStream payload = new ByteArrayOutputStream();
                while (payload.size() < length) {
                    // Continuation chunks must carry one-byte format 3 headers, 0xC0 plus the
                    // chunk stream id; at chunk size 4096 a 10000-byte frame arrives as 4096, 4096
                    // and 1808 bytes.
                    if (payload.size() > 0) assertEquals(0xC0 | (first & 0x3F), in.readUnsignedByte());
                    byte[] chunk = new byte[Math.min(chunkSize, length - payload.size())];
                    in.readFully(chunk);
                    payload.write(chunk);
                }
                byte[] body = payload.toByteArray();
                messages.add(new Object[]{type, stream, body});
                // The client's new chunk size applies to all later reads.
                if (type == 1) chunkSize = ByteBuffer.wrap(body).getInt();
                if (new String(body, "ISO-8859-1").contains("createStream")) {
                    // _result, the same transaction id, null, stream id 1
                    ByteBuffer r = ByteBuffer.allocate(40).put((byte) 2).putShort((short) 7).put("_result".getBytes())
                            .put(Arrays.copyOfRange(body, 15, 24)).put((byte) 5).put((byte) 0).putDouble(1);
                    // A format 0 header on chunk stream 3 with zero timestamp, the 29-byte length,
                    // type 20 for an AMF0 command and stream 0.
                    out.write(new byte[]{3, 0, 0, 0, 0, 0, (byte) r.position(), 20, 0, 0, 0, 0});
                    out.write(r.array(), 0, r.position());
                }
            }
        }
    }

    /**
     * Reads an AMF0 command name: a 2-byte length at offset 1 and the string after it.
     */
    static String command(Object[] message) throws IOException {
        byte[] body = (byte[]) message[2];
        return new String(body, 3, ByteBuffer.wrap(body).getShort(1));
    }

    @Test
    public void publishesAfterHandshakeAndChunksLargeFrames() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            CompletableFuture<List<Object[]>> peer = CompletableFuture.supplyAsync(() -> {
                try { return serve(server); } catch (Exception e) { throw new RuntimeException(e); }
            });
            RtmpClient rtmp = new RtmpClient("127.0.0.1", server.getLocalPort(), "app");
            rtmp.connect();
            assertTrue(rtmp.isConnected());
            rtmp.setChunkSize(4096);
            rtmp.releaseStream("live_1");
            rtmp.fcPublish("live_1");
            rtmp.createStream();
            rtmp.publish(null, "live_1", "live");
            rtmp.setDataFrame(4, "onMetaData", 0L, 1280, 720, 2000000, 30, 7, "mp42", "isommp42", "0", "enc", 0L);
            byte[] frame = new byte[10000];
            Arrays.fill(frame, (byte) 0x17);
            rtmp.sendVideo(6, frame, 0);
            rtmp.disconnect();
            assertFalse(rtmp.isConnected());

            List<Object[]> got = peer.get();
            // Message 1 is the Set Chunk Size, so the commands sit at index 0 and at 2 to 6.
            assertEquals(Arrays.asList("connect", "releaseStream", "FCPublish", "createStream", "publish", "@setDataFrame"),
                    Arrays.asList(command(got.get(0)), command(got.get(2)), command(got.get(3)), command(got.get(4)),
                            command(got.get(5)), command(got.get(6))));
            assertTrue(new String((byte[]) got.get(0)[2], "ISO-8859-1").contains("rtmp://127.0.0.1:" + server.getLocalPort() + "/app"));
            assertEquals(1, got.get(1)[0]);
            assertEquals("publish goes to the created stream", 1, got.get(5)[1]);
            // Message 7 is the video frame, type 9, reassembled in full although it is larger than
            // the chunk size.
            assertEquals(9, got.get(7)[0]);
            assertArrayEquals(frame, (byte[]) got.get(7)[2]);
        }
    }

    @Test
    public void refusesAServerOfAnotherVersion() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            CompletableFuture.runAsync(() -> {
                try (Socket s = server.accept()) {
                    // An all-zero handshake whose S0 reports version 0; reading the client's C0
                    // and C1 keeps the socket open while connect checks it.
                    s.getOutputStream().write(new byte[1537 + 1536]);
                    s.getInputStream().readNBytes(1537);
                } catch (IOException e) { }
            });
            RtmpClient rtmp = new RtmpClient("127.0.0.1", server.getLocalPort(), "app");
            try {
                rtmp.connect();
                fail();
            } catch (IOException expected) {
                assertFalse(rtmp.isConnected());
            }
        }
    }
}

/*
 * Receives encoded H.264 video and audio buffers through the EncoderTap callbacks, turns each into
 * an FLV-style RTMP tag body, and queues it for a background thread that publishes to an ingest
 * server. start stores the track formats and launches the connect thread. data and end run on the
 * caller's thread, convert input and add Frame objects to the shared queue, so start must run
 * first for videoTrack to be set. The connect thread looks up the ingest server and stream key
 * through TwitchApi, runs the RTMP setup, sends AVC and AAC sequence headers, then drains the
 * queue until an End frame. Failed attempts are retried about five seconds apart, and the thread
 * gives up once four failures fall within two minutes.
 */
package obverix.omlet.streaming;

import android.media.MediaFormat;
import android.util.Log;

import eldaro.EncoderTap;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import obverix.omlet.OmletGameSDK;
import obverix.lib.rtmp.RtmpClient;

public class TwitchStreamTap implements EncoderTap {
    private static final String LOG_TAG = "TwitchStreamTap";
    /**
     * Sent to TwitchApi both to fetch the stream key and to update the channel.
     */
    String authToken;
    private final String channelId;
    private final String streamTitle;
    /**
     * Cached across reconnect attempts; null means publishStream looks the value up on its next
     * attempt.
     */
    String ingestServer;
    String streamKey;
    /**
     * The channel update is retried on each attempt until one succeeds; a failed update never
     * stops publishing.
     */
    boolean statusUpdated;
    /**
     * Set by the connect thread once the sequence headers have been sent.
     */
    volatile boolean ready;
    /**
     * Start times of recent retry waits, used only by the connect thread; trimming keeps at most
     * four entries.
     */
    List<Long> reconnectTimes = new ArrayList<>();

    /**
     * data() treats any trackId other than videoTrack as audio; a negative audioTrack means the
     * stream has no audio.
     */
    int videoTrack;
    int audioTrack;
    /**
     * The plain formats feed the onMetaData values, while the actual formats supply the csd codec
     * configuration buffers.
     */
    MediaFormat videoFormat;
    MediaFormat actualVideoFormat;
    MediaFormat audioFormat;
    MediaFormat actualAudioFormat;
    Thread connectThread;
    /**
     * Unbounded queue: the encoder thread adds frames and the connect thread takes them.
     */
    final LinkedBlockingQueue<Frame> frameQueue = new LinkedBlockingQueue<Frame>();

    public TwitchStreamTap(String authToken, String channelId, String streamTitle) {
        this.authToken = authToken;
        this.channelId = channelId;
        this.streamTitle = streamTitle;
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first, so the byte 0x1F becomes
     * "1F".
     */
    public static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking turns the signed byte into 0..255 so both nibble indexes stay within 0..15.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexDigits[v >>> 4];
            hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
        }
        return new String(hexChars);
    }

    protected static final char[] hexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    @Override
    public void start(int videoTrack,
                      int audioTrack,
                      MediaFormat videoFormat,
                      MediaFormat audioFormat,
                      MediaFormat actualVideoFormat,
                      MediaFormat actualAudioFormat) {
        Log.e(LOG_TAG, "starting stream " + audioFormat + " " + videoFormat);

        Log.e(LOG_TAG, "VideoFormat " + videoFormat);
        Log.e(LOG_TAG, "AudioFormat " + audioFormat);
        Log.e(LOG_TAG, "ActualVideoFormat " + actualVideoFormat);
        Log.e(LOG_TAG, "ActualAudioFormat " + actualAudioFormat);
        // These lines need actualVideoFormat to carry csd-0 and csd-1, and actualAudioFormat to
        // carry csd-0, even when audioTrack is negative; array() needs an array-backed buffer.
        Log.e(LOG_TAG, "vid - csd 0 " + toHex(actualVideoFormat.getByteBuffer("csd-0").array()));
        Log.e(LOG_TAG, "vid - csd 1 " + toHex(actualVideoFormat.getByteBuffer("csd-1").array()));
        Log.e(LOG_TAG, "aud - csd 0 " + toHex(actualAudioFormat.getByteBuffer("csd-0").array()));

        this.videoTrack = videoTrack;
        this.audioTrack = audioTrack;
        this.videoFormat = videoFormat;
        this.audioFormat = audioFormat;
        this.actualVideoFormat = actualVideoFormat;
        this.actualAudioFormat = actualAudioFormat;

        connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // publishStream returns true only when a session ends through an End frame or the
                // backlog limit, so exceptions lead to another attempt.
                while (!publishStream()) {
                    Log.w(LOG_TAG, "waiting to reconnect");
                    long startTime = System.currentTimeMillis();
                    reconnectTimes.add(startTime);

                    // Failures at 0 s, 30 s, 60 s and 90 s give a fourth entry 90 s after the
                    // first, under 120 s, so the thread aborts; if the fourth came at 150 s, the
                    // oldest entry is dropped and retrying continues.
                    if (reconnectTimes.size() > 3) {
                        long timeSinceFailure = startTime - reconnectTimes.get(0);
                        if (timeSinceFailure < 2 * 60 * 1000) {
                            Log.e(LOG_TAG, "Aborting because of too many failures in 2 minutes");
                            OmletGameSDK.streamNoServers();
                            break;
                        }
                        reconnectTimes.remove(0);
                    }

                    // Frames from the failed attempt are dropped, since each new connection waits
                    // for a fresh key frame anyway; an End frame stays for the wait below.
                    clearFramesKeepingEnd();
                    // Waits until five seconds after startTime; polling wakes on any frame,
                    // discards non-End frames, and returns without retrying on End. An interrupt
                    // is ignored and the remaining time is recomputed.
                    while (true) {
                        long waitTime = 5000 - (System.currentTimeMillis() - startTime);
                        if (waitTime <= 0) {
                            break;
                        }
                        try {
                            Frame f = frameQueue.poll(waitTime, TimeUnit.MILLISECONDS);
                            if (f != null && f.type == Frame.FrameType.End) {
                                return;
                            }
                        } catch (InterruptedException e) {
                            //ignored
                        }
                    }
                }
            }
        });
        connectThread.start();
    }

    @Override
    public void data(int trackId, ByteBuffer data, long timeUs) {
        Frame frame = new Frame();
        // Video tags begin with five header bytes: byte 0 is 0x17 for an AVC key frame or 0x27 for
        // an inter frame, byte 1 marks NAL unit data, and bytes 2 to 4 hold a zero composition
        // time from array initialisation.
        frame.type = trackId == videoTrack ? Frame.FrameType.Video : Frame.FrameType.Audio;
        if (frame.type == Frame.FrameType.Video) {
            skipParameterSets(data);
            // Counted after skipParameterSets, so SPS and PPS units leading the buffer are not
            // copied; they reach the server only in the sequence header.
            int len = data.limit() - data.position();
            frame.data = new byte[len + 5];
            data.get(frame.data, 5, len);
            boolean isKeyframe = rewriteNalLengths(frame.data, 5);

            frame.data[0] = (byte)(isKeyframe ? 0x17 : 0x27);
            frame.data[1] = 0x01;
        } else {
            int len = data.limit() - data.position();
            frame.data = new byte[len + 2];
            data.position(data.position());
            data.get(frame.data, 2, len);

            // In FLV terms 0xAF means AAC, 44 kHz, 16-bit, stereo, and byte 1 set to 1 marks raw
            // AAC data rather than a sequence header.
            frame.data[0] = (byte)0xAF;
            frame.data[1] = 0x01;
        }
        frame.timestampUs = timeUs;
        frameQueue.add(frame);
    }

    // Replaces the Annex B start codes from pos on with 4-byte big-endian NAL lengths;
    // returns whether a key frame NAL unit was found.
    private boolean rewriteNalLengths(byte[] data, int pos) {
        // Requires a 4-byte start code 00 00 00 01 at pos and at least two bytes after each start
        // code. For bytes 00 00 00 01 65 AA BB starting at index 5 in a 12-byte array, no further
        // start code is found, end is 12, and length 12 - 5 - 4 = 3 replaces the start code with
        // 00 00 00 03; 0x65 has NAL type 5, so the result is true.
        boolean hadIframe = false;
        byte b;
        byte rolling1;
        byte rolling2;
        byte rolling3;
        byte rolling4;
        int i = pos;
        rolling4 = data[pos++];
        rolling3 = data[pos++];
        rolling2 = data[pos++];
        rolling1 = data[pos++];

        do {
            int end = data.length;
            b = data[pos++];
            // data[pos] is the byte after the NAL header, which holds the fragment header for
            // fragmented units.
            if (isKeyFrameNal(b, data[pos]))
                hadIframe = true;
            while (pos < data.length) {
                rolling4 = rolling3;
                rolling3 = rolling2;
                rolling2 = rolling1;
                rolling1 = b;
                // The four rolling bytes are data[pos-4..pos-1], so a match puts the next start
                // code at pos - 4, which ends this unit and becomes the next length slot.
                if (rolling4 == 0 && rolling3 == 0 && rolling2 == 0 && rolling1 == 1) {
                    end = pos - 4;
                    break;
                }
                b = data[pos++];
            }

            int length = end - i - 4;
            data[i] = (byte) ((length >> 24) & 0xff);
            data[i + 1] = (byte) ((length >> 16) & 0xff);
            data[i + 2] = (byte) ((length >> 8) & 0xff);
            data[i + 3] = (byte) ((length) & 0xff);

            i = end;
        } while (pos != data.length);

        return hadIframe;
    }

    // Moves the buffer position past leading SPS/PPS NAL units.
    private void skipParameterSets(ByteBuffer data) {
        // Leaves the position on the first start code whose NAL type is neither 7 (SPS) nor 8
        // (PPS), so rewriteNalLengths finds a start code there. If the buffer ends while still
        // inside parameter sets, it logs and returns to the last start code found. At least five
        // bytes must remain or get() throws.
        byte rolling4;
        int startPos;
        startPos = data.position();
        rolling4 = data.get();
        byte rolling3;
        byte rolling2;
        byte rolling1;
        rolling3 = data.get();
        rolling2 = data.get();
        rolling1 = data.get();
        do {
            byte b = data.get();
            int nalType = b & 0x1F;
            if (nalType != 7 && nalType != 8) {
                data.position(startPos);
                return;
            }
            while (data.remaining() > 0) {
                rolling4 = rolling3;
                rolling3 = rolling2;
                rolling2 = rolling1;
                rolling1 = b;
                if (rolling4 == 0 && rolling3 == 0 && rolling2 == 0 && rolling1 == 1) {
                    startPos = data.position() - 4;
                    break;
                }
                b = data.get();
            }
        } while (data.remaining() != 0);
        Log.e(LOG_TAG, "nal parse error");
        data.position(startPos);
    }


    /**
     * Type 5 is an IDR slice. Types 28 and 29 are fragments whose second byte carries a start bit
     * (0x80) and the original type, so 0x7C 0x85 counts as a key frame start while 0x7C 0x05 does
     * not.
     */
    static boolean isKeyFrameNal(byte b, byte frame) {
        int nalType = b & 0x1F;
        return ((nalType == 28 || nalType == 29) && (frame & 0x1F) == 0x05 && (frame & 0x80) == 0x80)
                || nalType == 0x05;
    }

    @Override
    public void end(int trackId) {
        // trackId is not used; each call queues one End frame, and the first End the connect
        // thread takes ends the publish loop.
        Log.e(LOG_TAG, "track finished " + trackId);
        Frame frame = new Frame();
        frame.type = Frame.FrameType.End;
        frameQueue.add(frame);
    }

    // Empties the queue but for End frames, which the connect thread must still see.
    private void clearFramesKeepingEnd() {
        // The queue's iterator is weakly consistent, so frames added during this loop may or may
        // not be removed.
        for (Iterator<Frame> it = frameQueue.iterator(); it.hasNext(); ) {
            if (it.next().type != Frame.FrameType.End) it.remove();
        }
    }

    /**
     * Used to drop the 4-byte start code from the csd buffers; start + length must not exceed the
     * array length.
     */
    static byte[] copyRange(byte[] array, int start, int length) {
        byte[] val = new byte[length];
        for (int i = 0; i < length; i++) {
            val[i] = array[start + i];
        }
        return val;
    }

    /**
     * data holds a complete tag body ready for sendVideo or sendAudio, timestampUs is the encoder
     * time in microseconds, and End frames carry neither.
     */
    static class Frame {
        enum FrameType { Audio, Video, End };
        FrameType type;
        byte []data;
        long timestampUs;
    }

    /**
     * Returns false when an exception ends the attempt, so the connect thread retries; the
     * looked-up server, key and channel state carry over to the next attempt.
     */
    private boolean publishStream() {
        boolean finished = false;
        try {
            RtmpClient rtmp;
            String streamName;
            if (ingestServer == null) {
                try {
                    ingestServer = TwitchApi.findFastestIngest();
                } catch (Throwable t) {
                    OmletGameSDK.streamNoServers();
                    throw t;
                }
            }

            if (streamKey == null) {
                try {
                    streamKey = TwitchApi.getStreamKey(authToken);
                } catch (Throwable t) {
                    OmletGameSDK.streamFailedAuth();
                    throw t;
                }
            }

            if (!statusUpdated) {
                try {
                    TwitchApi.updateChannel(authToken, streamTitle, channelId);
                    statusUpdated = true;
                } catch (Throwable t) {
                    Log.e(LOG_TAG, "couldn't update status", t);
                }
            }

            Log.i(LOG_TAG, "Selected injest " + ingestServer);
            // If ingestServer holds "host:1940" and the key is "k1_x", the path is "/app/k1_x",
            // giving application "app", stream name "k1_x" and port 1940; without a port 1935 is
            // used.
            URI uri = URI.create(String.format("rtmp://%s/app/%s", ingestServer, streamKey));

            String streamApp = uri.getPath().substring(1, uri.getPath().indexOf('/', 1));
            streamName = uri.getPath().substring(uri.getPath().indexOf('/', 1) + 1);
            rtmp = new RtmpClient(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort(), streamApp);

            Log.e(LOG_TAG, "connecting");
            rtmp.connect();
            Thread.sleep(1000);

            Log.e(LOG_TAG, "setchunk");
            rtmp.setChunkSize(4096);
            Log.e(LOG_TAG, "releaseStream");
            rtmp.releaseStream(streamName);
            Log.e(LOG_TAG, "fcPublish");
            rtmp.fcPublish(streamName);
            Log.e(LOG_TAG, "createStream");
            rtmp.createStream();

            Thread.sleep(1000);
            Log.e(LOG_TAG, "publish");
            // The last argument is streamName up to its first underscore, "k1" for "k1_x".
            rtmp.publish(null, streamName, streamName.split("_")[0]);
            Thread.sleep(1000);

            Log.e(LOG_TAG, "setDataFrame");

            // Without an audio track the audio bitrate, sample rate, sample size and stereo fields
            // are left out of onMetaData.
            if (audioTrack < 0) {
                rtmp.setDataFrame(4, "onMetaData", 0L, videoFormat.getInteger("width"), videoFormat.getInteger("height"), videoFormat.getInteger("bitrate"), videoFormat.getInteger("frame-rate"), 7,
                        "mp42",
                        "isommp42",
                        "0",
                        "Lavf56.25.101",  0L);
            } else {
                rtmp.setDataFrame(4, "onMetaData", 0L, videoFormat.getInteger("width"), videoFormat.getInteger("height"), videoFormat.getInteger("bitrate"), videoFormat.getInteger("frame-rate"), 7, audioFormat.getInteger("bitrate"), audioFormat.getInteger("sample-rate"), 16, audioFormat.getInteger("channel-count") == 2, 10,
                        "mp42",
                        "isommp42",
                        "0",
                        "Lavf56.25.101",  0L);

            }


            // csd-0 and csd-1 start with a 4-byte start code, which copyRange removes to leave the
            // raw SPS and PPS.
            byte[] sps = actualVideoFormat.getByteBuffer("csd-0").array();
            sps = copyRange(sps, 4, sps.length - 4);

            byte[] pps = actualVideoFormat.getByteBuffer("csd-1").array();

            pps = copyRange(pps, 4, pps.length - 4);


            // AVC sequence header with the SPS and PPS
            {
                // 5 tag header bytes plus 6 configuration bytes plus 2 SPS length bytes give 13,
                // then 3 bytes for the PPS count and length. A 10-byte SPS and 4-byte PPS need 30
                // bytes. The length size byte 0xff encodes 4-byte NAL lengths, matching
                // rewriteNalLengths.
                ByteBuffer headerBuffer = ByteBuffer.allocate(13 + sps.length + 3 + pps.length);

                // key frame, AVC
                headerBuffer.put((byte)0x17);
                // AVC packet type: sequence header
                headerBuffer.put((byte)0x00);
                // composition time
                headerBuffer.put((byte)0x00);
                headerBuffer.put((byte)0x00);
                headerBuffer.put((byte)0x00);

                // configuration version
                headerBuffer.put((byte)0x01);
                // profile indication
                headerBuffer.put((byte)0x42);
                // profile compatibility
                headerBuffer.put((byte)0x00);
                // level indication
                headerBuffer.put((byte)0x1E);
                // NAL length size
                headerBuffer.put((byte)0xff);

                // reserved bits + SPS count of 1
                headerBuffer.put((byte)0xe1);

                {
                    headerBuffer.put((byte)((sps.length >> 8) & 0xFF));
                    headerBuffer.put((byte)(sps.length & 0xFF));

                    headerBuffer.put(sps);
                }

                {
                    // PPS count, length and data
                    headerBuffer.put((byte)1);
                    headerBuffer.put((byte)((pps.length >> 8) & 0xFF));
                    headerBuffer.put((byte)(pps.length & 0xFF));

                    headerBuffer.put(pps);
                }

                rtmp.sendVideo(6, headerBuffer.array(), 0);
            }
            if(audioTrack >= 0) {
                // csd-0 holds the AAC AudioSpecificConfig, sent after 0xAF and packet type 0 as
                // the audio sequence header.
                byte[] audioConf = actualAudioFormat.getByteBuffer("csd-0").array();
                ByteBuffer headerBuffer = ByteBuffer.allocate(2 + audioConf.length);
                headerBuffer.put((byte)0xAF);
                headerBuffer.put((byte) 0x00); //sequence header

                headerBuffer.put(audioConf);

                rtmp.sendAudio(4, headerBuffer.array(), 0);
            }

            Thread.sleep(1000);
            Log.e(LOG_TAG, "WEWIN");
            ready = true;

            // Frames queued during setup are dropped (an End frame stays, so a stop during setup
            // ends the stream), and the loop below discards everything before the first key frame,
            // which it sends, since decoding cannot start from an inter frame.
            clearFramesKeepingEnd();

            // -1 marks a clock with no frame sent yet, so the first delta on that track is 0.
            long audioClock = -1;
            long videoClock = -1;
            while (true) {
                Frame frame = frameQueue.take();
                // 0x17 is the first byte data() writes for key frames.
                if (frame.type == Frame.FrameType.Video && frame.data[0] == 0x17) {
                    Log.e(LOG_TAG, "got first iframe");
                    videoClock = frame.timestampUs;
                    rtmp.sendVideo(6, frame.data, 0);
                    break;
                } else if (frame.type == Frame.FrameType.End) {
                    Log.e(LOG_TAG, "recording stopped waiting for first iframe");
                    finished = true;
                    break;
                } else if (!rtmp.isConnected()) {
                    Log.e(LOG_TAG, "connection failed waiting for first iframe");
                    break;
                }
            }

            while (!finished) {
                Frame frame = frameQueue.take();
                if (frame.type == Frame.FrameType.End) {
                    finished = true;
                    break;
                }
                // Over 1200 pending messages reports a bitrate failure; the current frame is still
                // sent before the loop ends.
                if (rtmp.getPendingCount() > 1200) {
                    OmletGameSDK.streamFailedBitrate();
                    finished = true;
                }
                if (frame.type == Frame.FrameType.Video) {
                    int delta = 0;
                    if (videoClock > 0) {
                        // Deltas are milliseconds between frames of the same track, with integer
                        // division dropping the remainder: 1,000,000 us then 1,033,333 us gives
                        // 33.
                        delta = (int) ((frame.timestampUs - videoClock) / 1000);
                    }
                    videoClock = frame.timestampUs;
                    rtmp.sendVideo(6, frame.data, delta);
                }
                if (frame.type == Frame.FrameType.Audio) {
                    int delta = 0;
                    if (audioClock > 0) {
                        delta = (int) ((frame.timestampUs - audioClock) / 1000);
                    }
                    audioClock = frame.timestampUs;
                    rtmp.sendAudio(4, frame.data, delta);
                }
                if (frame.type == Frame.FrameType.End) {
                    finished = true;
                }
            }
            Log.e(LOG_TAG, "disconnecting");
            // Reached when the loop ends on End or the backlog limit; exceptions skip the
            // disconnect and go to the catch.
            rtmp.disconnect();

            Log.e(LOG_TAG, "done");
            return finished;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to stream", e);
        }
        return finished;
    }
}

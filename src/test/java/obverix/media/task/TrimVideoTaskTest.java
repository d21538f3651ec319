/*
 * Checks a trim task against a shadowed MediaExtractor that replays scripted samples instead of
 * decoding a file. Each test registers a sample list under a path in SampleExtractor.FILES, then
 * trim runs the task, waits for it and drains the main looper so that the listener's outcome is
 * recorded. Sample data are short text tokens, so a trimmed file can be compared as a string.
 */
package obverix.media.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrimVideoTaskTest.SampleExtractor.class)
public class TrimVideoTaskTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Plays a file's samples (track 0 video, track 1 audio) instead of a decoder; the data of each is "v<ms>" or "a<ms>". */
    @Implements(MediaExtractor.class)
    public static class SampleExtractor {
        /**
         * Shared by every shadow instance and never cleared here. Each long[] is {track, time in
         * µs, flags}, and a path absent from the map makes setDataSource fail.
         */
        public static final Map<String, List<long[]>> FILES = new HashMap<>();
        List<long[]> samples;
        Set<Integer> selected = new HashSet<>();
        int next;

        @Implementation protected void setDataSource(String path) throws IOException {
            samples = FILES.get(path);
            if (samples == null) throw new IOException("no such file " + path);
        }
        @Implementation protected int getTrackCount() { return 2; }
        @Implementation protected MediaFormat getTrackFormat(int i) {
            return i == 0 ? MediaFormat.createVideoFormat("video/avc", 640, 360) : MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        }
        /**
         * Each selection restarts reading at the first sample of any selected track.
         */
        @Implementation protected void selectTrack(int i) { selected.add(i); next = skip(0); }
        int skip(int i) { while (i < samples.size() && !selected.contains((int) samples.get(i)[0])) i++; return i; }
        /**
         * Ignores mode and lands on the last sync sample at or before timeUs. With key frames at
         * 0, 1 and 2 s, seeking to 1.2 s picks the 1 s one. If no sample qualifies, next is left
         * as it was.
         */
        @Implementation protected void seekTo(long timeUs, int mode) {
            for (int i = 0; i < samples.size(); i++) if (samples.get(i)[2] != 0 && samples.get(i)[1] <= timeUs) next = i;
        }
        /**
         * Writes the token at offset, puts the position back there and returns the token's length.
         * For example, {1, 1250000, 0} gives "a1250", which is 5 bytes, and -1 marks the end.
         */
        @Implementation protected int readSampleData(ByteBuffer buffer, int offset) {
            if (next >= samples.size()) return -1;
            byte[] data = ((samples.get(next)[0] == 0 ? "v" : "a") + samples.get(next)[1] / 1000).getBytes();
            buffer.position(offset);
            buffer.put(data).position(offset);
            return data.length;
        }
        @Implementation protected long getSampleTime() { return next < samples.size() ? samples.get(next)[1] : -1; }
        @Implementation protected int getSampleFlags() { return next < samples.size() ? (int) samples.get(next)[2] : 0; }
        @Implementation protected int getSampleTrackIndex() { return next < samples.size() ? (int) samples.get(next)[0] : -1; }
        @Implementation protected boolean advance() { next = skip(next + 1); return next < samples.size(); }
        @Implementation protected void release() {}
    }

    /**
     * "none" means no callback came, and a cancel is recorded as the string "cancelled".
     */
    static class Recorder implements TaskListener {
        Object result = "none";
        public void onProgress(Object... values) {}
        public void onResult(Object result) { this.result = result; }
        public void onCancelled(Object result) { this.result = "cancelled"; }
    }

    /**
     * get blocks until the background work ends. Idling the main looper then runs what the task
     * posted there, such as its listener call, before result is read.
     */
    Object trim(String path, long startUs, long endUs) throws Exception {
        Recorder listener = new Recorder();
        TrimVideoTask task = new TrimVideoTask(listener);
        task.execute(path, startUs, endUs);
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return listener.result;
    }

    @Test
    public void cutStartsAtTheKeyFrameBeforeStartAndEndsAtEnd() throws Exception {
        String path = new File(tmp.getRoot(), "clip.mp4").getPath();
        List<long[]> samples = new ArrayList<>();
        // video every 500 ms with a key frame each second; audio between the video frames
        for (long ms = 0; ms < 3000; ms += 250) {
            boolean video = ms % 500 == 0;
            samples.add(new long[]{video ? 0 : 1, ms * 1000, video && ms % 1000 == 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0});
        }
        SampleExtractor.FILES.put(path, samples);

        assertEquals(new TreeSet<>(Arrays.asList(0L, 1000000L, 2000000L)), MediaUtil.getKeyFrameTimes(path));
        Object result = trim(path, 1200000L, 2100000L);

        assertEquals(new File(tmp.getRoot(), "clip-trimmed.mp4").getPath(), result);
        // Starts at the 1 s key frame before 1.2 s and keeps samples up to 2 s, since the audio at
        // 2.25 s lies past the 2.1 s end.
        assertEquals("v1000a1250v1500a1750v2000", new String(Files.readAllBytes(new File((String) result).toPath())));
    }

    @Test
    public void unreadableInputGivesNoPathAndNoFile() throws Exception {
        // The path is not in FILES, so setDataSource throws, the listener gets null and no trimmed
        // file appears.
        assertNull(trim(new File(tmp.getRoot(), "missing.mp4").getPath(), 0L, 1000L));
        assertFalse(new File(tmp.getRoot(), "missing-trimmed.mp4").exists());
    }
}

package obverix.util.video;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamableUtilTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static byte[] box(String type, byte[]... children) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] c : children) body.write(c);
        ByteBuffer b = ByteBuffer.allocate(8 + body.size()).putInt(8 + body.size()).put(type.getBytes("ISO-8859-1"));
        return b.put(body.toByteArray()).array();
    }

    static byte[] offsets(String type, long... offsets) throws Exception {
        int width = type.equals("stco") ? 4 : 8;
        ByteBuffer b = ByteBuffer.allocate(8 + width * offsets.length).putInt(0).putInt(offsets.length);
        for (long o : offsets) if (width == 4) b.putInt((int) o); else b.putLong(o);
        return box(type, b.array());
    }

    static byte[] track(byte[] table) throws Exception {
        return box("trak", box("mdia", box("minf", box("stbl", table))));
    }

    static byte[] concat(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p);
        return out.toByteArray();
    }

    /** The chunk offsets found in the file's moov, in order: stco ones, then co64 ones. */
    static long[] chunkOffsets(byte[] file, long[] found, int[] n, int start, int end) {
        for (int pos = start; pos + 8 <= end; ) {
            ByteBuffer b = ByteBuffer.wrap(file);
            int size = b.getInt(pos);
            String type = new String(file, pos + 4, 4);
            if ("moov trak mdia minf stbl".contains(type)) chunkOffsets(file, found, n, pos + 8, pos + size);
            for (int i = 0; type.startsWith("stco") && i < b.getInt(pos + 12); i++) found[n[0]++] = b.getInt(pos + 16 + 4 * i);
            for (int i = 0; type.equals("co64") && i < b.getInt(pos + 12); i++) found[n[0]++] = b.getLong(pos + 16 + 8 * i);
            pos += size;
        }
        return found;
    }

    @Test
    public void movesMoovAfterFtypAndShiftsStcoAndCo64Offsets() throws Exception {
        byte[] ftyp = box("ftyp", "isom".getBytes());
        byte[] free = box("free");
        byte[] mdat = box("mdat", "AAAABBBBCCCC".getBytes());
        int data = ftyp.length + free.length + 8;
        byte[] moov = box("moov", track(offsets("stco", data, data + 4)), track(offsets("co64", data + 8)));
        File in = tmp.newFile("in.mp4"), out = new File(tmp.getRoot(), "out.mp4");
        Files.write(in.toPath(), concat(ftyp, free, mdat, moov));

        assertTrue(StreamableUtil.makeStreamable(in, out));

        byte[] result = Files.readAllBytes(out.toPath());
        assertArrayEquals(concat(ftyp, moovOf(result, ftyp.length, moov.length), free, mdat),
                result);
        long[] found = chunkOffsets(result, new long[3], new int[1], ftyp.length, ftyp.length + moov.length);
        assertEquals("AAAA", new String(result, (int) found[0], 4));
        assertEquals("BBBB", new String(result, (int) found[1], 4));
        assertEquals("CCCC", new String(result, (int) found[2], 4));
    }

    static byte[] moovOf(byte[] file, int at, int length) {
        assertEquals("moov", new String(file, at + 4, 4));
        return Arrays.copyOfRange(file, at, at + length);
    }

    @Test
    public void leavesAFileWithMoovFirstOrNoBoxesAlone() throws Exception {
        File in = tmp.newFile("in.mp4"), out = new File(tmp.getRoot(), "out.mp4");
        Files.write(in.toPath(), concat(box("ftyp"), box("moov", track(offsets("stco", 24))), box("mdat", "A".getBytes())));
        assertFalse(StreamableUtil.makeStreamable(in, out));
        Files.write(in.toPath(), "not an mp4 file at all".getBytes());
        assertFalse(StreamableUtil.makeStreamable(in, out));
        assertFalse(out.exists());
    }
}

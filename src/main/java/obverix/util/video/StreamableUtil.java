package obverix.util.video;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites an MP4 so that its moov box comes before the media data, which lets a player start
 * while the file still downloads: the boxes keep their order except moov, which moves to just
 * after ftyp, and each chunk offset (stco, co64) grows by the size of moov.
 */
public class StreamableUtil {
    private static final String[] CONTAINERS = {"moov", "trak", "mdia", "minf", "stbl"};

    /**
     * Returns false and writes nothing when the file has no moov after its mdat (already
     * streamable, or not an MP4 at all).
     */
    public static boolean makeStreamable(File in, File out) throws IOException {
        try (FileChannel src = new RandomAccessFile(in, "r").getChannel()) {
            List<long[]> boxes = new ArrayList<>();
            long moovIndex = -1;
            boolean mdatSeen = false;
            ByteBuffer header = ByteBuffer.allocate(16);
            for (long pos = 0; pos < src.size(); ) {
                header.clear();
                src.read(header, pos);
                header.flip();
                if (header.remaining() < 8) {
                    return false;
                }
                long size = header.getInt() & 0xFFFFFFFFL;
                String type = new String(header.array(), 4, 4, "ISO-8859-1");
                if (size == 1 && header.remaining() >= 8) {
                    size = header.getLong();
                } else if (size == 0) {
                    size = src.size() - pos;
                }
                if (size < 8 || pos + size > src.size()) {
                    return false;
                }
                if (type.equals("moov") && mdatSeen) {
                    moovIndex = boxes.size();
                }
                mdatSeen |= type.equals("mdat");
                boxes.add(new long[]{pos, size, type.equals("ftyp") ? 1 : 0});
                pos += size;
            }
            if (moovIndex < 0) {
                return false;
            }
            long[] moovBox = boxes.remove((int) moovIndex);
            if (moovBox[1] > Integer.MAX_VALUE) {
                return false;
            }
            ByteBuffer moov = ByteBuffer.allocate((int) moovBox[1]);
            src.read(moov, moovBox[0]);
            if (!shiftChunkOffsets(moov, 0, moov.capacity(), moovBox[1])) {
                return false;
            }
            int insertAt = boxes.isEmpty() || boxes.get(0)[2] == 0 ? 0 : 1;
            try (FileChannel dst = new FileOutputStream(out).getChannel()) {
                for (int i = 0; i <= boxes.size(); i++) {
                    if (i == insertAt) {
                        moov.rewind();
                        while (moov.hasRemaining()) {
                            dst.write(moov);
                        }
                    }
                    if (i < boxes.size()) {
                        long[] box = boxes.get(i);
                        for (long done = 0; done < box[1]; ) {
                            done += src.transferTo(box[0] + done, box[1] - done, dst);
                        }
                    }
                }
            }
            return true;
        }
    }

    /**
     * Walks the boxes in [start, end) of the moov copy, descending into the containers on the
     * way to stco and co64; false when a 32-bit offset would overflow.
     */
    private static boolean shiftChunkOffsets(ByteBuffer moov, int start, int end, long delta) {
        for (int pos = start; pos + 8 <= end; ) {
            long size = moov.getInt(pos) & 0xFFFFFFFFL;
            String type = new String(new byte[]{moov.get(pos + 4), moov.get(pos + 5), moov.get(pos + 6), moov.get(pos + 7)});
            if (size < 8 || pos + size > end) {
                return true;
            }
            int boxEnd = (int) (pos + size);
            for (String container : CONTAINERS) {
                if (container.equals(type) && !shiftChunkOffsets(moov, pos + 8, boxEnd, delta)) {
                    return false;
                }
            }
            // Both tables: version and flags (4 bytes), entry count (4), then the entries.
            if (type.equals("stco") || type.equals("co64")) {
                int count = moov.getInt(pos + 12);
                for (int i = 0; i < count; i++) {
                    if (type.equals("stco")) {
                        long offset = (moov.getInt(pos + 16 + 4 * i) & 0xFFFFFFFFL) + delta;
                        if (offset > 0xFFFFFFFFL) {
                            return false;
                        }
                        moov.putInt(pos + 16 + 4 * i, (int) offset);
                    } else {
                        moov.putLong(pos + 16 + 8 * i, moov.getLong(pos + 16 + 8 * i) + delta);
                    }
                }
            }
            pos = boxEnd;
        }
        return true;
    }
}

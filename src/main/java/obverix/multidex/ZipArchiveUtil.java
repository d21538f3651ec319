package obverix.multidex;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;
import java.util.zip.ZipException;

/**
 * Provides access to zip files.
 */
final class ZipArchiveUtil {

    /**
     * Returns the CRC32 of the central directory only, not the whole file. Any failure, including
     * an IOException, is rethrown unchecked, so callers need not declare it.
     */
    static long crc(File file) {
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            try {
                ZipEndRecord endRecord = findEndOfCentralDirectory(raf);
                return computeCrc(raf, endRecord);
            } finally {
                raf.close();
            }
        } catch(Throwable t) {
            throw ZipArchiveUtil.<RuntimeException>sneakyThrow(t);
        }
    }

    /**
     * Size of the End Of Central Directory record without the file comment.
     */
    private static final int ENDHDR = 22;

    /**
     * End Of Central Directory Signature
     */
    private static final int ENDSIG = 0x06054b50;

    /**
     * Class to represent zip's end record.
     */
    static class ZipEndRecord {
        long offset;
        long size;
    }

    /**
     * Reads the central directory's size and offset from the zip's end block.
     */
    static ZipEndRecord findEndOfCentralDirectory(RandomAccessFile raf)
            throws IOException {
        /*
         * The scan must cover all possible positions of the EOCD, which may be
         * followed by a file comment of up to 64 KiB.
         */
        long scanOffset = raf.length() - ENDHDR;
        if (scanOffset < 0) {
            throw new ZipException(
                    "File too short to be a zip file: " + raf.length());
        }

        // The EOCD comment length is a 16-bit field, so the signature sits at most 65535 bytes
        // before the last possible position. The stop point is clamped to the start of short
        // files.
        long stopOffset = scanOffset - 65536;
        if (stopOffset < 0) {
            stopOffset = 0;
        }

        // Zip fields are little-endian but readInt reads big-endian, so the signature is
        // byte-swapped once. For example, 0x06054b50 becomes 0x504b0506 and compares directly.
        int endSigAsInt = Integer.reverseBytes(ENDSIG);
        while (true) {
            raf.seek(scanOffset);
            if (raf.readInt() == endSigAsInt) {
                break;
            }

            scanOffset--;
            if (scanOffset < stopOffset) {
                throw new ZipException("End Of Central Directory signature not found");
            }
        }
        // Read the End Of Central Directory. ENDHDR includes the signature
        // bytes, which we've already read.

        // Pull out the information we need.
        raf.skipBytes(2); // diskNumber
        raf.skipBytes(2); // diskWithCentralDir
        raf.skipBytes(2); // numEntries
        raf.skipBytes(2); // totalNumEntries
        ZipEndRecord zipEndRecord = new ZipEndRecord();
        // Both fields are unsigned 32-bit little-endian values at bytes 12 and 16 of the record.
        // The mask keeps values of 2^31 or more positive.
        zipEndRecord.size = Integer.reverseBytes(raf.readInt()) & 0xFFFFFFFFL;
        zipEndRecord.offset = Integer.reverseBytes(raf.readInt()) & 0xFFFFFFFFL;

        return zipEndRecord;
    }

    /**
     * Computes the checksum of the central directory described by the passed
     * ZipEndRecord instance.
     */
    static long computeCrc(RandomAccessFile raf, ZipEndRecord zipEndRecord)
            throws IOException {
        CRC32 crc = new CRC32();
        long length = zipEndRecord.size;

        raf.seek(zipEndRecord.offset);
        // Reads are capped by the buffer and by the bytes still owed, so nothing past the
        // directory is hashed. A 40000-byte directory reads 16384, 16384, then 7232. A zero size
        // reads 0 bytes and stops.
        int bufSize = (int) Math.min(16384, length);
        byte[] buffer = new byte[16384];

        int numOfBytesRead = raf.read(buffer, 0, bufSize);
        while (numOfBytesRead != -1) {
            crc.update(buffer, 0, numOfBytesRead);
            length -= numOfBytesRead;

            if (length == 0) {
                break;
            }

            // length will fit into int
            bufSize = (int) Math.min(buffer.length, length);
            numOfBytesRead = raf.read(buffer, 0, bufSize);
        }

        return crc.getValue();
    }

    /**
     * Rethrows the given exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked at runtime, so a checked exception escapes without a throws
        // clause. The return type lets callers write "throw".
        throw (T) thrown;
    }
}

package obverix.support.bytes;

import java.util.Arrays;

/**
 * Clears key material from memory once it is no longer needed.
 */
public final class ByteArrayWiper {
    private ByteArrayWiper() {
    }

    public static void wipe(byte[] data) {
        if (data != null) {
            Arrays.fill(data, (byte) 0);
        }
    }
}

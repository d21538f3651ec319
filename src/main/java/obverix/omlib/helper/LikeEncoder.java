/*
 * Packs a map of long keys to long values into bytes and back: a long entry count, then key/value
 * long pairs, written by DataOutputStream in big-endian order and in the map's iteration order.
 */
package obverix.omlib.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LikeEncoder {
    public static byte[] encode(Map<Long, Long> data) {
        // An empty map yields null rather than a count-only array; decode turns null back into an
        // empty map.
        if (data == null || data.isEmpty())
            return null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream(8 * (data.size() + 1));
        DataOutputStream daos = new DataOutputStream(baos);
        try {
            // For example {5→9} becomes 24 bytes: count 1, key 5, value 9.
            daos.writeLong(data.size());
            for (Map.Entry<Long, Long> e : data.entrySet()) {
                daos.writeLong(e.getKey());
                daos.writeLong(e.getValue());
            }
            daos.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return baos.toByteArray();
    }


    public static Map<Long, Long> decode(byte[] encoded) {
        if (encoded == null)
            return new HashMap<>();

        ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
        DataInputStream dais = new DataInputStream(bais);
        try {
            long count = dais.readLong();
            Map<Long, Long> likes = new HashMap<Long, Long>((int)count);
            for (int i = 0; i < count; i++) {
                long k = dais.readLong();
                long v = dais.readLong();
                likes.put(k, v);
            }
            return likes;
        } catch (IOException e) {
            // Input shorter than its declared count runs out of bytes, and that IOException
            // surfaces as IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }
}

/*
 * Checks that LikeEncoder turns a map of long keys to long values into bytes and back unchanged,
 * that null or empty maps encode to null, that null decodes to an empty map, and that input cut
 * short is refused.
 */
package obverix.omlib.helper;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class LikeEncoderTest {
    @Test
    public void encodesCountThenPairsAndDecodesBack() {
        Map<Long, Long> likes = new HashMap<>();
        likes.put(1L, 10L);
        likes.put(2L, 20L);
        likes.put(3L, 30L);
        byte[] encoded = LikeEncoder.encode(likes);
        // An 8-byte lead comes first, then 16 bytes per entry, so three entries give 8 + 48 = 56
        // bytes.
        assertEquals(8 + 3 * 16, encoded.length);
        assertEquals(likes, LikeEncoder.decode(encoded));
    }

    @Test
    public void emptyAndNullEncodeToNullAndDecodeToEmpty() {
        assertNull(LikeEncoder.encode(null));
        assertNull(LikeEncoder.encode(new HashMap<Long, Long>()));
        assertTrue(LikeEncoder.decode(null).isEmpty());
    }

    @Test(expected = IllegalArgumentException.class)
    public void truncatedInputIsRejected() {
        Map<Long, Long> likes = new HashMap<>();
        likes.put(1L, 10L);
        byte[] encoded = LikeEncoder.encode(likes);
        // One entry encodes to 24 bytes; cutting 4 leaves 20, too few for the 8-byte lead plus one
        // 16-byte pair, so decode must throw.
        LikeEncoder.decode(java.util.Arrays.copyOf(encoded, encoded.length - 4));
    }
}

package obverix.omlib.db.util;

import java.util.Arrays;

/**
 * Base class for all models. Provides a content-based hash for keys, including byte arrays.
 */
public class OMBase {
    /**
     * Hashes byte[] by content rather than by identity; o must be non-null.
     */
    public static long safeHashCode(Object o) {
        if (o instanceof byte[]) {
            return Arrays.hashCode((byte[]) o);
        }
        return o.hashCode();
    }
}

package obverix.omlet.overlaybar.util;

import android.content.Context;

import omlet.game.sdk.R;

/**
 * Provides default upload tags from a string-array resource, and video length limits that prefer
 * stored preference values and fall back to built-in defaults.
 */
public class VideoDefaults {

    public static String[] getDefaultTags(Context context) {
        return context.getResources().getStringArray(R.array.omp_default_tags);
    }

    /**
     * Any stored value of 0 or less, including the unset default, gives 120,000 ms (2 minutes).
     */
    public static Long getMaxVideoLength(Context context) {
        long maxVideoLengthMs = AppPrefs.getMaxVideoLengthMs(context);
        if (maxVideoLengthMs > 0) {
            return maxVideoLengthMs;
        }
        return Long.valueOf(2 * 60 * 1000);
    }

    /**
     * Any stored value of 0 or less gives 3,000 ms (3 seconds).
     */
    public static Long getMinVideoLength(Context context) {
        long minVideoLengthMs = AppPrefs.getMinVideoLengthMs(context);
        if (minVideoLengthMs > 0) {
            return minVideoLengthMs;
        }
        return Long.valueOf(3 * 1000);
    }
}

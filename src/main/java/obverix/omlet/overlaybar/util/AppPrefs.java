/*
 * Static getters and setters over two private SharedPreferences files. "TUTORIAL" holds
 * tutorial-done flags and a MIUI warning flag. "VIDEO" holds recovery data for an interrupted
 * video upload, plus length limits, a resume length, a cancelled flag and a "TWITCH" string. Each
 * getter rebuilds its SharedPreferences handle from the Context and returns a fixed default when
 * the key is absent. Each setter commits with apply(), so the new value is visible to later reads
 * at once while the disk write finishes in the background.
 */
package obverix.omlet.overlaybar.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public final class AppPrefs {

    /**
     * Returns false until setProfileTutorialDone(context, true) has been stored, so a fresh
     * install shows every tutorial.
     */
    public static boolean isProfileTutorialDone(Context context) {
        return context.getSharedPreferences("TUTORIAL", Context.MODE_PRIVATE).getBoolean("TUTORIAL_PROFILE", false);
    }

    public static void setProfileTutorialDone(Context context, boolean value) {
        context.getSharedPreferences("TUTORIAL", Context.MODE_PRIVATE).edit().putBoolean("TUTORIAL_PROFILE", value).apply();
    }

    public static boolean isNameTutorialDone(Context context) {
        return context.getSharedPreferences("TUTORIAL", Context.MODE_PRIVATE).getBoolean("TUTORIAL_NAME", false);
    }

    public static void setNameTutorialDone(Context context, boolean value) {
        context.getSharedPreferences("TUTORIAL", Context.MODE_PRIVATE).edit().putBoolean("TUTORIAL_NAME", value).apply();
    }

    public static boolean isOverlayBarTutorialDone(Context context) {
        return context.getSharedPreferences("TUTORIAL", Context.MODE_PRIVATE).getBoolean("TUTORIAL_OVERLAY_BAR", false);
    }

    public static void setOverlayBarTutorialDone(Context context, boolean value) {
        context.getSharedPreferences("TUTORIAL", Context.MODE_PRIVATE).edit().putBoolean("TUTORIAL_OVERLAY_BAR", value).apply();
    }

    /**
     * The flag lives in the "TUTORIAL" file, next to the tutorial flags, not in "VIDEO".
     */
    public static void setMiuiWarningShown(Context context, boolean value) {
        context.getSharedPreferences("TUTORIAL", Context.MODE_PRIVATE).edit().putBoolean("PREF_MIUI_WARNING", value).apply();
    }

    /**
     * An empty string, the default, means there is no path to recover; clearVideoRecoverData
     * writes the same empty value back.
     */
    public static String getVideoPathToRecover(Context context) {
        return context.getSharedPreferences("VIDEO", Context.MODE_PRIVATE).getString("VIDEO_PATH_TO_RECOVER", "");
    }

    public static void setVideoPathToRecover(Context context, String videoPath) {
        context.getSharedPreferences("VIDEO", Context.MODE_PRIVATE).edit().putString("VIDEO_PATH_TO_RECOVER", videoPath).apply();
    }

    public static String getVideoTitleToRecover(Context context) {
        return context.getSharedPreferences("VIDEO", Context.MODE_PRIVATE).getString("VIDEO_TITLE_TO_RECOVER", "");
    }

    public static void setVideoTitleToRecover(Context context, String videoTitle) {
        context.getSharedPreferences("VIDEO", Context.MODE_PRIVATE).edit().putString("VIDEO_TITLE_TO_RECOVER", videoTitle).apply();
    }

    public static String getVideoDescriptionToRecover(Context context) {
        return context.getSharedPreferences("VIDEO", Context.MODE_PRIVATE).getString("VIDEO_DESCRIPTION_TO_RECOVER", "");
    }

    public static void setVideoDescriptionToRecover(Context context, String videoDescription) {
        context.getSharedPreferences("VIDEO", Context.MODE_PRIVATE).edit().putString("VIDEO_DESCRIPTION_TO_RECOVER", videoDescription).apply();
    }

    /**
     * When the key is absent, a fresh empty HashSet is returned rather than null.
     */
    public static Set<String> getVideoTagsToRecover(Context context) {
        return context.getSharedPreferences("VIDEO", Context.MODE_PRIVATE).getStringSet("VIDEO_TAGS_TO_RECOVER", new HashSet<String>());
    }

    public static void setVideoTagsToRecover(Context context, Set<String> selectedTags) {
        context.getSharedPreferences("VIDEO", Context.MODE_PRIVATE).edit().putStringSet("VIDEO_TAGS_TO_RECOVER", selectedTags).apply();
    }

    /**
     * Returns 0 when no resume length has been stored.
     */
    public static long getVideoResumeLength(Context context) {
        return context.getSharedPreferences("VIDEO", Context.MODE_PRIVATE).getLong("VIDEO_TO_RESUME_VIDEO_LENGTH", 0L);
    }

    /**
     * Blanks only the path, title, description and tags, each in its own apply() edit. Resume
     * length, max and min length and the cancelled flag keep their values, so callers reset those
     * separately if needed.
     */
    public static void clearVideoRecoverData(Context context) {
        SharedPreferences pref = context.getSharedPreferences("VIDEO", Context.MODE_PRIVATE);
        pref.edit().putString("VIDEO_PATH_TO_RECOVER", "").apply();
        pref.edit().putString("VIDEO_TITLE_TO_RECOVER", "").apply();
        pref.edit().putString("VIDEO_DESCRIPTION_TO_RECOVER", "").apply();
        pref.edit().putStringSet("VIDEO_TAGS_TO_RECOVER", new HashSet<String>()).apply();
    }

    public static void setTwitch(Context context, String twitch) {
        context.getSharedPreferences("VIDEO", Context.MODE_PRIVATE).edit().putString("TWITCH", twitch).apply();
    }

    /**
     * Unlike the other string getters here, the default is null, not an empty string, so callers
     * must check for null.
     */
    public static String getTwitch(Context context) {
        return context.getSharedPreferences("VIDEO", Context.MODE_PRIVATE).getString("TWITCH", null);
    }

    public static void setVideoResumeLength(Context context, long videoResumeLengthMs) {
        context.getSharedPreferences("VIDEO", Context.MODE_PRIVATE).edit().putLong("VIDEO_TO_RESUME_VIDEO_LENGTH", videoResumeLengthMs).apply();
    }

    /**
     * Returns 0 when unset; VideoDefaults.getMaxVideoLength treats any value of 0 or less as
     * absent and uses its own default.
     */
    public static long getMaxVideoLengthMs(Context context) {
        return context.getSharedPreferences("VIDEO", Context.MODE_PRIVATE).getLong("VIDEO_MAX_LENGTH_MS", 0);
    }

    /**
     * The limit and the current wall-clock time go into one edit, so isMaxLengthStale measures age
     * from this call.
     */
    public static void setMaxVideoLengthMs(Context context, long maxVideoLengthMs) {
        context.getSharedPreferences("VIDEO", Context.MODE_PRIVATE).edit().putLong("VIDEO_MAX_LENGTH_MS", maxVideoLengthMs).putLong("VIDEO_MAX_LENGTH_MS_UPDATE_TIME", System.currentTimeMillis()).apply();
    }

    /**
     * Age is the current time minus the stored update time, and the threshold is 259,200,000 ms,
     * which is three days. If setMaxVideoLengthMs was never called, the stored time defaults to 0,
     * so the age equals the whole epoch time and the result is true.
     */
    public static boolean isMaxLengthStale(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("VIDEO", Context.MODE_PRIVATE);
        long lastUpdateTimeMs = System.currentTimeMillis() - prefs.getLong("VIDEO_MAX_LENGTH_MS_UPDATE_TIME", 0);
        // The product 1000 * 60 * 60 * 24 * 3 fits in an int (about 2.6e8), so nothing overflows
        // before it is widened to long for the comparison.
        return lastUpdateTimeMs  > 1000 * 60 * 60 * 24 * 3;
    }

    /**
     * Returns 0 when unset; VideoDefaults.getMinVideoLength then falls back to 3 seconds.
     */
    public static long getMinVideoLengthMs(Context context) {
        return context.getSharedPreferences("VIDEO", Context.MODE_PRIVATE).getLong("VIDEO_MIN_LENGTH_MS", 0);
    }

    /**
     * Returns false unless setVideoRecordingCancelled(context, true) was stored.
     */
    public static boolean wasVideoRecordingCancelled(Context context) {
        return context.getSharedPreferences("VIDEO", Context.MODE_PRIVATE).getBoolean("VIDEO_RECORDING_WAS_CANCELLED", false);
    }

    public static void setVideoRecordingCancelled(Context context, boolean isCancelled) {
        context.getSharedPreferences("VIDEO", Context.MODE_PRIVATE).edit().putBoolean("VIDEO_RECORDING_WAS_CANCELLED", isCancelled).apply();
    }
}
